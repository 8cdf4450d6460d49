/*
 * Shows one cached AdMob native ad in a bare activity, and closes itself when there is no ad, when
 * the close region is tapped, or half a second after a click. onCreate sets the window flags and
 * layout, finds the container, then loadAdmobAd takes the ad from AdManager's cache with a
 * listener attached. When an ad comes back, showAdmobNativeAd builds an AdmobNativeView, fills in
 * the asset views and hands the ad to its UnifiedNativeAdView. The nativeAd field is shared by the
 * click callback and onDestroy, and both destroy it and set it to null, so it is destroyed at most
 * once.
 */
package com.syrorel.alauncher.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.alauncher.model.AutoAdDisplayer;
import com.syrorel.ilauncher.AdmobNativeView;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncherhd.R;

public class AdDialogActivity extends Activity
{
    static String TAG = "AdDialogActivity";
    /**
     * Created with the activity on the main thread, so the delayed close and the media resizing
     * both run on the UI thread.
     */
    Handler       handler = new Handler();
    FrameLayout   adContainer;
    /**
     * Owned by this activity once taken from the cache; null when the cache had none or after it
     * has been destroyed.
     */
    UnifiedNativeAd nativeAd;

    private void findViews()
    {
        adContainer = (FrameLayout) findViewById(R.id.ad_container);
    }

    private void loadAdmobAd()
    {
        Logger.log(TAG, "loadAdmobAd");
        Analytics.logEvent("UNLOCK_AD_LOAD");
        AdListener listener = new AdListener()
        {
            @Override
            public void onAdLoaded()
            {

            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
            }

            // onAdOpened and onAdImpression log the same event and make the same AutoAdDisplayer
            // call, so either callback counts the unlock ad as shown.
            @Override
            public void onAdOpened()
            {
                Analytics.logEvent("UNLOCK_AD_SHOWED");
                AutoAdDisplayer.getInstance(LaucherApplication.getInstance().getApplicationContext()).onUnlockAdShown();
            }

            @Override
            public void onAdLeftApplication()
            {

            }

            @Override
            public void onAdClosed()
            {

            }

            @Override
            public void onAdImpression()
            {
                Analytics.logEvent("UNLOCK_AD_SHOWED");
                AutoAdDisplayer.getInstance(LaucherApplication.getInstance().getApplicationContext()).onUnlockAdShown();
            }

            @Override
            public void onAdClicked()
            {
                // Destroying the ad and finishing are put off 500 ms, so they run after the click
                // callback has returned rather than inside it.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Analytics.logEvent("UNLOCK_AD_CLICK");
                        if (nativeAd != null)
                        {
                            nativeAd.destroy();
                            nativeAd = null;
                        }
                        AdDialogActivity.this.finish();
                    }
                }, 500);
            }
        };
        // Returns null when nothing is cached; the activity then finishes at once and nothing is
        // added to the container.
        nativeAd = AdManager.getInstance().loadAdmobNativeFromCache(this, listener);
        if (null != nativeAd)
        {
            showAdmobNativeAd();
        }else{
            finish();
        }
    }

    /**
     * Needs nativeAd to be non-null and adContainer to be found, as loadAdmobAd and onCreate
     * arrange.
     */
    private void showAdmobNativeAd()
    {
        final AdmobNativeView admobView = new AdmobNativeView(AdDialogActivity.this);
        FrameLayout.LayoutParams params   = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        adContainer.addView(admobView, params);

        UnifiedNativeAdView adView = admobView.adView;
        // The asset views are registered with the ad view before setNativeAd runs at the end of
        // this method.
        adView.setIconView(admobView.iconView);
        adView.setHeadlineView(admobView.headlineView);
        adView.setAdvertiserView(admobView.advertiserView);
        adView.setBodyView(admobView.bodyView);
        adView.setCallToActionView(admobView.callToActionView);
        adView.setMediaView(admobView.mediaView);

        // With no icon asset the icon view is hidden, so it takes no space.
        if(nativeAd.getIcon() == null){
            adView.getIconView().setVisibility(View.GONE);
        }else{
            ((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        String title = nativeAd.getHeadline();
        String socialContext = nativeAd.getAdvertiser();
        String subtitle = nativeAd.getBody();
        String callToAction = nativeAd.getCallToAction();

        // A missing asset is null, which setText shows as no text.
        admobView.headlineView.setText(title);
        admobView.advertiserView.setText(socialContext);
        admobView.bodyView.setText(subtitle);
        admobView.callToActionView.setText(callToAction);

        // Size the media view to 90% of the screen width, keeping the cover's aspect ratio
        handler.postDelayed(new Runnable()
        {
            // Runs 100 ms later, after setNativeAd below has already been called, so it reads
            // whatever child the media view holds by then.
            @Override
            public void run()
            {
                // These default sizes are used when the media view has no ImageView child, and
                // they keep the aspect ratio at 250:175.
                int coverW = 250;
                int coverH = 175;
                if(admobView.mediaView.getChildCount() > 0){
                    View child = admobView.mediaView.getChildAt(0);
                    if(child instanceof ImageView){

                        ImageView img = (ImageView)child;
                        Drawable drawable = ((ImageView)child).getDrawable();
                        // Uses the drawable's bounds, then FIT_XY stretches the image to fill the
                        // resized view.
                        coverW = drawable.getBounds().width();
                        coverH = drawable.getBounds().height();

                        Logger.log(TAG, "showAdmobNativeAd scaletpye=" + img.getScaleType() + ", imageW="+coverW + ", imageH="+coverH);
                        ((ImageView)child).setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }
                Logger.log(TAG, "showAdmobNativeAd" + "   coverW=" + coverW + ", coverH=" + coverH);

                WindowManager wm = (WindowManager) AdDialogActivity.this.getSystemService(Context.WINDOW_SERVICE);
                int screenW = (int)(wm.getDefaultDisplay().getWidth() * 0.9);
                // Multiplying before dividing keeps integer precision: on a 1080 px wide screen
                // screenW is 972, and with the default cover 175 * 972 / 250 gives 680.
                int screenH = coverH * screenW / (coverW);
                Logger.log(TAG, "showAdmobNativeAd" + "   realW=" + screenW + ", realH=" + screenH);

                // The cast assumes the media view sits in a LinearLayout inside AdmobNativeView.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)admobView.mediaView.getLayoutParams();
                params.width = screenW;
                params.height = screenH;
                admobView.mediaView.setLayoutParams(params);
            }
        }, 100);

        // Only layouts that provide a close region get a tap-to-close handler.
        if (admobView.closeRegion != null)
        {
            Logger.log(TAG, "showNativeAd mCloseRegion!=null");
            admobView.closeRegion.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Logger.log(TAG, "showNativeAd mCloseRegion.onclick");
                    AdDialogActivity.this.finish();
                }
            });
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Passing 0, 0 after super.finish turns off the exit animation.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate()");
        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ad_dialog_layout_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Translucent status bar on KitKat and later.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        findViews();
        // findViews has to run first, because showAdmobNativeAd adds its view to adContainer.
        loadAdmobAd();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Skipped when the click handler has already destroyed the ad.
        if (nativeAd != null)
        {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

}
