/*
 * Shows one drawable resource chosen by the launching Intent and lets the user make it the system
 * wallpaper. initViews reads the resource id from EXTRA_PIC_RES into resId. The set button's click
 * runs setWallpaper on resId, then logs and shows a toast on success. Resume and pause are
 * reported to AdSessionTracker.
 */
package com.syrorel.alauncher.activity;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncher.AdSessionTracker;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncherhd.R;

import java.io.IOException;

public class WallpaperDetailActivity extends BaseActivity implements OnClickListener {
	ImageView imageView;
	ProgressBar progressBar;
	public static String EXTRA_PIC_RES = "pic_res";
	int resId;
	Handler handler = new Handler();
	private void initViews()
	{
		progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		findViewById(R.id.set_wallpaper_btn).setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.pic); 
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A missing extra yields 0, which finishes the activity at once and leaves resId at 0 so
		// setWallpaper does nothing.
		int drawable = getIntent().getIntExtra(EXTRA_PIC_RES, 0);
		resId = drawable;
		if(drawable ==0)
			finish();
		else {
			imageView.setImageResource(drawable);
		}
	}
	/**
	 * True once the system has taken the wallpaper.
	 */
	private boolean setWallpaper(){
		if (resId != 0){
			WallpaperManager manager = WallpaperManager.getInstance(this);
			// The cast requires the resource to be a BitmapDrawable; any other drawable type
			// throws ClassCastException.
			Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(resId)).getBitmap();
			try
			{
				// The desired size is the screen size from ScreenDimens, set before the bitmap; an
				// IOException from setBitmap yields false.
				manager.suggestDesiredDimensions(ScreenDimens.getScreenWidth(), ScreenDimens.getScreenHeight());
				manager.setBitmap(bitmap);
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android refuses window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallpaper_detail_activity);
		ActivityHelper.setup(this);
		
		initViews();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Paired with AdSessionTracker.onPause in onPause; every resume is reported with a matching pause.
		AdSessionTracker.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		AdSessionTracker.onPause(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	


	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.set_wallpaper_btn){
			// With no image resolved, or when setting it fails, the button logs nothing.
			if (setWallpaper()){
				Analytics.logEvent("WALLPAPER_INTERNAL_SET");
				Toast.makeText(this, R.string.wallpaper_set_success, 2000).show();
			}
		}
	}

}
