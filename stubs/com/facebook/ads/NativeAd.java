// Stand-in for the Audience Network SDK's NativeAd (com.facebook.ads), which is not served here.
// See NativeAdBase for what it does.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public String getAdHeadline() {
        return "Ad headline";
    }

    public String getAdSocialContext() {
        return "Ad social context";
    }

    public Image getAdCoverImage() {
        return new Image(1200, 628);
    }

    /**
     * In every overload the media and icon views are ignored and stay empty, where the SDK fills
     * them with the ad's cover and icon.
     */
    public void registerViewForInteraction(NativeAdLayout layout, MediaView mediaView, List<View> clickableViews) {
        register(layout, clickableViews);
    }

    public void registerViewForInteraction(NativeAdLayout layout, MediaView mediaView, MediaView iconView, List<View> clickableViews) {
        register(layout, clickableViews);
    }

    public void registerViewForInteraction(NativeAdLayout layout, MediaView mediaView, AdIconView iconView, List<View> clickableViews) {
        register(layout, clickableViews);
    }

    public void registerViewForInteraction(NativeAdLayout layout, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
        register(layout, clickableViews);
    }
}
