// Stand-in for the Audience Network SDK's NativeAdBase (com.facebook.ads), which is not served
// here. No network is asked: loadAd() answers on the main looper with a loaded ad of short
// placeholder texts. A registered view reports one impression, and its clickable views report
// clicks; destroy() invalidates the ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAdBase implements Ad {

    public static class Image {
        private final int width;
        private final int height;

        Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    final Context context;
    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAdListener listener;
    private boolean loaded;
    private boolean invalidated;
    private final List<View> registeredViews = new ArrayList<>();

    NativeAdBase(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Never fails and never calls onMediaDownloaded or onError, while the SDK fetches the ad over
     * the network and can report an error.
     */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (invalidated) {
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(NativeAdBase.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public void destroy() {
        unregisterView();
        invalidated = true;
    }

    public String getAdvertiserName() {
        return "Advertiser";
    }

    public String getAdBodyText() {
        return "Ad body";
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    void register(View container, List<View> clickableViews) {
        unregisterView();
        registeredViews.add(container);
        for (View view : clickableViews) {
            registeredViews.add(view);
            // A click only tells the listener; nothing is opened, unlike the SDK, which sends the
            // user to the ad.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(NativeAdBase.this);
                    }
                }
            });
        }
        // The impression is posted at once, whether or not the view is ever shown, where the SDK
        // waits for the ad to be on screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!registeredViews.isEmpty() && listener != null) {
                    listener.onLoggingImpression(NativeAdBase.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }
}
