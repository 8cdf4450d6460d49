/*
 * Shows a popup with a title and an optional Facebook native ad taken from AdManager's cache.
 * onCreate sets the window and layout, findViews styles the rounded backgrounds, wires the close
 * button and applies the "msg" extra, then loadFbAd decides how the ad is shown. A cached ad that
 * has already loaded is shown at once. Otherwise loading starts and the ad area stays hidden until
 * onAdLoaded calls showFbNativeAd. The fbNativeAd field is shared by the close button, the
 * listener, showFbNativeAd and onDestroy; the close button and onDestroy unregister it and then
 * set it to null.
 */
package com.syrorel.alauncher.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;
import java.util.List;

public class BoostDialogActivity extends BaseActivity
{
    static String         TAG = "BoostDialogActivity";
    Handler               handler = new Handler();

    TextView              titleText;

    LinearLayout          adContainer;
    TextView              sponsorText;
    TextView              adTitle;
    TextView              adSubtitle;
    MediaView             mediaView;
    Button                actionButton;
    /**
     * Null when the cache returned nothing or after close or destroy.
     */
    NativeAd fbNativeAd;
    AdIconView            adIconView;

    private void findViews()
    {
        titleText = (TextView) findViewById(R.id.title1);

        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        sponsorText = (TextView) findViewById(R.id.sponsor_text);
        adTitle = (TextView) findViewById(R.id.ad_title);
        adSubtitle = (TextView) findViewById(R.id.ad_subtitle);
        adIconView = (AdIconView) findViewById(R.id.ad_icon);
        mediaView = (MediaView) findViewById(R.id.native_ad_media);
        actionButton = (Button) findViewById(R.id.action_btn);

        // Corner radii are in pixels: 15 for the button and 25 for the dialog and the ad
        // container.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#4aaa78"));
        gd.setCornerRadius(10 + 5);
        actionButton.setBackgroundDrawable(gd);

        View mainLayer = findViewById(R.id.dialog_bg);
        gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#5eadfa"));
        gd.setCornerRadius(15 + 10);
        mainLayer.setBackgroundDrawable(gd);

        gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#ffffff"));
        gd.setCornerRadius(15 + 10);
        adContainer.setBackgroundDrawable(gd);

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The ad's views are unregistered before finishing, and the null field stops
                // onDestroy from doing it a second time.
                if (null != fbNativeAd)
                {
                    fbNativeAd.unregisterView();
                    fbNativeAd = null;
                }
                finish();
            }
        });

        // When the extra is missing, the layout's own title text stays.
        String msg = getIntent().getStringExtra("msg");
        if (null != msg)
        {
            titleText.setText(msg);
        }
    }

    private void loadFbAd()
    {
        fbNativeAd = AdManager.getInstance().loadFacebookNativeFromCache(this);
        if (null != fbNativeAd)
        {
            Log.e(TAG, "LoadFbAd mFbNativeAd!= null, pid=" + fbNativeAd.getPlacementId());

            // The listener is attached before loadAd below, so onAdLoaded is never missed.
            fbNativeAd.setAdListener(new NativeAdListener()
            {
                @Override
                public void onError(Ad ad, AdError adError)
                {
                    // Errors are only logged, and the ad container stays hidden.
                    Logger.log(TAG, "LoadFbAd  onError  msg=" + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad)
                {
                    Logger.log(TAG, "LoadFbAd  onAdLoaded ");
                    Analytics.logEvent("BOOST_AD_LOADED");
                    // The close button may have cleared the field before loading finished; in that
                    // case nothing is shown.
                    if (null != fbNativeAd)
                    {
                        showFbNativeAd();
                    }
                }

                @Override
                public void onAdClicked(Ad ad)
                {
                    Log.e(TAG, "NativeAdListener.onAdClicked");
                    Analytics.logEvent("BOOST_AD_CLICK");
                }

                @Override
                public void onLoggingImpression(Ad ad)
                {
                    Log.e(TAG, "NativeAdListener.onLoggingImpression  pid=" + ad.getPlacementId());
                    Analytics.logEvent("BOOST_AD_SHOWED");
                }

                @Override
                public void onMediaDownloaded(Ad ad)
                {
                }
            });
            // An unloaded ad starts loading and its area is hidden; onAdLoaded shows it later.
            if (!fbNativeAd.isAdLoaded())
            {
                Logger.log(TAG, "LoadFbAd  ad not loaded, loadAd");
                fbNativeAd.loadAd();
                adContainer.setVisibility(View.GONE);
            }
            else
            {
                // BOOST_AD_LOADED is logged on both paths, so each shown ad is counted once as
                // loaded.
                Analytics.logEvent("BOOST_AD_LOADED");
                showFbNativeAd();
            }
        }
        else
        {
            // With no cached ad only the title part of the dialog is shown.
            adContainer.setVisibility(View.GONE);
        }
    }

    private void showFbNativeAd()
    {
        Logger.log(TAG, "showFbNativeAd");
        if (null != fbNativeAd)
        {
            // Clears any earlier registration, so a second call does not register the views twice.
            fbNativeAd.unregisterView();
            adContainer.setVisibility(View.VISIBLE);
            NativeAdLayout nativeAdLayout = (NativeAdLayout) findViewById(R.id.native_ad_container);

            String title = fbNativeAd.getAdHeadline();
            adTitle.setText(title);

            String socialContext = fbNativeAd.getSponsoredTranslation();
            sponsorText.setText(socialContext);

            String subtitle = fbNativeAd.getAdBodyText();
            adSubtitle.setText(subtitle);

            String callToAction = fbNativeAd.getAdCallToAction();
            actionButton.setText(callToAction);

            // The media view is sized from the ad's cover image: on a 1080 px wide screen, a
            // 1200x628 cover gives 972 by 628 * 972 / 1200 = 508.
            int coverW = fbNativeAd.getAdCoverImage().getWidth();
            int coverH = fbNativeAd.getAdCoverImage().getHeight();

            // Size the media view to 90% of the screen width, keeping the cover's aspect ratio
            WindowManager wm = (WindowManager) BoostDialogActivity.this.getSystemService(Context.WINDOW_SERVICE);
            int screenW = (int)(wm.getDefaultDisplay().getWidth() * 0.9);
            int screenH = coverH * screenW / (coverW);

            // The existing LayoutParams object is changed in place.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mediaView.getLayoutParams();
            params.width = screenW;
            params.height = screenH;

            LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
            AdOptionsView adOptionsView = new AdOptionsView(BoostDialogActivity.this, fbNativeAd, nativeAdLayout);
            // Emptying the container first keeps a single AdOptionsView across repeated calls.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            // Only the icon, the media and the action button respond to clicks; the text views do
            // not.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(adIconView);
            clickableViews.add(mediaView);
            clickableViews.add(actionButton);

            fbNativeAd.registerViewForInteraction(nativeAdLayout, mediaView, adIconView, clickableViews);
        }
    }

    /**
     * Passing 0, 0 after super.finish turns off the exit animation.
     */
    @Override
    public void finish()
    {
        super.finish();
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.popup_ad_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        findViews();
        // findViews must run first, since loadFbAd hides or shows adContainer.
        loadFbAd();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Skipped when the close button has already unregistered and cleared the ad.
        if (null != fbNativeAd)
        {
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }
    }

}
