package com.syrorel.alauncher.activity;

import android.app.Activity;

/**
 * Base of the launcher's own screens.
 */
public class BaseActivity extends Activity {
}
