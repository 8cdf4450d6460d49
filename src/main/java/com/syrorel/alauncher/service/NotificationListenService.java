/*
 * Receives posted and removed notifications through the platform NotificationListenerService. For
 * each enabled package it keeps the set of notification keys currently shown, and the set's size
 * is that package's badge count. Each change is written to BadgeStore and then broadcast, limited
 * to this app's own package, carrying the package and the new count.
 */
package com.syrorel.alauncher.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.syrorel.alauncher.model.BadgeStore;
import com.syrorel.alauncher.model.NotificationAppFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts the notifications shown for each app that NotificationAppFilter enables, stores the
 * count in BadgeStore and broadcasts ACTION_REFRESH_BADGE with the package and count.
 */
public class NotificationListenService extends NotificationListenerService {

    public static final String ACTION_REFRESH_BADGE = "com.syrorel.ilauncherhd.REFRESH_BADGE";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_COUNT = "count";

    /**
     * Keys of the notifications seen as posted, grouped by package. A set makes a repost of the
     * same key count only once, and removing a key that was never seen leaves the count unchanged.
     */
    private final Map<String, Set<String>> shown = new HashMap<String, Set<String>>();

    /**
     * True when the user granted this listener notification access.
     */
    public static boolean isEnabled(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String me = new ComponentName(context, NotificationListenService.class).flattenToString();
        // A substring test on the setting's list of flattened component names. A null setting
        // counts as not enabled.
        return listeners != null && listeners.contains(me);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        update(sbn, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        update(sbn, false);
    }

    private void update(StatusBarNotification sbn, boolean posted) {
        String pkg = sbn.getPackageName();
        // Packages the filter turns off are ignored entirely, so their keys are never stored and
        // no badge is sent for them.
        if (!NotificationAppFilter.getInstance().isEnabled(pkg)) {
            return;
        }
        Set<String> keys = shown.get(pkg);
        if (keys == null) {
            keys = new HashSet<String>();
            shown.put(pkg, keys);
        }
        if (posted) {
            keys.add(sbn.getKey());
        } else {
            keys.remove(sbn.getKey());
        }
        // For example, two posts and one removal for a package leave one key, so the store and the
        // broadcast both carry 1.
        BadgeStore.getInstance().setBadgeCount(pkg, keys.size());
        sendBroadcast(new Intent(ACTION_REFRESH_BADGE).setPackage(getPackageName())
                .putExtra(EXTRA_PACKAGE, pkg).putExtra(EXTRA_COUNT, keys.size()));
    }
}
