/*
 * Holds one process-wide list of launcher items and the folders that have visible apps. reload
 * queries the package manager for launcher activities and adds the built-in boost and settings
 * items. It then restores each item's page, position and folder from the rows AppInfo.loadAll
 * returns, keyed by package and activity. Folders come from FolderInfo.loadAll and receive their
 * visible member apps. The lists are built on first access through getApps. Readers filter hidden
 * apps on every call, so hiding shows in getAllApps at once, while folder contents change only on
 * reload.
 */
package com.syrorel.alauncher.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The launchable apps and the built-in items, placed where LauncherData last stored them. Items
 * never stored have page and position -1. Hidden apps are left out of every list but the hidden
 * one.
 */
public class AppManager {

    /**
     * Created on the first getInstance; the lists stay null until the first reload.
     */
    private static AppManager instance;

    private ArrayList<AppInfo> apps;
    private ArrayList<FolderInfo> folders;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    private static Context context() {
        return LaucherApplication.getInstance();
    }

    /**
     * Reads the apps from the package manager and their placement from LauncherData again.
     */
    public synchronized void reload() {
        Context context = context();
        PackageManager pm = context.getPackageManager();
        // Keyed by package + "/" + activity, the same key used to match the fresh items below. A
        // duplicate stored row replaces the earlier one.
        HashMap<String, AppInfo> saved = new HashMap<>();
        ArrayList<AppInfo> rows = AppInfo.loadAll(context);
        if (rows != null) {
            for (AppInfo row : rows) {
                saved.put(row.packageName + "/" + row.activityName, row);
            }
        }
        HashMap<Long, FolderInfo> folderById = new HashMap<>();
        for (FolderInfo folder : FolderInfo.loadAll(context)) {
            folderById.put(folder.id, folder);
        }

        ArrayList<AppInfo> list = new ArrayList<>();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
            // The launcher's own activities are left out.
            if (ri.activityInfo.packageName.equals(context.getPackageName())) {
                continue;
            }
            AppInfo info = new AppInfo();
            info.packageName = ri.activityInfo.packageName;
            info.activityName = ri.activityInfo.name;
            info.title = ri.loadLabel(pm).toString();
            ApplicationInfo ai = ri.activityInfo.applicationInfo;
            // 1 for apps with FLAG_SYSTEM, otherwise 0. A missing ApplicationInfo counts as 0.
            info.isSystem = ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0;
            // An icon the user chose wins over the package's own. createIcon returns null if the
            // activity is gone by then.
            Bitmap userIcon = IconUpdateInfo.loadIcon(context, info.packageName, info.activityName);
            info.icon = userIcon != null ? userIcon : createIcon(info);
            list.add(info);
        }
        list.add(AppInfo.createBoostItem());
        AppInfo settings = AppInfo.createSettingsItem();
        // The settings item gets its icon from createIcon, which draws a bundled drawable for
        // TYPE_SETTINGS.
        settings.icon = createIcon(settings);
        list.add(settings);

        for (AppInfo info : list) {
            AppInfo row = saved.get(info.packageName + "/" + info.activityName);
            // The saved copies record the stored placement next to the live one.
            if (row != null) {
                info.page = info.savedPage = row.page;
                info.position = info.savedPosition = row.position;
                info.folderId = info.savedFolderId = row.folderId;
            }
            FolderInfo folder = folderById.get(info.folderId);
            if (folder != null) {
                // Hidden apps keep their folder id but are not listed in the folder.
                if (!HiddenAppManager.getInstance().isHidden(info)) {
                    folder.items.add(info);
                }
            } else if (info.folderId > 0) {
                // its folder is gone: the app is placed anew
                info.folderId = -1;
                info.page = -1;
                info.position = -1;
            }
        }
        ArrayList<FolderInfo> placedFolders = new ArrayList<>();
        for (FolderInfo folder : folderById.values()) {
            // A folder whose apps are all hidden or gone is left out of the folders list, though
            // its row stays stored.
            if (!folder.items.isEmpty()) {
                Collections.sort(folder.items, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo a, AppInfo b) {
                        // Orders by page, then position. Page 0 position 8 gives 8 and sorts
                        // before page 1 position 2, which gives 11.
                        return (a.page * FolderInfo.PAGE_SIZE + a.position) - (b.page * FolderInfo.PAGE_SIZE + b.position);
                    }
                });
                folder.icon = folder.createIcon(context);
                placedFolders.add(folder);
            }
        }
        // Both lists are replaced only at the end, under the lock, so callers of the synchronized
        // getters do not see a half-built state.
        apps = list;
        folders = placedFolders;
    }

    /**
     * Every item, hidden ones included.
     */
    synchronized ArrayList<AppInfo> getApps() {
        // The first caller triggers the load.
        if (apps == null) {
            reload();
        }
        return apps;
    }

    /**
     * The items that are not hidden, those inside folders included.
     */
    public ArrayList<AppInfo> getAllApps() {
        // A fresh list on each call, filtered against the current hidden set.
        ArrayList<AppInfo> result = new ArrayList<>();
        for (AppInfo info : getApps()) {
            if (!HiddenAppManager.getInstance().isHidden(info)) {
                result.add(info);
            }
        }
        return result;
    }

    public synchronized ArrayList<FolderInfo> getFolders() {
        // Called for its loading side effect, so folders is filled before it is returned.
        getApps();
        return folders;
    }

    public AppInfo findApp(String packageName, String activityName) {
        for (AppInfo info : getAllApps()) {
            if (info.packageName.equals(packageName) && info.activityName.equals(activityName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Items whose title contains the text, case aside.
     */
    public List<AppInfo> searchApps(String text) {
        // An empty text matches every titled item, since every string contains the empty string.
        String query = text.toLowerCase(Locale.getDefault());
        List<AppInfo> result = new ArrayList<>();
        for (AppInfo info : getAllApps()) {
            if (info.title != null && info.title.toLowerCase(Locale.getDefault()).contains(query)) {
                result.add(info);
            }
        }
        return result;
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // Any installed package counts, launchable or not.
            context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Drawable getActivityIcon(ActivityInfo info) {
        return info.loadIcon(context().getPackageManager());
    }

    /**
     * The item's own icon at the scaled icon size, cut to the app icon mask. Null when its
     * activity is not installed.
     */
    public Bitmap createIcon(AppInfo info) {
        Context context = context();
        Drawable drawable;
        if (info.itemType == AppInfo.TYPE_SETTINGS) {
            drawable = context.getResources().getDrawable(R.drawable.home_setting, null);
        } else {
            try {
                drawable = context.getPackageManager().getActivityIcon(new ComponentName(info.packageName, info.activityName));
            } catch (PackageManager.NameNotFoundException e) {
                // A missing activity yields null instead of an icon.
                return null;
            }
        }
        int w = ScreenDimens.getScaledIconWidth();
        int h = ScreenDimens.getScaledIconHeight();
        Bitmap icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        // The cast requires the mask to be a bitmap drawable. The draw below stretches it to the
        // icon size.
        Bitmap mask = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.appicon_mask, null)).getBitmap();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the drawn icon only where the mask is opaque, scaled by the mask's alpha,
        // so the icon takes the mask's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, null, new Rect(0, 0, w, h), paint);
        return icon;
    }
}
