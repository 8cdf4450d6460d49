// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads), which is
// not served here. loadAd() answers on the main looper with a loaded ad; show() reports opened,
// impression and closed on the main looper, and the ad can be shown once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // All three callbacks run together on one main-looper turn and no screen appears, whereas
        // the SDK keeps the ad open until the user closes it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                    listener.onAdImpression();
                    listener.onAdClosed();
                }
            }
        });
    }
}
