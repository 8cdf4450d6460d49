/*
 * Keeps one row per launched activity in the table behind LauncherData.APP_USAGE_URI, holding its
 * last-used time and a use count. The same rows are read back, newest first, as the recent-apps
 * list. record works as a read then a write: it queries the current count first, then inserts or
 * updates with the count plus one.
 */
package com.syrorel.alauncher.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Use of an app started from the launcher, kept in app_usage_table.
 */
public class RecentAppRecord {

    public String packageName;
    public String className;

    /**
     * Stamps the app as used now and counts the use.
     */
    public static void record(Context context, AppInfo info) {
        ContentResolver cr = context.getContentResolver();
        String[] args = {info.packageName, info.activityName};
        int useTimes = 0;
        // A row is keyed by package and activity together, so two launcher activities of one
        // package are counted apart.
        Cursor c = cr.query(LauncherData.APP_USAGE_URI, new String[]{"use_times"}, "package=? and activity=?", args, null);
        if (c != null) {
            if (c.moveToFirst()) {
                useTimes = c.getInt(0);
            }
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("package", info.packageName);
        values.put("activity", info.activityName);
        values.put("last_used_time", System.currentTimeMillis());
        values.put("use_times", useTimes + 1);
        // A count of 0 means no row was found, because the cursor was null or empty, so a new row
        // starts at use_times 1. Otherwise the existing row is updated, for example from 4 to 5.
        if (useTimes == 0) {
            cr.insert(LauncherData.APP_USAGE_URI, values);
        } else {
            cr.update(LauncherData.APP_USAGE_URI, values, "package=? and activity=?", args);
        }
    }

    /**
     * The last used apps, newest first, at most limit of them.
     */
    public static List<RecentAppRecord> getRecentApps(Context context, int limit) {
        List<RecentAppRecord> list = new ArrayList<RecentAppRecord>();
        Cursor c = context.getContentResolver().query(LauncherData.APP_USAGE_URI,
                new String[]{"package", "activity"}, null, null, "last_used_time DESC");
        if (c != null) {
            // The limit is checked before moveToNext, so the cursor stops advancing once limit
            // rows are taken. A limit of 0 or less gives an empty list.
            while (list.size() < limit && c.moveToNext()) {
                RecentAppRecord record = new RecentAppRecord();
                record.packageName = c.getString(0);
                record.className = c.getString(1);
                list.add(record);
            }
            c.close();
        }
        return list;
    }
}
