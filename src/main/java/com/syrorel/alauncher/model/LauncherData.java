/*
 * ContentProvider over the SQLite database laucher.db, which holds app info, folder, app usage and
 * user icon tables. The first path segment of each URI names the table. UriInfo turns a second
 * segment into an _id selection, so directory URIs and single-row URIs share the same code.
 * Inserts, deletes and updates that change rows call notifyChange, and query cursors watch the
 * requested URI so they receive those notices. The four public URI constants all carry
 * notify=true.
 */
package com.syrorel.alauncher.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class LauncherData extends ContentProvider {

    public static final Uri APP_INFO_URI = Uri.parse("content://com.syrorel.ilauncher.provider/appinfo_table?notify=true");
    public static final Uri FOLDER_INFO_URI = Uri.parse("content://com.syrorel.ilauncher.provider/folderinfo_table?notify=true");
    public static final Uri APP_USAGE_URI = Uri.parse("content://com.syrorel.ilauncher.provider/app_usage_table?notify=true");
    public static final Uri USER_ICON_URI = Uri.parse("content://com.syrorel.ilauncher.provider/user_icon_table?notify=true");

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;

        public DatabaseHelper(Context context) {
            // Schema version 4; opening an older database calls onUpgrade.
            super(context, "laucher.db", null, 4);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = null;

            // IF NOT EXISTS lets onUpgrade rerun this method without failing on tables that
            // already exist.
            sql = "CREATE TABLE IF NOT EXISTS appinfo_table " + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package VARCHAR, activity VARCHAR, title VARCHAR, folder_id LONG, page INTEGER, position INTEGER, issystem INTEGER, icon BLOB)";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS folderinfo_table " + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id LONG, title VARCHAR, page INTEGER, position INTEGER, icon BLOB)";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS app_usage_table " + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package VARCHAR, activity VARCHAR, last_used_time LONG, use_times INTEGER)";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS user_icon_table " + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package VARCHAR, activity VARCHAR, icon BLOB)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade only creates missing tables; existing tables keep their old columns and
            // rows.
            if (oldVersion != 4) {
                onCreate(db);
            }
        }
    }

    private SQLiteOpenHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // An item URI such as appinfo_table/7 with no selection deletes only the row whose _id is
        // 7.
        UriInfo uriInfo = new UriInfo(uri, selection, selectionArgs);
        SQLiteDatabase dbData = dbHelper.getWritableDatabase();
        int result = dbData.delete(uriInfo.table, uriInfo.selection, uriInfo.selectionArgs);

        // No observers are notified when nothing was deleted.
        if (result > 0) {
            notifyChange(uri);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Passes a null selection, so a two-segment URI gets an "_id=N" selection and the item
        // type. For example, folderinfo_table/3 gives vnd.android.cursor.item/folderinfo_table.
        UriInfo uriInfo = new UriInfo(uri, null, null);

        if (TextUtils.isEmpty(uriInfo.selection)) {
            return "vnd.android.cursor.dir/" + uriInfo.table;
        }else {
            return "vnd.android.cursor.item/" + uriInfo.table;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri = null;
        // Accepts only single-segment URIs; an item URI throws IllegalArgumentException.
        UriInfo uriInfo = new UriInfo(uri);
        SQLiteDatabase dbData = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so the method then returns null without
        // notifying.
        long rowId = dbData.insert(uriInfo.table, null, values);

        if (rowId > 0) {
            // The row id is appended to the request URI, so any notify query parameter still
            // reaches notifyChange.
            insertedUri = ContentUris.withAppendedId(uri, rowId);
            notifyChange(insertedUri);
        }

        return insertedUri;
    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; that happens on the first
        // getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        UriInfo uriInfo = new UriInfo(uri, selection, selectionArgs);
        SQLiteQueryBuilder sqlQueryBuilder = new SQLiteQueryBuilder();
        sqlQueryBuilder.setTables(uriInfo.table);
        // Reads through the writable database, with no grouping or having clause.
        Cursor cursor = sqlQueryBuilder.query(dbHelper.getWritableDatabase(), projection, uriInfo.selection, uriInfo.selectionArgs, null, null, sortOrder);
        // The cursor watches the requested URI, so changes announced through notifyChange reach
        // it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UriInfo uriInfo = new UriInfo(uri, selection, selectionArgs);
        SQLiteDatabase dbData = dbHelper.getWritableDatabase();

        int result = dbData.update(uriInfo.table, values, uriInfo.selection, uriInfo.selectionArgs);

        // As with delete, observers are notified only when at least one row changed.
        if (result > 0 ) {
            notifyChange(uri);
        }

        return result;
    }

    // Notifies observers unless the URI carries a "notify" parameter other than "true"
    private void notifyChange(Uri uri){
        // For example, APP_INFO_URI with notify=true notifies observers, while the same path with
        // notify=false does not.
        String notify = uri.getQueryParameter("notify");
        if (notify == null || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Turns a request URI into a table name plus a WHERE clause and its arguments.
     */
    static class UriInfo {
        public final String table;

        public final String selection;
        public final String[] selectionArgs;

        /**
         * Used only by insert; any URI with other than one path segment is rejected.
         */
        UriInfo(Uri uri) {
            if (uri.getPathSegments().size() == 1) {
                this.table = uri.getPathSegments().get(0);
                this.selection = null;
                this.selectionArgs = null;
                return;
            }
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        UriInfo(Uri uri, String selection, String[] selectionArgs) {
            if (uri.getPathSegments().size() == 1) {
                this.table = uri.getPathSegments().get(0);
                this.selection = selection;
                this.selectionArgs = selectionArgs;
                return;
            }
            if (uri.getPathSegments().size() == 2) {
                // An id segment and a caller selection cannot be combined. appinfo_table/5 with an
                // empty selection becomes "_id=5", and parseId throws NumberFormatException if the
                // last segment is not a number.
                if (TextUtils.isEmpty(selection)) {
                    this.table = uri.getPathSegments().get(0);
                    this.selection = "_id=" + ContentUris.parseId(uri);
                    this.selectionArgs = null;
                    return;
                }
                throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
            }
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
    }

}
