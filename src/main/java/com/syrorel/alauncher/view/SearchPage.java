/*
 * Runs a launcher search page built from XML. onFinishInflate wires the search box, buttons and
 * containers. After that, typing into the box swaps a widget area (weather, recent apps, a native
 * ad) for a search area that lists matching apps and offers a web search bar. Recent apps come
 * from RecentAppRecord, are resolved through AppManager and are laid out in a grid that can give
 * one cell to a native banner ad. The host calls refreshAds to update weather and ads, each
 * throttled by its own timestamp, and calls resetSearch or refreshRecentApps as the page changes.
 * A Handler carries the deferred text clear and the ad-loading timeout, and the recent-app ad's
 * state is shared between its SDK listener and updateRecentApps through a RecentAppAdHolder.
 */
package com.syrorel.alauncher.view;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.syrorel.alauncher.activity.PreferenceActivity;
import com.syrorel.alauncher.activity.WeatherDetailActivity;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.RecentAppRecord;
import com.syrorel.alauncher.model.WeatherManager;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.NetworkUtil;
import com.syrorel.ilauncher.PrefUtil;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.UnionNativeAdWrapper;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Only an instance inflated from XML gets its view fields set, because the constructors just pass
 * through to LinearLayout and initViews runs from onFinishInflate.
 */
public class SearchPage extends LinearLayout implements View.OnClickListener {
	
	private static String TAG = "SearchPage";
	private View clearButton;
	private TextView webSearchText;
	private GridLayout recentAppGrid;
	private LinearLayout appList;
	private View searchContent;
	private View widgetContent;
	private EditText searchText;
	private View adFrame;
	private TextView showMoreButton;
	
    public SearchPage(Context context) {
        super(context);
    }

    public SearchPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes; an unclicked ad younger than this is kept
     * instead of being reloaded.
     */
    private static int AD_REFRESH_INTERVAL =30 * 60 * 1000;
	/**
	 * 10 * 60 * 1000 = 600,000 ms; updateWeather does nothing until this long has passed since the
	 * last time it filled the weather views.
	 */
	private static int WEATHER_REFRESH_INTERVAL = 10 * 60 * 1000;
    
    /**
     * Milliseconds after which MSG_RESET_AD_LOADING clears recentAppAd.loading if the SDK has not
     * called back, so a stalled request cannot block later loads.
     */
    private int adLoadTimeout = 20000;

