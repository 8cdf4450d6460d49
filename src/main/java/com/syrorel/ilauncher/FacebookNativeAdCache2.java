/*
 * Shared cache of Facebook native ads built on AdCache. refreshCache prunes stale entries and,
 * when rate limit, network and capacity allow, starts one new load per call. getCachedAd hands out
 * the first fresh loaded ad and passes it to removeCache. Each CachedAdWrapper's loading flag and
 * timestamps decide its fate: a load pending 5 minutes or more, or a loaded ad about 50 minutes
 * old, is dropped. The last load start is stored in preferences so loads stay at least a minute
 * apart.
 */
package com.syrorel.ilauncher;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.syrorel.alauncher.model.AdManager;

import java.util.ArrayList;
import java.util.List;

public class FacebookNativeAdCache2 extends AdCache
{

	public class CachedAdWrapper
	{
		public NativeAd nativeAd;
		public boolean loading;
		public String placementId;		
		public long loadedTime;
		public long loadStartTime;
	}

	public FacebookNativeAdCache2(Context context)
	{
		super(context);
	}

	private static FacebookNativeAdCache2 instance = null;
	/**
	 * Lazily created singleton; the Context from the first call is kept, and later calls get the
	 * same instance whatever context they pass.
	 */
	public static synchronized FacebookNativeAdCache2 getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new FacebookNativeAdCache2(context);
		}
		
		return instance;
	}
	
	@Override
	public long getRefreshIntervalMillis()
	{
		return 60000;
	}


    
	public CachedAdWrapper getCachedAd()
	{
		Logger.log("FacebookNativeCache", "getCachedAd()  cacheList.size=" + cacheList.size());
		if (!NetworkUtil.isAdEnabled(this.context))
			return null;
		
		CachedAdWrapper retCache = null;
		List<Object> needRemove = new ArrayList<Object>();
		
		long now = System.currentTimeMillis();
		
		synchronized (lock)
		{		
			for (Object obj : cacheList)
			{
				CachedAdWrapper cacheWrapper = (CachedAdWrapper)obj;
				
				Logger.log("FacebookNativeCache", "getCachedAd()  wraper   pid=" + cacheWrapper.nativeAd.getPlacementId());				
				if (cacheWrapper.loading)
				{
					Logger.log("FacebookNativeCache", "getCachedAd()  wraper   is loading");
					// A load still pending after 300000 ms (5 minutes) is treated as stuck and
					// queued for removal.
					if (now - cacheWrapper.loadStartTime >= 300000L)
					{
						needRemove.add(cacheWrapper);
					}
				}
				else
				{
					Logger.log("FacebookNativeCache", "getCachedAd  now=" + now + ", loadedTime=" + cacheWrapper.loadedTime);
					
					// Example: an ad loaded at t=0 is still served at t=3000000 ms (50 minutes,
					// inclusive) but is removed one millisecond later.
					if (now - cacheWrapper.loadedTime <= 3000000L)
					{
						Logger.log("FacebookNativeCache", "getCachedAd()  wraper   found");
						retCache = cacheWrapper;
						break;
					}
					else
					{
						needRemove.add(cacheWrapper);
					}
				}
			}
		}
		
		if (needRemove.size() > 0)
		{
			cacheList.removeAll(needRemove);
		}
		

		if (retCache != null)
		{
			// The chosen wrapper goes to removeCache before it is returned, and the refresh check
			// below runs whether or not an ad was found.
			removeCache(retCache);
		}

		checkNeedToRefresh(true);

		Logger.log("FacebookNativeCache", "getCachedAd()  retCache=" + retCache);
		
		return retCache;
	}
	
	@Override
	protected void refreshCache()
	{
		Logger.log("FacebookNativeCache", "refleshCache()  cacheList.size=" + cacheList.size());
		if (!NetworkUtil.isAdEnabled(this.context))
			return;
		
		long now = System.currentTimeMillis();
		
		List<Object> needRemove = new ArrayList<Object>();		
		synchronized (lock)
		{		
			for (Object obj : cacheList)
			{
				CachedAdWrapper cacheWrapper = (CachedAdWrapper)obj;
				if (cacheWrapper.loading)
				{
					if (now - cacheWrapper.loadStartTime >= 300000L)
					{
						needRemove.add(cacheWrapper);
					}
				}
				// Here the expiry test uses >= 3000000 ms, so an ad exactly 50 minutes old is
				// pruned by a refresh though getCachedAd would still serve it.
				if (!cacheWrapper.loading && now - cacheWrapper.loadedTime >= 3000000L)
				{
					needRemove.add(cacheWrapper);
				}
				
			}
		}
		
		if (needRemove.size() > 0)
		{
			cacheList.removeAll(needRemove);
		}
		
		// Example: with the last load stored at t=1000 ms, a refresh at t=50000 ms is refused as
		// too frequent, while one at t=61000 ms may go ahead.
		long lastLoadTime = (Long) PrefUtil.get(this.context, "fb_native_last_load_ad_time", 0L);
		if ((System.currentTimeMillis() - lastLoadTime) < 60000L)
		{
			Logger.log("FacebookNativeCache", "refleshCache()  load ad too frequently");
		}
		else if (!NetworkUtil.isNetworkAvailable(this.context))
		{
			Analytics.logEvent("REFLESH_FACEBOOK_NATIVE_NO_NETWORK");
		}
		else if (cacheList.size() < maxCount)
		{
			final CachedAdWrapper wrapper = new CachedAdWrapper();
			String pid = getOrderedAdId();
			if (pid != null)
			{
				wrapper.placementId = pid;
				// the hint placement is reserved, take the next ordered id instead
				if (wrapper.placementId.equals(AdManager.getInstance().getHintAdPlacementId(context)))
				{
					wrapper.placementId = getOrderedAdId();
				}
				// The listener captures this wrapper, so its callbacks update the same entry that
				// addCache stores below.
				wrapper.nativeAd = new NativeAd(context, wrapper.placementId);
				wrapper.nativeAd.setAdListener(new NativeAdListener()
						{
							@Override
							public void onAdClicked(Ad ad)
							{
							}

							@Override
							public void onAdLoaded(Ad ad)
							{
								Logger.log("FacebookNativeCache", "refleshCache()  onAdLoaded  cacheList.size=" + cacheList.size());						
								wrapper.loading = false;
								wrapper.loadedTime = System.currentTimeMillis();
								checkNeedToRefresh(false);	
							}

							@Override
							public void onError(Ad ad, AdError error)
							{
								Logger.log("FacebookNativeCache", "refleshCache()  onError  error=" + error.getErrorMessage());
								wrapper.loading = false;
								// A failed load is removed at once instead of staying in the cache
								// with loadedTime still 0.
								removeCache(wrapper);
							}

							@Override
							public void onLoggingImpression(Ad ad)
							{
							}

							@Override
							public void onMediaDownloaded(Ad ad)
							{
							}});
				
				wrapper.nativeAd.loadAd();		
				wrapper.loadStartTime = System.currentTimeMillis();		
				PrefUtil.put(this.context, "fb_native_last_load_ad_time",  System.currentTimeMillis());
				
				wrapper.loading = true;				
				addCache(wrapper);						
				
				Logger.log("FacebookNativeCache", "refleshCache()  load ad");

			}
		}
		else
		{
			// With the cache full, the next refresh is posted 3000000 ms (50 minutes) later, the
			// age at which loaded ads expire.
			handler.postDelayed(refreshTask, 3000000L);
		}
      }
}
