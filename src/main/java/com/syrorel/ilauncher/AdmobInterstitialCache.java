/*
 * Keeps Google Mobile Ads interstitials loading in the background so that one is ready to show.
 * refreshCache runs on the main handler and prunes stale entries. It then requests one more ad
 * only if the last request is at least a minute old, loads are allowed, the network is up and
 * there is room. onAdLoaded queues the next round one minute later if room remains.
 * getNextCachedAd takes out the first loaded, fresh ad, closes allowLoad and queues a refresh.
 * That refresh prunes entries but loads nothing until setAllowLoad(true) is called.
 */
package com.syrorel.ilauncher;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds interstitial ads that are loading or loaded, up to maxCount. They are handed out one at a
 * time by getNextCachedAd.
 */
public class AdmobInterstitialCache extends AdCache {

    /**
     * Shared instance created lazily by getInstance; the public constructor can still make
     * separate instances with their own state.
     */
    private static AdmobInterstitialCache instance;

    /**
     * Gate for new requests. Handing out an ad closes it, so no new interstitial is requested
     * while one is on its way to the screen; AutoAdDisplayer opens it again once the unlock ad is
     * settled or the screen goes off.
     */
    private boolean allowLoad = true;

    /**
     * Opening the gate queues a refresh about 100 ms later, which loads at once if the other
     * checks pass; closing it schedules nothing.
     */
    public void setAllowLoad(boolean allowLoad) {
        this.allowLoad = allowLoad;
        if (allowLoad) {
            checkNeedToRefresh(true);
        }
    }

    public static synchronized AdmobInterstitialCache getInstance(Context context){
        if(instance == null){
            instance = new AdmobInterstitialCache(context);
        }
        return instance;
    }

    public AdmobInterstitialCache(Context ctx){
        super(ctx);
    }