	/**
	 * Builds the grid cell for a loaded native banner ad. The ad choices container is emptied
	 * before the AdOptionsView goes in at index 0, so a reused layout shows only one. Only the
	 * title and icon are registered as clickable, and the icon gets the same scaled size as app
	 * icons so the ad cell lines up with its neighbours.
	 */
	private View createRecentAppAdView(NativeBannerAd ad){
		FrameLayout view=(FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.app_grid_item_fb_ad, null);
    	NativeAdLayout nativeAdLayout = (NativeAdLayout) view.findViewById(R.id.fb_nativelayout);
		RelativeLayout adChoicesContainer = (RelativeLayout) view.findViewById(R.id.ad_choices_container);
		AdOptionsView adOptionsView = new AdOptionsView(this.getContext(), ad, nativeAdLayout);
		adChoicesContainer.removeAllViews();
		adChoicesContainer.addView(adOptionsView,0);
		TextView nativeAdTitle = (TextView)view.findViewById(R.id.title);
		nativeAdTitle.setText(ad.getAdvertiserName());
		nativeAdTitle.setTextColor(Color.parseColor("#88000000"));
		ImageView nativeAdIcon = (ImageView) view.findViewById(R.id.icon);
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdIcon);
		ad.registerViewForInteraction(nativeAdLayout, nativeAdIcon, clickableViews);
		ViewGroup.LayoutParams layoutParams = nativeAdIcon.getLayoutParams();
    	layoutParams.width=ScreenDimens.getScaledIconWidth();
    	layoutParams.height=ScreenDimens.getScaledIconHeight();
		return view;
	}
	
	/**
	 * Either 4 or 8, switched by toggleRecentAppsCount; it caps the records fetched and the grid
	 * cells built, and the ad cell counts among those cells.
	 */
	private int recentAppLimit = 4;
	
	/**
	 * true hides both the label and the grid frame, false shows both.
	 */
	private void setRecentAppsHidden(boolean b){
		if(b){
			findViewById(R.id.recent_app_label).setVisibility(GONE);
			findViewById(R.id.recent_app_grid_frame).setVisibility(GONE);
		}else{
			findViewById(R.id.recent_app_label).setVisibility(VISIBLE);
			findViewById(R.id.recent_app_grid_frame).setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Returns null when no ad has loaded yet or after updateRecentAppAd has dropped the old ad
	 * before loading a new one.
	 */
	private View getRecentAppAdView(){
		return recentAppAd == null ? null : recentAppAd.adView;
	}
	
	/**
	 * Must run before any other method here touches a view field, since all of them are looked up
	 * once in this method.
	 */
	private void initViews(){
		searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(searchWatcher);
        searchText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchContent = findViewById(R.id.search_content);
        widgetContent = findViewById(R.id.widget_content);
        webSearchText = (TextView) findViewById(R.id.web_search_text);
        recentAppGrid = (GridLayout) findViewById(R.id.recent_app_grid);
        appList = (LinearLayout) findViewById(R.id.app_list);
        showMoreButton = (TextView) findViewById(R.id.recent_app_showmore);
        showMoreButton.setOnClickListener(this);
        clearButton = findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);
        findViewById(R.id.web_search_bar).setOnClickListener(this);
        adFrame = findViewById(R.id.ad_frame);
        findViewById(R.id.ad_hide).setOnClickListener(this);
        findViewById(R.id.weather_frame).setOnClickListener(this);
        viewsReady=true;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	private void hideSearchContent(){
		searchContent.setVisibility(GONE);
        widgetContent.setVisibility(VISIBLE);
	}
	
	private void showSearchContent(){
		searchContent.setVisibility(VISIBLE);
        widgetContent.setVisibility(GONE);
	}
	
	private void updateWebSearchText(){
		webSearchText.setText(searchText.getText().toString());
	}
	
	/**
	 * Rebuilds the grid from scratch on each call. It reads up to recentAppLimit records, keeps
	 * only those AppManager still resolves, and hides the section when none remain. Example with
	 * limit 4 and an ad ready: 4 resolved apps give apps 0, 1 and 2 plus the ad in cell 3, so the
	 * fourth app is not shown. 2 resolved apps give the apps in cells 0 and 1 and the ad in cell
	 * 2. With no ad, the slot falls through and the next app is shown there instead.
	 */
	private void updateRecentApps(){
		int recentCount=recentAppLimit;
		recentAppGrid.removeAllViews();
		List<RecentAppRecord> records=RecentAppRecord.getRecentApps(getContext(), recentCount);
		if(records==null||records.size()==0){
			setRecentAppsHidden(true);
			return;
		}
		List<AppInfo> displayItems=new ArrayList<AppInfo>();
		for (int i = 0; i < records.size(); i++) {
			RecentAppRecord record=records.get(i);
			// Records whose app can no longer be found are skipped, so itemsCount can be smaller
			// than records.size().
			AppInfo appInfo=AppManager.getInstance().findApp(record.packageName, record.className);
			if(appInfo==null){
				continue;
			}
			displayItems.add(appInfo);
		}
		int itemsCount=displayItems.size();
		if(itemsCount==0){
			setRecentAppsHidden(true);
			return;
		}else{
			setRecentAppsHidden(false);
		}
		// The cell width depends on the grid's current measured width, which is 0 before the grid
		// has been laid out.
		int cellWidth=recentAppGrid.getWidth()/recentAppGrid.getColumnCount();
		LayoutInflater inflater=LayoutInflater.from(getContext());
		int displayIndex=0;
		// i counts grid cells and displayIndex counts apps placed. With limit 8 and 8 apps, the ad
		// takes cell 3 and apps 0 to 6 fill cells 0 to 2 and 4 to 7.
		for (int i = 0; i < recentCount; i++) {
			// The ad takes the fourth cell, or the first free cell when fewer than three apps are shown
			boolean needShowAds=false;
			if(itemsCount>=3){
				if(i==3){
					needShowAds=true;
				}
			}else{
				if(i==itemsCount){
					needShowAds=true;
				}
			}
			if(needShowAds){
				Log.e(TAG, "updateRecentlyUsedApps display ad");
				View adView=getRecentAppAdView();
				if(adView!=null){
					GridLayout.LayoutParams lp=new GridLayout.LayoutParams(new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					lp.bottomMargin=10;
					recentAppGrid.addView(adView,lp);
					// Skipping the increment of displayIndex means the ad uses up a cell, not an
					// app.
					continue;
				}
			}
			// Stops as soon as every resolved app has been placed, so no empty trailing cells are
			// added.
			if(displayIndex>=itemsCount){
				break;
			}
			if(displayIndex<itemsCount){
				AppInfo appInfo=displayItems.get(displayIndex);
				LinearLayout recentAppItem=(LinearLayout) inflater.inflate(R.layout.app_grid_item, null);
				AdIcon recentAppItemIcon=(AdIcon) recentAppItem.findViewById(R.id.icon);
				TextView recentAppItemTitle=(TextView) recentAppItem.findViewById(R.id.title);
				Bitmap icon = appInfo.icon;
				// Tries the cached bitmap first, then the stored icon, then a freshly generated
				// one from AppManager.
				if(icon==null){
					Log.e(TAG, "updateRecentlyUsedApps  get stored icon");
					icon = AppInfo.loadIcon(getContext(), appInfo);
				}
				if(icon==null){
					Log.e(TAG, "updateRecentlyUsedApps  generate new icon");
					icon=AppManager.getInstance().createIcon(appInfo);
				}
				recentAppItemIcon.setImageBitmap(icon);
				recentAppItemTitle.setText(appInfo.title);
				recentAppItemTitle.setTextColor(Color.parseColor("#88000000"));
				recentAppItemIcon.setTag(appInfo);
				recentAppItemIcon.setOnClickListener(recentAppClickListener);
				ViewGroup.LayoutParams layoutParams = recentAppItemIcon.getLayoutParams();
		    	layoutParams.width=ScreenDimens.getScaledIconWidth();
		    	layoutParams.height=ScreenDimens.getScaledIconHeight();
		    	GridLayout.LayoutParams lp=new GridLayout.LayoutParams(new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				lp.bottomMargin=10;
				recentAppGrid.addView(recentAppItem,lp);
				displayIndex++;
			}
		}
	}
	
	/**
	 * The AppInfo attached as the icon's tag gives package and activity; NEW_TASK is set because
	 * the launch comes from a view context, not from inside an activity task.
	 */
	View.OnClickListener recentAppClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			AppInfo recentItem=(AppInfo) v.getTag();
			if(recentItem!=null){
				Analytics.logEvent("RECENT_APP_CLICK");
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(recentItem.packageName, recentItem.activityName));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(intent!=null){
					getContext().startActivity(intent);
				}
			}
		}
	};
	
	AdIcon adIcon;
	
	/**
	 * Clears the title of searchAdView and replaces whatever sits in its icon frame with a fresh
	 * AdIcon, then clears adIconPending. When searchAdView is null, only the flag is reset.
	 */
	private void refreshSearchAdIcon(){
		if(searchAdView!=null){
			((TextView)searchAdView.findViewById(R.id.title)).setText("");
			FrameLayout adIconContainer=(FrameLayout) searchAdView.findViewById(R.id.icon_frame);
			adIconContainer.removeAllViews();
			adIcon=new AdIcon(searchAdView.getContext());
			adIconContainer.addView(adIcon);
		}
		adIconPending=false;
	}

	/**
	 * Lists the apps AppManager matches for the current query, one row each with launch, uninstall
	 * and info actions. An empty result hides the label and frame as INVISIBLE, so they keep their
	 * space. A null result leaves the visibility as it was after the old rows are removed.
	 */
	private void updateSearchApps(){
		appList.removeAllViews();
		
		// This local list shadows the field of the same name; the field, used further down as
		// this.appList, is the row container.
		List<AppInfo> appList = AppManager.getInstance().searchApps(searchText.getText().toString());
		
		if(appList!=null){
			if(appList.size()==0){
				findViewById(R.id.app_search_label).setVisibility(View.INVISIBLE);
        		findViewById(R.id.app_grid_frame).setVisibility(View.INVISIBLE);
	        }else{
	        	findViewById(R.id.app_search_label).setVisibility(View.VISIBLE);
        		findViewById(R.id.app_grid_frame).setVisibility(View.VISIBLE);
        		
        		int adIndex=new Random().nextInt(appList.size());
        		Log.e(TAG, "updateSearchApps   appList.size()="+appList.size()+", adIndex="+adIndex);
        		
	        	LayoutInflater inflater=LayoutInflater.from(getContext());
        		for (int i=0;i<appList.size();i++) {
        			AppInfo appInfo = appList.get(i);
            		View appItem=inflater.inflate(R.layout.app_list_item, null);
        			SafeImageView appItemIcon=(SafeImageView) appItem.findViewById(R.id.icon);
        			TextView appItemTitle=(TextView) appItem.findViewById(R.id.title);
        			View appItemDeleteBtn=appItem.findViewById(R.id.delete_btn);
        			appItemDeleteBtn.setOnClickListener(uninstallClickListener);
        			appItemDeleteBtn.setTag(appInfo);
        			View appItemInfoBtn=appItem.findViewById(R.id.info_btn);
        			appItemInfoBtn.setOnClickListener(infoClickListener);
        			appItemInfoBtn.setTag(appInfo);
        			// Boost and settings items keep both buttons INVISIBLE so row layout stays
        			// aligned; for system apps only the delete button is removed with GONE.
        			if(appInfo.itemType==AppInfo.TYPE_BOOST||appInfo.itemType==AppInfo.TYPE_SETTINGS){
        				appItemDeleteBtn.setVisibility(View.INVISIBLE);
        				appItemInfoBtn.setVisibility(View.INVISIBLE);
        			}else{
	        			if(appInfo.isSystem==1){
	        				appItemDeleteBtn.setVisibility(GONE);
	        			}
        			}
        			Bitmap icon = appInfo.icon;
        			if(icon==null){
        				Log.e(TAG, "updateRecentlyUsedApps  get stored icon");
        				icon = AppInfo.loadIcon(getContext(), appInfo);
        			}
        			if(icon==null){
        				Log.e(TAG, "updateRecentlyUsedApps  generate new icon");
        				icon=AppManager.getInstance().createIcon(appInfo);
        			}
        			appItemIcon.setImageBitmap(icon);
        			appItemTitle.setText(appInfo.title);
        			appItem.setTag(appInfo);
        			appItem.setOnClickListener(appClickListener);
        			ViewGroup.LayoutParams layoutParams = appItemIcon.getLayoutParams();
        	    	layoutParams.width=ScreenDimens.getScaledIconWidth();
        	    	layoutParams.height=ScreenDimens.getScaledIconHeight();
        	    	// A one-pixel grey divider goes before every row except the first, so dividers
        	    	// only separate rows.
        	    	if(this.appList.getChildCount()>0){
        	    		LayoutParams divider=new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            	    	View dividerView=new View(getContext());
            	    	dividerView.setBackgroundColor(Color.rgb(150,150,150));
            	    	this.appList.addView(dividerView,divider);
        	    	}
        	    	LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        	    	params.topMargin=10;
        	    	params.bottomMargin=10;
        			this.appList.addView(appItem, params);
				}
	        }
		}
	}
	
	/**
	 * Asks the system to uninstall the tagged package through ACTION_DELETE with a package: URI.
	 */
	View.OnClickListener uninstallClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			AppInfo item=(AppInfo) v.getTag();
			if(item!=null){
				Uri packageUri = Uri.parse("package:"+item.packageName);  
			    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);  
			    getContext().startActivity(uninstallIntent);
			}
		}
	};
	
	/**
	 * From API 9 the standard application-details settings screen is opened by package URI. Older
	 * releases use the settings app's InstalledAppDetails activity, whose extra key is "pkg" on
	 * API 8 and the long key before that.
	 */
	View.OnClickListener infoClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			AppInfo item=(AppInfo) v.getTag();
			if(item!=null){
				Intent intent=new Intent();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){        
			         intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			         intent.setData(Uri.fromParts("package", item.packageName, null));
				}else{
			         final String appPkgName = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
			         intent.setAction(Intent.ACTION_VIEW);
			         intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
			         intent.putExtra(appPkgName, item.packageName);
			    }
			    getContext().startActivity(intent);
			}
		}
	};
	
	/**
	 * Settings items open this launcher's PreferenceActivity, and ordinary apps are started by
	 * class name. A failed start is only logged, so a stale entry does not crash the page.
	 */
	View.OnClickListener appClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			AppInfo item=(AppInfo) v.getTag();
			if(item!=null){
				if(item.itemType==AppInfo.TYPE_BOOST){
					// Boost items are not launched from the search list.
				}else if(item.itemType==AppInfo.TYPE_SETTINGS){
					Intent settingIntent = new Intent(getContext(), PreferenceActivity.class);
					getContext().startActivity(settingIntent);
				}else{
					Analytics.logEvent("APP_SEARCH");
					try {
						Intent intent = new Intent();
						intent.setClassName(item.packageName,item.activityName);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if(intent !=null){
							getContext().startActivity(intent);
						}
					} catch (Exception e) {
						Logger.log(TAG, "appClickListener  e=" + e);
					}
				}
			}
		}
	};
	
	/**
	 * Switches between 4 and 8 cells, updates the button text to match and rebuilds the grid right
	 * away.
	 */
	private void toggleRecentAppsCount(){
		if(recentAppLimit==4){
			recentAppLimit=8;
			showMoreButton.setText(R.string.show_less);
		}else{
			recentAppLimit=4;
			showMoreButton.setText(R.string.show_more);
		}
		updateRecentApps();
	}
	
	/**
	 * Checks whether any activity resolves ACTION_WEB_SEARCH with MATCH_DEFAULT_ONLY.
	 */
	private boolean isWebSearchAvailable(){
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		ResolveInfo ri = getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(ri!=null){
        	return true;
        }
        return false;
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.web_search_bar){
			Analytics.logEvent("GOOGLE_SEARCH");
			Intent intent = new Intent();
			// Falls back to ACTION_SEARCH when nothing handles web search; if that also has no
			// handler, the ActivityNotFoundException is caught and logged.
			if(isWebSearchAvailable()){
				intent.setAction(Intent.ACTION_WEB_SEARCH);
			}else{
				intent.setAction(Intent.ACTION_SEARCH);
			}
			// webSearchText mirrors the search box, kept in step by searchWatcher.
			intent.putExtra(SearchManager.QUERY, webSearchText.getText().toString());
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.log(TAG, "onClick  no activity for " + intent.getAction());
			}
		}else if(v.getId()==R.id.btn_clear){
			hideKeyboard();
			// Setting empty text fires searchWatcher, which hides the clear button and switches
			// back to the widget area.
			searchText.setText("");
			
		}else if(v.getId()==R.id.recent_app_showmore){
			toggleRecentAppsCount();
		}else if(v.getId()==R.id.ad_hide){
			// The frame stays hidden until updateSearchPageAd shows it again with a new ad.
			adFrame.setVisibility(GONE);
			Analytics.logEvent("SEARCH_PAGE_AD_HIDE");
		}else if(v.getId()==R.id.weather_frame){
			// With no weather yet, a click only asks WeatherManager to fetch data; the detail
			// screen opens only once data exists.
			if(WeatherManager.getInstance().getWeatherInfo()==null){
				WeatherManager.getInstance().updateWeather(getContext());
				Analytics.logEvent("SEARCH_PAGE_WEATHER_CLICK_NO_DATA");
			}else{
				Intent intent = new Intent(getContext(), WeatherDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				Analytics.logEvent("SEARCH_PAGE_WEATHER_CLICK");
			}
		}
	}
	
	/**
	 * Any non-empty text refreshes the web search label and app list and shows the search area.
	 * Empty text returns to the widget area, so the clear button and the reset paths both go
	 * through here.
	 */
	TextWatcher searchWatcher=new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if(s.toString().length()==0){
				clearButton.setVisibility(View.INVISIBLE);
	    		hideSearchContent();
			}else{
				updateWebSearchText();
				updateSearchApps();
				showSearchContent();
				clearButton.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard only when the input method manager reports itself active, using
		// this view's window token.
		if(inputManager.isActive()){
			inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
	
	/**
	 * Fills the weather views from WeatherManager's cached info at most once per
	 * WEATHER_REFRESH_INTERVAL.
	 */
	private void updateWeather(){
		Logger.log(TAG, "updateWeather");
		long now = System.currentTimeMillis();
		// lastWeatherTime starts at 0, so the first call always passes. For example, a call 5
		// minutes after a fill does nothing, and one after 12 minutes refills.
		if(now-lastWeatherTime>=WEATHER_REFRESH_INTERVAL){
			WeatherManager.WeatherInfo weatherInfo = WeatherManager.getInstance().getWeatherInfo();
			// Without data, a fetch is started and the timestamp is left alone, so every later
			// call retries until data arrives.
			if(weatherInfo==null){
				WeatherManager.getInstance().updateWeather(getContext());
			}else{
				lastWeatherTime=now;
				TextView weatherCity=(TextView) findViewById(R.id.weather_city);
				TextView weatherText=(TextView) findViewById(R.id.weather_text);
				TextView weatherHumidity=(TextView) findViewById(R.id.weather_humidity);
				TextView weatherTemp=(TextView) findViewById(R.id.weather_temp);
				TextView weatherTempRange=(TextView) findViewById(R.id.weather_temp_range);
				ImageView weatherIcon=(ImageView) findViewById(R.id.weather_icon);
				weatherCity.setText(weatherInfo.city);
				weatherText.setText(weatherInfo.typeText);
				weatherHumidity.setText(getContext().getString(R.string.humidity)+" "+weatherInfo.humidity);
				weatherTemp.setText(WeatherManager.formatTemperature(weatherInfo.tempC));
				weatherTempRange.setText(WeatherManager.formatTemperature(weatherInfo.tempHigh)+"/"+WeatherManager.formatTemperature(weatherInfo.tempLow));
				weatherIcon.setImageResource(weatherInfo.iconResId);
			}
		}
	}
	
	View searchAdView;
	
	private long lastRecentAppAdTime;
	/**
	 * Shared by updateRecentAppAd, its listener callbacks and updateRecentApps; the listener and
	 * updateRecentApps read it through getRecentAppAdView.
	 */
	RecentAppAdHolder recentAppAd=new RecentAppAdHolder();
	
	/**
	 * Chooses among three outcomes when the network is up: keep the current ad, wait for a load in
	 * progress, or destroy the old ad and request a new one. A click or thirty minutes of age ends
	 * the keep period.
	 */
	private void updateRecentAppAd(){
		Logger.log(TAG, "updateRecentAppAd");
		long now=System.currentTimeMillis();
		if(NetworkUtil.isNetworkAvailable(getContext())){
			Analytics.logEvent("SEARCH_PAGE_RECENT_APP_AD_CHECK");
			// Keeps the current ad only if it exists, has not been clicked and was loaded less
			// than AD_REFRESH_INTERVAL ago.
			if(!recentAppAd.clicked&&recentAppAd.ad!=null&&now-lastRecentAppAdTime<AD_REFRESH_INTERVAL){
				Logger.log(TAG, "updateRecentAppAd  in interval");
				Analytics.logEvent("SEARCH_PAGE_RECENT_APP_AD_IN_INTERVAL");
			}else if(recentAppAd.loading){
				Logger.log(TAG, "updateRecentAppAd  fbAdLoading");
				Analytics.logEvent("SEARCH_PAGE_RECENT_APP_AD_IS_LOADING");
			}else{
				// The grid's view reference is cleared and the old ad unregistered and destroyed
				// before a new request, so getRecentAppAdView returns null until the new one
				// loads.
				if(recentAppAd.ad!=null){
					recentAppAd.adView=null;
					recentAppAd.ad.unregisterView();
					recentAppAd.ad.destroy();
					recentAppAd.ad = null;
				}
				Logger.log(TAG, "updateRecentAppAd  load fb ad");
				final NativeBannerAd nativeBannerAd = new NativeBannerAd(getContext(), "YOUR_FB_RECENT_APP_PLACEMENT_ID");
				nativeBannerAd.setAdListener(new NativeAdListener() {
					
					@Override
					public void onMediaDownloaded(Ad ad) {
					}
					
					@Override
					public void onLoggingImpression(Ad ad) {
						Logger.log(TAG, "updateRecentAppAd  onLoggingImpression fb ad");
						recentAppAd.loading=false;
						Analytics.logEvent("SEARCH_PAGE_RECENT_APP_AD_SHOWN");
					}
					
					@Override
					public void onError(Ad ad, AdError adError) {
						Logger.log(TAG, "updateRecentAppAd  load failed fb ad");
						// Cancels the pending timeout, since the request has already ended.
						handler.removeMessages(MSG_RESET_AD_LOADING);
						recentAppAd.loading=false;
					}
					
					@Override
					public void onAdLoaded(Ad ad) {
						Logger.log(TAG, "updateRecentAppAd  loaded fb ad");
						Analytics.logEvent("SEARCH_PAGE_RECENT_APP_AD_LOADED");
						handler.removeMessages(MSG_RESET_AD_LOADING);
						recentAppAd.loading=false;
						// View work is posted through the handler so the grid is rebuilt on the
						// handler's looper thread rather than in the SDK callback. The ad's
						// timestamp is set only after it is in place.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									recentAppAd.ad=nativeBannerAd;
									recentAppAd.clicked=false;
									recentAppAd.adView=createRecentAppAdView(recentAppAd.ad);
									updateRecentApps();
									lastRecentAppAdTime=System.currentTimeMillis();
								} catch (Exception e) {
								}
							}
						});
					}
					
					@Override
					public void onAdClicked(Ad ad) {
						Logger.log(TAG, "updateRecentAppAd  onAdClicked fb ad");
						// Marks the ad clicked, so the next updateRecentAppAd replaces it even
						// inside the refresh interval.
						recentAppAd.clicked=true;
						Analytics.logEvent("SEARCH_PAGE_RECENT_APP_AD_CLICK");
						adClicked=true;
					}
				});
				nativeBannerAd.loadAd();
				Analytics.logEvent("SEARCH_PAGE_RECENT_APP_AD_LOAD");
				// loading is set after loadAd returns, and clicked is reset for the new request.
				recentAppAd.loading=true;
				recentAppAd.clicked=false;
				// Clears the loading flag if the ad never answers
				handler.removeMessages(MSG_RESET_AD_LOADING);
				handler.sendEmptyMessageDelayed(MSG_RESET_AD_LOADING, adLoadTimeout);
			}
		}
	}
	
	private boolean adClicked;
	private long lastPageAdTime;
	
	UnionNativeAdWrapper pageAd;
	/**
	 * Shows one native ad in the ad frame when the network is up. It first tries to replace a page
	 * ad that has no Facebook ad with a preloaded or cached one, regardless of the interval.
	 * Otherwise it only fetches from cache or AdMob after AD_REFRESH_INTERVAL. When nothing can be
	 * obtained, lastPageAdTime is left unchanged, so the next call tries again.
	 */
	private void updateSearchPageAd(){
		Logger.log(TAG, "updateSearchPageAd");
		long now=System.currentTimeMillis();
		if(NetworkUtil.isNetworkAvailable(getContext())){
			boolean alreadyLoaded=false;
			// Only runs once a page ad already exists; on the first call pageAd is null and the
			// interval check below decides.
			if(pageAd!=null&&!pageAd.hasFbAd()){
				Analytics.logEvent("SEARCH_PAGE_AD_LOAD_FB");
				UnionNativeAdWrapper adWrapper = UnionNativeAdWrapper.fromPreload(getContext(), "YOUR_FB_SEARCH_PAGE_PLACEMENT_ID", true);
				if(adWrapper==null){
					adWrapper = UnionNativeAdWrapper.fromCache(getContext());
        		}
				if(adWrapper!=null){
					pageAd.destroy();
					pageAd=adWrapper;
					alreadyLoaded=true;
					Analytics.logEvent("SEARCH_PAGE_AD_LOADED_FB");
				}
			}
			if(!alreadyLoaded&&now-lastPageAdTime<AD_REFRESH_INTERVAL){
				Analytics.logEvent("SEARCH_PAGE_AD_LOAD_IN_INTERVAL");
				Logger.log(TAG, "updateSearchPageAd  in interval");
			}else{
				if(!alreadyLoaded){
					Analytics.logEvent("SEARCH_PAGE_AD_LOAD");
					UnionNativeAdWrapper adWrapper = UnionNativeAdWrapper.fromCacheOrAdmob(getContext());
					if(adWrapper!=null){
						// The old wrapper is destroyed only once a replacement exists, so a failed
						// fetch leaves the current ad in place.
						if(pageAd!=null){
							pageAd.destroy();
						}
						pageAd=adWrapper;
						alreadyLoaded=true;
						Analytics.logEvent("SEARCH_PAGE_AD_LOADED");
					}
				}
				if(alreadyLoaded){
					Logger.log(TAG, "updateSearchPageAd  ad  loaded");
					if(pageAd.hasFbAd()){
						// Facebook ads get a listener that records clicks in adClicked and logs
						// them.
						pageAd.fbAd.setAdListener(new NativeAdListener() {
							
							@Override
							public void onMediaDownloaded(Ad ad) {
							}
							
							@Override
							public void onLoggingImpression(Ad ad) {
							}
							
							@Override
							public void onError(Ad ad, AdError adError) {
							}
							
							@Override
							public void onAdLoaded(Ad ad) {
							}
							
							@Override
							public void onAdClicked(Ad ad) {
								adClicked=true;
								Analytics.logEvent("FB_AD_CLICKED");
							}
						});
					}
					lastPageAdTime=now;
					adFrame.setVisibility(View.VISIBLE);
					FrameLayout adContainer=(FrameLayout)findViewById(R.id.ad_frame_container);
					adContainer.removeAllViews();
					View nativeAdView=pageAd.getNativeAdView(4);
					// Measuring with zero specs means UNSPECIFIED, which gives the view's natural
					// size; the result is only logged.
					nativeAdView.measure(0, 0);
					int w=nativeAdView.getMeasuredWidth();
					int h=nativeAdView.getMeasuredHeight();
					Logger.log(TAG, "LoadUnionAd  w="+w+", h="+h);
					nativeAdView.requestLayout();
					adContainer.addView(nativeAdView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
					pageAd.show();
					Analytics.logEvent("SEARCH_PAGE_AD_SHOWN");
				}
			}
		}
	}
	
	/**
	 * Handles the deferred text clear and the ad-loading timeout. Each case first removes queued
	 * copies of its own message, so a burst of sends acts once.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==MSG_IN_SEARCH_PAGE){
			}else if(msg.what==MSG_CLEAR_TEXT){
				removeMessages(MSG_CLEAR_TEXT);
				searchText.setText("");
			}else if(msg.what==MSG_RESET_AD_LOADING){
				removeMessages(MSG_RESET_AD_LOADING);
				recentAppAd.loading=false;
			}
		}
	};
	
	private int MSG_IN_SEARCH_PAGE=2;
	private int MSG_CLEAR_TEXT=25;
	private int MSG_RESET_AD_LOADING=26;
	private boolean viewsReady;
	
	/**
	 * Updates weather, then the page ad, then the recent-app ad, then tries the one-time
	 * interstitial.
	 */
	public void refreshAds(){
		updateWeather();
		updateSearchPageAd();
		updateRecentAppAd();
		checkAndShowInterstitialAd();
	}
	
	/**
	 * Shows a cached AdMob interstitial at most once per install, tracked by the
	 * first_show_interstital preference.
	 */
	private void checkAndShowInterstitialAd(){
		boolean firstShowInsterstital=(Boolean) PrefUtil.get(getContext(), "first_show_interstital", false);
		if(!firstShowInsterstital){
			Analytics.logEvent("SEARCH_PAGE_FIRST_INS");
			if(!NetworkUtil.isNetworkAvailable(getContext())){
				Analytics.logEvent("SEARCH_PAGE_FIRST_INS_NO_NET");
			}else{
				Analytics.logEvent("SEARCH_PAGE_FIRST_INS_LOAD");
				com.google.android.gms.ads.InterstitialAd ad = AdManager.getInstance().loadAdmobInterstitialFromCache(getContext());
				if(ad!=null){
					ad.setAdListener(new com.google.android.gms.ads.AdListener() {
						@Override
			          	public void onAdClosed() {
							Logger.log(TAG, "checkAndShowAd  onAdClosed");
			            }

			        	@Override
			          	public void onAdFailedToLoad(int errorCode) {}

			          	@Override
			        	public void onAdLeftApplication() {
			          		Logger.log(TAG, "checkAndShowAd  onAdLeftApplication");
			        	}

			          	@Override
			        	public void onAdOpened() {
			          		Logger.log(TAG, "checkAndShowAd  onAdOpened");
			        	}
			          	
			          	@Override
			          	public void onAdLoaded() {}
			          	
			          	@Override
			          	public void onAdImpression() {
			          		Logger.log(TAG, "checkAndShowAd  onAdShown");
			          	}
			          	
			          	@Override
			          	public void onAdClicked() {
			          		Logger.log(TAG, "checkAndShowAd  onAdClicked");
			          	}
			        });
					if(ad.isLoaded()){
						Analytics.logEvent("SEARCH_PAGE_FIRST_INS_LOADED");
						ad.show();
						// The flag is written only after show() is called, so when the cached ad
						// is not loaded yet, later calls keep trying.
						PrefUtil.put(getContext(), "first_show_interstital", true);
					}
				}else{
					Analytics.logEvent("SEARCH_PAGE_FIRST_INS_NO_CACHE");
				}
			}
		}
	}
	
	/**
	 * Clears the search and returns to the widget area only when search results are showing, then
	 * resets the search ad icon in every case.
	 */
	public void resetSearch(){
		if(searchContent.getVisibility()==View.VISIBLE){
			// The text is cleared through a handler message, so it happens after this call
			// returns; hideSearchContent switches the areas at once.
			handler.sendEmptyMessage(MSG_CLEAR_TEXT);
			hideSearchContent();
		}
		refreshSearchAdIcon();
	}
	
	/**
	 * Skips the rebuild while search results cover the widget area.
	 */
	public void refreshRecentApps(){
		if(widgetContent.getVisibility()==View.VISIBLE){
			updateRecentApps();
		}
	}
	
	public void onPageShown(){
		
	}
	
	public void onPageHidden(){
		
	}
	
	public void onPageDestroyed(){
	}
	
	public void getInSearchPage(){
		handler.sendEmptyMessage(MSG_IN_SEARCH_PAGE);
	}
	
	private boolean adIconPending;
	private long lastWeatherTime;
	
	/**
	 * Holds the current recent-app native banner ad, the grid view built for it, whether a request
	 * is in flight and whether the user has clicked it.
	 */
	class RecentAppAdHolder{
		NativeBannerAd ad;
		View adView;
		boolean loading;
		boolean clicked;
	}
}
