/*
 * Caches Google Mobile Ads native ads. Each refreshCache run prunes stale entries. Then, with
 * requests a minute apart and network and room available, it starts one AdLoader asking for up to
 * five ads, or maxCount if that is smaller. The request wrapper is added while loading, and each
 * ad arriving while the loader is still busy becomes an extra wrapper linked back to it through
 * loadWrapper. The loader's AdListener passes every event to the request wrapper's innerListener,
 * which passes it on to the listener set with setAdListener. getNextCachedAd hands out the first
 * loaded wrapper that is still fresh.
 */
package com.syrorel.ilauncher;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class AdmobNativeCache extends AdCache {


    /**
     * Shared instance created lazily by getInstance.
     */
    private static AdmobNativeCache instance;

    public static synchronized AdmobNativeCache getInstance(Context context){
        if(instance == null){
            instance = new AdmobNativeCache(context);
        }
        return instance;
    }

    public AdmobNativeCache(Context ctx){
        super(ctx);
    }

    @Override
    protected void refreshCache() {
        Logger.log("AdmobNativeCache", "refleshCache()  cacheList.size=" + cacheList.size());
        long now = System.currentTimeMillis();
        List<NativeWrapper> removeList = new ArrayList<NativeWrapper>();
        synchronized (lock) {
            // The raw cast reads the Object list as wrappers; any other type in cacheList would
            // throw ClassCastException here.
            for (NativeWrapper wrapper : (List<NativeWrapper>) (List) cacheList) {
                if (wrapper.loading && (now - wrapper.requestTime) >= 5 * 60 * 1000)
                    removeList.add(wrapper);
                // Loaded entries are judged only by age: a wrapper is dropped fifty minutes after
                // its ad arrived.
                if (!wrapper.loading && (now - wrapper.loadedTime) >= 50 * 60 * 1000)
                    removeList.add(wrapper);
            }
        }
        if (removeList.size() > 0) {
            cacheList.removeAll(removeList);
        }
        long lastLoadAdTime = (Long) PrefUtil.get(context, "admob_native_last_load_ad_time", 0L);
        // Same one-minute spacing as the interstitial cache, but under its own stored key, so the
        // two caches do not hold each other back.
        if (System.currentTimeMillis() - lastLoadAdTime < 60 * 1000) {
            Logger.log("AdmobNativeCache", "refleshCache()  load ad too frequently");
        } else if (!NetworkUtil.isNetworkAvailable(context)) {
            Analytics.logEvent("REFLESH_ADMOB_NATIVE_NO_NETWORK");
        } else {
            if(cacheList.size() < maxCount){
                final NativeWrapper wrapper = new NativeWrapper();
                wrapper.adId = getOrderedAdId();
                // An empty pool ends the run with no request and nothing rescheduled.
                if (wrapper.adId == null) {
                    return;
                }
                AdLoader.Builder builder = new AdLoader.Builder(context, wrapper.adId);
                wrapper.adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        Logger.log("AdmobNativeCache", "onUnifiedNativeAdLoaded ad=" + ad.getHeadline());
                        // An ad arriving while the loader still reports loading gets a new wrapper
                        // that is added as loaded at once, so it can be handed out before the
                        // request wrapper stops loading; an ad arriving once loading has finished
                        // fills the request wrapper itself.
                        if (wrapper.adLoader.isLoading()) {
                            // Admob is loading. Create a new wrapper for the loaded ad.
                            Logger.log("AdmobNativeCache", "onUnifiedNativeAdLoaded ad is loading");
                            NativeWrapper brotherWrapper = new NativeWrapper();
                            brotherWrapper.adId = new String(wrapper.adId);
                            // The link lets setAdListener on an extra wrapper reach the request
                            // wrapper, whose loader reports the events.
                            brotherWrapper.loadWrapper = wrapper;
                            brotherWrapper.nativeAd = ad;
                            brotherWrapper.loading = false;
                            brotherWrapper.loadedTime = System.currentTimeMillis();
                            addCache(brotherWrapper);
                        } else {
                            Logger.log("AdmobNativeCache", "onUnifiedNativeAdLoaded has finished loading");
                            wrapper.nativeAd = ad;
                            wrapper.loading = false;
                            wrapper.loadedTime = System.currentTimeMillis();
                            // Only this path queues the next refresh one interval later; adding an
                            // extra wrapper schedules nothing.
                            checkNeedToRefresh(false);
                        }
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Events reach whichever external listener was last set on the request
                        // wrapper or on any extra wrapper of the same load.
                        if (wrapper.innerListener != null) {
                            wrapper.innerListener.onAdFailedToLoad(errorCode);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        Logger.log("AdmobNativeCache", "onAdClosed");
                        if (wrapper.innerListener != null) {
                            wrapper.innerListener.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.log("AdmobNativeCache", "onAdLeftApplication");
                        if (wrapper.innerListener != null) {
                            wrapper.innerListener.onAdLeftApplication();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.log("AdmobNativeCache", "onAdOpened");
                        if (wrapper.innerListener != null) {
                            wrapper.innerListener.onAdOpened();
                        }
                    }
                    @Override
                    public void onAdClicked() {
                        Logger.log("AdmobNativeCache", "onAdClicked");
                        if (wrapper.innerListener != null) {
                            wrapper.innerListener.onAdClicked();
                        }
                    }
                    @Override
                    public void onAdLoaded() {
                        if (wrapper.innerListener != null) {
                            wrapper.innerListener.onAdLoaded();
                        }
                    }
                    @Override
                    public void onAdImpression() {
                        Logger.log("AdmobNativeCache", "onAdImpression");
                        if (wrapper.innerListener != null) {
                            wrapper.innerListener.onAdImpression();
                        }
                    }
                }).build();

                // Batch size: five, or maxCount when smaller, so maxCount 2 asks for 2; the count
                // does not depend on how many entries the cache already holds.
                int cnt = 5;
                if (cnt > maxCount)
                    cnt = maxCount;
                wrapper.adLoader.loadAds(new AdRequest.Builder().addTestDevice("2C76C50FF10AF2697399E8360B0DA38C").build(), cnt);

                wrapper.requestTime = System.currentTimeMillis();
                PrefUtil.put(context, "admob_native_last_load_ad_time", System.currentTimeMillis());

                // The request wrapper counts toward maxCount while loading and is not handed out
                // until an ad fills it.
                wrapper.loading = true;
                addCache(wrapper);
            }else {
                // cache is full, check again later.
                handler.removeCallbacks(refreshTask);
                // Fifty minutes is the age at which loaded wrappers expire, so the next run can
                // make room by dropping them.
                handler.postDelayed(refreshTask, 50 * 60 * 1000);
            }
        }
    }

    /**
     * Returns the first wrapper whose ad arrived at most fifty minutes ago and removes it from the
     * cache. Stale entries found before it are dropped, and it returns null when none is ready.
     * Either way, a refresh is queued if the cache has room.
     */
    public NativeWrapper getNextCachedAd(){
        Logger.log("AdmobNativeCache", "getNextCachedAd()  cacheList.size=" + cacheList.size());
        List<NativeWrapper> removeList = new ArrayList<NativeWrapper>();
        NativeWrapper retCache = null;
        long now = System.currentTimeMillis();
        synchronized (lock) {
            for(NativeWrapper wrapper : (List<NativeWrapper>) (List) cacheList){
                if(wrapper.loading){
                    Logger.log("AdmobNativeCache", "getNextCachedAd  wraper isloading");
                    if(now - wrapper.requestTime >= 5 * 60 * 1000){
                        removeList.add(wrapper);
                    }
                }else{
                    // Only age is tested here; there is no loaded check on the native ad.
                    if(now - wrapper.loadedTime <= 50 * 60 * 1000){
                        retCache = wrapper;
                        break;
                    }else{
                        removeList.add(wrapper);
                    }
                }
            }
        }
        if(removeList.size() > 0){
            cacheList.removeAll(removeList);
        }
        if(retCache != null)
            removeCache(retCache);
        // schedule a refresh about 100ms later if the cache is not full.
        checkNeedToRefresh(true);
        return retCache;
    }

    @Override
    public long getRefreshIntervalMillis() {
        // One minute, used by checkNeedToRefresh(false) after a load finishes.
        return 60000;
    }

    /**
     * A request wrapper has adLoader set and loadWrapper null; an extra wrapper has loadWrapper
     * set and adLoader null.
     */
    public class NativeWrapper {

        public String adId;
        public UnifiedNativeAd nativeAd;
        public AdLoader adLoader;
        public long requestTime;
        public long loadedTime;
        public boolean loading;
        /**
         * Set through setAdListener; while it is null, events stop at innerListener.
         */
        public AdListener externalListener;
        /** For an extra wrapper, the one whose loader reports the events of all the load's ads. */
        public NativeWrapper loadWrapper;

        /**
         * Passes each event on to externalListener when one is set; the loader's AdListener calls
         * this only on request wrappers.
         */
        public AdListener innerListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (externalListener != null) {
                    externalListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdClosed() {
                Logger.log("AdmobNativeCache", "wraper onAdClosed");
                if (externalListener != null) {
                    externalListener.onAdClosed();
                }
            }

            @Override
            public void onAdLeftApplication() {
                Logger.log("AdmobNativeCache", "wraper onAdLeftApplication");
                if (externalListener != null) {
                    externalListener.onAdLeftApplication();
                }
            }

            @Override
            public void onAdOpened() {
                Logger.log("AdmobNativeCache", "wraper onAdOpened");
                if (externalListener != null) {
                    externalListener.onAdOpened();
                }
            }
            @Override
            public void onAdClicked() {
                Logger.log("AdmobNativeCache", "wraper onAdClicked");
                if (externalListener != null) {
                    externalListener.onAdClicked();
                }
            }
            @Override
            public void onAdLoaded() {
                if (externalListener != null) {
                    externalListener.onAdLoaded();
                }
            }

            @Override
            public void onAdImpression() {
                Logger.log("AdmobNativeCache", "wraper onAdImpression");
                if (externalListener != null) {
                    externalListener.onAdImpression();
                }
            }
        };

        /**
         * Replaces any previous listener, and null stops forwarding. The loader's events do not
         * tell its ads apart, so an extra wrapper's listener also takes the load's events.
         */
        public void setAdListener(AdListener listener){
            externalListener = listener;
            if (loadWrapper != null) {
                loadWrapper.externalListener = listener;
            }
        }
    }
}
