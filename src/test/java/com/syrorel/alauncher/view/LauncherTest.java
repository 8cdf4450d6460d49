/*
 * Exercises the launcher as a whole through HomeScreen. It covers the default layout of the
 * installed apps, launching and page swipes, placement kept across restarts, grid changes applied
 * through RESET_ACTION, package add and remove broadcasts, and the page rules for vacant slots and
 * overflow. Each test resets AppState and installs apps A to Y first, and tearDown waits for
 * background saves. currentDot reads the page indicator, whose child 0 is the search marker and
 * whose later children are page dots, with the white one marking the current page.
 */
package com.syrorel.alauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;

import com.syrorel.alauncher.activity.Launcher;
import com.syrorel.alauncher.activity.PopupDialogUnionAdActivity;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.alauncher.model.RecentAppRecord;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.testing.AppState;
import com.syrorel.testing.Apps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class LauncherTest {

    Application app;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 25; i++) {
            Apps.install("com.example.app" + (char) ('a' + i), "App " + (char) ('A' + i));
        }
    }

    @After
    public void tearDown() {
        AppState.awaitBackgroundWork();
    }

    int currentDot(PageIndicator indicator) {
        // The loop starts at 1 to skip the search marker, and i - 1 makes the first dot page 0; -1
        // comes back when no dot is white.
        for (int i = 1; i < indicator.getChildCount(); i++) {
            if (((ShapeDrawable) indicator.getChildAt(i).getBackground()).getPaint().getColor() == 0xffffffff) {
                return i - 1;
            }
        }
        return -1;
    }

    @Test
    public void homeShowsTheAppsOnPagesAndInTheDock() {
        HomeScreen home = new HomeScreen();
        // The first four installed apps fill the dock.
        assertEquals(List.of("App A", "App B", "App C", "App D"), HomeScreen.titles(home.dock().getItemList()));
        // 21 apps and the boost and settings items, 20 to a page
        assertEquals(2, home.pages().getTotalPages());
        assertEquals(20, home.pages().getPage(0).getItemCount());
        List<String> onPages = HomeScreen.titles(home.pages().getItemList());
        assertEquals("App E", onPages.get(0));
        assertTrue(onPages.containsAll(List.of("App Y", "Boost", "Settings")));
        // The indicator holds one search marker plus one dot for each of the two pages.
        assertEquals(1 + 2, home.workspace().mPageIndicator.getChildCount());
        GradientDrawable marker = (GradientDrawable) home.workspace().mPageIndicator.getChildAt(0).getBackground();
        assertEquals("the search marker is no page dot", GradientDrawable.RECTANGLE, marker.getShape());
    }

    @Test
    public void tapStartsAnAppSwipeTurnsPagesAndBackReturns() {
        HomeScreen home = new HomeScreen();
        home.tap(home.item("App F"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.appf", started.getComponent().getPackageName());
        // Launching an app also records it as the most recent app.
        assertEquals("com.example.appf", RecentAppRecord.getRecentApps(app, 1).get(0).packageName);

        // Swiping from x 900 to x 200 at y 800 moves to page 1, and Back then returns the focus
        // and the white dot to page 0.
        home.swipe(900, 200, 800);
        assertEquals(1, home.pages().getFocusIndex());
        assertEquals(1, currentDot(home.workspace().mPageIndicator));
        home.launcher().onBackPressed();
        home.frames(1200);
        assertEquals(0, home.pages().getFocusIndex());
        assertEquals(0, currentDot(home.workspace().mPageIndicator));
    }

    @Test
    public void placementIsKeptSettingsReloadAndPackagesComeAndGo() {
        HomeScreen home = new HomeScreen();
        List<String> dock = HomeScreen.titles(home.dock().getItemList());
        List<String> pages = HomeScreen.titles(home.pages().getItemList());
        // 27 rows are the 21 page apps, boost and settings, plus the 4 dock apps; waiting for all
        // of them keeps the reload from reading a partial save.
        HomeScreen.waitForSavedItems(27);
        home.controller.pause().stop().destroy();

        AppState.reset();
        home = new HomeScreen();
        assertEquals(dock, HomeScreen.titles(home.dock().getItemList()));
        assertEquals(pages, HomeScreen.titles(home.pages().getItemList()));

        // A grid of 6 rows by 5 columns gives 30 cells; after RESET_ACTION the pages are rebuilt
        // at that size, but the item order must stay the same.
        PrefsHelper.putInt(app, LauncherConfig.pageAppRow, 6);
        PrefsHelper.putInt(app, LauncherConfig.pageAppColumn, 5);
        app.sendBroadcast(new Intent(Launcher.RESET_ACTION));
        AppState.idle(java.time.Duration.ofMillis(100));
        assertEquals(6 * 5, home.pages().getPage(0).maxItems);
        assertEquals(5, home.pages().getPage(0).columns);
        assertEquals(pages, HomeScreen.titles(home.pages().getItemList()));

        Apps.install("com.example.zz", "Zed");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zz")));
        AppState.idle(java.time.Duration.ofMillis(100));
        assertNotNull(home.item("Zed"));
        // An install also starts PopupDialogUnionAdActivity with the extra from_install_app, and a
        // removal starts it with from_delete_app.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupDialogUnionAdActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("from_install_app", popup.getStringExtra("from"));

        Apps.uninstall("com.example.appb");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.appb")));
        AppState.idle(java.time.Duration.ofMillis(100));
        assertNull(home.item("App B"));
        // Removing App B leaves three apps in the dock.
        assertEquals(3, home.dock().getItemCount());
        assertEquals("from_delete_app", shadowOf(app).getNextStartedActivity().getStringExtra("from"));
    }

    @Test
    public void aPageEmptiedByARemovedPackageGoesWithItsDot() {
        // A 6 by 4 grid holds 24 cells: 26 installed apps minus 4 in the dock leaves 22, and boost
        // and settings bring that to exactly 24, one page.
        PrefsHelper.putInt(app, LauncherConfig.pageAppRow, 6);
        PrefsHelper.putInt(app, LauncherConfig.pageAppColumn, 4);
        Apps.install("com.example.appz", "App Z");
        HomeScreen home = new HomeScreen();
        assertEquals("22 apps, boost and settings fill a page", 1, home.pages().getTotalPages());
        Apps.install("com.example.zz", "Zed");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zz")));
        // Zed overflows the full page onto a new page 1, and the swipe moves to it.
        home.swipe(900, 200, 800);
        assertEquals(1, home.pages().getFocusIndex());

        Apps.uninstall("com.example.zz");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.zz")));
        home.frames(100);
        // Removing Zed empties page 1, so the page and its dot go and the focus falls back to page
        // 0, leaving one marker and one dot.
        assertEquals(1, home.pages().getTotalPages());
        assertEquals(0, home.pages().getFocusIndex());
        assertEquals(1 + 1, home.workspace().mPageIndicator.getChildCount());
    }

    @Test
    public void pagesKeepOneVacantSlotAndPushTheirOverflowOn() {
        HomeScreen home = new HomeScreen();
        DockBase first = home.pages().getPage(0);
        DockBase second = home.pages().getPage(1);
        // Page 0 is full with 20 items, so it offers index 19; page 1 holds the other 3 items, so
        // it offers index 3.
        assertEquals("a full page offers its last cell", 19, first.getInsertablePosition());
        assertEquals(3, second.getInsertablePosition());

        AppIconHost last = first.getItemList().get(19);
        // Opening a vacant slot at 5 on the full page pushes out its last item, which setVacantAt
        // returns.
        assertEquals(last, first.setVacantAt(5));
        assertEquals(5, first.getVacantPos());
        second.setVacantAt(1);
        assertEquals("one vacant slot at a time", -1, first.getVacantPos());
        // Page 1 has room, so dropItem pushes nothing on and returns null, and the item then heads
        // that page.
        assertNull(second.dropItem(last));
        assertEquals(last, second.getItemList().get(0));

        for (int i = 0; i < 17; i++) {
            // Appending 17 more items leaves the dock at 4, since it is full, and needs a third
            // page.
            home.workspace().appendItem(app("Extra " + i));
        }
        assertEquals(3, home.pages().getTotalPages());
        assertEquals(home.dock().getItemCount(), 4);
        assertEquals("the dock is full", -1, home.dock().getInsertablePosition());
    }

    /**
     * The title is reused as the package and activity name, with no installed package behind it.
     */
    static com.syrorel.alauncher.model.AppInfo app(String title) {
        com.syrorel.alauncher.model.AppInfo info = new com.syrorel.alauncher.model.AppInfo();
        info.title = title;
        info.packageName = info.activityName = title;
        return info;
    }
}
