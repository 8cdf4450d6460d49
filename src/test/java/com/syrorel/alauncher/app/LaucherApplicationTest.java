/*
 * Starts the application under Robolectric on a 360dp by 640dp xxhdpi screen. It checks that
 * start-up has registered the singleton instance, filled the pixel sizes in ScreenDimens and made
 * the transition effect names readable.
 */
package com.syrorel.alauncher.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.syrorel.alauncher.model.TransitionEffect;
import com.syrorel.ilauncher.ScreenDimens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaucherApplicationTest {

    @Test
    public void applicationStartsWithScreenSizesAndEffectNames() {
        LaucherApplication app = (LaucherApplication) RuntimeEnvironment.getApplication();
        assertSame(app, LaucherApplication.getInstance());

        // 360dp at xxhdpi is 1080 px: icons 110 * 1.5, the dock bar 150 * 1.0.
        assertEquals(1080, ScreenDimens.getScreenWidth());
        assertEquals(165, ScreenDimens.getScaledIconWidth());
        assertEquals(150, ScreenDimens.getBottomBarHeight());
        assertEquals(84, ScreenDimens.getCellWidth());

        // The expected windmill name comes from the same string resource, so the check holds
        // whatever that text is.
        assertEquals(app.getString(com.syrorel.ilauncherhd.R.string.effects_windmill),
                TransitionEffect.getEffectName(TransitionEffect.EFFECT_WINDMILL));
        // An effect with no name of its own falls back to the literal Default rather than to a
        // resource string.
        assertEquals("Default", TransitionEffect.getEffectName(TransitionEffect.EFFECT_UNUSED));
    }
}
