/*
 * Menu action that, after the base execute step and an analytics event, broadcasts an intent whose
 * action is Launcher.RESET_ACTION.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.content.Intent;

import com.syrorel.alauncher.activity.Launcher;
import com.syrorel.alauncher.view.AppIconHost;

public class RestartLauncherAction extends MenuAction
{

	public RestartLauncherAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName)
	{
	    super(context, appIconHost, appId, title, packageName);

	}		
	
	
	@Override
	public void execute()
	{
	    super.execute();
        Analytics.logEvent("SETTING_RESTART_LAUNCHER");
	    Intent intent = new Intent(Launcher.RESET_ACTION);
	    // sendBroadcast does not wait for receivers, so execute returns before the reset action is
	    // handled.
	    context.sendBroadcast(intent);	    

	}
	
	
}
