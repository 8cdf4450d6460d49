/*
 * Lists each installed activity that handles ACTION_SET_WALLPAPER and opens the chosen one in a
 * new task. onCreate queries the package manager first. It then builds one row per ResolveInfo
 * that has activityInfo, with icon, label and gray divider, into the other_wallpapers layout, and
 * then loads an ad. The ad step shows a native ad in ad_frame when the wrapper has fbAd; otherwise
 * it shows a cached interstitial if one is loaded. The back button and back key close the screen
 * with a reverse slide.
 */
package com.syrorel.alauncher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.UnionNativeAdWrapper;
import com.syrorel.ilauncherhd.R;

import java.util.List;

public class WallpaperSettingActivity extends BaseActivity implements OnClickListener
{
	UnionNativeAdWrapper nativeAdHolder;
	private static final String TAG = WallpaperSettingActivity.class.getSimpleName();
	private boolean fromTouch3d;
	private LayoutInflater inflater;
	private LinearLayout otherWallpapersList;
	/**
	 * Filled by queryWallpaperApps before initViews; populateWallpaperList reads it, and each
	 * row's tag holds one entry.
	 */
	private List<ResolveInfo> resolveInfos;

	
	/**
	 * Rows carry their ResolveInfo as the tag, so the tapped row names the exact package and
	 * activity to start with ACTION_MAIN; FLAG_ACTIVITY_NEW_TASK runs it in its own task.
	 */
	OnClickListener itemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ResolveInfo info = (ResolveInfo) v.getTag();
			Intent setWallpaper = new Intent(Intent.ACTION_MAIN);
			setWallpaper.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			setWallpaper.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(setWallpaper);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	};

	/**
	 * Uses the cached interstitial only when it is already loaded; the listener only logs, and
	 * WALLPAPER_INTER_AD_NO_CACHE marks an empty cache.
	 */
	private void showInterstitialAd(Context context)
	{
		Logger.log(TAG,"showAdmobInterstitialAd");
		
		Analytics.logEvent("WALLPAPER_INTER_AD_LOAD");
		InterstitialAd ad = AdManager.getInstance().loadAdmobInterstitialFromCache(context);
		if (ad != null)
		{
			ad.setAdListener(new AdListener()
			{
				@Override
				public void onAdClicked()
				{
					Logger.log(TAG,"onAdClicked  finish");
				}
				
				@Override
				public void onAdClosed()
				{
					Logger.log(TAG,"onAdClosed  finish");
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode)
				{
				}
				
				@Override
				public void onAdImpression()
				{
					Logger.log(TAG,"onAdShown");
				}
				
				@Override
				public void onAdLeftApplication()
				{
					Logger.log(TAG,"onAdLeftApplication");
				}
				
				@Override
				public void onAdLoaded()
				{
				}
				
				@Override
				public void onAdOpened()
				{
					Logger.log(TAG,"onAdOpened");
					Analytics.logEvent("WALLPAPER_INTER_AD_SHONW");
				}
			});
			if(ad.isLoaded()){
				Analytics.logEvent("WALLPAPER_INTER_AD_LOADED");
				ad.show();
			}
		}
		else
		{
			Analytics.logEvent("WALLPAPER_INTER_AD_NO_CACHE");
		}
	}
	
	private void queryWallpaperApps()
	{
		fromTouch3d = getIntent().getBooleanExtra("from3dtouch", false);
		Intent wallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
		// With flags 0 the query is not limited to activities that declare CATEGORY_DEFAULT.
		resolveInfos = getPackageManager().queryIntentActivities(wallpaperIntent, 0);
		if (resolveInfos != null && resolveInfos.size() == 0)
		{
		}
	}

	private void initViews()
	{
		inflater = LayoutInflater.from(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		otherWallpapersList = (LinearLayout) findViewById(R.id.other_wallpapers);
		populateWallpaperList();
	}

	private void populateWallpaperList()
	{
		if (resolveInfos != null)
		{
			PackageManager pm = getPackageManager();
			for (int i = 0; i < resolveInfos.size(); i++)
			{
				ResolveInfo info = resolveInfos.get(i);
				// Entries without activityInfo are skipped, since both the icon lookup and the
				// launch intent read it.
				if (info == null || info.activityInfo == null)
					continue;

				View view = inflater.inflate(R.layout.wallpaper_list_item, null);
				// Each row takes the fixed setting_row_height rather than wrapping its content.
				int rowHeight = getResources().getDimensionPixelSize(R.dimen.setting_row_height);
				LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
				ImageView iconView = (ImageView) view.findViewById(R.id.icon);
				try
				{
					// If the icon lookup throws, the row keeps the icon from its layout and is
					// still added.
					iconView.setImageDrawable(AppManager.getInstance().getActivityIcon(info.activityInfo));
				}
				catch (Exception e)
				{
				}
				TextView titleView = (TextView) view.findViewById(R.id.title);
				titleView.setText((info.loadLabel(pm)));
				view.setTag(info);
				view.setOnClickListener(itemClickListener);
				
				// Testing the child count instead of i keeps a skipped first entry from leaving a
				// divider at the top: for entries null, X, Y the children are X, divider, Y.
				if(otherWallpapersList.getChildCount()>0){
					View div = new View(this);
					div.setBackgroundColor(Color.argb(255, 221, 221, 221));
					LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
					// The 10 is in pixels, not dp, so the divider's left inset does not scale with
					// screen density.
					divLp.leftMargin=10;
					otherWallpapersList.addView(div,divLp);
				}
				otherWallpapersList.addView(view, rowLp);
			}
			
		}
	}

	private boolean adClicked;
	private void loadNativeAd()
	{
		Analytics.logEvent("WALLPAPER_SETTING_AD_LOAD");
		
		// A preloaded ad for the wallpaper placement key comes first; fromCacheOrAdmob is the
		// fallback and may return null.
		UnionNativeAdWrapper ret  = UnionNativeAdWrapper.fromPreload(this, "FB_NATIVE_PLACEMENT_ID_WALLPAPER",true);
		if(ret !=null){
			nativeAdHolder = ret;
		}else{
			nativeAdHolder =  UnionNativeAdWrapper.fromCacheOrAdmob(this);
		}
		// No wrapper, or one without fbAd, falls back to the interstitial and leaves ad_frame in
		// its layout state.
		if (nativeAdHolder == null ||!nativeAdHolder.hasFbAd())
		{
			showInterstitialAd(this);
		}
		else
		{
			if(nativeAdHolder!=null) {
				if (nativeAdHolder.hasFbAd()) {
					nativeAdHolder.fbAd.setAdListener(new NativeAdListener() {
					    @Override
					    public void onMediaDownloaded(Ad ad) {
					        // Native ad finished downloading all assets
					    }
					
					    @Override
					    public void onError(Ad ad, AdError error) {
					    }
					
					    @Override
					    public void onAdLoaded(Ad ad) {
					    }
					
					    @Override
					    public void onAdClicked(Ad ad) {
							adClicked = true;
							Analytics.logEvent("FB_AD_CLICKED");
					    }

						@Override
						public void onLoggingImpression(Ad ad) {

						}
					});
				}

				Analytics.logEvent("WALLPAPER_SETTING_AD_LOADED");
				findViewById(R.id.ad_frame).setVisibility(View.VISIBLE);
				FrameLayout container = (FrameLayout) findViewById(R.id.ad_container);
				View view = nativeAdHolder.getNativeAdView(2);
				// measure(0,0) uses UNSPECIFIED specs, so the logged size is the ad view's natural
				// size; the view is then added at the container's full width.
				view.measure(0,0);
				int w = view.getMeasuredWidth();
				int h = view.getMeasuredHeight();
				Logger.log(TAG , "LoadUnionAd  w="+w+", h="+h);
				view.requestLayout();
				container.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				nativeAdHolder.show();

				Analytics.logEvent("WALLPAPER_SETTING_AD_SHOWN");
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallpaper_setting_activity);
		ActivityHelper.setup(this);
		// queryWallpaperApps must run before initViews, whose populateWallpaperList reads
		// resolveInfos; loadNativeAd relies on the content view set above for ad_frame and
		// ad_container.
		queryWallpaperApps();
		initViews();
		loadNativeAd();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.back_btn)
		{
			finish();
			overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
		}
	}

}
