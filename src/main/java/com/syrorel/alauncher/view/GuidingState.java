/*
 * Keeps a process-wide flag for the guide: start raises it and starts GuidingService, while
 * onHomeShown and reset both lower it.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.content.Intent;

import com.syrorel.alauncher.service.GuidingService;

/**
 * The guide to make this launcher the default home: active from its start until a home app
 * comes to the front or the settings screen is back.
 */
public class GuidingState {

    /**
     * Static, so every caller in the process sees the same state; it starts as false.
     */
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    /**
     * Starts the guide and the service that watches for a home app.
     */
    public static void start(Context context) {
        active = true;
        context.startService(new Intent(context, GuidingService.class));
    }

    public static void onHomeShown() {
        active = false;
    }

    public static void reset() {
        active = false;
    }
}
