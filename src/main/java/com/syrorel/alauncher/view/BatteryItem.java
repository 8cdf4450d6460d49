/*
 * An app item whose title is replaced by the battery level from BatteryStatus, shown as a percent
 * such as 80%. This happens on each refresh, including once at construction.
 */
package com.syrorel.alauncher.view;

import android.content.Context;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.ilauncher.BatteryStatus;

/**
 * An item whose label is the battery level.
 */
public class BatteryItem extends AppIconHost {

    public BatteryItem(Context context, AppInfo info) {
        super(context, info);
        refresh();
    }

    @Override
    public void refresh() {
        title = BatteryStatus.getInstance().level + "%";
        invalidate();
    }
}
