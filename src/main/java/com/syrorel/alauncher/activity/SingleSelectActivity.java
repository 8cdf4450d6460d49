/*
 * Shows a full-screen single-choice list and reports the tapped row's index through a static
 * ItemSelectListener. Callers use one of the static start methods. These store the title,
 * description, items, optional subtitles or icons, preselected index and callback in static
 * fields, then launch the activity. onCreate reads those fields and uses ItemAdapter to build one
 * row per item directly into a LinearLayout. Tapping a row calls the callback with that row's
 * position and finishes the activity, while below the list a native ad is shown when the wrapper
 * has fbAd, otherwise a cached interstitial if it is loaded.
 */
package com.syrorel.alauncher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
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
import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.UnionNativeAdWrapper;
import com.syrorel.ilauncherhd.R;

public class SingleSelectActivity extends BaseActivity implements OnClickListener
{
	private static String TAG = SingleSelectActivity.class.getSimpleName();
	/**
	 * Held statically so the instance launched by a start method can reach the caller's listener;
	 * it stays referenced after the activity finishes until the next start call replaces it.
	 */
	private static ItemSelectListener callback;

	public interface ItemSelectListener
	{
		void onItemSelected(int index);
	}

	/**
	 * Launch settings pass from the start methods to the new instance through these static fields
	 * rather than Intent extras, so they are read only when the views are built, and a second
	 * start call before that replaces the first call's values.
	 */
	private static String title, description;
	private static String[] items;
	private static String[] subtitles;
	private static int selectedIndex;

	private LayoutInflater inflater;
	private LinearLayout list;
	private TextView descriptionView;
	private ItemAdapter adapter;
	/**
	 * Holder of the row currently showing the check mark; null until getView meets selectedIndex,
	 * and stays null when selectedIndex matches no row.
	 */
	private ViewHolder selectedHolder;

