/*
 * Menu action that runs the base execute step, opens the system set-alarm screen via
 * AlarmClock.ACTION_SET_ALARM, then logs an analytics event.
 */
package com.syrorel.ilauncher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

import com.syrorel.alauncher.view.AppIconHost;

public class SetAlarmAction extends MenuAction
{

	public SetAlarmAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName)
	{
	    super(context, appIconHost, appId, title, packageName);

	}	
	
	private void launchSetAlarm()
	{
	    // startActivity throws ActivityNotFoundException if no app handles ACTION_SET_ALARM; the
	    // row then does nothing.
	    Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);	
	    try {
	        context.startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	        Logger.log("SetAlarmAction", "launchSetAlarm  e=" + e);
	    }

	}
	
	@Override
	public void execute()
	{
	    super.execute();
	    launchSetAlarm();
        // Logged after launchSetAlarm returns, so it is recorded even when no alarm app handled
        // the intent.
        Analytics.logEvent("3D_TOUCH_SET_ALARM");
	}
	
}
