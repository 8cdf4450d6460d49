/*
 * Lists the apps marked hidden, lets the user open or unhide each one, and leads to
 * SelectHiddenAppActivity to add more. onResume fetches the current list from HiddenAppManager and
 * posts a message; the handler copies the list into displayedApps, notifies the adapter and
 * toggles the empty text. Unhiding saves the manager and sets appsChanged, and onDestroy then
 * broadcasts Launcher.RESET_ACTION.
 */
package com.syrorel.alauncher.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.HiddenAppManager;
import com.syrorel.alauncher.view.SafeImageView;
import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.AdSessionTracker;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;

public class HiddenAppsActivity extends BaseActivity implements View.OnClickListener {
	
	private final String TAG=HiddenAppsActivity.class.getSimpleName();
	
	private ListView listView;
	private TextView emptyView;
	private LayoutInflater inflater;
	private HiddenAppsAdapter adapter;
	/**
	 * The only list the adapter reads; it changes only inside handleMessage, while loadedApps
	 * holds the latest fetch until then.
	 */
	private ArrayList<AppInfo> displayedApps=new ArrayList<AppInfo>();
	private ArrayList<AppInfo> loadedApps;
	
	private boolean appsChanged;
	
	/**
	 * Read from the "from3dtouch" extra; when true, opening the add screen skips the slide
	 * animation.
	 */
	private boolean from3dTouch;
	
	private void initViews(){
		inflater=LayoutInflater.from(this);
		
		listView=(ListView) findViewById(R.id.list);
		adapter=new HiddenAppsAdapter();
		listView.setAdapter(adapter);
		listView.setDividerHeight(1);
		
		emptyView=(TextView) findViewById(R.id.empty_text);
		
		findViewById(R.id.add_btn).setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
	}
	
	class HiddenAppsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return displayedApps!=null? displayedApps.size():0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled, so one holder is built per inflated row and its appInfo is rebound on
		 * every call. The holder is set as the tag of both the row and its cancel button, so each
		 * listener reaches the row's current AppInfo.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=inflater.inflate(R.layout.hidden_app_list_item, null);
				ViewHolder holder=new ViewHolder();
				holder.titleView=(TextView) convertView.findViewById(R.id.app_title);
				holder.iconView=(SafeImageView) convertView.findViewById(R.id.app_icon);
				holder.cancelButton=convertView.findViewById(R.id.cancel_btn);
				holder.cancelButton.setOnClickListener(removeClickListener);
				convertView.setTag(holder);
				convertView.setOnClickListener(launchClickListener);
			}
			
			ViewHolder holder=(ViewHolder) convertView.getTag();
			AppInfo appInfo=displayedApps.get(position);
			holder.appInfo=appInfo;
			holder.titleView.setText(appInfo.title);
			holder.cancelButton.setTag(holder);
			
			// Icon fallback order: the in-memory icon, then the one stored for this AppInfo, then
			// a freshly generated one.
			Bitmap icon=appInfo.icon;
			if(icon == null){
				Log.e(TAG, "getView  get stored icon");
				icon=AppInfo.loadIcon(HiddenAppsActivity.this, appInfo);
			}
			if(icon==null){
				Log.e(TAG, "getView  generate new icon");
				icon=AppManager.getInstance().createIcon(appInfo);
			}
			holder.iconView.setImageBitmap(icon);
			
			return convertView;
		}
	}
	
	class ViewHolder{
		public TextView titleView;
		public SafeImageView iconView;
		public View cancelButton;
		public AppInfo appInfo;
	}
	
	View.OnClickListener removeClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewHolder holder=(ViewHolder) v.getTag();
			AppInfo info=holder.appInfo;
			// Saving before reloading makes the removal persistent, and appsChanged makes
			// onDestroy ask the launcher to reset.
			HiddenAppManager.getInstance().removeHiddenApp(info);
			HiddenAppManager.getInstance().save();
			reloadHiddenApps();
			appsChanged=true;
		}
	};
	
	View.OnClickListener launchClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewHolder holder=(ViewHolder) v.getTag();
			// Boost items are never launched. Other items start their exact component in a new
			// task, and any exception while starting is discarded, so a stale entry does nothing
			// when tapped.
			if(holder.appInfo.itemType!=AppInfo.TYPE_BOOST){
				try {
					Intent intent=new Intent();
					intent.setComponent(new ComponentName(holder.appInfo.packageName, holder.appInfo.activityName));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					HiddenAppsActivity.this.startActivity(intent);
				} catch (Exception e) {
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.back_btn){
			finish();
			overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
		}
		else if(id==R.id.add_btn){
			Analytics.logEvent("SETTING_SETTING_HIDDEN_APPS_ADD");
			startActivity(new Intent(this, SelectHiddenAppActivity.class));
			if(!from3dTouch){
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);				
			}
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hidden_apps_activity);
		ActivityHelper.setup(this);
		initViews();
		
		from3dTouch=getIntent().getBooleanExtra("from3dtouch", false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(appsChanged){
			sendBroadcast(new Intent(Launcher.RESET_ACTION));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AdSessionTracker.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AdSessionTracker.onResume(this);
		reloadHiddenApps();
	}
	
	private final int REFRESH_MESSAGE=1;
	
	/**
	 * Created without a Looper argument, so it runs on the thread that constructs the activity,
	 * and list updates reach the adapter there.
	 */
	private Handler refreshHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_MESSAGE:
				if(loadedApps!=null){
					displayedApps.clear();
					displayedApps.addAll(loadedApps);
					adapter.notifyDataSetChanged();
				}
				// displayedApps is never null here, so the empty text follows its size alone.
				if(displayedApps==null||displayedApps.size()==0){
					emptyView.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void reloadHiddenApps(){
		// Also called after each removal, so the list updates immediately rather than on the next
		// resume.
		loadedApps=HiddenAppManager.getInstance().getHiddenApps();
		refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);
	}
}
