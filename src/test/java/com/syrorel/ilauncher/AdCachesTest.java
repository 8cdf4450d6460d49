/*
 * Robolectric tests of the ad caches reached through AdManager: the AdMob interstitial and native
 * caches and FacebookNativeAdCache2. The caches store the time of their last request in PrefUtil
 * preferences and hold off new requests for a minute. minuteAgo moves those stored times back so
 * that a test need not wait. AppState.reset clears the cache singletons before each test.
 * AppState.idle runs the main looper so that posted loads and their callbacks complete before the
 * assertions.
 */
package com.syrorel.ilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdCachesTest {

    Application app;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Moves the stored time of the last request one minute back. */
    void minuteAgo(String... keys) {
        for (String key : keys) {
            // A key that has never been stored reads as 0, so it becomes -60000.
            PrefUtil.put(app, key, (Long) PrefUtil.get(app, key, 0L) - 60_000);
        }
    }

    @Test
    public void initFillsTheCachesAndAConnectivityChangeRefills() {
        AdManager.getInstance().init(app);
        // One second on the main looper lets the requests that init posted finish loading.
        AppState.idle(Duration.ofSeconds(1));

        InterstitialAd interstitial = AdManager.getInstance().loadAdmobInterstitialFromCache(app);
        assertNotNull(interstitial);
        assertTrue(interstitial.isLoaded());
        assertNotNull(AdManager.getInstance().loadAdmobNativeFromCache(app, null));
        assertNotNull(AdManager.getInstance().loadAdmobNativeFromCache(app, null));
        assertNotNull(FacebookNativeAdCache2.getInstance(app).getCachedAd());
        // Two AdMob native ads are handed out; the third take finds the cache empty and gets null.
        assertNull(AdManager.getInstance().loadAdmobNativeFromCache(app, null));

        // A minute after the last requests:
        minuteAgo("admob_native_last_load_ad_time", "fb_native_last_load_ad_time");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppState.idle(Duration.ofSeconds(1));
        assertNotNull(AdManager.getInstance().loadAdmobNativeFromCache(app, null));
        assertNotNull(FacebookNativeAdCache2.getInstance(app).getCachedAd());
    }

    @Test
    public void anExtraAdmobNativeAdReportsToItsOwnListener() {
        AdManager.getInstance().init(app);
        AppState.idle(Duration.ofSeconds(1));
        final List<String> clicks = new ArrayList<>();
        AdManager.getInstance().loadAdmobNativeFromCache(app, new AdListener() {
            public void onAdClicked() {
                clicks.add("first");
            }
        });
        // The listener passed with each take is bound to the ad handed out by that call.
        UnifiedNativeAd second = AdManager.getInstance().loadAdmobNativeFromCache(app, new AdListener() {
            public void onAdClicked() {
                clicks.add("second");
            }
        });
        UnifiedNativeAdView view = new UnifiedNativeAdView(app, null);
        TextView headline = new TextView(app);
        view.setHeadlineView(headline);
        view.setNativeAd(second);
        // A click on the second ad's headline must reach only the second listener.
        headline.performClick();
        assertEquals(List.of("second"), clicks);
    }

    @Test
    public void anEmptyIdPoolAsksForNoAdmobNativeAds() {
        AdmobNativeCache cache = AdmobNativeCache.getInstance(app);
        // With no ad unit ids configured, even a refresh called with true must request nothing, so
        // the list stays empty.
        cache.configure(2, new ArrayList<String>());
        cache.checkNeedToRefresh(true);
        AppState.idle(Duration.ofSeconds(1));
        assertEquals(0, cache.cacheList.size());
    }

    @Test
    public void staleAdsArePrunedAndRequestsAreSpacedAMinuteApart() {
        AdmobInterstitialCache cache = AdmobInterstitialCache.getInstance(app);
        // Room for two ads, but a single unit id.
        cache.configure(2, Arrays.asList("unit"));
        cache.checkNeedToRefresh(true);
        AppState.idle(Duration.ofSeconds(1));
        assertEquals(1, cache.cacheList.size());

        // A second refresh inside the minute adds nothing, so one ad stays in the list even though
        // there is room for two.
        cache.checkNeedToRefresh(true);
        AppState.idle(Duration.ofSeconds(1));
        assertEquals(1, cache.cacheList.size());

        ((AdmobInterstitialCache.InterstitialWrapper) cache.cacheList.get(0)).loadedTime -= 51 * 60_000;
        assertNull(cache.getNextCachedAd());
        assertEquals(0, cache.cacheList.size());
    }

    @Test
    public void aHandedOutInterstitialHoldsRequestsUntilLoadingIsAllowed() {
        AdmobInterstitialCache cache = AdmobInterstitialCache.getInstance(app);
        cache.configure(1, Arrays.asList("unit"));
        cache.checkNeedToRefresh(true);
        AppState.idle(Duration.ofSeconds(1));
        // Taking the only ad empties the cache of size 1.
        assertNotNull(cache.getNextCachedAd());

        minuteAgo("admob_ins_last_load_ad_time");
        AppState.idle(Duration.ofSeconds(1));
        // Even after the minute has passed, the emptied cache requests nothing until loading is
        // allowed again.
        assertEquals(0, cache.cacheList.size());

        cache.setAllowLoad(true);
        AppState.idle(Duration.ofSeconds(1));
        assertEquals(1, cache.cacheList.size());
    }
}
