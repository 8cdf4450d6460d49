/*
 * Wraps one native ad from either the Facebook or the AdMob library behind a single interface;
 * each constructor sets exactly one of fbAd and admobAd. The static factories pick the source:
 * fromCache and fromPreload use Facebook caches, fromCacheOrAdmob falls back to the AdMob cache,
 * and fromAdmobCache reads only that. show binds the ad into the view stored by getNativeAdView,
 * so getNativeAdView must first run with a supported style. Both show paths post a delayed task on
 * the main looper to size the media view.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;
import java.util.List;

public class UnionNativeAdWrapper
{
	Context context;
	private static String TAG = "UnionNativeAdWraper";
	
    public NativeAd fbAd;
	public com.google.android.gms.ads.formats.UnifiedNativeAd admobAd;
	
	/**
	 * Load time of the AdMob ad in milliseconds; isAvailable compares it against a 50-minute
	 * limit, and it stays unused for Facebook ads.
	 */
	long admobLoadTime;
	
	/**
	 * Layout inflated by getNativeAdView for the Facebook ad and read later by showFbAd; null
	 * until then.
	 */
	View fbAdView;
	View admobAdView;
	/**
	 * Bound to the main looper, so the delayed resize runnables touch views on the UI thread
	 * whichever thread calls show.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Facebook-backed wrapper; admobLoadTime stays 0 because isAvailable checks fbAd first.
	 */
	public UnionNativeAdWrapper(Context context, NativeAd ad)
	{
		this.context = context;
		this.fbAd = ad;
		this.admobAd = null;
	}
	
	/**
	 * AdMob-backed wrapper; loadTime should be when the ad finished loading, since isAvailable
	 * measures the ad's age from it.
	 */
	public UnionNativeAdWrapper(Context context, com.google.android.gms.ads.formats.UnifiedNativeAd ad, long loadTime)
	{
		this.context = context;
		this.fbAd = null;
		this.admobAd = ad;
		this.admobLoadTime = loadTime;
	}
	
	/**
	 * Facebook cache only. Returns null when offline, or when the cached ad is missing or
	 * invalidated. getCachedAd has already removed the ad from the cache, so an invalidated one
	 * is simply dropped.
	 */
	public static UnionNativeAdWrapper fromCache(Context context)
	{		
		UnionNativeAdWrapper retAd = null;
		Analytics.logEvent("UNION_NATIVE_AD_GET_CACHE");
		if (!NetworkUtil.isNetworkAvailable(context))
		{
			Analytics.logEvent("UNION_NATIVE_AD_LOAD_NO_NETWORK");
		}
		else
		{
			FacebookNativeAdCache2.CachedAdWrapper fbCache = FacebookNativeAdCache2.getInstance(context).getCachedAd();
			if (fbCache != null && !fbCache.nativeAd.isAdInvalidated())
			{
				// checkNeedToRefresh(true) is called on the AdMob cache only on this success path;
				// a miss or an invalidated ad returns null without it.
				AdmobNativeCache.getInstance(context).checkNeedToRefresh(true);
				Analytics.logEvent("UNION_NATIVE_AD_LOADED_FB_FROM_CACHE");
				retAd = new UnionNativeAdWrapper(context, fbCache.nativeAd);
			}
		}
		
		return retAd;
	}
	
	/**
	 * Takes a preloaded Facebook ad for one placement from FacebookNativeAdCache, passing force
	 * through to takeAd, and returns null when offline or when takeAd returns null.
	 */
	public static UnionNativeAdWrapper fromPreload(Context context, String placementId, boolean force)
	{
		UnionNativeAdWrapper retAd = null;
		if (!NetworkUtil.isNetworkAvailable(context))
		{
			Analytics.logEvent("GET_PRELOAD_AD_NO_NETWORK");
		}
		else
		{
			NativeAd ad = FacebookNativeAdCache.getInstance(context.getApplicationContext()).takeAd(placementId, force);
			if (ad == null)
			{
				Analytics.logEvent("GET_PRELOAD_AD_FAILED");
			}
			else
			{
				Analytics.logEvent("GET_PRELOAD_AD_SUCCESS");
				if (placementId.equals("FB_PLACEMENT_ID_BOOST"))
				{
					Analytics.logEvent("GET_PRELOAD_AD_SUCCESS_BOOST");
				}
				else if (placementId.equals("FB_PLACEMENT_ID_INSTALL"))
				{
					Analytics.logEvent("GET_PRELOAD_AD_SUCCESS_INSTALL");
				}
				else if (placementId.equals("FB_PLACEMENT_ID_SEARCHPAGE"))
				{
					Analytics.logEvent("GET_PRELOAD_AD_SUCCESS_SEARCHPAGE");
				}
				else if (placementId.equals("FB_PLACEMENT_ID_SETTING"))
				{
					Analytics.logEvent("GET_PRELOAD_AD_SUCCESS_SETTING");
				} 
				else if (placementId.equals("FB_PLACEMENT_ID_EDIT"))
				{
					Analytics.logEvent("GET_PRELOAD_AD_SUCCESS_EDIT");
				}
				else if (placementId.equals("FB_PLACEMENT_ID_WALLPAPER"))
				{
					Analytics.logEvent("GET_PRELOAD_AD_SUCCESS_WALLPAPER");
				}
				else if (placementId.equals("FB_PLACEMENT_ID_HINT_1") || 
						 placementId.equals("FB_PLACEMENT_ID_HINT_2") || 
						 placementId.equals("FB_PLACEMENT_ID_HINT_3") ||
						 placementId.equals("FB_PLACEMENT_ID_HINT_4"))
				{
					Analytics.logEvent("GET_PRELOAD_AD_SUCCESS_HINT");
				}
						
				retAd = new UnionNativeAdWrapper(context, ad);
			}
		}
		
		return retAd;
	}
	
	/**
	 * Takes the same Facebook path as fromCache, but when no valid Facebook ad is cached it falls
	 * back to the next AdMob cached ad, carrying that ad's loadedTime into the wrapper.
	 */
	public static UnionNativeAdWrapper fromCacheOrAdmob(Context context)
	{		
		UnionNativeAdWrapper retAd = null;
		Analytics.logEvent("UNION_NATIVE_AD_GET_CACHE");
		if (!NetworkUtil.isNetworkAvailable(context))
		{
			Analytics.logEvent("UNION_NATIVE_AD_LOAD_NO_NETWORK");
		}
		else
		{
			FacebookNativeAdCache2.CachedAdWrapper fbCache = FacebookNativeAdCache2.getInstance(context).getCachedAd();
			// An invalidated Facebook ad is discarded here and the AdMob cache is tried next.
			if (fbCache != null && !fbCache.nativeAd.isAdInvalidated())
			{
				AdmobNativeCache.getInstance(context).checkNeedToRefresh(true);
				Analytics.logEvent("UNION_NATIVE_AD_LOADED_FB_FROM_CACHE");
				retAd = new UnionNativeAdWrapper(context, fbCache.nativeAd);
			}
			else 
			{
				//finally in admob cache
				AdmobNativeCache admobCache =  AdmobNativeCache.getInstance(context);
				AdmobNativeCache.NativeWrapper wrapper = admobCache.getNextCachedAd();
				if (wrapper != null)
				{
					Analytics.logEvent("UNION_NATIVE_AD_LOADED_ADMOB_FROM_CACHE");
					retAd = new UnionNativeAdWrapper(context, wrapper.nativeAd, wrapper.loadedTime);
				}
				else
				{
					Analytics.logEvent("UNION_NATIVE_AD_LOAD_NO_CACHE");
				}
			}
		}
		
		return retAd;
	}
	
	/**
	 * AdMob-only lookup that logs no analytics; returns null when offline or when the AdMob cache
	 * has nothing.
	 */
	public static UnionNativeAdWrapper fromAdmobCache(Context context)
	{
		UnionNativeAdWrapper retAd = null;
		if (NetworkUtil.isNetworkAvailable(context))
		{
			AdmobNativeCache admobCache =  AdmobNativeCache.getInstance(context);
			AdmobNativeCache.NativeWrapper wrapper = admobCache.getNextCachedAd();
			if (wrapper != null)
			{
				retAd = new UnionNativeAdWrapper(context, wrapper.nativeAd, wrapper.loadedTime);
			}
		}
		
		return retAd;
	}
	
	/**
	 * Binds the Facebook ad into fbAdView: it fills the text, installs the AdOptionsView,
	 * schedules the media resize, and registers the container for interaction with only the action
	 * button listed as clickable.
	 */
	private void showFbAd()
	{
		Logger.log(TAG, "showFbNativeAd");		
		
        if (this.fbAd != null)
        {
            // unregisterView first detaches the ad from any view it was registered with earlier,
            // so a second show call rebinds it to the current fbAdView.
            this.fbAd.unregisterView();
            
            final NativeAd nativeAd = this.fbAd;
        	        	        	
            NativeAdLayout adContainer = (NativeAdLayout) this.fbAdView.findViewById(R.id.native_ad_container);
            MediaView adIconView = (MediaView) this.fbAdView.findViewById(R.id.ad_icon);
            TextView adTitle = (TextView) this.fbAdView.findViewById(R.id.ad_title);
            TextView adSubtitle = (TextView) this.fbAdView.findViewById(R.id.ad_subtitle);
            TextView adSponsored = (TextView) this.fbAdView.findViewById(R.id.sponsor_text);
            Button actionButton = (Button) this.fbAdView.findViewById(R.id.action_btn);
            final MediaView adCoverView = (MediaView) this.fbAdView.findViewById(R.id.native_ad_media);
            LinearLayout adChoices = (LinearLayout) this.fbAdView.findViewById(R.id.ad_choices_container);
            
            actionButton.setText(nativeAd.getAdCallToAction());
            actionButton.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            adTitle.setText(nativeAd.getAdvertiserName());
            adSubtitle.setText(nativeAd.getAdBodyText());
            adSponsored.setText(nativeAd.getSponsoredTranslation());
            
            // Only layouts that contain ad_choices_container get an AdOptionsView; removeAllViews
            // keeps repeated show calls from stacking a second one.
            if (adChoices != null)
            {                    
                 AdOptionsView adOptionView = new AdOptionsView(this.context, nativeAd, adContainer);
                 adChoices.removeAllViews();
                 adChoices.addView(adOptionView, 0);
            }                
            
            // resize the media view to the cover's aspect ratio once it has been laid out
            handler.postDelayed(new Runnable()
            {
    			@Override
    			public void run()
    			{
    				Logger.log(TAG, "showFbNativeAd   run");
    				
    				// Example: a 1200x628 cover in a 900 px wide media view gives realH = 628 *
    				// 900 / 1200 = 471.
    				final int coverW = nativeAd.getAdCoverImage().getWidth();
    				final int coverH = nativeAd.getAdCoverImage().getHeight();

    				Logger.log(TAG, "showFbNativeAd   coverW=" + coverW + ", coverH=" + coverH);		
    				Logger.log(TAG, "showFbNativeAd   mediaW=" + adCoverView.getWidth() + ", mediaH=" + adCoverView.getHeight());
    				int realW = adCoverView.getWidth();
    				// A width of 0 means the view was still unmeasured after 100 ms, so 90% of the
    				// display width is used instead; on a 1080 px display that is 972.
    				if (realW == 0)
    				{
    					realW = (int)(((WindowManager) UnionNativeAdWrapper.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() * 0.9);
    					
    				}
    				// Integer math multiplies before dividing, so a small height-to-width ratio is
    				// not truncated to zero.
    				int realH = coverH * realW / coverW;
    				Logger.log(TAG, "showFbNativeAd   realW=" + realW + ", realH=" + realH);
    				
    		        // The new size is written into the existing LayoutParams, cast to
    		        // LinearLayout.LayoutParams, and requestLayout applies it.
    		        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)adCoverView.getLayoutParams();
    		        lp.width = realW;
    		        lp.height = realH;
    		        adCoverView.requestLayout();
    				
    			}
            }, 100);
            
            List<View> clickableViews = new ArrayList<View>();
            clickableViews.add(actionButton);
            
            // Layouts without an ad_icon use the overload that takes no icon view.
            if (adIconView != null)
            {
                nativeAd.registerViewForInteraction(adContainer, adCoverView, adIconView, clickableViews);
            }
            else
            {
                nativeAd.registerViewForInteraction(adContainer, adCoverView, clickableViews);
            }
        	
        }
		
	}
	
	/**
	 * Binds the AdMob ad into admobAdView: the child views are registered as asset views on the
	 * UnifiedNativeAdView and filled with headline, body, call to action and icon. The media view
	 * is resized after 100 ms, and setNativeAd is called last.
	 */
	private void showAdmobAd()
	{		
		Logger.log(TAG, "showAdmNativeAd");
		
        if (this.admobAd != null)
        {
        	final UnifiedNativeAdView adView = (UnifiedNativeAdView)this.admobAdView.findViewById(R.id.native_ad_container);
            TextView titleText = (TextView)this.admobAdView.findViewById(R.id.ad_title);
            TextView subtitleText = (TextView)this.admobAdView.findViewById(R.id.ad_subtitle);
            ImageView adIcon = (ImageView)this.admobAdView.findViewById(R.id.ad_icon);
            final com.google.android.gms.ads.formats.MediaView mediaView = (com.google.android.gms.ads.formats.MediaView)this.admobAdView.findViewById(R.id.native_ad_media);
            Button actionButton = (Button)this.admobAdView.findViewById(R.id.action_btn);
            
            // The asset views must be assigned before setNativeAd below, which registers the ad
            // against them.
            adView.setHeadlineView(titleText);
            adView.setBodyView(subtitleText);
            adView.setIconView(adIcon);
            adView.setMediaView(mediaView);
            adView.setCallToActionView(actionButton);
           
            
            ((TextView)adView.getHeadlineView()).setText(this.admobAd.getHeadline());
          
            // A missing body or call to action hides the view but keeps its space, while a missing
            // icon uses GONE and takes it out of the layout.
            if (this.admobAd.getBody() == null) {
            	adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
            	adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView)adView.getBodyView()).setText(this.admobAd.getBody());
            }

            if (this.admobAd.getCallToAction() == null) {
            	adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
            	adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button)adView.getCallToActionView()).setText(this.admobAd.getCallToAction());
            }

            // adIcon is null in layouts without an ad_icon, so the icon step is skipped there.
            if (adIcon != null)
            {
	            if (this.admobAd.getIcon() == null) {
	            	adView.getIconView().setVisibility(View.GONE);
	            } else {
	            	((ImageView)adView.getIconView()).setImageDrawable(this.admobAd.getIcon().getDrawable());
	            }
            }         
  
            // resize the media view to the image's aspect ratio once it has been laid out
            handler.postDelayed(new Runnable()
            {
				@Override
				public void run()
				{
					Logger.log(TAG, "showAdmobNativeAd   run");
					
					// Default cover size of 250x175, used when the media view has no ImageView
					// child yet or its drawable reports a zero dimension.
					int coverW = 250;
					int coverH = 175;
					
					
					if (mediaView.getChildCount() > 0)
					{
						View childView = mediaView.getChildAt(0);
						if (childView instanceof ImageView)
						{								
							ImageView imageView = (ImageView)childView;
							
							// The drawable's bounds give the image size; FIT_XY is then set so the
							// image fills the media view once it is resized to that aspect ratio.
							coverW = imageView.getDrawable().getBounds().width();
							coverH = imageView.getDrawable().getBounds().height();
							
							Logger.log(TAG, "showAdmobNativeAd scaletpye=" + imageView.getScaleType() + ", imageW=" + coverW + ", imageH=" + coverH);

							 
							((ImageView)childView).setScaleType(ImageView.ScaleType.FIT_XY);
							if (coverW == 0 || coverH == 0)
							{
								coverW = 250;
								coverH = 175;
							}
						}
					}
					
					Logger.log(TAG, "showAdmobNativeAd   coverW=" + coverW + ", coverH=" + coverH);		
					Logger.log(TAG, "showAdmobNativeAd   mediaW=" + mediaView.getWidth() + ", mediaH=" + mediaView.getHeight());
				
					int realW = mediaView.getWidth();
					if (realW == 0)
					{
						realW = (int)(((WindowManager) UnionNativeAdWrapper.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() * 0.9);
					}
					// Example: with the default 250x175 and a 1000 px media width, realH = 175 *
					// 1000 / 250 = 700.
					int realH = coverH * realW / coverW;
					Logger.log(TAG, "showAdmobNativeAd   realW=" + realW + ", realH=" + realH);


					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mediaView.getLayoutParams();
					lp.width = realW;
					lp.height = realH;
					mediaView.requestLayout();
					
				}
          
            }, 100);
            
            
            adView.setNativeAd(this.admobAd);
           
        }
		
	}
	
	
	/**
	 * Inflates and stores the layout for the requested style, preferring the Facebook ad while it
	 * is still valid. Styles 1, 2, 4 and 6 are handled; any other style, or a wrapper with neither
	 * ad usable, returns null.
	 */
	public View getNativeAdView(int style)
	{
		if (this.fbAd != null && !this.fbAd.isAdInvalidated())
		{
		    if (style == 1)
		    {
	            // Layouts are inflated with a null parent, so the caller must add the returned
	            // view to a container itself.
	            this.fbAdView = LayoutInflater.from(this.context).inflate(R.layout.union_fb_native_ad_normal, null);                
	            Logger.log(TAG, "getNativeAdView  return fb view");  
	            return this.fbAdView;
		    }  
		    else if (style == 2)
		    {
	            this.fbAdView = LayoutInflater.from(this.context).inflate(R.layout.union_fb_native_ad_no_icon2, null);                
	            Logger.log(TAG, "getNativeAdView  return fb view");  
	            return this.fbAdView;
		    }
		    else if (style == 4)
		    {
	            // Style 4 reuses the style 2 layout and only swaps the action button background.
	            this.fbAdView = LayoutInflater.from(this.context).inflate(R.layout.union_fb_native_ad_no_icon2, null);    
	            fbAdView.findViewById(R.id.action_btn).setBackgroundResource(R.drawable.union_native_action_btn_bg_searchpage);
	            Logger.log(TAG, "getNativeAdView  return fb view");  
	            return this.fbAdView;
		    }
		    else if (style == 6)
		    {
                this.fbAdView = LayoutInflater.from(this.context).inflate(R.layout.union_fb_native_ad_hint_activity_no_icon2, null);                
                Logger.log(TAG, "getNativeAdView  return fb view");  
                return this.fbAdView;
		    }
		}
        // Reached when fbAd is null or invalidated, or when the style matched no Facebook branch;
        // an AdMob ad then gets its layout for the same style.
        if (this.admobAd != null)
        {
            if (style == 1)
            {
	            this.admobAdView = LayoutInflater.from(this.context).inflate(R.layout.union_admob_native_ad_normal, null);
	            Logger.log(TAG, "getNativeAdView  return admob view");  
	            return this.admobAdView;
            }
            if (style == 2)
            {
	            this.admobAdView = LayoutInflater.from(this.context).inflate(R.layout.union_admob_native_ad_no_icon2, null);
	            Logger.log(TAG, "getNativeAdView  return admob view");  
	            return this.admobAdView;
            }
            else if (style == 4)
            {
	            this.admobAdView = LayoutInflater.from(this.context).inflate(R.layout.union_admob_native_ad_no_icon2, null);
	            admobAdView.findViewById(R.id.action_btn).setBackgroundResource(R.drawable.union_native_action_btn_bg_searchpage);
	            Logger.log(TAG, "getNativeAdView  return admob view");  
	            return this.admobAdView;
            }
            else if (style == 6)
            {
                this.admobAdView = LayoutInflater.from(this.context).inflate(R.layout.union_admob_native_ad_hint_activity_no_icon, null);
                Logger.log(TAG, "getNativeAdView  return admob view");  
                return this.admobAdView;
            }
        }
		
		return null;
		
	}

	/**
	 * Facebook ads stay available until the library reports them invalidated. AdMob ads stay
	 * available for 3000000 ms (50 minutes) after admobLoadTime: one loaded at t=0 stops being
	 * available at t=3000000.
	 */
	public boolean isAvailable()
	{
		if (this.fbAd != null)
		{
			return !this.fbAd.isAdInvalidated();
		}
		else if (admobAd != null)
		{
			long now = System.currentTimeMillis();
			return now - this.admobLoadTime < 3000000L;
		}

		return false;
	}
	
	public boolean hasFbAd()
	{
		return this.fbAd != null;
	}
	
	/**
	 * Uses the same Facebook-valid-first order as getNativeAdView, so the ad bound matches the
	 * view that was inflated; with no usable ad it does nothing.
	 */
	public void show()
	{
		if (this.fbAd != null && !this.fbAd.isAdInvalidated())
		{
			this.showFbAd();
		}
		else if (this.admobAd != null)
		{
			this.showAdmobAd();
		}
	}
	

	/**
	 * Unregisters the Facebook ad from its views before destroying it; an AdMob ad is only
	 * destroyed.
	 */
	public void destroy()
	{
		if (this.fbAd != null)
		{
			this.fbAd.unregisterView();
			this.fbAd.destroy();
		}
		if (this.admobAd != null)
		{
			this.admobAd.destroy();
		}
	}

}
