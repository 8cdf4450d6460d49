/*
 * Two static hooks that write a resume or pause line, tagged with the caller's simple class name,
 * to the info log.
 */
package com.syrorel.ilauncher;

import android.content.Context;

/**
 * Marks the start and end of a screen's session for the analytics service, which is outside this
 * program; the marks are only recorded in the log.
 */
public class AdSessionTracker {

    public static void onResume(Context context) {
        Logger.log("AdSessionTracker", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Logger.log("AdSessionTracker", "pause " + context.getClass().getSimpleName());
    }
}
