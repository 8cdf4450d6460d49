/*
 * Runs a single start-up step: filling the app categories.
 */
package com.syrorel.ilauncher;

import com.syrorel.alauncher.model.AppCategory;

/**
 * Start-up work of the main process that needs the application instance.
 */
public class AppStartup {

    public static void init() {
        AppCategory.populateCategories();
    }
}
