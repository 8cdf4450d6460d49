/*
 * Robolectric tests for the launcher's long-press menu, driven through the HomeScreen helper. Each
 * test opens the menu on a workspace item and picks a row by its label. It then reads back the
 * Intent the launcher activity started, using Robolectric's shadow. Some tests pass that intent on
 * to a second activity built with Robolectric, such as SingleSelectActivity or EditIconActivity,
 * and check what it stored. setUp clears process-wide static state before it installs apps and
 * builds the HomeScreen. tearDown waits for the launcher's own threads so that none of them
 * outlive the test.
 */
package com.syrorel.alauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrorel.alauncher.activity.EditIconActivity;
import com.syrorel.alauncher.activity.HiddenAppsActivity;
import com.syrorel.alauncher.activity.SingleSelectActivity;
import com.syrorel.alauncher.activity.WallpaperSettingActivity;
import com.syrorel.alauncher.model.LauncherData;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.alauncher.model.ThemeManager;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncherhd.R;
import com.syrorel.testing.AppState;
import com.syrorel.testing.Apps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCallLogCalls;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class MenuTest {

    Application app;
    HomeScreen home;

    @Before
    public void setUp() {
        // This must run first: statics left by an earlier test's Application would otherwise carry
        // singletons, caches and ad state into this one.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // The four apps whose menus the tests open; Clock, Calendar and Phone each bring their own
        // action row, as the tests below expect.
        Apps.install("com.android.deskclock", "Clock");
        Apps.install("com.android.calendar", "Calendar");
        Apps.install("com.android.dialer", "Phone");
        Apps.install("com.example.mail", "Mail");
        home = new HomeScreen();
    }

    @After
    public void tearDown() {
        AppState.awaitBackgroundWork();
    }

    /**
     * Collects the visible label of every menu row, in order; rows() returns an empty list for an
     * empty menu.
     */
    List<String> rows() {
        List<String> labels = new ArrayList<>();
        ViewGroup menu = home.menu();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // Only ViewGroup children count as rows; any other child is skipped, so it adds no
            // entry to the list.
            if (row instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) row;
                // A row's label is its last child, and the cast assumes that child is a TextView;
                // anything else ends the test with a ClassCastException.
                labels.add(((TextView) group.getChildAt(group.getChildCount() - 1)).getText().toString());
            }
        }
        return labels;
    }

    /**
     * getNextStartedActivity removes the intent it returns from the queue, so each call consumes
     * one start and returns null when none is left.
     */
    Intent started() {
        return shadowOf(home.launcher()).getNextStartedActivity();
    }

    @Test
    public void theMenuShowsTheItemsRowsAndClosesOnATapOutsideOrBack() {
        home.openMenu(home.item("Clock"));
        // Opening the menu shows the 3D touch layer, and both ways of closing it must hide that
        // layer again.
        assertEquals(View.VISIBLE, home.workspace().mTouch3DLayer.getVisibility());
        assertEquals(List.of("Clock", "Set alarm", "Edit icon"), rows());
        // (20, 20) lies outside the menu; the frames that follow let the close run to its end
        // before the check.
        home.tap(20, 20);
        home.frames(1000);
        assertEquals(View.GONE, home.workspace().mTouch3DLayer.getVisibility());

        home.openMenu(home.item("Calendar"));
        assertEquals(List.of("Calendar", "New event", "Edit icon"), rows());
        home.launcher().onBackPressed();
        home.frames(1000);
        assertEquals(View.GONE, home.workspace().mTouch3DLayer.getVisibility());
        assertTrue(!home.workspace().isIn3DTouchMode());
    }

    @Test
    public void callRowCallsTheLastNumber() {
        // The Phone row's label and its tel: data both come from the last outgoing call number set
        // here.
        ShadowCallLogCalls.setLastOutgoingCall("555-0100");
        home.openMenu(home.item("Phone"));
        home.choose("Call 555-0100");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
    }

    @Test
    public void alarmRowSetsAnAlarm() {
        home.openMenu(home.item("Clock"));
        home.choose("Set alarm");
        assertEquals(AlarmClock.ACTION_SET_ALARM, started().getAction());
    }

    @Test
    public void eventRowInsertsAnEvent() {
        home.openMenu(home.item("Calendar"));
        home.choose("New event");
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());

        // with no app to take the new event, the row opens nothing
        shadowOf(app).checkActivities(true);
        home.openMenu(home.item("Calendar"));
        home.choose("New event");
    }

    @Test
    public void smartBoostRowStoresTheChoiceTheWorkspaceApplies() {
        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        // A running process for the Mail app gives the workspace a background package to act on.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.example.mail", 1, new String[]{"com.example.mail"});
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // reloaded, the boost item has its stored cell and is the workspace's boost widget
        app.sendBroadcast(new Intent(com.syrorel.alauncher.activity.Launcher.RESET_ACTION));
        // Lets the reload that the RESET_ACTION broadcast triggers take effect before the Boost
        // item is looked up.
        home.frames(100);
        home.openMenu(home.item("Boost"));
        home.choose(app.getString(R.string.setting_smart_boost));
        // The setting row's started intent is handed to a real SingleSelectActivity, so the option
        // list is the one the launcher builds.
        SingleSelectActivity picker = Robolectric.buildActivity(SingleSelectActivity.class, started()).setup().get();
        ((ViewGroup) picker.findViewById(R.id.list)).getChildAt(5 * 2).performClick();
        // The test takes child 10 (5 * 2) to be option 5, and the stored smartBoost preference
        // must read 5.
        assertEquals(5, PrefsHelper.getInt(app, LauncherConfig.smartBoost, 0));

        // Pause and resume make the workspace apply the stored choice; the expected result is that
        // the running Mail process is the package the ActivityManager shadow records for
        // background work.
        home.controller.pause().resume();
        assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void settingsRowsOpenTheirScreensAndRestart() {
        home.openMenu(home.item("Settings"));
        home.choose(app.getString(R.string.hidden_apps));
        Intent hidden = started();
        assertEquals(HiddenAppsActivity.class.getName(), hidden.getComponent().getClassName());
        // Both settings screens are opened with the from3dtouch extra set to true.
        assertTrue(hidden.getBooleanExtra("from3dtouch", false));

        home.openMenu(home.item("Settings"));
        home.choose(app.getString(R.string.wallpaper));
        Intent wallpaper = started();
        assertEquals(WallpaperSettingActivity.class.getName(), wallpaper.getComponent().getClassName());
        assertTrue(wallpaper.getBooleanExtra("from3dtouch", false));

        WorkSpace before = home.workspace();
        home.openMenu(home.item("Settings"));
        home.choose(app.getString(R.string.reboot_launcher));
        // Choosing the restart row must replace the workspace with a new instance, not reuse the
        // one held in before.
        assertNotSame("the home screen was built again", before, home.workspace());
    }

    @Test
    public void editIconRowMakesANewIconForTheHomeScreen() throws Exception {
        // The item is kept so that its icon field can be checked after the editor applies.
        AppIconHost mail = home.item("Mail");
        home.openMenu(mail);
        home.choose(app.getString(R.string.menu_edit_icon));
        EditIconActivity editor = Robolectric.buildActivity(EditIconActivity.class, started()).setup().get();

        editor.findViewById(R.id.choose_shap).performClick();
        // The shape picker is the intent the editor started, built as its own activity; child 4 (2
        // * 2) is the option the test chooses.
        SingleSelectActivity shapes = Robolectric.buildActivity(SingleSelectActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        ((ViewGroup) shapes.findViewById(R.id.list)).getChildAt(2 * 2).performClick();
        editor.findViewById(R.id.set_default_icon).performClick();
        editor.findViewById(R.id.choose_icon).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 40x40 PNG written to the cache directory is returned as the picked image, just as a
        // gallery app would return a file Uri.
        File picture = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Bitmap preview = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) editor.findViewById(R.id.icon)).getDrawable()).getBitmap();

        editor.findViewById(R.id.apply_btn).performClick();
        assertTrue(editor.isFinishing());
        // assertSame requires the item to hold the very Bitmap the editor showed, not an equal
        // copy.
        assertSame(preview, mail.icon);
        // Exactly one user icon row must exist for the package once apply has run.
        Cursor icons = app.getContentResolver().query(LauncherData.USER_ICON_URI, null, "package='com.example.mail'", null, null);
        assertEquals(1, icons.getCount());
        icons.close();
    }

    @Test
    public void applyingAtOnceSavesThePreviewAndAnEditorWithoutItsAppCloses() {
        AppIconHost mail = home.item("Mail");
        home.openMenu(mail);
        home.choose(app.getString(R.string.menu_edit_icon));
        EditIconActivity editor = Robolectric.buildActivity(EditIconActivity.class, started()).setup().get();
        Bitmap preview = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) editor.findViewById(R.id.icon)).getDrawable()).getBitmap();
        // Applying with no changes must still hand the current preview to the item.
        editor.findViewById(R.id.apply_btn).performClick();
        assertSame(preview, mail.icon);

        // as after the process was restarted under the image picker
        AppState.reset("com.syrorel.alauncher.activity.EditIconActivity.hostView");
        assertTrue(Robolectric.buildActivity(EditIconActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theMenuHasTheThemesColours() {
        PrefsHelper.putString(app, LauncherConfig.curTheme, "dark");
        // The ThemeManager singleton is cleared so that the next getInstance reads the theme
        // stored just above.
        AppState.reset("com.syrorel.alauncher.model.ThemeManager.instance");
        home.openMenu(home.item("Mail"));
        ViewGroup menu = home.menu();
        assertEquals(0xF0303030, ((ShapeDrawable) menu.getBackground()).getPaint().getColor());
        // The last menu row's second child is the text whose colour comes from the theme.
        TextView row = (TextView) ((ViewGroup) menu.getChildAt(menu.getChildCount() - 1)).getChildAt(1);
        assertEquals(0xFFFFFFFF, row.getCurrentTextColor());
        assertEquals(ThemeManager.getInstance().getTextColor(), "#FFFFFFFF");
    }
}
