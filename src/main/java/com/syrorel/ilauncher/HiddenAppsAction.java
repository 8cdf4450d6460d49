/*
 * Menu action that, after the base execute step, logs an analytics event and opens
 * HiddenAppsActivity with the from3dtouch extra set to true.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.content.Intent;

import com.syrorel.alauncher.activity.HiddenAppsActivity;
import com.syrorel.alauncher.view.AppIconHost;

public class HiddenAppsAction extends MenuAction
{

	public HiddenAppsAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName)
	{
	    super(context, appIconHost, appId, title, packageName);

	}		
	
	
	@Override
	public void execute()
	{
	    super.execute();
        Analytics.logEvent("SETTING_HIDDEN_APPS");
	    Intent intent = new Intent(context, HiddenAppsActivity.class);
	    intent.putExtra("from3dtouch", true);
	    // The activity is started from the action's own context; no intent flags are added here.
	    context.startActivity(intent);

	}
	
	
}
