/*
 * Menu action with no behavior of its own: it passes its constructor arguments to MenuAction and
 * inherits execute unchanged.
 */
package com.syrorel.ilauncher;

import android.content.Context;

import com.syrorel.alauncher.view.AppIconHost;

public class PlainAction extends MenuAction
{

	public PlainAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName)
	{
	    super(context, appIconHost, appId, title, packageName);

	}

	
	
}
