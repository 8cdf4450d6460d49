/*
 * Exercises the app model against four fake packages that setUp installs after clearing all state.
 * AppManager lists, searches and finds apps. AppInfo and FolderInfo save the home layout through
 * the LauncherData content provider, and the other stores keep recent, hidden, filtered and badged
 * apps. Each persistence test writes first, then calls restart(), which resets in-memory state so
 * the values must be read back from storage. AppState.reset must come first in setUp, or earlier
 * tests' saves and singletons would leak in.
 */
package com.syrorel.alauncher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.syrorel.testing.AppState;
import com.syrorel.testing.Apps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppModelTest {

    Application app;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        Apps.install("com.example.mail", "Mail");
        Apps.install("com.example.maps", "Maps");
        Apps.install("com.example.notes", "Notes");
        Apps.install("com.example.clock", "Clock");
    }

    /**
     * Keeps list order, so the equality checks on titles also check the order that the model
     * returns.
     */
    static List<String> titles(List<AppInfo> apps) {
        List<String> titles = new ArrayList<>();
        for (AppInfo info : apps) {
            titles.add(info.title);
        }
        return titles;
    }

    AppInfo app(String pkg) {
        // Apps are looked up by package and activity class; this helper always asks for the
        // activity pkg.Main. A different activity in the same package gives null.
        return AppManager.getInstance().findApp(pkg, pkg + ".Main");
    }

    /** A new process: the model is read again from storage. */
    void restart() {
        AppState.reset();
    }

    @Test
    public void listsTheLaunchableAppsAndFindsThemByTitle() {
        List<AppInfo> all = AppManager.getInstance().getAllApps();
        // containsAll rather than equality, because Boost and Settings are listed as well as the
        // four installed packages.
        assertTrue(titles(all).containsAll(List.of("Mail", "Maps", "Notes", "Clock", "Boost", "Settings")));
        assertNotNull(app("com.example.mail").icon);

        // Search ignores case, so mA matches Mail and Maps but not Notes or Clock, in that order.
        assertEquals(List.of("Mail", "Maps"), titles(AppManager.getInstance().searchApps("mA")));
        assertNull(AppManager.getInstance().findApp("com.example.mail", "com.example.mail.Other"));
        assertTrue(AppManager.getInstance().isAppInstalled("com.example.notes"));
        assertFalse(AppManager.getInstance().isAppInstalled("com.example.none"));
    }

    @Test
    public void aSavedLayoutComesBackAfterARestart() {
        AppInfo mail = app("com.example.mail");
        mail.page = 0;
        mail.position = 2;
        AppInfo.saveItem(app, mail);
        FolderInfo folder = new FolderInfo();
        folder.title = "Work";
        folder.page = 1;
        folder.position = 0;
        folder.addItem(app("com.example.maps"));
        folder.addItem(app("com.example.notes"));
        FolderInfo.saveFolder(app, folder);
        AppInfo clock = app("com.example.clock");
        clock.page = -2;
        clock.position = 0;
        AppInfo.saveItem(app, clock);
        // The clock's row is saved before the package goes away, so after the restart a saved row
        // exists with no installed app behind it.
        Apps.uninstall("com.example.clock");

        restart();
        mail = app("com.example.mail");
        assertEquals(0, mail.page);
        assertEquals(2, mail.position);
        // An item outside any folder has folderId -1.
        assertEquals(-1, mail.folderId);
        assertNull(app("com.example.clock"));
        FolderInfo loaded = AppManager.getInstance().getFolders().get(0);
        assertEquals("Work", loaded.title);
        assertEquals(1, loaded.page);
        assertEquals(List.of("Maps", "Notes"), titles(loaded.items));
        // Items placed in a folder come back pointing at the id of the folder that was loaded.
        assertEquals(loaded.id, app("com.example.notes").folderId);
        assertNotNull(loaded.icon);
    }

    @Test
    public void recentAppsHiddenAppsBadgesAndFiltersAreKept() throws InterruptedException {
        // Mail is recorded twice, and the sleep keeps each record's time distinct so the order is
        // fixed.
        for (String pkg : new String[]{"com.example.mail", "com.example.maps", "com.example.notes", "com.example.mail"}) {
            RecentAppRecord.record(app, app(pkg));
            Thread.sleep(2);
        }
        // With a limit of 2, the newest first: mail (its second record), then notes. Mail appears
        // only once and maps falls outside the limit.
        List<RecentAppRecord> recent = RecentAppRecord.getRecentApps(app, 2);
        assertEquals(2, recent.size());
        assertEquals("com.example.mail", recent.get(0).packageName);
        assertEquals("com.example.notes", recent.get(1).packageName);

        // Hidden apps and the notification filter are persisted only through their save() calls;
        // the badge count is set with no save and still survives the restart.
        HiddenAppManager.getInstance().addHiddenApp(app("com.example.maps"));
        HiddenAppManager.getInstance().save();
        NotificationAppFilter.getInstance().enable("com.example.mail");
        NotificationAppFilter.getInstance().save();
        BadgeStore.getInstance().setBadgeCount("com.example.mail", 3);

        restart();
        // A hidden app can no longer be found through AppManager, but the hidden list still holds
        // it.
        assertNull(app("com.example.maps"));
        assertEquals(List.of("Maps"), titles(HiddenAppManager.getInstance().getHiddenApps()));
        assertTrue(NotificationAppFilter.getInstance().isEnabled("com.example.mail"));
        assertFalse(NotificationAppFilter.getInstance().isEnabled("com.example.notes"));
        assertEquals(3, BadgeStore.getInstance().getBadgeCount("com.example.mail"));
        BadgeStore.getInstance().clearAll();
        // A package with no stored badge reads 0.
        assertEquals(0, BadgeStore.getInstance().getBadgeCount("com.example.mail"));
    }

    @Test
    public void categoriesOfListedPackages() {
        assertEquals(app.getString(com.syrorel.ilauncherhd.R.string.cat_media),
                AppCategory.forPackage("com.android.camera2").categoryName);
        // A package with no listed category gives null, not a default category.
        assertNull(AppCategory.forPackage("com.example.mail"));
    }

    /**
     * Counts provider rows in one slot directly, bypassing the model's cache.
     */
    int rowsAt(int page, int position) {
        Cursor c = app.getContentResolver().query(LauncherData.APP_INFO_URI, null,
                "page=" + page + " and position=" + position, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void savingIntoATakenSlotRemovesTheOtherItem() {
        AppInfo mail = app("com.example.mail");
        mail.page = 0;
        mail.position = 3;
        AppInfo.saveItem(app, mail);
        AppInfo notes = app("com.example.notes");
        notes.page = 0;
        notes.position = 3;
        // Saving notes into the slot mail holds deletes mail's row, so only one row is left at
        // page 0, position 3.
        AppInfo.saveItem(app, notes);
        assertEquals(1, rowsAt(0, 3));

        restart();
        // After the restart mail has no saved place and reads page -1.
        assertEquals(-1, app("com.example.mail").page);
        assertEquals(3, app("com.example.notes").position);

        // Deletes by slot, so the row notes took is gone.
        AppInfo.deleteItem(app, 0, 3, -1);
        assertEquals(0, rowsAt(0, 3));
    }
}
