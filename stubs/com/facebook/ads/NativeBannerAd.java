// Stand-in for the Audience Network SDK's NativeBannerAd (com.facebook.ads), which is not served
// here. See NativeAdBase for what it does.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeBannerAd extends NativeAdBase {

    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * The icon view is ignored and stays empty, where the SDK draws the ad's icon in it.
     */
    public void registerViewForInteraction(NativeAdLayout layout, ImageView iconView, List<View> clickableViews) {
        register(layout, clickableViews);
    }
}
