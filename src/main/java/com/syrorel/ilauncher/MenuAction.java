/*
 * Holds a menu row's label, icon resource and data, which the loader sets after construction, and
 * runs the shared click step in execute.
 */
package com.syrorel.ilauncher;

import android.content.Context;

import com.syrorel.alauncher.activity.EditIconActivity;
import com.syrorel.alauncher.view.AppIconHost;

/**
 * A row of the long-press menu of an item. Subclasses run their own step after execute() here,
 * which records the row and, for the EDIT_ICON row, opens the icon editor for the item.
 */
public class MenuAction {

    /** appId of the row that edits the item's icon. */
    public static final int EDIT_ICON = 1;

    protected Context context;
    protected AppIconHost appIconHost;
    protected int appId;
    /** What the row acts on, such as the number CallAction dials. */
    public String actionData;
    public int iconRes;
    public String label;

    /**
     * packageName is taken but not stored, and only label is set from the arguments; the caller
     * fills iconRes and actionData.
     */
    public MenuAction(Context context, AppIconHost appIconHost, int appId, String title, String packageName) {
        this.context = context;
        this.appIconHost = appIconHost;
        this.appId = appId;
        this.label = title;
    }

    public void execute() {
        Analytics.logEvent("3D_TOUCH_MENU_CLICK");
        // Any appId other than EDIT_ICON only logs the click here.
        if (appId == EDIT_ICON) {
            EditIconActivity.start(context, appIconHost);
        }
    }
}
