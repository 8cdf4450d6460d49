/*
 * Each install registers an activity named pkg.Main in the shadow package manager, labels it and
 * gives it a MAIN/LAUNCHER intent filter, so a query for launcher activities finds it; uninstall
 * removes the whole package by name.
 */
package com.syrorel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * Installs launchable apps in Robolectric's package manager.
 */
public class Apps {

    /** Installs package pkg with one launchable activity pkg.Main labelled label. */
    public static ComponentName install(String pkg, String label) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // Returns the ActivityInfo already registered when the component exists, so installing a
        // package again relabels the same activity.
        ActivityInfo ai = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            // The checked exception thrown for an unknown component is wrapped as unchecked, so
            // callers need no throws clause; the component was registered just above.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cn;
    }

    public static void uninstall(String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(pkg);
    }
}
