// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAdView
// (com.google.android.gms.ads.formats), which is not served here. setNativeAd() reports one
// impression on the main looper, and a tap on an asset view reports a click, to the ad's
// AdListener.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {

    private View headlineView, bodyView, iconView, callToActionView, advertiserView, mediaView;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setNativeAd(final UnifiedNativeAd ad) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only reports the click; the SDK also sends the user to the ad.
                if (!ad.destroyed && ad.adListener != null) {
                    ad.adListener.onAdClicked();
                }
            }
        };
        for (View view : new View[]{headlineView, bodyView, iconView, callToActionView, advertiserView, mediaView}) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
        // The impression is posted at once, whether or not the view is shown, where the SDK waits
        // until the ad is on screen.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!ad.destroyed && ad.adListener != null) {
                    ad.adListener.onAdImpression();
                }
            }
        });
    }
}
