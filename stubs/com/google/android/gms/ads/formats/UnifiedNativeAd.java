// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd (com.google.android.gms.ads.formats),
// which is not served here: a loaded native ad with short placeholder assets. It reports its
// impression and clicks to the AdListener of the AdLoader that made it.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public static class Image {
        public Drawable getDrawable() {
            // A flat colour stands for the icon, where the SDK returns the ad's downloaded icon
            // image.
            return new ColorDrawable(Color.rgb(0x42, 0x85, 0xf4));
        }
    }

    final AdListener adListener;
    boolean destroyed;

    public UnifiedNativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "Ad headline";
    }

    public String getBody() {
        return "Ad body";
    }

    public String getCallToAction() {
        return "Install";
    }

    public String getAdvertiser() {
        return "Advertiser";
    }

    public Image getIcon() {
        return new Image();
    }

    public void destroy() {
        destroyed = true;
    }
}
