/*
 * Forwards to android.util.Log; d just calls debug, so both reach Log.d with the same tag.
 */
package com.syrorel.ilauncher;

import android.util.Log;

/**
 * Log output of the launcher: log for events, debug and d for debugging traces.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }
}
