/*
 * Menu action that shows a single-choice dialog for the smart boost setting. The dialog lists six
 * labels and preselects the row matching the stored value. Its listener writes the chosen value
 * back under LauncherConfig.smartBoost and logs which one was picked.
 */
package com.syrorel.ilauncher;

import android.content.Context;

import com.syrorel.alauncher.activity.PreferenceActivity;
import com.syrorel.alauncher.activity.SingleSelectActivity;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.alauncher.view.AppIconHost;
import com.syrorel.ilauncherhd.R;

public class SmartBoostAction extends MenuAction
{
	/**
	 * Receives the chosen row index; indexes past smartBoostValues are ignored, and what is stored
	 * is the array entry at that index, not the index itself.
	 */
	SingleSelectActivity.ItemSelectListener smartBoostListener = new SingleSelectActivity.ItemSelectListener()
	{
		
		@Override
		public void onItemSelected(int i)
		{
			if (i < PreferenceActivity.smartBoostValues.length)
			{
				int settingValue = PreferenceActivity.smartBoostValues[i];
				
				// The analytics cases match on the stored value, so a value outside 0 to 5 is
				// still saved but logs nothing.
				switch (settingValue)
				{
				case 0:
					Analytics.logEvent("SETTING_SMART_BOOST_NEVER");
					break;
				case 1:
					Analytics.logEvent("SETTING_SMART_BOOST_60");
					break;
				case 2:
					Analytics.logEvent("SETTING_SMART_BOOST_70");
					break;
				case 3:
					Analytics.logEvent("SETTING_SMART_BOOST_80");
					break;
				case 4:
					Analytics.logEvent("SETTING_SMART_BOOST_90");
					break;
				case 5:
					Analytics.logEvent("SETTING_SMART_BOOST_ALLWAYS");
					break;
				default:
					break;
				}
				
				
				PrefsHelper.putInt(context, LauncherConfig.smartBoost, settingValue);
			}
		}
	};
	public SmartBoostAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName)
	{
	    super(context, appIconHost, appId, title, packageName);

	}		
	
	private void showSmartBoostDialog()
	{
		// Labels are assigned by position, so label i describes smartBoostValues[i].
		final String[] items = new String[PreferenceActivity.smartBoostValues.length];
		items[0] = context.getString(R.string.smart_boost_never);
		items[1] = context.getString(R.string.smart_boost_60);
		items[2] = context.getString(R.string.smart_boost_70);
		items[3] = context.getString(R.string.smart_boost_80);
		items[4] = context.getString(R.string.smart_boost_90);
		items[5] = context.getString(R.string.smart_boost_allways);
		

		// Example: if the stored value equals smartBoostValues[3], selected becomes 3; a stored
		// value found nowhere in the array leaves row 0 selected.
		int smartBoost = PrefsHelper.getInt(context, LauncherConfig.smartBoost, 0);
		int selected = 0;
		for (int i = 0; i < PreferenceActivity.smartBoostValues.length; i++)
		{
			if (smartBoost == PreferenceActivity.smartBoostValues[i])
			{
				selected = i;
				break;
			}
		}
		
	
		Analytics.logEvent("SETTING_SMART_BOOST");
		SingleSelectActivity.startSingleSelectSilently(context, context.getString(R.string.setting_smart_boost), 
											   context.getString(R.string.smart_boost_description), 
											   items, 
											   selected, 
											   smartBoostListener);
	}

	
	@Override
	public void execute()
	{
	    super.execute();
	    
	    showSmartBoostDialog();

	}
	
	
}
