/*
 * Runs the home screen. onCreate does one-time setup, builds the screen through bindHome and then
 * registers two receivers. One rebuilds everything on RESET_ACTION or updates badges. The other
 * follows package installs and removals. bindHome tears down any previous WorkSpace, inflates the
 * layout, passes the system bar heights on and calls loadItems, which puts stored items back at
 * their cells and appends the rest. The resumed flag, set in onResume and cleared in onPause, lets
 * a rebuild resume the new WorkSpace only while the activity is in the foreground.
 */
package com.syrorel.alauncher.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syrorel.alauncher.model.AdManager;
import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.AutoAdDisplayer;
import com.syrorel.alauncher.model.FolderInfo;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.alauncher.service.NotificationListenService;
import com.syrorel.alauncher.view.WorkSpace;
import com.syrorel.ilauncher.ImmersiveHelper;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.WallpaperBackground;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;

/**
 * The home screen: builds the WorkSpace with the items of AppManager where they were left, the
 * new ones appended, and keeps it current with settings, packages and badges.
 */
public class Launcher extends Activity {

    /**
     * Broadcast for the home screen to reload its items and settings.
     */
    public static final String RESET_ACTION = "com.syrorel.ilauncherhd.RESET_LAUNCHER";

    /**
     * Replaced by every bindHome; the receivers and lifecycle methods act on whichever one is
     * current.
     */
    WorkSpace workspace;
    /**
     * True between onResume and onPause, so bindHome knows whether the new WorkSpace must be
     * resumed.
     */
    private boolean resumed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The reload comes before the rebuild so loadItems reads the new placement, hidden set
            // and package list.
            if (RESET_ACTION.equals(action)) {
                AppManager.getInstance().reload();
                bindHome();
            } else if (NotificationListenService.ACTION_REFRESH_BADGE.equals(action)) {
                String pkg = intent.getStringExtra(NotificationListenService.EXTRA_PACKAGE);
                // without a package every badge was cleared
                if (pkg == null) {
                    workspace.clearBadgeCounts();
                } else {
                    // A missing count extra is taken as 0.
                    workspace.updateBadgeCount(intent.getIntExtra(NotificationListenService.EXTRA_COUNT, 0), pkg);
                }
            }
        }
    };

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An app update sends a removal and an add, both marked as replacing. Skipping them
            // keeps the icon where it is instead of removing it and appending it again.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            // The data URI has the form package:name, so its scheme-specific part is the package
            // name.
            String pkg = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // Reload first so the new package's activities are listed. Each of its launcher
                // activities is appended, and the popup names the last one found.
                AppManager.getInstance().reload();
                String title = null;
                for (AppInfo info : AppManager.getInstance().getAllApps()) {
                    if (pkg.equals(info.packageName)) {
                        workspace.appendItem(info);
                        title = info.title;
                    }
                }
                if (title != null) {
                    showPackagePopup("from_install_app", getString(R.string.app_installed, title));
                }
            } else {
                // The title is looked up before the reload, since afterwards the removed package's
                // items are no longer listed.
                String title = null;
                for (AppInfo info : AppManager.getInstance().getAllApps()) {
                    if (pkg.equals(info.packageName)) {
                        title = info.title;
                    }
                }
                AppManager.getInstance().reload();
                workspace.onPackageRemoved(pkg);
                if (title != null) {
                    showPackagePopup("from_delete_app", getString(R.string.app_removed, title));
                }
            }
        }
    };

    private void showPackagePopup(String from, String msg) {
        startActivity(new Intent(this, PopupDialogUnionAdActivity.class).putExtra("from", from).putExtra("msg", msg));
    }

    private int systemDimen(String name) {
        // getIdentifier returns 0 when the platform has no such dimension, and the height then
        // falls back to 0.
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    private void register(BroadcastReceiver r, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only the system and this app
        // can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(r, filter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // The static flag limits AdManager's init to the first creation in the process.
        if (!AdManager.initialized) {
            AdManager.getInstance().init(getApplicationContext());
        }
        WallpaperBackground.getInstance().setDefaultWallpaper(this);
        AutoAdDisplayer.getInstance(getApplicationContext());
        // The home screen is built before the receivers are registered, so a broadcast finds a
        // workspace.
        bindHome();

        IntentFilter filter = new IntentFilter(RESET_ACTION);
        filter.addAction(NotificationListenService.ACTION_REFRESH_BADGE);
        register(receiver, filter);
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, and the filter matches them only with that data
        // scheme.
        packages.addDataScheme("package");
        register(packageReceiver, packages);
    }

    /**
     * Builds the home screen anew: the layout with the current settings, then the items.
     */
    void bindHome() {
        // The old workspace is paused and destroyed before setContentView replaces it.
        if (workspace != null) {
            workspace.onPause();
            workspace.onDestroy();
        }
        if (PrefsHelper.getBoolean(this, LauncherConfig.hideNavigation, false)) {
            ImmersiveHelper.enableImmersive(this);
        }
        setContentView(R.layout.launcher);
        workspace = (WorkSpace) findViewById(R.id.workspace);
        int statusBarHeight = systemDimen("status_bar_height");
        int navigationBarHeight = systemDimen("navigation_bar_height");
        ScreenDimens.setPageIndex(statusBarHeight);
        ScreenDimens.setDragOffset(navigationBarHeight);
        workspace.setStatusBarHeight(statusBarHeight);
        workspace.setNavigationBarHeight(navigationBarHeight);
        ((FrameLayout.LayoutParams) findViewById(R.id.static_layer).getLayoutParams()).topMargin = statusBarHeight;
        loadItems();
        // When a broadcast triggers the rebuild while the activity is paused, the new workspace
        // stays paused until onResume.
        if (resumed) {
            workspace.onResume();
        }
    }

    /**
     * Stored items go where they were, if their page still has that cell; the others follow on
     * the last page.
     */
    private void loadItems() {
        // Example: a 4 by 5 grid gives 20 cells, so positions 0 to 19 fit on a page.
        int pageCells = ScreenDimens.getPageRows() * ScreenDimens.getPageColumns();
        ArrayList<AppInfo> newItems = new ArrayList<AppInfo>();
        ArrayList<AppInfo> apps = AppManager.getInstance().getAllApps();
        // A first start is one with no folders and no item placed yet, that is, every page is -1.
        boolean firstStart = AppManager.getInstance().getFolders().isEmpty();
        for (AppInfo info : apps) {
            firstStart &= info.page == -1;
        }
        if (firstStart) {
            // the first start fills the dock with the first apps
            int position = 0;
            for (AppInfo info : apps) {
                // Only items of itemType 0 go to the dock, until its columns are full. With 4
                // columns, the first four take page -2 and positions 0 to 3.
                if (info.itemType == 0 && position < ScreenDimens.getDockColumns()) {
                    info.page = -2;
                    info.position = position++;
                }
            }
        }
        for (AppInfo info : apps) {
            // Apps inside a folder are drawn by their folder, not on a page.
            if (info.folderId > 0) {
                continue;
            }
            // Example with 20 cells: page 1 position 19 is added in place. Position 20, page -1,
            // or a position beyond the dock goes to newItems.
            if (hasCell(info.page, info.position, pageCells)) {
                workspace.addItem(info);
            } else {
                newItems.add(info);
            }
        }
        ArrayList<FolderInfo> newFolders = new ArrayList<FolderInfo>();
        for (FolderInfo folder : AppManager.getInstance().getFolders()) {
            if (hasCell(folder.page, folder.position, pageCells)) {
                workspace.addFolder(folder);
            } else {
                newFolders.add(folder);
            }
        }
        // Appending starts only after every stored item and folder is in place, so new items fill
        // the free cells around them, apps before folders.
        for (AppInfo info : newItems) {
            workspace.appendItem(info);
        }
        for (FolderInfo folder : newFolders) {
            workspace.appendFolder(folder);
        }
        workspace.onLoadComplete();
    }

    /** Whether a stored page (-2 for the dock) and position is a cell of the current grid. */
    private static boolean hasCell(int page, int position, int pageCells) {
        // Any page below 0 other than -2 has no cells, so items never stored (page -1) are always
        // appended.
        int cells = page == -2 ? ScreenDimens.getDockColumns() : page >= 0 ? pageCells : 0;
        return position >= 0 && position < cells;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        workspace.onResume();
        AutoAdDisplayer.getInstance(getApplicationContext()).scheduleShowUnlockAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        workspace.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(packageReceiver);
        workspace.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is given only to the workspace. super is not called, so back does not finish the
        // home screen.
        workspace.onBackPressed();
    }
}
