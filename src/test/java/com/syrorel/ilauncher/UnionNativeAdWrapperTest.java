/*
 * Robolectric test of UnionNativeAdWrapper.getNativeAdView. The wrapper wraps either an Audience
 * Network NativeAd or an AdMob UnifiedNativeAd and builds a different layout for each style
 * number. The test checks which styles give a view, which of those include an icon, and that the
 * wrapper gives no view once its Audience Network ad is destroyed.
 */
package com.syrorel.ilauncher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.syrorel.ilauncherhd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnionNativeAdWrapperTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void styleChoosesTheLayoutAndAValidAudienceNetworkAdComesFirst() {
        NativeAd fbAd = new NativeAd(app, "placement");
        UnionNativeAdWrapper fb = new UnionNativeAdWrapper(app, fbAd);
        // Style 1 includes the ad_icon view and style 2 leaves it out; style 3 gives no view at
        // all for this ad.
        assertNotNull(fb.getNativeAdView(1).findViewById(R.id.ad_icon));
        assertNull(fb.getNativeAdView(2).findViewById(R.id.ad_icon));
        View searchStyle = fb.getNativeAdView(4);
        // In style 4, the action button's background is a bitmap.
        assertTrue(searchStyle.findViewById(R.id.action_btn).getBackground() instanceof BitmapDrawable);
        assertNotNull(fb.getNativeAdView(6));
        assertNull(fb.getNativeAdView(3));

        // The AdMob wrapper takes the current time as its third argument. It supports style 1 but
        // gives null for style 5.
        UnionNativeAdWrapper admob = new UnionNativeAdWrapper(app, new UnifiedNativeAd(null), System.currentTimeMillis());
        View admobView = admob.getNativeAdView(1);
        assertNotNull(admobView.findViewById(R.id.ad_icon));
        assertNull(admob.getNativeAdView(5));

        fbAd.destroy();
        // Destroying the wrapped ad makes even style 1 return null.
        assertNull("an invalidated ad has no view", fb.getNativeAdView(1));
    }
}
