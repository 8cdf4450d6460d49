/*
 * Stores one unread count per package name in the "badges" shared preferences; unknown packages
 * read as 0.
 */
package com.syrorel.alauncher.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrorel.alauncher.app.LaucherApplication;

/**
 * Unread counts by package, kept across restarts.
 */
public class BadgeStore {

    private static BadgeStore instance;

    public static synchronized BadgeStore getInstance() {
        if (instance == null) {
            instance = new BadgeStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return LaucherApplication.getInstance().getSharedPreferences("badges", Context.MODE_PRIVATE);
    }

    public int getBadgeCount(String packageName) {
        return prefs().getInt(packageName, 0);
    }

    public void setBadgeCount(String packageName, int count) {
        // apply writes to disk in the background, while reads in this process see the new value at
        // once.
        prefs().edit().putInt(packageName, count).apply();
    }

    public void clearAll() {
        prefs().edit().clear().apply();
    }
}
