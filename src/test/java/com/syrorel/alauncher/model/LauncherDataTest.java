/*
 * Exercises the LauncherData content provider through the application's ContentResolver: insert,
 * query, update and delete, MIME types, and the calls it refuses. Inserts go to
 * LauncherData.APP_INFO_URI, while row URIs are built by appending ids to the literal TABLE URI,
 * so the two must name the same table for these checks to hold.
 */
package com.syrorel.alauncher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherDataTest {

    /**
     * Base table URI; a numeric path segment after it names one row.
     */
    static final Uri TABLE = Uri.parse("content://com.syrorel.ilauncher.provider/appinfo_table");

    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertApp(String pkg, int page) {
        ContentValues values = new ContentValues();
        values.put("package", pkg);
        values.put("activity", pkg + ".Main");
        values.put("page", page);
        return resolver.insert(LauncherData.APP_INFO_URI, values);
    }

    private String packageAt(Uri uri) {
        Cursor c = resolver.query(uri, new String[]{"package"}, null, null, null);
        try {
            // Gives null when the row is gone, which the check after delete relies on.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void insertQueryUpdateDeleteThroughTheResolver() {
        Uri first = insertApp("com.example.one", 0);
        Uri second = insertApp("com.example.two", 1);
        assertNotNull(first);

        // The id is parsed from the URI that insert returned and reattached to TABLE, so a row URI
        // built by hand reaches the same row.
        Uri row = ContentUris.withAppendedId(TABLE, ContentUris.parseId(second));
        assertEquals("com.example.two", packageAt(row));

        ContentValues values = new ContentValues();
        values.put("page", 5);
        // An update on the table URI with a selection and arguments reports one changed row, since
        // only one row has that package.
        assertEquals(1, resolver.update(TABLE, values, "package=?", new String[]{"com.example.one"}));
        Cursor c = resolver.query(TABLE, new String[]{"page"}, "package='com.example.one'", null, null);
        c.moveToFirst();
        assertEquals(5, c.getInt(0));
        c.close();

        // Deleting by row URI removes one row; of the two inserted, one remains.
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(null, packageAt(row));
        c = resolver.query(TABLE, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void rowUrisRefuseSelectionsAndNonNumericIds() {
        // The table URI has the dir type and a row URI the item type.
        assertEquals("vnd.android.cursor.dir/appinfo_table", resolver.getType(TABLE));
        assertEquals("vnd.android.cursor.item/appinfo_table", resolver.getType(Uri.withAppendedPath(TABLE, "3")));
        try {
            // A row URI already picks its row, so adding a selection is refused.
            resolver.query(Uri.withAppendedPath(TABLE, "3"), null, "page=1", null, null);
            fail("a selection with a row id");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // The row id is parsed as a number, so a non-numeric id throws from parsing.
            resolver.delete(Uri.withAppendedPath(TABLE, "abc"), null, null);
            fail("a non-numeric row id");
        } catch (NumberFormatException expected) {
        }
        try {
            // Inserts are only accepted on the table URI.
            resolver.insert(Uri.withAppendedPath(TABLE, "3"), new ContentValues());
            fail("insert into a row uri");
        } catch (IllegalArgumentException expected) {
        }
    }
}
