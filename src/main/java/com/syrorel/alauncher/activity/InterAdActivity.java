/*
 * Shows a cached Facebook native ad as a full-screen interstitial. showInterstitial checks the
 * network, takes a wrapper from the ad cache into the static cachedAd, keeps the caller's listener
 * in externalAdListener and starts this activity. onCreate lays out the close button and ad frame.
 * setupAd then attaches a listener that logs and forwards impressions and clicks, and binds the
 * ad's fields into the native ad layout. The close button and onDestroy both destroy cachedAd and
 * set it to null, so the ad lasts for one showing.
 */
package com.syrorel.alauncher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.ImmersiveHelper;
import com.syrorel.ilauncher.NetworkUtil;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.UnionNativeAdWrapper;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;
import java.util.List;

public class InterAdActivity extends Activity {
    static String TAG = InterAdActivity.class.getSimpleName();

    FrameLayout adContainer;
    /**
     * Created during activity construction on the main thread, so its posted runnables run on the
     * UI thread.
     */
    Handler handler = new Handler();
    /**
     * Static so that showInterstitial can pass the ad to the instance it starts. Null means there
     * is nothing to show or the ad is already destroyed.
     */
    static UnionNativeAdWrapper cachedAd;
    private boolean adClicked;
    /**
     * The caller's listener, which receives forwarded impression and click callbacks; it is
     * replaced on each successful showInterstitial.
     */
    static NativeAdListener externalAdListener;

    private void initViews() {
        View closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Destroying and clearing here means onDestroy finds null and skips its own
                // destroy. The delayed resize runnable also returns early.
                if (cachedAd != null) {
                    cachedAd.destroy();
                    cachedAd = null;
                }
                finish();
            }
        });
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
        lp.topMargin = ScreenDimens.getPageIndex() * 3 / 2;

        adContainer = (FrameLayout) findViewById(R.id.ad_frame);
        lp = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        lp.bottomMargin = ScreenDimens.getDragOffset();
    }

    private void bindNativeAd(final NativeAd nativeAd) {
        if (nativeAd == null) {
            return;
        }

        // Unregister last ad
        nativeAd.unregisterView();

        NativeAdLayout nativeAdLayout = (NativeAdLayout) findViewById(R.id.native_ad_layout);
        // Add the AdChoices view.
        LinearLayout adChoicesContainer = (LinearLayout) nativeAdLayout.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeAd, nativeAdLayout);
        // Clearing the container first keeps a single AdChoices view when the layout is bound
        // again.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        ImageView nativeAdIcon = (ImageView) nativeAdLayout.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) nativeAdLayout.findViewById(R.id.native_ad_title);
        final MediaView nativeAdMedia = (MediaView) nativeAdLayout.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) nativeAdLayout.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) nativeAdLayout.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) nativeAdLayout.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) nativeAdLayout.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space in the layout when the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Register the CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        // Only the call-to-action button is registered as a clickable view.
        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(nativeAdLayout, nativeAdMedia, nativeAdIcon, clickableViews);

        Analytics.logEvent("SHOW_FB_FULL_SCREEN_AD_SHOW");

        // Runs 100 ms later so that the media view has been laid out and reports a width.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cachedAd == null || cachedAd.fbAd == null) {
                    return;
                }

                // workaround to adjust mediaview according to the adCoverImage size
                int containerWidth = nativeAdMedia.getWidth();
                NativeAd ad = cachedAd.fbAd;
                int imgWidth = ad.getAdCoverImage().getWidth();
                int imgHeight = ad.getAdCoverImage().getHeight();
                containerWidth = containerWidth != 0 ? containerWidth : adContainer.getWidth();
                // Keeps the cover image's aspect ratio. A 1080 px wide view with a 1200x628 image
                // gets 1080*628/1200 = 565 px in integer arithmetic. If the media view still
                // reports a width of 0, the ad frame's width is used instead.
                int h = containerWidth * imgHeight / imgWidth;

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nativeAdMedia.getLayoutParams();
                lp.width = containerWidth;
                lp.height = h;
                nativeAdMedia.requestLayout();
            }
        }, 100);
    }

    public static boolean showInterstitial(Context context, NativeAdListener adListener) {
        Analytics.logEvent("SHOW_FB_FULL_SCREEN_AD_CHECK");

        if (!NetworkUtil.isNetworkAvailable(context)) {
            Analytics.logEvent("SHOW_FB_FULL_SCREEN_AD_NO_NET");
            return false;
        }

        Analytics.logEvent("SHOW_FB_FULL_SCREEN_AD_LOAD");

        // Returns true only when the cache yields a wrapper. Whether it holds a Facebook ad is
        // checked later, in setupAd.
        cachedAd = UnionNativeAdWrapper.fromCache(context.getApplicationContext());
        if (cachedAd != null) {
            externalAdListener = adListener;
            Analytics.logEvent("SHOW_FB_FULL_SCREEN_AD_LOADED");
            Intent intent = new Intent(context, InterAdActivity.class);
            // NEW_TASK is required because the given context may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    private void setupAd() {
        if (cachedAd == null) {
            finish();
            return;
        } else if (!cachedAd.hasFbAd()) {
            finish();
        } else {
            // Impressions and clicks are logged and then forwarded to externalAdListener when one
            // was given; the other callbacks do nothing.
            cachedAd.fbAd.setAdListener(new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Analytics.logEvent("SHOW_FB_FULL_SCREEN_AD_SHOWN");
                    if (externalAdListener != null) {
                        externalAdListener.onLoggingImpression(ad);
                    }
                }

                @Override
                public void onMediaDownloaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                    adClicked = true;
                    Analytics.logEvent("SHOW_FB_FULL_SCREEN_AD_CLICK");
                    if (externalAdListener != null) {
                        externalAdListener.onAdClicked(ad);
                    }
                }
            });

            bindNativeAd(cachedAd.fbAd);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers exits other than the close button, such as back or setupAd's finish when there is
        // no Facebook ad.
        if (cachedAd != null) {
            cachedAd.destroy();
            cachedAd = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inter_ad_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersiveHelper.enableImmersive(this);
            ImmersiveHelper.setStatusBarColor(this, 0);
        }

        // initViews must run first: it assigns adContainer, which the delayed resize in
        // bindNativeAd falls back to.
        initViews();
        setupAd();
    }
}
