/*
 * Drives the home screen through edit mode with HomeScreen's simulated finger. Long presses start
 * shaking and dragging, releases reorder the pages and the dock, holding at the right edge turns
 * the page, and hovering over an app makes or fills a folder. Back leaves editing and keeps the
 * new layout. Each test starts from a reset AppState with apps A to Y installed, so A to D sit in
 * the dock and E onwards fill the pages, 20 to a page. tearDown waits for background work so that
 * a save from one test cannot leak into the next.
 */
package com.syrorel.alauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.FolderInfo;
import com.syrorel.ilauncherhd.R;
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
public class EditModeTest {

    HomeScreen home;

    @Before
    public void setUp() {
        AppState.reset();
        // The letter offset gives packages com.example.appa to com.example.appy and titles App A
        // to App Y, and 25 keeps within the alphabet.
        for (int i = 0; i < 25; i++) {
            Apps.install("com.example.app" + (char) ('a' + i), "App " + (char) ('A' + i));
        }
        home = new HomeScreen();
    }

    @After
    public void tearDown() {
        AppState.awaitBackgroundWork();
    }

    List<String> page(int index) {
        return HomeScreen.titles(home.pages().getPage(index).getItemList());
    }

    void dragTo(float[] point, long holdMs) {
        home.dragTo(point[0], point[1], holdMs);
    }

    @Test
    public void longPressEntersEditModeAndDragsTheCell() {
        AppIconHost app = home.item("App F");
        home.longPress(app);
        WorkSpace ws = home.workspace();
        assertTrue(ws.isEditing());
        assertTrue(home.pages().getPage(0).shaking);
        assertTrue(home.dock().shaking);
        assertSame(app, ws.mDragItem);
        assertEquals(View.VISIBLE, ws.mDragLayer.getVisibility());
        // App F is the second item on page 0, after E, so its index 1 becomes the vacant slot the
        // dragged icon would drop back into.
        assertEquals("its cell is the drop slot", 1, home.pages().getPage(0).getVacantPos());

        float x = home.lastX;
        home.moveTo(x, home.lastY, x + 200, home.lastY + 100);
        // After the finger moves 200 px right, the dragged icon's left edge must be within 30 px
        // of its cell's left edge plus 200.
        assertEquals(app.cellBounds.left + 200, app.getBounds().left, 30);
    }

    /**
     * This overload only forwards to JUnit's assertSame, so calls read the same as the other
     * static asserts.
     */
    static void assertSame(Object expected, Object actual) {
        org.junit.Assert.assertSame(expected, actual);
    }

    @Test
    public void releasedItemsReorderMoveToTheDockAndPushTheOverflowOn() {
        home.longPress(home.item("App F"));
        dragTo(HomeScreen.belowIcon(home.item("App J")), 100);
        home.release();
        // Dropping F below J shifts G to J back one place, so the page reads E G H I J F K.
        assertEquals(List.of("App E", "App G", "App H", "App I", "App J", "App F", "App K"), page(0).subList(0, 7));

        // the dock is full: its first app goes up onto the full first page
        home.longPress(home.item("App A"));
        dragTo(HomeScreen.belowIcon(home.item("App K")), 100);
        home.release();
        assertEquals(List.of("App B", "App C", "App D"), HomeScreen.titles(home.dock().getItemList()));
        // Page 0 holds 20 items, so App A ends in its last cell at index 19, and App X, which was
        // last, is pushed to the front of page 1.
        assertEquals("App A", page(0).get(19));
        assertEquals("App X", page(1).get(0));

        home.longPress(home.item("App G"));
        float[] dock = HomeScreen.belowIcon(home.item("App D"));
        // The point 30 px from the dock's right end lies past App D, so G is appended as the
        // fourth dock item after A has left.
        dragTo(new float[]{home.dock().getWidth() - 30, dock[1]}, 100);
        home.release();
        assertEquals(List.of("App B", "App C", "App D", "App G"), HomeScreen.titles(home.dock().getItemList()));
    }

    @Test
    public void holdingAtTheEdgeTurnsThePage() {
        home.longPress(home.item("App F"));
        float[] start = HomeScreen.iconCentre(home.item("App G"));
        // Holding 1500 ms at a point 20 px from the right edge counts as hovering at the edge,
        // which turns to page 1.
        dragTo(new float[]{home.workspace().getWidth() - 20, start[1]}, 1500);
        assertEquals(1, home.pages().getFocusIndex());
        // Dropping below the first item of page 1 places F on that page, and F must then be gone
        // from page 0.
        dragTo(HomeScreen.belowIcon(home.pages().getPage(1).getItemList().get(0)), 100);
        home.release();
        assertTrue(page(1).contains("App F"));
        assertFalse(page(0).contains("App F"));
    }

