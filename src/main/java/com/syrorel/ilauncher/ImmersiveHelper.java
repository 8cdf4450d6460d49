/*
 * Sets window flags for full-screen or coloured-bar screens; each method changes the given
 * activity's window at once.
 */
package com.syrorel.ilauncher;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Window set-up of the full-screen ad and hint screens.
 */
public class ImmersiveHelper {

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment.
     */
    public static void enableImmersive(Activity activity) {
        // The LAYOUT flags lay the content out as if the bars were hidden, so it does not jump
        // when a swipe brings them back; STICKY lets them hide again without clearing these flags.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // The status bar colour only shows while the window draws the system bar backgrounds, so
        // that flag is added first.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * Lets the content run under the status bar.
     */
    public static void setTranslucentStatus(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
