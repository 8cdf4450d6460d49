/*
 * Test driver that starts the Launcher from a home intent and feeds its WorkSpace synthetic
 * MotionEvents. It advances time with AppState.frames, so timed gestures such as long presses,
 * hover folders and page turns can fire. touch records the press time and the last point; moveTo,
 * dragTo, release, tap and swipe build on that state, so a drag must follow a longPress on the
 * same HomeScreen. Lookups walk the page and dock item lists by title, and the position helpers
 * turn cell and icon rectangles into window points.
 */
package com.syrorel.alauncher.view;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syrorel.alauncher.activity.Launcher;
import com.syrorel.alauncher.model.LauncherData;
import com.syrorel.ilauncherhd.R;
import com.syrorel.testing.AppState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the Launcher as Android starts a home activity and drives its WorkSpace with touch
 * events, as a finger would.
 */
class HomeScreen {

    /**
     * Kept so that tests can pause, stop and destroy the activity before a reload.
     */
    final ActivityController<Launcher> controller;
    /**
     * Shared by every event of one gesture: only ACTION_DOWN resets it, so MOVE and UP events
     * report the time the press began.
     */
    long downTime;
    /**
     * The last finger position, from which dragTo and release continue.
     */
    float lastX;
    float lastY;

    HomeScreen() {
        // setup runs the activity through create, start, resume and visible, so its views exist
        // before the first lookup.
        controller = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        // the home screen saves its first layout in the background
        AppState.awaitBackgroundWork();
    }

    Launcher launcher() {
        return controller.get();
    }

    WorkSpace workspace() {
        return launcher().findViewById(R.id.workspace);
    }

    PageContainer pages() {
        return workspace().mPageContainer;
    }

    BottomBar dock() {
        return workspace().mBottomBar;
    }

    /** Draws frames for the given milliseconds, running what falls due meanwhile. */
    void frames(long ms) {
        AppState.frames(launcher().getWindow().getDecorView(), Duration.ofMillis(ms));
    }

    AppIconHost item(String title) {
        // Pages are searched before the dock, so with duplicate titles a page item wins, and null
        // means that no item has the title.
        List<AppIconHost> all = new ArrayList<>(pages().getItemList());
        all.addAll(dock().getItemList());
        for (AppIconHost item : all) {
            if (title.equals(item.title)) {
                return item;
            }
        }
        return null;
    }

    static List<String> titles(List<AppIconHost> items) {
        List<String> titles = new ArrayList<>();
        for (AppIconHost item : items) {
            titles.add(item.title);
        }
        return titles;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        lastX = x;
        lastY = y;
        // The event is built with meta state 0 and recycled after dispatch, since MotionEvent
        // instances come from a shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        workspace().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Moves the finger to x, y in steps of 16 ms, then rests there so hovering counts. */
    void moveTo(float fromX, float fromY, float x, float y) {
        // The finger moves in ten steps of a tenth of the distance each; from x 100 to 300, for
        // example, the points are 120, 140 and so on up to 300.
        for (int i = 1; i <= 10; i++) {
            frames(16);
            touch(MotionEvent.ACTION_MOVE, fromX + (x - fromX) * i / 10, fromY + (y - fromY) * i / 10);
        }
        frames(16);
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    /** Holds the item past both long-press stages, into edit mode with the item dragged. */
    void longPress(AppIconHost item) {
        Rect icon = item.getIconRect();
        touch(MotionEvent.ACTION_DOWN, icon.exactCenterX(), icon.exactCenterY());
        // 1700 ms passes both long-press stages, while openMenu's 800 ms lifts the finger after
        // only the first.
        frames(1700);
    }

    /** Presses the item past the first long-press stage and lifts: its menu stays open. */
    void openMenu(AppIconHost item) {
        Rect icon = item.getIconRect();
        touch(MotionEvent.ACTION_DOWN, icon.exactCenterX(), icon.exactCenterY());
        frames(800);
        touch(MotionEvent.ACTION_UP, icon.exactCenterX(), icon.exactCenterY());
        frames(400);
    }

    /** The long-press menu's rows, after its title and divider rows. */
    android.widget.LinearLayout menu() {
        Touch3DLayer layer = workspace().mTouch3DLayer;
        // Child 1 of the touch layer is the row layout; with fewer children no menu is open, and
        // null comes back.
        return layer.getChildCount() > 1 ? (android.widget.LinearLayout) layer.getChildAt(1) : null;
    }

    /** Taps the menu row with that label and lets the menu close. */
    void choose(String label) {
        android.widget.LinearLayout menu = menu();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // A row matches only when it is a ViewGroup whose second child is a TextView with
            // exactly that label, so other rows are skipped.
            if (row instanceof android.view.ViewGroup && ((android.view.ViewGroup) row).getChildAt(1) instanceof android.widget.TextView
                    && label.equals(((android.widget.TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText().toString())) {
                int[] at = new int[2];
                row.getLocationInWindow(at);
                // The row's window location plus half its size gives its centre, which is the
                // point that gets tapped.
                tap(at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f);
                frames(1000);
                return;
            }
        }
        // Reaching this line means no row carried the label, so the test fails.
        throw new AssertionError("no row " + label);
    }

    /** Moves the dragged item's centre to x, y and rests there for the given milliseconds. */
    void dragTo(float x, float y, long holdMs) {
        Rect bounds = workspace().mDragItem.getBounds();
        // The finger moves by the gap between the target and the dragged item's centre: with the
        // finger at 140, the item centre at 150 and a target of 300, the finger goes to 140 + 300
        // - 150 = 290.
        moveTo(lastX, lastY, lastX + x - bounds.exactCenterX(), lastY + y - bounds.exactCenterY());
        frames(holdMs);
    }

    void release() {
        touch(MotionEvent.ACTION_UP, lastX, lastY);
        // 400 ms of frames let the drop complete before tests read the item lists.
        frames(400);
    }

    /** A point of the item's cell in the window, below its icon. */
    static float[] belowIcon(AppIconHost item) {
        int[] origin = new int[2];
        item.getPage().getLocationInWindow(origin);
        // 20 px above the cell's bottom is below the icon; tests use this point to reorder items,
        // and iconCentre to make folders.
        return new float[]{origin[0] + item.cellBounds.exactCenterX(), origin[1] + item.cellBounds.bottom - 20};
    }

    static float[] iconCentre(AppIconHost item) {
        Rect icon = item.getIconRect();
        return new float[]{icon.exactCenterX(), icon.exactCenterY()};
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 50 ms between down and up stays far short of the long-press stages, so this counts as a
        // tap.
        frames(50);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(50);
    }

    void tap(AppIconHost item) {
        Rect icon = item.getIconRect();
        tap(icon.exactCenterX(), icon.exactCenterY());
    }

    void swipe(float fromX, float toX, float y) {
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        for (int i = 1; i <= 10; i++) {
            frames(16);
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
        }
        touch(MotionEvent.ACTION_UP, toX, y);
        // The finger lifts at toX, and 1200 ms of frames follow before the caller checks the
        // focused page.
        frames(1200);
    }

    /** Waits for the workspace's background save to write rows for every item. */
    static void waitForSavedItems(int count) {
        AppState.waitFor(() -> {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(LauncherData.APP_INFO_URI,
                    null, "page!=-1", null, null);
            int n = c.getCount();
            c.close();
            // The cursor is closed on every poll, and the wait ends once the count reaches the
            // target.
            return n >= count;
        });
    }
}