    @Test
    public void holdingOverAnAppMakesAFolderAndAFolderTakesMore() {
        AppIconHost target = home.item("App H");
        // The index is read before the drag because F sits before H on the page; once F leaves,
        // the folder stands one place earlier, hence index - 1 below.
        int index = target.getIndex();
        home.longPress(home.item("App F"));
        // Holding 1300 ms over H's icon centre opens a folder that holds H and the dragged F.
        dragTo(HomeScreen.iconCentre(target), 1300);
        assertTrue(home.workspace().mFolderOpen);
        home.release();
        float[] outside = {20, 20};
        // Tapping at (20, 20), outside the folder, closes it, and the 400 ms of frames let the
        // closing finish before the check.
        home.tap(outside[0], outside[1]);
        home.frames(400);
        assertFalse(home.workspace().mFolderOpen);
        AppIconHost folder = home.pages().getPage(0).getItemList().get(index - 1);
        assertTrue(folder.isFolder());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_folder_name), folder.title);
        // The target app comes first in the folder and the dragged app after it.
        assertEquals(List.of("App H", "App F"), titles(folder.getFolderInfo()));

        android.graphics.Bitmap icon = folder.getFolderInfo().icon;
        home.longPress(home.item("App I"));
        dragTo(HomeScreen.iconCentre(folder), 400);
        home.release();
        assertEquals(List.of("App H", "App F", "App I"), titles(folder.getFolderInfo()));
        assertTrue(folder.getFolderInfo().icon != icon);
    }

    static List<String> titles(FolderInfo folder) {
        java.util.ArrayList<String> titles = new java.util.ArrayList<>();
        for (AppInfo info : folder.items) {
            titles.add(info.title);
        }
        return titles;
    }

    FolderLayer folderLayer() {
        return home.workspace().mFolderLayer;
    }

    @Test
    public void aTappedFolderOpensOverTheBlurredScreenAndLosesItsCellWithItsLastApp() {
        // The first home is torn down and storage is reset around the save, so that the new
        // HomeScreen starts from the saved Work folder of E and F at page 0, position 0.
        home.controller.pause().stop().destroy();
        AppState.reset();
        FolderInfo work = new FolderInfo();
        work.title = "Work";
        work.page = 0;
        work.position = 0;
        for (String pkg : new String[]{"com.example.appe", "com.example.appf"}) {
            work.addItem(com.syrorel.alauncher.model.AppManager.getInstance().findApp(pkg, pkg + ".Main"));
        }
        FolderInfo.saveFolder(RuntimeEnvironment.getApplication(), work);
        AppState.reset();
        home = new HomeScreen();

        AppIconHost folder = home.item("Work");
        home.tap(folder);
        home.frames(400);
        assertTrue(home.workspace().mFolderOpen);
        assertEquals(View.VISIBLE, folderLayer().getVisibility());
        // While the folder is open, the folder layer's first child must be an ImageView that holds
        // a drawable.
        assertNotNull(((android.widget.ImageView) folderLayer().getChildAt(0)).getDrawable());
        home.tap(20, 20);
        home.frames(400);
        assertFalse(home.workspace().mFolderOpen);
        assertEquals(View.INVISIBLE, folderLayer().getVisibility());

        // Two rounds take out E and then F: each round opens the folder, drags its first app to
        // the middle of the screen until the folder closes, and drops it below App J.
        for (int i = 0; i < 2; i++) {
            home.tap(folder);
            home.frames(400);
            home.longPress(folderLayer().pageContainer.getItemList().get(0));
            dragTo(new float[]{home.workspace().getWidth() / 2f, 400}, 600);
            dragTo(HomeScreen.belowIcon(home.item("App J")), 100);
            home.release();
        }
        // Once its last app is gone, the Work folder has no cell left on the workspace.
        assertNull(home.item("Work"));
        assertTrue(page(0).containsAll(List.of("App E", "App F")));
    }

    @Test
    public void anAppOpenedAsAFolderStaysTheAppWhenNothingJoins() {
        AppIconHost target = home.item("App H");
        home.longPress(home.item("App F"));
        dragTo(HomeScreen.iconCentre(target), 1300);
        assertTrue(home.workspace().mFolderOpen);
        dragTo(new float[]{home.workspace().getWidth() / 2f, 400}, 600);
        assertFalse(home.workspace().mFolderOpen);
        dragTo(HomeScreen.belowIcon(home.item("App L")), 100);
        home.release();
        // assertSame proves that H keeps its own view instead of being replaced by a folder, and a
        // folderId of -1 shows that it belongs to no folder.
        assertSame(target, home.item("App H"));
        assertFalse(target.isFolder());
        assertEquals(-1, target.getAppInfo().folderId);
    }

    @Test
    public void backLeavesEditModeAndTheNewLayoutIsKept() {
        home.longPress(home.item("App E"));
        dragTo(HomeScreen.belowIcon(home.item("App H")), 100);
        home.release();
        home.longPress(home.item("App F"));
        dragTo(HomeScreen.iconCentre(home.item("App I")), 400);
        home.release();
        // The layout is captured before Back and compared after a fresh launch, so only a layout
        // that was saved can match.
        List<String> layout = page(0);
        home.launcher().onBackPressed();
        home.frames(100);
        assertFalse(home.workspace().isEditing());
        assertFalse(home.pages().getPage(0).shaking);
        // Background work is awaited before destroy so that the new layout is written before
        // storage is reset and reloaded.
        AppState.awaitBackgroundWork();
        home.controller.pause().stop().destroy();

        AppState.reset();
        home = new HomeScreen();
        assertEquals(layout, page(0));
        assertEquals(List.of("App I", "App F"), titles(home.item("Folder").getFolderInfo()));
    }
}
