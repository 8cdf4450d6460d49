/*
 * Holds at most one loaded Audience Network native ad per placement ID in adMap. loadAdIfAbsent
 * starts a load when no valid ad is stored, and the ad enters the map only when onAdLoaded fires.
 * takeAd removes and returns a stored ad and can start the next load. Load errors are ignored, so
 * a failed placement stays empty until loadAdIfAbsent is called again.
 */
package com.syrorel.ilauncher;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.syrorel.alauncher.model.AdManager;

import java.util.HashMap;
import java.util.Map;

public class FacebookNativeAdCache {

    private Map<String, NativeAd> adMap = new HashMap<String, NativeAd>();
    protected Context context;

    public FacebookNativeAdCache(Context ctx){
        context = ctx;
    }

    static FacebookNativeAdCache instance;
    public static synchronized FacebookNativeAdCache getInstance(Context ctx){
        if(instance == null){
            instance = new FacebookNativeAdCache(ctx);
        }
        return instance;
    }

    /**
     * An invalidated ad yields null but stays in the map until a later load replaces it; with
     * reload true, a new load starts right after the take.
     */
    public NativeAd takeAd(String adId, boolean reload){
        NativeAd ad = adMap.get(adId);
        if(ad != null) {
            if(ad.isAdInvalidated()){
                ad = null;
            } else {
                adMap.remove(adId);
            }
        }
        if(reload) {
            loadAdIfAbsent(adId);
        }
        return ad;
    }

    /**
     * Returns true only when a valid ad is already stored. It returns false both when a load has
     * just started and when the placement is held back. Each call made before the first ad arrives
     * starts its own load, and the last one to finish keeps the map slot.
     */
    public boolean loadAdIfAbsent(final String adId){
        // these placements are only loaded once the ad manager is initialized
        if(!AdManager.initialized &&
                (adId.equals("YOUR_FB_PLACEMENT_ID_1") || adId.equals("YOUR_FB_PLACEMENT_ID_2")
                        || adId.equals("YOUR_FB_PLACEMENT_ID_3") || adId.equals("YOUR_FB_PLACEMENT_ID_4")
                        || adId.equals("YOUR_FB_PLACEMENT_ID_5")))
            return false;
        boolean result = false;
        NativeAd ad = adMap.get(adId);
        if (ad != null && !ad.isAdInvalidated()) {
            result = true;
        } else {
            final NativeAd nativeAd = new NativeAd(context, adId);
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    adMap.put(adId, nativeAd);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            nativeAd.loadAd();
        }
        return result;
    }
}
