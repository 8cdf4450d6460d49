/*
 * Builds the rows from the item's AppInfo. The item type picks the settings or boost rows; for
 * other items the package name is matched against fixed lists of clock, calendar and dialer
 * packages. Each row is a MenuAction subclass given appId 0 and an icon through row; only the edit
 * row uses EDIT_ICON, which the base execute acts on.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.view.AppIconHost;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of the long-press menu for an item: the settings item gets the launcher's own
 * screens, the boost item its smart boost; a clock app sets an alarm, a calendar adds an event,
 * a dialer calls back the last number dialled, and every app can have its icon edited.
 */
public class MenuItemLoader {

    /**
     * Exact package names only; a clock app outside this list gets no alarm row.
     */
    static List<String> CLOCKS = Arrays.asList("com.android.deskclock", "com.google.android.deskclock");
    static List<String> CALENDARS = Arrays.asList("com.android.calendar", "com.google.android.calendar");
    static List<String> DIALERS = Arrays.asList("com.android.dialer", "com.google.android.dialer", "com.android.contacts");

    /**
     * Rows come back in display order. Settings and boost items get no edit row; every other item
     * ends with one, so its list is never empty.
     */
    public static ArrayList<MenuAction> loadMenuItems(Context context, AppIconHost host) {
        ArrayList<MenuAction> items = new ArrayList<MenuAction>();
        AppInfo info = host.getAppInfo();
        String pkg = info.packageName;
        if (info.itemType == AppInfo.TYPE_SETTINGS) {
            items.add(row(new WallpaperSettingAction(context, host, 0, context.getString(R.string.wallpaper), pkg), R.drawable.ic_menu_wallpaper));
            items.add(row(new HiddenAppsAction(context, host, 0, context.getString(R.string.hidden_apps), pkg), R.drawable.ic_menu_hidden));
            items.add(row(new RestartLauncherAction(context, host, 0, context.getString(R.string.reboot_launcher), pkg), R.drawable.ic_menu_restart));
        } else if (info.itemType == AppInfo.TYPE_BOOST) {
            items.add(row(new SmartBoostAction(context, host, 0, context.getString(R.string.setting_smart_boost), pkg), R.drawable.ic_menu_boost));
        } else {
            // The checks are independent, so a package in several lists would get each matching
            // row, in alarm, event, call order.
            if (CLOCKS.contains(pkg)) {
                items.add(row(new SetAlarmAction(context, host, 0, context.getString(R.string.menu_set_alarm), pkg), R.drawable.ic_menu_alarm));
            }
            if (CALENDARS.contains(pkg)) {
                items.add(row(new AddCalendarEventAction(context, host, 0, context.getString(R.string.menu_add_event), pkg), R.drawable.ic_menu_event));
            }
            if (DIALERS.contains(pkg)) {
                // An empty or null result, from no outgoing call or a failed lookup, leaves out
                // the call row.
                String number = lastNumber(context);
                if (!TextUtils.isEmpty(number)) {
                    // The number fills the label's format argument and, through actionData, tells
                    // the call row what to dial.
                    MenuAction call = new CallAction(context, host, 0, context.getString(R.string.menu_call, number), pkg);
                    call.actionData = number;
                    items.add(row(call, R.drawable.ic_menu_call));
                }
            }
            // Built as a PlainAction with EDIT_ICON, so MenuAction.execute opens the icon editor.
            items.add(row(new PlainAction(context, host, MenuAction.EDIT_ICON, context.getString(R.string.menu_edit_icon), pkg), R.drawable.ic_menu_edit));
        }
        return items;
    }

    /**
     * Sets the icon after construction because MenuAction's constructor takes none, and returns
     * the same object so the result can go straight into add.
     */
    private static MenuAction row(MenuAction action, int iconRes) {
        action.iconRes = iconRes;
        return action;
    }

    /** The last number called from the phone, or null when the call log can't be read. */
    private static String lastNumber(Context context) {
        try {
            // Catching RuntimeException also covers SecurityException, which is a subclass of it.
            return CallLog.Calls.getLastOutgoingCall(context);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
