/*
 * Models a home-screen folder, its stored row and its icon. New folders take an increasing id from
 * newId. saveFolder writes the row and renumbers every member app by its list order. loadAll reads
 * the rows back without members, and AppManager fills those in. createIcon draws a preview from
 * the member icons, so it must run after items is filled.
 */
package com.syrorel.alauncher.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.syrorel.ilauncher.ScreenDimens;

import java.util.ArrayList;

/**
 * A folder of apps, stored in folderinfo_table; its apps carry its id as their folder_id, and
 * their page and position inside the folder follow their order, PAGE_SIZE to a folder page.
 */
public class FolderInfo {

    /**
     * Also the stride AppManager uses to sort folder members. It is not final, so changing it
     * changes both.
     */
    public static int PAGE_SIZE = 9;

    private static long lastId;

    /**
     * folder_id of the row. A new folder takes a fresh one at once, so its apps never share the
     * folder id -1 of the home screen's own items.
     */
    public long id = newId();
    public String title;
    public Bitmap icon;
    public ArrayList<AppInfo> items = new ArrayList<AppInfo>();
    /**
     * -1 until the folder is placed on a home page.
     */
    public int page = -1;
    public int position = -1;
    public int savedPage = -1;
    public int savedPosition = -1;

    private static synchronized long newId() {
        // Never below the clock and always above the last id. Two folders made in the same
        // millisecond 1000 get 1000 and 1001.
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }

    public void addItem(AppInfo info) {
        info.folderId = id;
        items.add(info);
    }

    /**
     * The folder's icon: a rounded tile with the first nine items' icons in a 3x3 grid.
     */
    public Bitmap createIcon(Context context) {
        int w = ScreenDimens.getScaledIconWidth();
        int h = ScreenDimens.getScaledIconHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0x99dddddd);
        float round = w * 0.22f;
        canvas.drawRoundRect(new RectF(0, 0, w, h), round, round, paint);
        // With w = 120, gap is 10 and cell is (120 - 40) / 3 = 26, so the third column spans 82 to
        // 108.
        int gap = w / 12;
        int cell = (w - gap * 4) / 3;
        // Only the first nine items are drawn; items without an icon leave their cell empty.
        for (int i = 0; i < items.size() && i < 9; i++) {
            Bitmap itemIcon = items.get(i).icon;
            if (itemIcon != null) {
                int left = gap + (i % 3) * (cell + gap);
                int top = gap + (i / 3) * (cell + gap);
                canvas.drawBitmap(itemIcon, null, new Rect(left, top, left + cell, top + cell), paint);
            }
        }
        return bitmap;
    }

    /**
     * Writes the folder row, then its apps with their folder id, page and position.
     */
    public static void saveFolder(Context context, FolderInfo info) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", info.title);
        values.put("page", info.page);
        values.put("position", info.position);
        values.put("folder_id", info.id);
        // Update by folder_id first and insert only when no row matched, so saving twice keeps one
        // row.
        if (cr.update(LauncherData.FOLDER_INFO_URI, values, "folder_id=?", new String[]{String.valueOf(info.id)}) == 0) {
            cr.insert(LauncherData.FOLDER_INFO_URI, values);
        }
        for (int i = 0; i < info.items.size(); i++) {
            AppInfo item = info.items.get(i);
            item.folderId = info.id;
            // Positions follow list order: the item at index 10 goes to page 1, position 1.
            item.page = i / PAGE_SIZE;
            item.position = i % PAGE_SIZE;
            AppInfo.saveItem(context, item);
        }
    }

    /**
     * Deletes the folder rows at a slot of the home screen.
     */
    public static void deleteAt(Context context, int page, int position) {
        // Matches by place, not by id, so every folder row at that slot is removed. Member app
        // rows are left as they are.
        context.getContentResolver().delete(LauncherData.FOLDER_INFO_URI, "page=? and position=?",
                new String[]{String.valueOf(page), String.valueOf(position)});
    }

    /**
     * Every stored folder, without its apps.
     */
    static ArrayList<FolderInfo> loadAll(Context context) {
        ArrayList<FolderInfo> list = new ArrayList<FolderInfo>();
        Cursor c = context.getContentResolver().query(LauncherData.FOLDER_INFO_URI,
                new String[]{"folder_id", "title", "page", "position"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                FolderInfo info = new FolderInfo();
                // The stored id replaces the fresh one drawn at construction.
                info.id = c.getLong(0);
                info.title = c.getString(1);
                info.page = info.savedPage = c.getInt(2);
                info.position = info.savedPosition = c.getInt(3);
                list.add(info);
            }
            c.close();
        }
        return list;
    }
}
