/*
 * Inflates the native-ad card layout into itself and keeps each asset view in a public field,
 * looked up once by id in the constructor. The ad-loading code then registers these fields with
 * adView and fills them.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.syrorel.ilauncherhd.R;

/**
 * A card for one AdMob native ad; the caller binds the asset views to adView.
 */
public class AdmobNativeView extends FrameLayout {

    public UnifiedNativeAdView adView;
    public ImageView iconView;
    public TextView headlineView;
    public TextView advertiserView;
    public TextView bodyView;
    public Button callToActionView;
    public MediaView mediaView;
    /**
     * The close area is only looked up; no click handling is attached here.
     */
    public View closeRegion;

    public AdmobNativeView(Context context) {
        super(context);
        // With this as root, the layout's views become children, which the lookups below need. A
        // view whose type changes in the layout fails its cast with ClassCastException, and a
        // missing id leaves its field null.
        LayoutInflater.from(context).inflate(R.layout.admob_native_view, this);
        adView = (UnifiedNativeAdView) findViewById(R.id.native_ad_container);
        iconView = (ImageView) findViewById(R.id.ad_icon);
        headlineView = (TextView) findViewById(R.id.ad_title);
        advertiserView = (TextView) findViewById(R.id.sponsor_text);
        bodyView = (TextView) findViewById(R.id.ad_subtitle);
        callToActionView = (Button) findViewById(R.id.action_btn);
        mediaView = (MediaView) findViewById(R.id.native_ad_media);
        closeRegion = findViewById(R.id.close_btn);
    }
}
