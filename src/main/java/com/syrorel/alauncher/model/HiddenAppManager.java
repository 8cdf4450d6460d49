/*
 * Keeps the set of hidden items as package/activity keys, read from the settings once on first
 * use. addHiddenApp and removeHiddenApp change only the in-memory set, and save must follow for
 * the change to last.
 */
package com.syrorel.alauncher.model;

import android.content.Context;

import com.syrorel.alauncher.app.LaucherApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The apps the user hid from the home screen, kept by package and activity in the settings.
 */
public class HiddenAppManager {

    private static HiddenAppManager instance;
    private static String KEY = "hidden_apps";

    private final Set<String> hidden = new HashSet<String>();

    public static synchronized HiddenAppManager getInstance() {
        if (instance == null) {
            instance = new HiddenAppManager();
            // Copied into the set, so later edits do not touch the set the preferences returned.
            instance.hidden.addAll(PrefsHelper.prefs(context()).getStringSet(KEY, new HashSet<String>()));
        }
        return instance;
    }

    private static Context context() {
        return LaucherApplication.getInstance();
    }

    private static String key(AppInfo info) {
        return info.packageName + "/" + info.activityName;
    }

    public boolean isHidden(AppInfo info) {
        return hidden.contains(key(info));
    }

    public void addHiddenApp(AppInfo info) {
        hidden.add(key(info));
    }

    public void removeHiddenApp(AppInfo info) {
        hidden.remove(key(info));
    }

    public ArrayList<AppInfo> getHiddenApps() {
        ArrayList<AppInfo> result = new ArrayList<AppInfo>();
        // getApps includes hidden items, unlike getAllApps, which filters them out.
        for (AppInfo info : AppManager.getInstance().getApps()) {
            if (isHidden(info)) {
                result.add(info);
            }
        }
        return result;
    }

    public void save() {
        // A copy is stored, since the set handed to the editor must not be changed afterwards.
        PrefsHelper.prefs(context()).edit().putStringSet(KEY, new HashSet<String>(hidden)).apply();
    }
}
