/*
 * Menu action that, after the base execute step, opens WallpaperSettingActivity with from3dtouch
 * set to true and logs one analytics event before the launch and one after it.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.content.Intent;

import com.syrorel.alauncher.activity.WallpaperSettingActivity;
import com.syrorel.alauncher.view.AppIconHost;

public class WallpaperSettingAction extends MenuAction
{

	public WallpaperSettingAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName)
	{
	    super(context, appIconHost, appId, title, packageName);

	}		
	
	
	
	
	
	@Override
	public void execute()
	{
	    super.execute();
        Analytics.logEvent("WALLPAPER_CLICK");
	    Intent i = new Intent(context, WallpaperSettingActivity.class);
	    i.putExtra("from3dtouch", true);
	    context.startActivity(i);
	    
	    // Logged after startActivity, so a launch that throws records only WALLPAPER_CLICK.
	    Analytics.logEvent("3D_TOUCH_HOME_WALLPAPER");
	}
	
	
}
