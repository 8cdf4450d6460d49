/*
 * Static lookups against system services and preferences: the current process name, connectivity,
 * the ad setting, the app version and the current home package. Lookups that can find nothing
 * return null instead of throwing.
 */
package com.syrorel.ilauncher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.syrorel.alauncher.model.PrefsHelper;

public class NetworkUtil {

    /**
     * Name of the process this code runs in, or null when the system does not list it.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses is called again below, and that second list is the one searched.
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        int pid = Process.myPid();
        // Matches on this process's pid, so the same call gives each process of the app its own
        // name.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Audience Network ads are loaded only while the ad display setting is at its first choice
     * (all ads); the second shows fewer ads.
     */
    public static boolean isAdEnabled(Context context) {
        // The default is 0, so a user who never changed the setting gets ads; any other choice
        // turns them off.
        return PrefsHelper.getInt(context, LauncherConfig.adDisplay, 0) == 0;
    }

    /**
     * NameNotFoundException is turned into null.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Package of the activity that HOME resolves to: the default home app, or the system chooser
     * while none is chosen.
     */
    public static String getDefaultHomePackage(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY returns the activity HOME would start without asking; null comes back
        // only when nothing resolves.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }
}
