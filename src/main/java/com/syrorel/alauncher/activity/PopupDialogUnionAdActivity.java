/*
 * Shows a dialog-style popup that fills a frame with a native ad, titled from the launching
 * intent's "msg" extra and tagged by its "from" extra. onCreate sets up the views through
 * initViews and then calls loadUnionAd, which relies on the from value, close button and ad frame
 * found there. The ad comes from a preload for the placement that from selects, or else from a
 * cache/AdMob fallback. With no network or no ad, the popup closes itself after two seconds. The
 * wrapper held in unionAd is destroyed either by the close button or by onDestroy, and is nulled
 * so that only one of them destroys it.
 */
package com.syrorel.alauncher.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.ImmersiveHelper;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.NetworkUtil;
import com.syrorel.ilauncher.UnionNativeAdWrapper;
import com.syrorel.ilauncherhd.R;

public class PopupDialogUnionAdActivity extends BaseActivity {
    static String TAG = "PopupDialogUnionAdActivity";

    /**
     * Source tag read from the intent's "from" extra. Only "from_boost", "from_delete_app" and
     * "from_install_app" select analytics events and a placement; null or any other value selects
     * none.
     */
    String from;
    TextView titleView;
    FrameLayout adFrame;
    View closeButton;
    /**
     * Ad wrapper currently shown. It is null before loading, when no ad was found, and after
     * destroy.
     */
    UnionNativeAdWrapper unionAd;
    private boolean adClicked;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.dialog_title);
        adFrame = (FrameLayout) findViewById(R.id.ad_frame);
        from = getIntent().getStringExtra("from");
        String msg = getIntent().getStringExtra("msg");
        // Without a "msg" extra the title keeps whatever text the layout gives it.
        if (msg != null) {
            titleView.setText(msg);
        }

        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Destroying the wrapper here and nulling the field keeps onDestroy from
                        // destroying the same wrapper a second time.
                        if (unionAd != null) {
                            unionAd.destroy();
                            unionAd = null;
                        }
                        finish();
                    }
                }
        );

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#4aaa78"));
        drawable.setCornerRadius(15);

        View bg = findViewById(R.id.dialog_bg);
        drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#5eadfa"));
        drawable.setCornerRadius(25);
        bg.setBackgroundDrawable(drawable);

        drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#ffffff"));
        drawable.setCornerRadius(25);
        adFrame.setBackgroundDrawable(drawable);
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity. The delayed finish calls below run on that thread.
     */
    Handler handler = new Handler();

    private void loadUnionAd() {
        if (from != null && from.equals("from_boost")) {
            Analytics.logEvent("BOOST_AD_LOAD");
        } else if (from != null && from.equals("from_delete_app")) {
            Analytics.logEvent("DELETE_APP_AD_LOAD");
        } else if (from != null && from.equals("from_install_app")) {
            Analytics.logEvent("INSTALL_AD_LOAD");
        }

        // When offline, log a per-source event, move the close button to the right edge centred
        // vertically, and close the popup after 2000 ms without requesting an ad.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            if (from != null && from.equals("from_boost")) {
                Analytics.logEvent("BOOST_AD_NO_NET");
            } else if (from != null && from.equals("from_delete_app")) {
                Analytics.logEvent("DELETE_APP_NO_NET");
            } else if (from != null && from.equals("from_install_app")) {
                Analytics.logEvent("INSTALL_APP_NO_NET");
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        }

        // With an unrecognized or null from, the placement stays the empty string and is passed to
        // fromPreload as is.
        String placementId = "";
        if (from != null && from.equals("from_boost")) {
            placementId = "YOUR_FB_PLACEMENT_ID_BOOST";
        } else if (from != null && from.equals("from_delete_app")) {
            placementId = "YOUR_FB_PLACEMENT_ID_APP";
        } else if (from != null && from.equals("from_install_app")) {
            placementId = "YOUR_FB_PLACEMENT_ID_APP";
        }

        // A preloaded ad for this placement wins. Only when there is none does the cache/AdMob
        // fallback supply one, and that can also be null.
        UnionNativeAdWrapper nativeAdWrapper = UnionNativeAdWrapper.fromPreload(this, placementId, true);
        if (nativeAdWrapper != null) {
            unionAd = nativeAdWrapper;
        } else {
            unionAd = UnionNativeAdWrapper.fromCacheOrAdmob(this);
        }

        if (unionAd != null) {
            // The listener only reacts to clicks, by setting adClicked and logging an event; the
            // other callbacks are empty.
            if (unionAd.hasFbAd()) {
                unionAd.fbAd.setAdListener(new NativeAdListener() {
                    @Override
                    public void onError(Ad ad, AdError error) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        adClicked = true;
                        Analytics.logEvent("FB_AD_CLICKED");
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                });
            }

            if (from != null && from.equals("from_boost")) {
                Analytics.logEvent("BOOST_AD_LOADED");
            } else if (from != null && from.equals("from_delete_app")) {
                Analytics.logEvent("DELETE_APP_AD_LOADED");
            } else if (from != null && from.equals("from_install_app")) {
                Analytics.logEvent("INSTALL_APP_AD_LOADED");
            }

            View adView = unionAd.getNativeAdView(2);
            // Passing 0 for both specs means MeasureSpec.UNSPECIFIED, so w and h are the view's
            // natural size. They are only logged; the frame below sizes the view as full width by
            // content height.
            adView.measure(0, 0);
            int w = adView.getMeasuredWidth();
            int h = adView.getMeasuredHeight();
            Logger.log(TAG, "LoadUnionAd  w=" + w + ", h=" + h);
            adView.requestLayout();

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            adFrame.addView(adView, lp);
            unionAd.show();

            if (from != null && from.equals("from_boost")) {
                Analytics.logEvent("BOOST_AD_SHOWED");
            } else if (from != null && from.equals("from_delete_app")) {
                Analytics.logEvent("DELETE_APP_AD_SHOWN");
            } else if (from != null && from.equals("from_install_app")) {
                Analytics.logEvent("INSTALL_APP_AD_SHOWN");
            }
        } else {
            // No ad from either source: the close button moves and the popup finishes after two
            // seconds, as in the offline case.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_dialog_union_ad_activity);

        // The translucent status bar with colour 0 is applied only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersiveHelper.setTranslucentStatus(this);
            ImmersiveHelper.setStatusBarColor(this, 0);
        }

        // initViews must run first, because loadUnionAd reads from, closeButton and adFrame, which
        // initViews sets.
        initViews();
        loadUnionAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This also covers the popup ending without the close button, so the wrapper is released
        // either way.
        if (unionAd != null) {
            unionAd.destroy();
            unionAd = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
