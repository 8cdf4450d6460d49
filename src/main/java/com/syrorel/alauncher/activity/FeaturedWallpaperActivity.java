/*
 * Shows the bundled featured wallpapers as a grid of previews and opens a detail screen for the
 * one tapped. Each preview's tag holds its full wallpaper resource, which the click listener
 * passes to WallpaperDetailActivity as an extra. Back navigation closes with a slide-to-the-right
 * transition, and the ad session tracker is notified on pause and resume.
 */
package com.syrorel.alauncher.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.AdSessionTracker;
import com.syrorel.ilauncherhd.R;

public class FeaturedWallpaperActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = WallpaperSettingActivity.class.getSimpleName();
	/**
	 * Parallel to previewResIds: entry i is the wallpaper opened when preview i is tapped, so it
	 * needs at least as many entries.
	 */
	private int[] wallpaperIds=new int[]{
			R.drawable.featured_wallpaper_1
	};
	
	private int[] previewResIds=new int[]{R.drawable.featured_wallpaper_1};
	
	private LayoutInflater inflater;
	private GridLayout gridLayout;
	
	private void initViews(){
		inflater=LayoutInflater.from(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		gridLayout=(GridLayout) findViewById(R.id.grid);
		populateGrid();
	}
	
	private void populateGrid(){
		// Clearing first means calling this again rebuilds the grid instead of appending duplicate
		// cells.
		gridLayout.removeAllViews();
		if(previewResIds.length==0){
			return;
		}
		
		// Cell size follows the aspect ratio of the first preview
		Bitmap b=((BitmapDrawable)(getResources().getDrawable(previewResIds[0]))).getBitmap();
		int width=b.getWidth();
		int height=b.getHeight();
		
		// With a 1080-pixel screen and 3 columns, each cell is 360 wide; a 540x960 first preview
		// then gives 960*360/540 = 640 tall. Multiplying before dividing keeps integer precision,
		// and every cell gets this size even if later previews differ.
		int cellWidth = ScreenDimens.getScreenWidth()/gridLayout.getColumnCount();
		int cellHeight = height*cellWidth/width;
		
		for(int i=0;i<previewResIds.length;++i){
			View item=inflater.inflate(R.layout.wallpaper_snapshoot_item, null);
			int res=previewResIds[i];
			
			ImageView picView=(ImageView) item.findViewById(R.id.pic);
			picView.setImageResource(res);
			picView.setTag(wallpaperIds[i]);
			picView.setOnClickListener(previewClickListener);
			GridLayout.LayoutParams lp=new GridLayout.LayoutParams(new ViewGroup.LayoutParams(cellWidth, cellHeight));
			
			gridLayout.addView(item,lp);
		}
	}
	
	View.OnClickListener previewClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the boxed Integer set in populateGrid.
			int resWallpaper=(Integer) v.getTag();
			Analytics.logEvent("WALLPAPER_INTERNAL_PREVIEW");
			
			Intent intent=new Intent(FeaturedWallpaperActivity.this, WallpaperDetailActivity.class);
			intent.putExtra(WallpaperDetailActivity.EXTRA_PIC_RES, resWallpaper);
			startActivity(intent);
		}
	};
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.back_btn){
			finish();
			overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.featured_wallpaper_activity);
		ActivityHelper.setup(this);
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
	}
}
