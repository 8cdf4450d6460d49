/*
 * Lazily created singleton that sets up and refreshes ad caches for AdMob interstitials, AdMob
 * natives and Facebook natives, and hands ads out from them. init configures the two AdMob caches,
 * then the Facebook cache, refreshing each at once, and then registers a connectivity receiver.
 * When a connectivity broadcast finds a network available, the receiver posts a message to a
 * main-thread handler, which refreshes all three caches. getHintAdPlacementId picks one Facebook
 * placement by day of month.
 */
package com.syrorel.alauncher.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.MobileAds;
import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.ilauncher.AdmobInterstitialCache;
import com.syrorel.ilauncher.AdmobNativeCache;
import com.syrorel.ilauncher.FacebookNativeAdCache2;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.NetworkUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdManager {

    /**
     * Width in days of each slot in getHintAdPlacementId; it is public and static, so other code
     * can change it.
     */
    public static int daysPerSlot = 5;
    static AdManager instance;
    private static String TAG = AdManager.class.getSimpleName();
    /**
     * Set to true by init and never reset in this class.
     */
    public static boolean initialized = false;
    private String[] fbPlacementIds;
    ConnectivityReceiver connectivityReceiver;

    private final int msgLoadAds = 11;

    /**
     * Bound to the main looper, so cache refreshes run on the main thread. The context comes from
     * the application instance, not from the receiver.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgLoadAds:
                    Context context = LaucherApplication.getInstance();
                    AdmobInterstitialCache.getInstance(context).checkNeedToRefresh(
                            true);
                    FacebookNativeAdCache2.getInstance(context).checkNeedToRefresh(
                            true);
                    AdmobNativeCache.getInstance(context).checkNeedToRefresh(
                            true);
                    break;
            }
        }
    };

    public AdManager() {
        this.fbPlacementIds = new String[]{"FB_PLACEMENT_ID_1", "FB_PLACEMENT_ID_2",
                "FB_PLACEMENT_ID_3", "FB_PLACEMENT_ID_4",
                "FB_PLACEMENT_ID_5", "FB_PLACEMENT_ID_6"};
    }

    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "OtAdReceiver onReceive");
            String action = intent.getAction();
            Logger.debug(TAG, "OtAdReceiver onReceive  action=" + action);

            if (action == null) {
                return;
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only a broadcast with a network available triggers a refresh; losing the
                // connection does nothing.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    handler.sendEmptyMessage(msgLoadAds);
                }
            }
        }

    }

    private void registerConnectivityReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Reuses one receiver object, so unregisterConnectivityReceiver removes the same instance
        // that was registered.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        context.registerReceiver(connectivityReceiver, filter);
    }

    private void initAdmobPlacements(Context context) {
        // The SDK is initialized before the caches are configured and asked to refresh.
        MobileAds.initialize(context,
                "ADMOB_APP_ID");

        List<String> ids = new ArrayList<String>();
        ids.add("ADMOB_INTERSTITIAL_UNIT_ID_1");
        ids.add("ADMOB_INTERSTITIAL_UNIT_ID_2");
        ids.add("ADMOB_INTERSTITIAL_UNIT_ID_3");
        AdmobInterstitialCache.getInstance(context).configure(2, ids);
        AdmobInterstitialCache.getInstance(context).checkNeedToRefresh(
                true);

        // Builds a new list instead of clearing the first one, which the interstitial cache may
        // still hold.
        ids = new ArrayList<String>();
        ids.add("ADMOB_NATIVE_UNIT_ID_1");
        ids.add("ADMOB_NATIVE_UNIT_ID_2");
        AdmobNativeCache.getInstance(context).configure(2, ids);
        AdmobNativeCache.getInstance(context).checkNeedToRefresh(
                true);
    }

    private void initFacebookPlacements(Context context) {
        AdSettings
                .addTestDevice("TEST_DEVICE_HASH");

        List<String> ids = new ArrayList<String>();
        ids.add("FB_PLACEMENT_ID_1");
        ids.add("FB_PLACEMENT_ID_2");
        ids.add("FB_PLACEMENT_ID_3");
        ids.add("FB_PLACEMENT_ID_4");
        ids.add("FB_PLACEMENT_ID_5");
        ids.add("FB_PLACEMENT_ID_6");
        // The first argument is the number of ids, here six.
        FacebookNativeAdCache2.getInstance(context).configure(
                ids.size(), ids);
        FacebookNativeAdCache2.getInstance(context).checkNeedToRefresh(
                true);
    }

    /**
     * Returns null when the cache has no ad. The listener is attached only when both a cached
     * wrapper and a listener exist.
     */
    public com.google.android.gms.ads.formats.UnifiedNativeAd loadAdmobNativeFromCache(Context context,
                                                            com.google.android.gms.ads.AdListener adListener1) {
        Log.e(TAG, "loadAdmobNativeAdFromCache");
        com.google.android.gms.ads.formats.UnifiedNativeAd admobNativAd = null;

        AdmobNativeCache.NativeWrapper wrapper = AdmobNativeCache.getInstance(
                context).getNextCachedAd();
        if (wrapper != null) {
            admobNativAd = wrapper.nativeAd;
            if (adListener1 != null) {
                wrapper.setAdListener(adListener1);
            }
        }
        return admobNativAd;
    }

    public void init(Context context) {
        this.initAdmobPlacements(context);
        this.initFacebookPlacements(context);
        this.registerConnectivityReceiver(context);
        initialized = true;
    }

    public void unregisterConnectivityReceiver(Context context) {
        if (this.connectivityReceiver != null) {
            context.unregisterReceiver(this.connectivityReceiver);
        }
    }

    /**
     * Returns the next cached interstitial, or null if the cache is empty.
     */
    public com.google.android.gms.ads.InterstitialAd loadAdmobInterstitialFromCache(Context context) {
        Log.e(TAG, "loadAdmobInsAdFromCache");
        AdmobInterstitialCache.InterstitialWrapper wrapper = AdmobInterstitialCache.getInstance(
                context).getNextCachedAd();
        if (wrapper != null) {
            return wrapper.ad;
        }
        return null;
    }

    /**
     * Unlike the AdMob methods, this does not take a loaded ad from the cache. It builds a new,
     * unloaded NativeAd for a placement id chosen by the cache, and the caller must load it.
     */
    public NativeAd loadFacebookNativeFromCache(Context context) {
        Log.e(TAG, "loadFbAdFromCache");
        FacebookNativeAdCache2 cache = FacebookNativeAdCache2
                .getInstance(context);
        String placementId = cache.getRandomAdId();
        NativeAd nativeAd = new NativeAd(context, placementId);
        return nativeAd;
    }

    // Picks a placement for the current day of month, one slot per daysPerSlot days
    public String getHintAdPlacementId(Context context) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        Logger.debug(TAG, "getHintAdPid day=" + day);
        // Integer division: days 1–4 give slot 0, days 5–9 give slot 1, and days 25–29 give slot
        // 5. Days 30–31 give slot 6, which is past the six ids, so they fall back to index 0.
        int slot = day / daysPerSlot;
        if (slot < fbPlacementIds.length) {
            return fbPlacementIds[slot];
        }
        return fbPlacementIds[0];
    }

}
