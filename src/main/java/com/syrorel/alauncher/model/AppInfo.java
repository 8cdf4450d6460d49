/*
 * Models a launcher item and stores it as a row in the table at LauncherData.APP_INFO_URI, where
 * rows are looked up by the package and activity columns. loadAll turns every row into an AppInfo
 * and copies its page, position and folder into the saved fields. loadIcon and the save methods
 * then find a row by that same package and activity pair. saveItem and saveItemWithIcon update
 * that row or insert a new one, then delete other rows in the same page, position and folder.
 * Icons are stored as PNG blobs made by compressIcon and read back with BitmapFactory.
 */
package com.syrorel.alauncher.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncherhd.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class AppInfo {
    private static String TAG = AppInfo.class.getSimpleName();
    /**
     * item type definition
     */
    public static int TYPE_APP = 1;
    /**
     * Each type is one more than the one before, so APP is 1, FOLDER 2, BOOST 3 and so on up to
     * SETTINGS at 8.
     */
    public static int TYPE_FOLDER = TYPE_APP + 1;
    public static int TYPE_BOOST = TYPE_FOLDER + 1;
    public static int TYPE_WALLPAPER = TYPE_BOOST + 1;
    public static int TYPE_EFFECT = TYPE_WALLPAPER + 1;
    public static int TYPE_SEARCH = TYPE_EFFECT + 1;
    public static int TYPE_WIDGET = TYPE_SEARCH + 1;
    public static int TYPE_SETTINGS = TYPE_WIDGET + 1;

    /**
     * createBoostItem and createSettingsItem put these keys into both packageName and
     * activityName, so the package and activity queries also match the rows of those built-in
     * items.
     */
    public static String BOOST_KEY = "boost";
    public static String WALLPAPER_KEY = "wallpaper";
    public static String SETTINGS_KEY = "home.setting";

    /**
     * Every query here asks for all of these columns, even when only the icon is read.
     */
    private static String[] PROJECTION = {"_id", "title", "activity", "package", "icon",
            "issystem", "page", "position", "folder_id"};

    /**
     * item type
     */
    public int itemType;
    public long itemId;
    public String packageName = null;
    public String activityName = null;
    public String title = null;
    /**
     * -1 is the unset value. saveItem skips its slot cleanup unless both page and position differ
     * from -1, and it calls FolderInfo.deleteAt only when folderId is exactly -1.
     */
    public long folderId = -1;
    public int page = -1;
    public int position = -1;
    /**
     * loadAll sets the saved fields equal to page, position and folderId. Nothing in this class
     * changes them after that.
     */
    public int savedPage = -1;// save the changes
    public int savedPosition = -1;
    public long savedFolderId = -1;
    /**
     * The boost and settings items set this to 1.
     */
    public int isSystem = 0;
    public Bitmap  icon = null;

    public AppInfo(){}

    /**
     * Copies the text, location and saved fields. packageName, activityName and title must be
     * non-null, because new String throws NullPointerException on null. The icon Bitmap is shared
     * with the source, not copied, and itemType and itemId keep their defaults.
     */
    public AppInfo(AppInfo info){
        this.packageName = new String(info.packageName);
        this.activityName = new String(info.activityName);
        this.title = new String(info.title);
        this.folderId = info.folderId;
        this.page = info.page;
        this.position = info.position;
        this.savedPage = info.savedPage;
        this.savedFolderId = info.savedFolderId;
        this.savedPosition = info.savedPosition;
        this.isSystem = info.isSystem;
        this.icon = info.icon;
    }

    /**
     * Returns null when info is null, when the query gives no cursor or no row, or when the icon
     * blob is null. Otherwise it decodes the blob of the first matching row.
     */
    public static Bitmap loadIcon(Context context,AppInfo info){
        Bitmap  bitmap = null;
        if (info != null){
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(LauncherData.APP_INFO_URI, PROJECTION,
                    "package='"+info.packageName+"' and activity='"+info.activityName+"'", null, null);
            if (c != null){
                if (c.moveToFirst()){
                    byte[] data  = c.getBlob(c.getColumnIndex("icon"));
                    if (data != null) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
                    }
                }
                c.close();
            }
        }
        return bitmap;
    }

    /**
     * Builds an unsaved item with the boost title, type and key, marked as system, whose icon is a
     * blank ARGB_8888 bitmap sized by ScreenDimens. It reads resources through the application
     * instance, so LaucherApplication must already exist.
     */
    public static AppInfo createBoostItem() {
        Context context = LaucherApplication.getInstance();
        AppInfo info = new AppInfo();
        info.title = context.getResources().getString(R.string.item_boost_title);
        info.itemType = AppInfo.TYPE_BOOST;
        info.activityName = AppInfo.BOOST_KEY;
        info.packageName = AppInfo.BOOST_KEY;
        info.isSystem = 1;
        info.icon = Bitmap.createBitmap(ScreenDimens.getScaledIconWidth(), ScreenDimens.getScaledIconHeight(),Bitmap.Config.ARGB_8888);
        return info;
    }

    /**
     * Returns null, not an empty list, when the query gives no cursor or the table has no rows, so
     * callers must check for null.
     */
    public static ArrayList<AppInfo> loadAll(Context context) {
        ArrayList<AppInfo> list = null;
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(LauncherData.APP_INFO_URI, PROJECTION,
                null, null, null);
        if (c != null){
            if (c.moveToFirst()){
                list = new ArrayList<AppInfo>();
                do {
                    AppInfo info = new AppInfo();
                    info.title = c.getString(c.getColumnIndex("title"));
                    info.packageName = c.getString(c.getColumnIndex("package"));
                    info.activityName = c.getString(c.getColumnIndex("activity"));
                    info.folderId = c.getLong(c.getColumnIndex("folder_id"));
                    info.isSystem = c.getInt(c.getColumnIndex("issystem"));
                    info.page = c.getInt(c.getColumnIndex("page"));
                    info.position = c.getInt(c.getColumnIndex("position"));
                    info.savedPage = info.page;
                    info.savedPosition = info.position;
                    info.savedFolderId = info.folderId;
                    // Only rows whose folder_id is 0 or negative get their icon decoded. Rows with
                    // a positive folder_id come back with a null icon.
                    if (info.folderId <= 0){
                        byte[] data  = c.getBlob(c.getColumnIndex("icon"));
                        if (data != null) {
                            info.icon = BitmapFactory.decodeByteArray(data, 0,data.length);
                        }
                    }
                    list.add(info);
                }while (c.moveToNext());
                c.close();
            } else {
                c.close();
            }
        }
        return list;
    }

    /**
     * Deletes every row at this page and position with this folder_id, whatever its package. For
     * example, -1 matches only rows stored with folder_id -1.
     */
    public static void deleteItem(Context context,int page,int position, long folderId) {
        ContentResolver cr = context.getContentResolver();
        String where = "page="+page+" and position="+position+" and "
                +"folder_id="+folderId;
        cr.delete(LauncherData.APP_INFO_URI, where, null);
    }

    /**
     * Returns null for a null or recycled bitmap, and the callers then store a null icon column.
     * Otherwise it encodes the bitmap as PNG into a byte array.
     */
    static byte[] compressIcon(Bitmap icon) {
        byte[] blob = null;
        if (icon != null && !icon.isRecycled()){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            blob = out.toByteArray();
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return blob;
    }

    /**
     * Writes the item's text, flag and location. For an existing row the icon is written only once
     * LaucherApplication reports ready, while a new row always gets the icon. Rows are matched by
     * package and activity, so two items that share both share one row.
     */
    public static void saveItem(Context context,AppInfo info) {
        if (info != null){
            if (info.icon == null){
            }
            ContentValues values = new ContentValues();
            values.put("title", info.title);
            values.put("package", info.packageName);
            values.put("activity", info.activityName);
            values.put("folder_id", info.folderId);
            values.put("issystem", info.isSystem);
            values.put("page", info.page);
            values.put("position", info.position);
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(LauncherData.APP_INFO_URI, PROJECTION, "package='"+info.packageName+"' and activity='"+info.activityName+"'", null, null);
            // When the query gives no cursor, this inserts the row and skips the slot cleanup
            // below.
            if (c == null) {
                values.put("icon", compressIcon(info.icon));
                cr.insert(LauncherData.APP_INFO_URI, values);
            }else{
                if (c.getCount() != 0) {
                    if (LaucherApplication.getInstance().isReady()){
                        Log.e(TAG, "saveAppInfo app="+info.title+"  save icon");
                        values.put("icon", compressIcon(info.icon));
                    }
                    cr.update(LauncherData.APP_INFO_URI, values, "package='"+info.packageName+"' and activity='"+info.activityName+"'", null);
                }else {
                    Log.e(TAG, "saveAppInfo app="+info.title+"  save icon");
                    values.put("icon", compressIcon(info.icon));
                    cr.insert(LauncherData.APP_INFO_URI, values);
                }
                c.close();
                // After the write, this deletes rows at the same page, position and folder_id
                // whose package and activity both differ from this item's. When folderId is -1 it
                // also calls FolderInfo.deleteAt with the same page and position.
                if (info.page != -1 && info.position != -1){
                    String where = "page="+info.page+" and position="+info.position+" and "
                            +"folder_id="+info.folderId+" and package!='"+info.packageName+"' and activity!='"+info.activityName+"'";
                    cr.delete(LauncherData.APP_INFO_URI, where, null);
                    if(info.folderId == -1) {
                        FolderInfo.deleteAt(context, info.page, info.position);
                    }
                }
            }
        }
    }

    /**
     * Writes only the icon column of the row that matches this item's package and activity. When
     * no row exists, the inserted row holds just the icon. Does nothing when icon is null.
     */
    public void saveIcon(Context context){
        if (icon!=null){
            ContentValues values = new ContentValues();
            ContentResolver cr = context.getContentResolver();
            values.put("icon", compressIcon(icon));
            Cursor c = cr.query(LauncherData.APP_INFO_URI, PROJECTION, "package='"+packageName+"' and activity='"+activityName+"'", null, null);
            if (c == null) {
                cr.insert(LauncherData.APP_INFO_URI, values);
            }else{
                if (c.getCount() != 0) {
                    cr.update(LauncherData.APP_INFO_URI, values, "package='"+packageName+"' and activity='"+activityName+"'", null);
                }else {
                    cr.insert(LauncherData.APP_INFO_URI, values);
                }
                c.close();
            }
        }
    }

    /**
     * Follows the same flow as saveItem, except the icon goes into the values up front. So the
     * icon is written on update as well as insert, whether or not the application is ready.
     */
    public static void saveItemWithIcon(Context context,AppInfo info) {
        if (info != null){
            if (info.icon == null){
            }
            ContentValues values = new ContentValues();
            values.put("title", info.title);
            values.put("package", info.packageName);
            values.put("activity", info.activityName);
            values.put("folder_id", info.folderId);
            values.put("issystem", info.isSystem);
            values.put("page", info.page);
            values.put("position", info.position);
            values.put("icon", compressIcon(info.icon));
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(LauncherData.APP_INFO_URI, PROJECTION, "package='"+info.packageName+"' and activity='"+info.activityName+"'", null, null);
            if (c == null) {
                cr.insert(LauncherData.APP_INFO_URI, values);
            }else{
                if (c.getCount() != 0) {
                    cr.update(LauncherData.APP_INFO_URI, values, "package='"+info.packageName+"' and activity='"+info.activityName+"'", null);
                }else {
                    cr.insert(LauncherData.APP_INFO_URI, values);
                }
                c.close();
                if (info.page != -1 && info.position != -1){
                    String where = "page="+info.page+" and position="+info.position+" and "
                            +"folder_id="+info.folderId+" and package!='"+info.packageName+"' and activity!='"+info.activityName+"'";
                    cr.delete(LauncherData.APP_INFO_URI, where, null);
                    if(info.folderId == -1) {
                        FolderInfo.deleteAt(context, info.page, info.position);
                    }
                }
            }
        }
    }

    /**
     * Built the same way as createBoostItem, but with the settings title, TYPE_SETTINGS and
     * SETTINGS_KEY.
     */
    public static AppInfo createSettingsItem() {
        Context context = LaucherApplication.getInstance();
        AppInfo info = new AppInfo();
        info.title = context.getResources().getString(R.string.launcher_settings);
        info.itemType = AppInfo.TYPE_SETTINGS;
        info.activityName = AppInfo.SETTINGS_KEY;
        info.packageName = AppInfo.SETTINGS_KEY;
        info.isSystem = 1;
        info.icon = Bitmap.createBitmap(ScreenDimens.getScaledIconWidth(), ScreenDimens.getScaledIconHeight(),Bitmap.Config.ARGB_8888);
        return info;
    }

}