	/**
	 * Either branch reports the tapped row and closes: with items {"A","B","C"} and selectedIndex
	 * 1, tapping row 2 hides row 1's check, shows row 2's, calls onItemSelected(2), finishes and
	 * plays the slide-out; tapping row 1 calls onItemSelected(1) and finishes with the default
	 * transition.
	 */
	OnClickListener itemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ViewHolder holder = (ViewHolder) v.getTag();
			if (selectedHolder == holder)
			{
				if (callback != null)
				{
					// position was autoboxed to an Integer in getView, so this cast unboxes it.
					int position = (Integer) selectedHolder.position;
					callback.onItemSelected(position);
				}
				finish();
			}
			else
			{
				if (selectedHolder != null)
					selectedHolder.selectedIcon.setVisibility(View.INVISIBLE);

				selectedHolder = holder;

				selectedHolder.selectedIcon.setVisibility(View.VISIBLE);

				if (callback != null)
				{
					int position = (Integer) selectedHolder.position;
					callback.onItemSelected(position);
				}
				finish();

				overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
			}
		}
	};

	/**
	 * Only getCount and getView are used, by populateList; getItem and getItemId return
	 * placeholder values.
	 */
	class ItemAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return (items != null ? items.length : 0);
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				// populateList always passes a null convertView, so every row is inflated fresh
				// and gets its own ViewHolder tag.
				view = inflater.inflate(R.layout.single_select_list_item, null);
				TextView titleView = (TextView) view.findViewById(R.id.title);
				View selectedIcon = view.findViewById(R.id.selected_icon);
				ViewHolder titleHolder = new ViewHolder();
				titleHolder.titleView = titleView;
				titleHolder.subtitleView = (TextView) view.findViewById(R.id.description);
				titleHolder.selectedIcon = selectedIcon;
				titleHolder.iconView = (ImageView)view.findViewById(R.id.icon);
				
				view.setTag(titleHolder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null)
			{
				// subtitles and iconResIds, when not null, must have at least items.length entries
				// or indexing throws ArrayIndexOutOfBoundsException.
				holder.titleView.setText((items[position]));
				if (subtitles == null || subtitles[position] == null)
				{
					holder.subtitleView.setVisibility(View.GONE);
				}
				else
				{
					holder.subtitleView.setVisibility(View.VISIBLE);
					holder.subtitleView.setText(subtitles[position]);
				}
				// A zero resource id means no icon for that row, so the image view is removed from
				// layout just as a null subtitle removes the subtitle view.
				if(iconResIds== null || iconResIds[position] == 0){
					holder.iconView.setVisibility(View.GONE);
				}else{
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(iconResIds[position]);
				}

				// The preselected row shows its check and becomes selectedHolder so the first tap
				// on another row can clear it.
				if (position == selectedIndex)
				{
					holder.selectedIcon.setVisibility(View.VISIBLE);
					selectedHolder = holder;
				}
				else
				{
					holder.selectedIcon.setVisibility(View.INVISIBLE);
				}
				holder.position = position;
			}

			view.setOnClickListener(itemClickListener);
			return view;
		}
	}

	class ViewHolder
	{
		public TextView titleView;
		public TextView subtitleView;
		public View selectedIcon;
		public ImageView iconView;
		/**
		 * Stored as an Object, so the int position is autoboxed here and cast back in the click
		 * listener.
		 */
		public Object position;
	}

	/**
	 * Takes an interstitial from the AdManager cache and shows it only if already loaded; the
	 * listener only logs, and the NO_CACHE event records the case where nothing was cached.
	 */
	private void showInterstitialAd(Context context)
	{
		Logger.log(TAG,"showAdmobInterstitialAd");
		
		Analytics.logEvent("SETTING_INTER_AD_LOAD");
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
					Analytics.logEvent("SETTING_INTER_AD_SHONW");
				}
			});
			if(ad.isLoaded()){
				Analytics.logEvent("SETTING_INTER_AD_LOADED");
				ad.show();
			}
		}
		else
		{
			Analytics.logEvent("SETTING_INTER_AD_NO_CACHE");
		}
	}
	
	/**
	 * Shows the single select list without icons.
	 */
	public static void startSingleSelect(final Context parent, String titleText, String descriptionText, String[] items, int selected,
			final ItemSelectListener callback)
	{
		// Each start method assigns all seven launch fields, resetting icons or subtitles to null
		// when not given, so nothing carries over from an earlier launch.
		SingleSelectActivity.description = descriptionText;

		SingleSelectActivity.title = titleText;
		SingleSelectActivity.iconResIds = null;
		SingleSelectActivity.items = items;
		SingleSelectActivity.subtitles = null;
		SingleSelectActivity.selectedIndex = selected;
		SingleSelectActivity.callback = callback;

		// The cast below requires parent to be an Activity; any other Context throws
		// ClassCastException after the launch has been requested.
		parent.startActivity(new Intent(parent, SingleSelectActivity.class));
		((Activity) parent).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Read by getView like the other launch fields; null means no row gets an icon.
	 */
	private static int[] iconResIds;

	/**
	 * Shows the single select list with icons.
	 */
	public static void startSingleSelectWithIcons(final Context parent, String titleText, String descriptionText,
			String[] items, int iconResIds[], int selected, final ItemSelectListener callback)
	{
		SingleSelectActivity.title = titleText;
		SingleSelectActivity.iconResIds = iconResIds;
		SingleSelectActivity.description = descriptionText;
		SingleSelectActivity.items = items;
		SingleSelectActivity.subtitles = null;
		SingleSelectActivity.selectedIndex = selected;
		SingleSelectActivity.callback = callback;

		parent.startActivity(new Intent(parent, SingleSelectActivity.class));
		((Activity) parent).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static void startSingleSelectWithSubtitles(final Context parent, String titleText, String descriptionText,
			String[] items, String subtitles[], int selected, final ItemSelectListener callback)
	{
		SingleSelectActivity.title = titleText;
		SingleSelectActivity.iconResIds = null;
		SingleSelectActivity.description = descriptionText;
		SingleSelectActivity.items = items;
		SingleSelectActivity.subtitles = subtitles;

		SingleSelectActivity.selectedIndex = selected;
		SingleSelectActivity.callback = callback;

		parent.startActivity(new Intent(parent, SingleSelectActivity.class));
		((Activity) parent).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Shows the single select list without a transition animation.
	 */
	public static void startSingleSelectSilently(Context parent, String titleText, String descriptionText, String[] items,
			int selected, final ItemSelectListener callback)
	{
		SingleSelectActivity.title = titleText;
		SingleSelectActivity.iconResIds = null;
		SingleSelectActivity.description = descriptionText;
		SingleSelectActivity.items = items;
		SingleSelectActivity.subtitles = null;
		SingleSelectActivity.selectedIndex = selected;
		SingleSelectActivity.callback = callback;

		// Unlike the other start methods, no transition is overridden here, so the system default
		// animation plays.
		parent.startActivity(new Intent(parent, SingleSelectActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; Android rejects window feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.single_select_activity);
		ActivityHelper.setup(this);

		initViews();
		loadNativeAd();
	}

	private void initViews()
	{
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		descriptionView = (TextView) findViewById(R.id.description);
		// With a null description the view keeps whatever visibility the layout gives it.
		if (description != null)
		{
			descriptionView.setText(description);
			descriptionView.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.back_btn).setOnClickListener(this);

		// inflater must be set before populateList, because ItemAdapter.getView inflates every row
		// with it.
		inflater = LayoutInflater.from(this);
		list = (LinearLayout) findViewById(R.id.list);

		adapter = new ItemAdapter();
		populateList(list, adapter);
	}

	// Adds every adapter row to the layout, separated by 1px transparent dividers.
	private void populateList(LinearLayout list, BaseAdapter adapter)
	{
		int count = adapter.getCount();
		// With three items the loop adds five children in order: row 0, divider, row 1, divider,
		// row 2; an empty or null items array adds nothing.
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
			{
				View divider = new View(this);
				divider.setBackgroundColor(Color.TRANSPARENT);
				list.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			}
			View view = adapter.getView(i, null, null);
			list.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	UnionNativeAdWrapper nativeAdHolder;
	private boolean adClicked;
	private void loadNativeAd()
	{
		Analytics.logEvent("SETTING_AD_LOAD");
		
		// A preloaded ad for this placement key is preferred; otherwise fromCacheOrAdmob supplies
		// one, which may be null.
		UnionNativeAdWrapper ret  = UnionNativeAdWrapper.fromPreload(this, "FB_NATIVE_PLACEMENT_ID_SETTING",true);
		if(ret !=null){
			nativeAdHolder = ret;
		}else{
			nativeAdHolder =  UnionNativeAdWrapper.fromCacheOrAdmob(this);
		}
		// The interstitial fallback runs when there is no wrapper or the wrapper has no fbAd, so a
		// wrapper without fbAd is never placed in the ad frame.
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
							// Clicks on the native ad are recorded in adClicked and logged as
							// FB_AD_CLICKED.
							adClicked = true;
							Analytics.logEvent("FB_AD_CLICKED");
					    }

						@Override
						public void onLoggingImpression(Ad ad) {

						}
					});
				}

				Analytics.logEvent("SETTING_AD_LOADED");
				findViewById(R.id.ad_frame).setVisibility(View.VISIBLE);
				FrameLayout container = (FrameLayout) findViewById(R.id.ad_container);
				View view = nativeAdHolder.getNativeAdView(2);
				// A zero MeasureSpec is UNSPECIFIED in both directions, so the logged width and
				// height are the view's natural size before it is added at the container's full
				// width.
				view.measure(0,0);
				int w = view.getMeasuredWidth();
				int h = view.getMeasuredHeight();
				Logger.log(TAG , "LoadUnionAd  w="+w+", h="+h);
				view.requestLayout();
				container.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				nativeAdHolder.show();
				Analytics.logEvent("SETTING_AD_SHOWN");
			}
		}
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
		// The back key finishes without calling super and without calling onItemSelected, then
		// plays the reverse slide.
		finish();
		overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v)
	{
		// Only the back button registers this listener; list rows use itemClickListener instead.
		if (v.getId() == R.id.back_btn)
		{
			finish();
			overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
		}
	}
}
