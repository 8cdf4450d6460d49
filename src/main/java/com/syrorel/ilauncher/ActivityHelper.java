/*
 * Gives an activity a white status bar through ImmersiveHelper, then asks for dark status-bar
 * icons.
 */
package com.syrorel.ilauncher;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * Window set-up of the settings screens: a white status bar with dark icons above the title bar.
 */
public class ActivityHelper {

    public static void setup(Activity activity) {
        ImmersiveHelper.setStatusBarColor(activity, Color.WHITE);
        // Sets the whole flag value, so any system UI flags set earlier on this decor view are
        // cleared.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