    @Override
    protected void refreshCache() {
        Logger.log("AdmobInterstitialCache", "refleshCache()  cacheList.size=" + cacheList.size());
        long now = System.currentTimeMillis();
        List<InterstitialWrapper> removeList = new ArrayList<InterstitialWrapper>();
        synchronized (lock) {
            InterstitialWrapper wrapper;
            for (int i=0;i<cacheList.size();i++) {
                wrapper = (InterstitialWrapper)cacheList.get(i);
                // A request still loading after five minutes is treated as lost; a loaded ad is
                // dropped after fifty minutes or once the SDK no longer reports it as loaded.
                if (wrapper.loading && (now - wrapper.requestTime) >= 5 * 60 * 1000)
                    removeList.add(wrapper);
                if (!wrapper.loading && ((now - wrapper.loadedTime) >= 50 * 60 * 1000 || !wrapper.ad.isLoaded()))
                    removeList.add(wrapper);
            }
        }
        if (removeList.size() > 0) {
            cacheList.removeAll(removeList);
        }
        // Requests are kept at least one minute apart, measured from the time stored through
        // PrefUtil; with no stored time, the default of 0 lets the first request through.
        long lastLoadAdTime = (Long) PrefUtil.get(context, "admob_ins_last_load_ad_time", 0L);
        if (now - lastLoadAdTime < 60 * 1000) {
            Logger.log("AdmobInterstitialCache", "refleshCache()  load ad too frequently");
        } else if (!allowLoad) {
            Logger.log("AdmobInterstitialCache", "refleshCache()  load not allowed");
        } else if (!NetworkUtil.isNetworkAvailable(context)) {
            // Nothing is rescheduled when offline, so loading resumes only on the next
            // checkNeedToRefresh call.
            Analytics.logEvent("REFLESH_ADMOB_INTERSTITIAL_NO_NETWORK");
        } else {
            if(cacheList.size() < maxCount){
                final InterstitialWrapper wrapper = new InterstitialWrapper();
                // Null when the pool is empty; then nothing is requested and no further refresh is
                // queued from here.
                wrapper.adId = getOrderedAdId();
                if(wrapper.adId != null){
                    wrapper.ad = new InterstitialAd(context);
                    wrapper.ad.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Logger.log("AdmobInterstitialCache", "refleshCache()  onAdFailedToLoad  pid=" + wrapper.adId);
                            removeCache(wrapper);
                        }

                        @Override
                        public void onAdLoaded() {
                            Logger.log("AdmobInterstitialCache", "refleshCache()  onAdLoaded  pid=" + wrapper.adId);
                            wrapper.loading = false;
                            wrapper.loadedTime = System.currentTimeMillis();
                            // Queues the next refresh one 60 s interval later, matching the
                            // request spacing, so the cache fills one ad per minute up to
                            // maxCount.
                            checkNeedToRefresh(false);
                        }
                    });
                    wrapper.ad.setAdUnitId(wrapper.adId);

                    AdRequest.Builder builder = new AdRequest.Builder();
                    builder.addTestDevice("2C76C50FF10AF2697399E8360B0DA38C");
                    Logger.log("AdmobInterstitialCache", "refleshCache()  loadAd  pid=" + wrapper.adId);
                    AdRequest adRequest = builder.build();
                    wrapper.ad.loadAd(adRequest);
                    wrapper.requestTime = System.currentTimeMillis();
                    PrefUtil.put(context, "admob_ins_last_load_ad_time", System.currentTimeMillis());

                    // The wrapper enters the cache as loading, so it counts toward maxCount and
                    // cannot be handed out until onAdLoaded clears the flag.
                    wrapper.loading = true;
                    addCache(wrapper);
                }
            }else {
                // cache is full, check again later.
                handler.removeCallbacks(refreshTask);
                // Fifty minutes matches the age at which loaded ads expire, so the next run can
                // drop the ones that have expired by then and refill.
                handler.postDelayed(refreshTask, 50 * 60 * 1000);
            }
        }
    }

    /**
     * Scans in cache order and prunes timed-out requests and expired or no-longer-loaded ads found
     * before the first usable one; entries after it are left alone. Returns null when no ad is
     * ready, and allowLoad is then left unchanged.
     */
    public InterstitialWrapper getNextCachedAd(){
        Logger.log("AdmobInterstitialCache", "getNextCachedAd()  cacheList.size=" + cacheList.size());
        List<InterstitialWrapper> removeList = new ArrayList<InterstitialWrapper>();
        InterstitialWrapper retCache = null;
        long now = System.currentTimeMillis();
        synchronized (lock) {
            for(int i=0;i<cacheList.size();i++){
                InterstitialWrapper wrapper = (InterstitialWrapper)cacheList.get(i);
                Logger.log("AdmobInterstitialCache", "getNextCachedAd()  wraper.isLoading=" + wrapper.loading + ", wraper.ad.isLoaded()=" + wrapper.ad.isLoaded() + ", now - wraper.loadedTime=" + (now - wrapper.loadedTime));
                if(wrapper.loading){
                    if(now - wrapper.requestTime >= 5 * 60 * 1000){
                        removeList.add(wrapper);
                    }
                }else{
                    if(wrapper.ad.isLoaded() && now - wrapper.loadedTime <= 50 * 60 * 1000){
                        retCache = wrapper;
                        Logger.log("AdmobInterstitialCache", "getNextCachedAd() found one");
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
        if(retCache != null) {
            removeCache(retCache);
            // Closing the gate means the refresh queued just below only prunes; no new ad is
            // requested until setAllowLoad(true) is called.
            allowLoad = false;
        }
        // schedule a refresh about 100ms later if the cache is not full.
        checkNeedToRefresh(true);
        Logger.log("AdmobInterstitialCache", "getNextCachedAd()  retCache=" + retCache);
        return retCache;
    }

    @Override
    public long getRefreshIntervalMillis() {
        // One minute, used by checkNeedToRefresh(false) after each successful load.
        return 60000;
    }

    /**
     * Inner class, so each wrapper holds a reference to its cache; loadedTime stays 0 until
     * onAdLoaded sets it.
     */
    public class InterstitialWrapper {

        public String adId;
        public InterstitialAd ad;
        public long requestTime;
        public long loadedTime;
        public boolean loading;
    }
}
