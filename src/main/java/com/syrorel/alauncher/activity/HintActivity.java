/*
 * Decides, under a rate limit and a random draw, whether to show a full-screen hint with a native
 * ad, and then displays it. startHint runs in the caller's context. It gates on a 5-second check
 * interval, a 120-second interval since the last show, a percentage draw and a per-key preference.
 * If all pass, it picks an ad wrapper, parks it in the static pendingAds map under the hint key
 * and starts this activity with the key as an extra. onCreate reads the key back, setupViews fills
 * in the hint text and image for that key, and showLoadedAd takes the parked wrapper out of the
 * map and adds its view.
 */
package com.syrorel.alauncher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.FacebookNativeAdCache;
import com.syrorel.ilauncher.ImmersiveHelper;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.PrefUtil;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.UnionNativeAdWrapper;
import com.syrorel.ilauncherhd.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class HintActivity extends BaseActivity implements View.OnClickListener {
    static String TAG = HintActivity.class.getSimpleName();
    /**
     * Both timestamps are static, so the limits apply across all callers in the process. A value
     * of 0 means no check or show has happened yet, so the first call is never held back by either
     * interval.
     */
    private static long lastShowTime = 0;
    private static long lastCheckTime = 0;

    /**
     * Used when startHint gets a showRate of 0; with it, the draw passes for values 0 to 39 out of
     * 100.
     */
    private static int defaultShowRate = 40; // 40%
    private static int showIntervalMs = 120 * 1000; // show interval after a show happen
    private static int checkIntervalMs = 5 * 1000; // check interval every time enter this func

    /**
     * Hint key taken from the intent extra. It selects the text, image and analytics events, and
     * is the lookup key into pendingAds.
     */
    String hintKey;
    FrameLayout adContainer;
    private boolean adClicked;

    /**
     * Returns false, so startHint always takes the preload-then-cache branch and never the AdMob
     * cache branch.
     */
    public static boolean isAdDisabled() {
        return false;
    }

    /**
     * Returns true only when the activity was started. Example with force false: after a check at
     * t=0, a call at t=3 s returns false at once. A call at t=6 s passes the check interval, but
     * if a hint was shown at t=0 it falls inside the 120-second show interval, asks the cache to
     * load the placement's ad and returns false.
     */
    public static boolean startHint(Context context, String key, int showRate, boolean force) {
        // force only skips the check interval
        if (!force && System.currentTimeMillis() - lastCheckTime < checkIntervalMs) {
            Logger.debug(TAG, "startHint  in check interval, hintKey=" + key);
            return false;
        }
        // Updated on every call that gets past the first test, forced or not, even when a later
        // test rejects the call.
        lastCheckTime = System.currentTimeMillis();

        // Fetched before the show-interval test so the preload during the wait can use the same
        // placement.
        String placementId = AdManager.getInstance().getHintAdPlacementId(context);

        if (System.currentTimeMillis() - lastShowTime < showIntervalMs) {
            Logger.debug(TAG, "startHint  in show interval, hintKey=" + key);
            // While the show interval runs, this warms the cache so an ad can be ready once the
            // interval ends.
            FacebookNativeAdCache.getInstance(context).loadAdIfAbsent(placementId);
            return false;
        }

        // nextInt(100) yields 0 to 99, so a checkPercent of N lets N out of 100 draws through; a
        // value of 100 or more always passes.
        int randomNumber = new Random().nextInt(100);
        Logger.debug(TAG, "startHint  hintKey=" + key + ", random=" + randomNumber);
        int checkPercent = showRate == 0 ? defaultShowRate : showRate;
        if (randomNumber < checkPercent) {
            Logger.debug(TAG, "startHint  random in 30");
        } else {
            return false;
        }

        Analytics.logEvent("3D_TOUCH_HINT_CHECK");
        if (key.equals("key_show_3d_touch_hint_1")) {
            Analytics.logEvent("3D_TOUCH_HINT_CHECK");
        } else if (key.equals("key_show_hide_navigationbar_hint")) {
            Analytics.logEvent("HIDE_NAVIGATIONBAR_HINT_CHECK");
        } else if (key.equals("key_show_round_corner_hint")) {
            Analytics.logEvent("SHOW_ROUND_CORNER_HINT_CHECK");
        }

        // Defaults to true when nothing is stored; the don't-show checkbox stores false for the
        // key.
        boolean showHint = (Boolean) PrefUtil.get(context, key, true);
        Logger.debug(TAG, "startHint  showHint=" + showHint);
        if (!showHint) {
            return false;
        }

        if (key.equals("key_show_3d_touch_hint_1")) {
            Analytics.logEvent("3D_TOUCH_HINT_AD_LOAD");
        } else if (key.equals("key_show_hide_navigationbar_hint")) {
            Analytics.logEvent("HIDE_NAVIGATIONBAR_HINT_AD_LOAD");
        } else if (key.equals("key_show_round_corner_hint")) {
            Analytics.logEvent("SHOW_ROUND_CORNER_HINT_AD_LOAD");
        }

        UnionNativeAdWrapper adWraper;
        if (isAdDisabled()) {
            adWraper = UnionNativeAdWrapper.fromAdmobCache(context);
        } else {
            // A preloaded ad for the placement is preferred; the general cache is the fallback
            // when none exists.
            adWraper = UnionNativeAdWrapper.fromPreload(context, placementId, true);
            if (adWraper == null) {
                adWraper = UnionNativeAdWrapper.fromCache(context);
            }
        }

        if (adWraper == null || !adWraper.isAvailable()) {
            Logger.debug(TAG, "startHint  adWraper=" + adWraper + ", or !isAvailable");
            return false;
        } else {
            // The wrapper must be parked before the activity starts, because onCreate retrieves it
            // by the same key. An entry left for a key is replaced by the next successful call
            // with that key.
            pendingAds.put(key, adWraper);
            Intent i = new Intent(context, HintActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("key_hint", key);
            context.startActivity(i);
            // Only a launched hint restarts the show interval; rejected calls leave it unchanged.
            lastShowTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Hands ad wrappers from the static startHint to the activity instance it launches, keyed by
     * hint key.
     */
    static Map<String, UnionNativeAdWrapper> pendingAds = new HashMap<>();

    private void setupViews() {
        View closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
        // The top margin is 3/2 of ScreenDimens.getPageIndex() in integer arithmetic; for example,
        // 41 gives 61.
        lp.topMargin = ScreenDimens.getPageIndex() * 3 / 2;

        adContainer = (FrameLayout) findViewById(R.id.ad_frame);
        lp = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        lp.bottomMargin = ScreenDimens.getDragOffset();

        TextView hintText = (TextView) findViewById(R.id.hint_text);
        ImageView hintImg = (ImageView) findViewById(R.id.hint_img);
        // key_show_remove_ad_hint gets text and an image here but has no analytics events in this
        // class. An unknown key leaves whatever the layout defines.
        if (hintKey.equals("key_show_3d_touch_hint_1")) {
            hintText.setText(R.string.hint_3d_touch_1);
            hintImg.setImageResource(R.drawable.touch_3d_hint1);
        } else if (hintKey.equals("key_show_hide_navigationbar_hint")) {
            hintText.setText(R.string.hint_hide_navi);
            hintImg.setImageResource(R.drawable.home_setting);
        } else if (hintKey.equals("key_show_remove_ad_hint")) {
            hintText.setText(R.string.hint_remove_ads);
            hintImg.setImageResource(R.drawable.icon_pro);
        } else if (hintKey.equals("key_show_round_corner_hint")) {
            hintText.setText(R.string.hint_round_corner);
            hintImg.setImageResource(R.drawable.round_corner_hint);
        }

        CheckBox c = (CheckBox) findViewById(R.id.dont_show_checkbox);
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hintKey != null) {
                    // Only checking writes. It stores false, which makes startHint return false
                    // for this key from then on. Unchecking writes nothing, so the stored false
                    // remains.
                    if (isChecked) {
                        if (hintKey.equals("key_show_3d_touch_hint_1")) {
                            Analytics.logEvent("3D_TOUCH_HINT_AD_DONT_SHOW");
                        } else if (hintKey.equals("key_show_hide_navigationbar_hint")) {
                            Analytics.logEvent("HIDE_NAVIGATIONBAR_HINT_DONT_SHOW");
                        } else if (hintKey.equals("key_show_round_corner_hint")) {
                            Analytics.logEvent("SHOW_ROUND_CORNER_HINT_DONT_SHOW");
                        }
                        PrefUtil.put(HintActivity.this, hintKey, !isChecked);
                    }
                }
            }
        });
    }

    private void showLoadedAd() {
        // remove makes each wrapper usable once. When nothing is found, the ad frame is not made
        // visible, no ad view is added, and only the hint shows.
        UnionNativeAdWrapper wrapper = pendingAds.remove(hintKey);
        if (wrapper != null) {
            if (wrapper.hasFbAd()) {
                Analytics.logEvent("SHOW_HINT_FB_AD");
                // This listener only records clicks; the other callbacks do nothing.
                wrapper.fbAd.setAdListener(new NativeAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        adClicked = true;

                        Analytics.logEvent("FB_AD_CLICKED");
                    }
                });
            } else {
                Analytics.logEvent("SHOW_HINT_ADMOB_AD");
            }

            adContainer.setVisibility(View.VISIBLE);
            if (hintKey.equals("key_show_3d_touch_hint_1")) {
                Analytics.logEvent("3D_TOUCH_HINT_AD_LOADED");
            } else if (hintKey.equals("key_show_hide_navigationbar_hint")) {
                Analytics.logEvent("HIDE_NAVIGATIONBAR_HINT_AD_LOADED");
            } else if (hintKey.equals("key_show_round_corner_hint")) {
                Analytics.logEvent("SHOW_ROUND_CORNER_HINT_AD_LOADED");
            }

            // The view is measured with unspecified specs only so its natural size can be logged.
            // The container then lays it out at full width and wrap-content height.
            View frameView = wrapper.getNativeAdView(2);
            frameView.measure(0, 0);
            int w = frameView.getMeasuredWidth();
            int h = frameView.getMeasuredHeight();

            Logger.debug(TAG, "LoadUnionAd  w=" + w + ", h=" + h);
            frameView.requestLayout();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adContainer.addView(frameView, lp);

            // show is called after the ad view has been attached to adContainer.
            wrapper.show();

            if (hintKey.equals("key_show_3d_touch_hint_1")) {
                Analytics.logEvent("3D_TOUCH_HINT_AD_SHOWN");
            } else if (hintKey.equals("key_show_hide_navigationbar_hint")) {
                Analytics.logEvent("HIDE_NAVIGATIONBAR_HINT_AD_SHOWN");
            } else if (hintKey.equals("key_show_round_corner_hint")) {
                Analytics.logEvent("SHOW_ROUND_CORNER_HINT_AD_SHOWN");
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Closes with no transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_btn) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hint_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersiveHelper.enableImmersive(this);
            ImmersiveHelper.setStatusBarColor(this, 0);
        }

        hintKey = getIntent().getStringExtra("key_hint");
        // Without a key there is nothing to show, so the activity closes before touching any
        // views.
        if (hintKey == null) {
            finish();
            return;
        }

        // setupViews must run first, because it assigns adContainer, which showLoadedAd uses.
        setupViews();
        showLoadedAd();
    }
}
