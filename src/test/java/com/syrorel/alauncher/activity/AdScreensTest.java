/*
 * Drives the ad activities under Robolectric. Each test starts a screen with or without cached ads
 * and network, then checks what it shows, which callbacks fire and whether it closes. Caches are
 * filled by initializing AdManager and letting a second pass. Tests that need a cached ad call
 * fillCaches before starting the screen, since the screens read the cache when they start.
 */
package com.syrorel.alauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.alauncher.model.AutoAdDisplayer;
import com.syrorel.ilauncher.PrefUtil;
import com.syrorel.ilauncherhd.R;
import com.syrorel.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    Application app;

    @Before
    public void setUp() {
        // Every test begins from the same shared state, so caches and counters from one test do
        // not leak into another.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    void fillCaches() {
        AdManager.getInstance().init(app);
        // One second is enough for the ad loads begun by init to land in the caches.
        AppState.idle(Duration.ofSeconds(1));
    }

    void noNetwork() {
        // A null active network makes the code under test see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets 200 ms pass after setup so work the screen posts on start has run before the
        // checks.
        AppState.idle(Duration.ofMillis(200));
        return activity;
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The listener collects event names so their order can be checked.
     */
    @Test
    public void interstitialOpensTheCachedAdAndForwardsImpressionAndClick() {
        final List<String> events = new ArrayList<>();
        NativeAdListener listener = new NativeAdListener() {
            public void onMediaDownloaded(Ad ad) {
            }

            public void onError(Ad ad, AdError adError) {
            }

            public void onAdLoaded(Ad ad) {
            }

            public void onAdClicked(Ad ad) {
                events.add("click");
            }

            public void onLoggingImpression(Ad ad) {
                events.add("impression");
            }
        };
        // Refused before the caches are filled, and nothing is started, so the next started
        // activity read below comes from the second call.
        assertFalse("no cached ad", InterAdActivity.showInterstitial(app, listener));
        fillCaches();
        assertTrue(InterAdActivity.showInterstitial(app, listener));

        // The intent that showInterstitial started is replayed into a real activity.
        Activity activity = start(InterAdActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Advertiser", text(activity, R.id.native_ad_title));
        activity.findViewById(R.id.native_ad_call_to_action).performClick();
        // The impression comes before the click, and both reach the listener passed to
        // showInterstitial.
        assertEquals("[impression, click]", events.toString());

        // Once the network is gone, a cached ad alone no longer lets the interstitial open.
        noNetwork();
        assertFalse("no network", InterAdActivity.showInterstitial(app, listener));
    }

    @Test
    public void popupShowsItsTitleAndAnAdOrClosesAfterTwoSeconds() {
        fillCaches();
        Intent intent = new Intent(app, PopupDialogUnionAdActivity.class)
                .putExtra("from", "from_install_app").putExtra("msg", "Installed");
        Activity popup = start(PopupDialogUnionAdActivity.class, intent);
        assertEquals("Installed", text(popup, R.id.dialog_title));
        // With a cached ad and a network, exactly one ad view is added to the frame and the popup
        // stays open.
        assertEquals(1, ((ViewGroup) popup.findViewById(R.id.ad_frame)).getChildCount());
        assertFalse(popup.isFinishing());

        // Without a network the popup still opens but stays only until two seconds have passed.
        noNetwork();
        popup = start(PopupDialogUnionAdActivity.class, intent);
        assertFalse(popup.isFinishing());
        AppState.idle(Duration.ofSeconds(2));
        assertTrue(popup.isFinishing());
    }

    /**
     * The dialog loads its own ad rather than a cached one, so fillCaches is not needed; the
     * headline shows the load finished within the 200 ms after start.
     */
    @Test
    public void boostDialogLoadsAndShowsAnAudienceNetworkAd() {
        Activity boost = start(BoostDialogActivity.class,
                new Intent(app, BoostDialogActivity.class).putExtra("msg", "Boosted 20%"));
        assertEquals("Boosted 20%", text(boost, R.id.title1));
        assertEquals(View.VISIBLE, boost.findViewById(R.id.ad_container).getVisibility());
        assertEquals("Ad headline", text(boost, R.id.ad_title));
    }

    @Test
    public void adDialogShowsACachedAdmobAdAndCountsItOrFinishes() {
        // With nothing cached, the dialog finishes at once.
        assertTrue(start(AdDialogActivity.class, new Intent()).isFinishing());

        fillCaches();
        // AutoAdDisplayer is created before the second start; only then is the dialog expected to
        // stay open.
        AutoAdDisplayer.getInstance(app);
        Activity dialog = start(AdDialogActivity.class, new Intent());
        assertFalse(dialog.isFinishing());
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.ad_container)).getChildCount());
        // get returns an Integer for the int default; one showing counts one.
        assertEquals(1, PrefUtil.get(app, "unlock_ad_count", 0));
    }

    @Test
    public void startAdShowsTheHeadOfItsQueue() {
        // An empty queue finishes the screen at once.
        assertTrue(start(StartAdActivity.class, new Intent()).isFinishing());

        InterstitialAd ad = new InterstitialAd(app);
        StartAdActivity.ads.add(ad);
        // An ad that is queued but not yet loaded also finishes the screen.
        assertTrue("not loaded", start(StartAdActivity.class, new Intent()).isFinishing());

        // Loading the ad and letting 10 ms pass marks it as loaded.
        ad.loadAd(null);
        AppState.idle(Duration.ofMillis(10));
        Activity host = start(StartAdActivity.class, new Intent());
        // isLoaded turning false shows the ad was shown and used up, after which the host
        // finishes.
        assertFalse("shown", ad.isLoaded());
        assertTrue("closed", host.isFinishing());
    }

    @Test
    public void hintOpensWithAnAdUntilItIsNotWanted() {
        String key = "key_show_3d_touch_hint_1";
        // Without cached ads the hint is not started.
        assertFalse("no ad", HintActivity.startHint(app, key, 100, true));
        fillCaches();
        // Clears HintActivity's stored last show time before the request that should succeed.
        AppState.reset("com.syrorel.alauncher.activity.HintActivity.lastShowTime");
        assertTrue(HintActivity.startHint(app, key, 100, true));

        Activity hint = start(HintActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.hint_3d_touch_1), text(hint, R.id.hint_text));
        assertEquals(View.VISIBLE, hint.findViewById(R.id.ad_frame).getVisibility());
        // A request right after a showing is refused because of the minimum wait.
        assertFalse("shown two minutes ago", HintActivity.startHint(app, key, 100, true));

        ((CheckBox) hint.findViewById(R.id.dont_show_checkbox)).setChecked(true);
        // With the show time cleared again, only the checked box can refuse the hint.
        AppState.reset("com.syrorel.alauncher.activity.HintActivity.lastShowTime");
        assertFalse(HintActivity.startHint(app, key, 100, true));
    }
}
