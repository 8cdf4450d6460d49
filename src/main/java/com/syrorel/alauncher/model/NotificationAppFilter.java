/*
 * Keeps the set of package names whose notifications count as badges, read once from the settings
 * on first use. enable and disable change only memory until save writes a copy of the set.
 */
package com.syrorel.alauncher.model;

import com.syrorel.alauncher.app.LaucherApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The packages whose notifications count as badges, kept in the settings.
 */
public class NotificationAppFilter {

    private static NotificationAppFilter instance;
    private static String KEY = "notification_apps";

    /**
     * Packages not in the set are not enabled, so an empty set enables none.
     */
    private final Set<String> enabled = new HashSet<String>();

    public static synchronized NotificationAppFilter getInstance() {
        if (instance == null) {
            instance = new NotificationAppFilter();
            instance.enabled.addAll(PrefsHelper.prefs(LaucherApplication.getInstance()).getStringSet(KEY, new HashSet<String>()));
        }
        return instance;
    }

    public boolean isEnabled(String packageName) {
        return enabled.contains(packageName);
    }

    public void enable(String packageName) {
        enabled.add(packageName);
    }

    public void disable(String packageName) {
        enabled.remove(packageName);
    }

    public void save() {
        PrefsHelper.prefs(LaucherApplication.getInstance()).edit().putStringSet(KEY, new HashSet<String>(enabled)).apply();
    }
}
