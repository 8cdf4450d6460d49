/*
 * Menu action that, when executed, runs the base MenuAction step, opens the system screen for
 * inserting a new calendar event through the Events content URI, and then logs an analytics event.
 */
package com.syrorel.ilauncher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.syrorel.alauncher.view.AppIconHost;

public class AddCalendarEventAction extends MenuAction
{

	public AddCalendarEventAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName)
	{
	    super(context, appIconHost, appId, title, packageName);

	}	
	
	private void launchAddEvent()
	{
	    Intent intent = new Intent(Intent.ACTION_INSERT);
	    // startActivity throws ActivityNotFoundException if no app handles inserting into the
	    // Events URI; the row then does nothing.
	    intent.setData(CalendarContract.Events.CONTENT_URI);	    
	    try {
	        context.startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	        Logger.log("AddCalendarEventAction", "launchAddEvent  e=" + e);
	    }

	}
	
	@Override
	public void execute()
	{
	    super.execute();
	    // The analytics event is logged after launchAddEvent returns, even when no app handled the
	    // intent, because launchAddEvent catches that exception itself.
	    launchAddEvent();
        Analytics.logEvent("3D_TOUCH_CALENDER_ADD_EVENT");
	}
	
}
