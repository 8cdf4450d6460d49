/*
 * Menu action that places a phone call to the number held in the inherited actionData field once
 * the base execute step has run.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syrorel.alauncher.view.AppIconHost;

public class CallAction extends MenuAction
{

	public CallAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName)
	{
	    super(context, appIconHost, appId, title, packageName);

	}	
	
	private void callPhone()
	{
	    // The tel: scheme wraps actionData unchanged, so a value of 5551234 gives the URI
	    // tel:5551234.
	    Uri phoneNumber = Uri.parse("tel:" + this.actionData);
	    Intent intent = new Intent(Intent.ACTION_CALL, phoneNumber);	    
	    context.startActivity(intent);

	}
	
	@Override
	public void execute()
	{
	    super.execute();
	    callPhone();
	}
	
}
