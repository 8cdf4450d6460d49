/*
 * Saves and loads user-chosen app icons as compressed blobs in user_icon_table, one row per
 * package and activity. AppManager.reload asks loadIcon first and draws the package's own icon
 * only when loadIcon returns null.
 */
package com.syrorel.alauncher.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An icon the user chose for an app, stored in user_icon_table by package and activity.
 */
public class IconUpdateInfo {

    public String packageName;
    public String activityName;
    public Bitmap icon;

    public static void save(Context context, IconUpdateInfo info) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("package", info.packageName);
        values.put("activity", info.activityName);
        values.put("icon", AppInfo.compressIcon(info.icon));
        // Update first and insert only when nothing matched, which keeps one row per activity.
        if (cr.update(LauncherData.USER_ICON_URI, values, "package=? and activity=?",
                new String[]{info.packageName, info.activityName}) == 0) {
            cr.insert(LauncherData.USER_ICON_URI, values);
        }
    }

    /**
     * The stored icon of an app, or null.
     */
    static Bitmap loadIcon(Context context, String packageName, String activityName) {
        Bitmap icon = null;
        Cursor c = context.getContentResolver().query(LauncherData.USER_ICON_URI, new String[]{"icon"},
                "package=? and activity=?", new String[]{packageName, activityName}, null);
        if (c != null) {
            // Only the first row is read. A null blob gives no icon, and bytes that fail to decode
            // give null as well.
            if (c.moveToFirst() && !c.isNull(0)) {
                byte[] data = c.getBlob(0);
                icon = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            c.close();
        }
        return icon;
    }
}
