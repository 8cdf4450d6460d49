package com.syrorel.alauncher.activity;

import android.app.Activity;

/**
 * The home screen.
 */
public class Launcher extends Activity {

    /**
     * Broadcast for the home screen to reload its items and settings.
     */
    public static final String RESET_ACTION = "com.syrorel.ilauncherhd.RESET_LAUNCHER";
}
