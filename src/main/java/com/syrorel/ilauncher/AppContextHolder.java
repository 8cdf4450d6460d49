/*
 * Stores the application context, never the one passed in, so the static field does not keep an
 * activity alive.
 */
package com.syrorel.ilauncher;

import android.content.Context;

/**
 * Keeps the application context for code that runs in any process of the app.
 */
public class AppContextHolder {

    static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
