/*
 * Drives AutoAdDisplayer's unlock ad through simulated time. setUp initialises AdManager, lets its
 * queued work run, then takes the displayer and sets an hour of use. unlock() sends the
 * user-present broadcast before scheduling the ad; the ad is only shown after an unlock. Each gate
 * is tried alone while the others are held open: use time, the gap since the last ad, and the
 * per-day count in preferences.
 */
package com.syrorel.alauncher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syrorel.alauncher.activity.AdDialogActivity;
import com.syrorel.alauncher.activity.InterAdActivity;
import com.syrorel.ilauncher.FacebookNativeAdCache2;
import com.syrorel.ilauncher.PrefUtil;
import com.syrorel.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AutoAdDisplayerTest {

    Application app;
    AutoAdDisplayer displayer;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        AdManager.getInstance().init(app);
        // Lets the work queued by init run before the displayer is taken.
        AppState.idle(Duration.ofSeconds(1));
        displayer = AutoAdDisplayer.getInstance(app);
        // an hour of use is past the protect time
        AutoAdDisplayer.setUsedTime(app, 60 * 60 * 1000);
    }

    /** Unlocks the device and lets the unlock ad run. */
    Intent unlock() {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        displayer.scheduleShowUnlockAd();
        AppState.idle(Duration.ofSeconds(2));
        return shadowOf(app).getNextStartedActivity();
    }

    int shownToday() {
        return (Integer) PrefUtil.get(app, "unlock_ad_count", 0);
    }

    @Test
    public void theUnlockAdIsAudienceNetworkFirstThenAdmob() {
        assertEquals(InterAdActivity.class.getName(), unlock().getComponent().getClassName());

        // the Audience Network cache is empty now, so the AdMob interstitial shows
        displayer.lastAdShownTime = 0;
        assertNull(FacebookNativeAdCache2.getInstance(app).getCachedAd());
        assertNull(unlock());
        // After these two unlock ads the day's counter reads 1.
        assertEquals(1, shownToday());

        // with no interstitial left it is AdMob's native dialog
        displayer.lastAdShownTime = 0;
        assertEquals(AdDialogActivity.class.getName(), unlock().getComponent().getClassName());
    }

    @Test
    public void gatesHoldTheUnlockAd() {
        displayer.scheduleShowUnlockAd();
        AppState.idle(Duration.ofSeconds(2));
        // Scheduling without the user-present broadcast shows nothing.
        assertNull("no unlock", shadowOf(app).getNextStartedActivity());

        AutoAdDisplayer.setUsedTime(app, 0);
        assertNull("protect time", unlock());
        AutoAdDisplayer.setUsedTime(app, 60 * 60 * 1000);

        displayer.lastAdShownTime = System.currentTimeMillis() - 7 * 60 * 1000;
        // Seven minutes since the last ad still blocks.
        assertNull("eight minutes between ads", unlock());
        displayer.lastAdShownTime = 0;

        // Today's date keeps the stored count in force: 15 blocks the ad and 14 lets one more
        // through.
        PrefUtil.put(app, "last_unlock_ad_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        PrefUtil.put(app, "unlock_ad_count", 15);
        assertNull("daily count", unlock());

        PrefUtil.put(app, "unlock_ad_count", 14);
        assertEquals(InterAdActivity.class.getName(), unlock().getComponent().getClassName());
    }
}
