/*
 * Runs the settings screens under Robolectric and follows each choice from the tapped row to where
 * the launcher reads it. Preference and personalization rows open SingleSelectActivity pickers.
 * The hidden-app and wallpaper screens start further activities, and the notification settings
 * feed badge counts. The helpers click a row and take the intent it started, or build the picker
 * from that intent and tap an entry; resetSent looks for the launcher's reset broadcast.
 * AppState.reset before each test keeps stored choices from one test out of the next.
 */
package com.syrorel.alauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.BadgeStore;
import com.syrorel.alauncher.model.HiddenAppManager;
import com.syrorel.alauncher.model.NotificationAppFilter;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.alauncher.model.ThemeManager;
import com.syrorel.alauncher.model.TransitionEffect;
import com.syrorel.alauncher.service.NotificationListenService;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.WallpaperBackground;
import com.syrorel.ilauncherhd.R;
import com.syrorel.testing.AppState;
import com.syrorel.testing.Apps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    Application app;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a row of the opener and returns the screen it starts. */
    static Intent open(Activity opener, int row) {
        opener.findViewById(row).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click's intent is read
        // once, in click order.
        return shadowOf(opener).getNextStartedActivity();
    }

    static String opened(Activity opener, int row) {
        // getComponent is null for an implicit intent, so this suits only rows that name their
        // screen class.
        return open(opener, row).getComponent().getClassName();
    }

    /** Opens the picker from a row and taps its entry at index. */
    static void pick(Activity opener, int row, int index) {
        // Built from the intent the row started, so the picker shows that row's choices.
        SingleSelectActivity picker = Robolectric.buildActivity(SingleSelectActivity.class, open(opener, row)).setup().get();
        ViewGroup list = picker.findViewById(R.id.list);
        // rows are separated by dividers
        list.getChildAt(index * 2).performClick();
        // Tapping an entry closes the picker.
        assertTrue(picker.isFinishing());
    }

    boolean resetSent() {
        // Searches every broadcast sent so far in the test, so a reset from an earlier step also
        // counts; clear the list first to test one step alone.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Launcher.RESET_ACTION.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void preferenceRowsOpenTheirScreensAndStoreTheChoices() {
        // The controller is kept so that pause and resume can make the screen reread stored
        // values.
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceActivity prefs = controller.get();
        // Each opened call clicks a row and uses up its started intent.
        assertEquals(HiddenAppsActivity.class.getName(), opened(prefs, R.id.hidden_apps));
        assertEquals(WallpaperSettingActivity.class.getName(), opened(prefs, R.id.wallpaper));
        assertEquals(PersonalizationActivity.class.getName(), opened(prefs, R.id.personalization));
        assertEquals(NotificationSettingActivity.class.getName(), opened(prefs, R.id.notification_setting));

        // Entry 1 of the theme picker is the dark theme, stored as "dark" and applied to
        // ThemeManager straight away.
        pick(prefs, R.id.theme, 1);
        assertEquals("dark", PrefsHelper.getString(app, LauncherConfig.curTheme, null));
        assertEquals("#F0303030", ThemeManager.getInstance().getBackgroundColor());
        // Entry 3 of smart boost is the 80 setting, and entry 1 of the ad picker is the second ad
        // choice; both are checked after resume.
        pick(prefs, R.id.smart_boost, 3);
        pick(prefs, R.id.ad_settings, 1);
        // Pause and resume make the screen refresh its value labels from storage.
        controller.pause().resume();
        assertEquals("Dark", text(prefs, R.id.theme_value));
        assertEquals(app.getString(R.string.smart_boost_80), text(prefs, R.id.smart_boost_type));
        assertEquals(app.getString(R.string.setting_ad_2), text(prefs, R.id.current_ad_settings));

        // Rebooting the launcher sends the reset broadcast and closes the settings screen.
        prefs.findViewById(R.id.reboot_launcher).performClick();
        assertTrue(resetSent());
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void personalizationStoresEachSettingWhereTheLauncherReadsIt() {
        PersonalizationActivity screen = Robolectric.buildActivity(PersonalizationActivity.class).setup().get();
        // Entry 2 of the row picker gives 6 rows, and changing the grid sends a reset.
        pick(screen, R.id.page_app_row, 2);
        assertEquals(6, ScreenDimens.getPageRows());
        assertTrue(resetSent());
        // Entry 1 of both column pickers gives 5 columns.
        pick(screen, R.id.page_app_column, 1);
        pick(screen, R.id.dock_app_column, 1);
        assertEquals(5, ScreenDimens.getDockColumns());
        // Effects are indexed by their constant, so EFFECT_CUBE is also its picker entry.
        pick(screen, R.id.effects, TransitionEffect.EFFECT_CUBE);
        pick(screen, R.id.text_color, 1);
        pick(screen, R.id.dock_bg, 1);
        // Icon width before the change; entry 4, shown as L, scales it to 110 percent.
        int normal = ScreenDimens.getScaledIconWidth();
        pick(screen, R.id.icon_size, 4);
        // Integer arithmetic, e.g. a width of 97 gives 10670/100 = 106.
        assertEquals(normal * 110 / 100, ScreenDimens.getScaledIconWidth());
        // Entry 0 of the text size picker is XXS.
        pick(screen, R.id.text_size, 0);
        ((CheckBox) screen.findViewById(R.id.round_corners_checkbox)).setChecked(true);
        // Checking round corners turns on the wallpaper background at once.
        assertTrue(WallpaperBackground.getInstance().isEnabled());
        ((CheckBox) screen.findViewById(R.id.dock_label_checkbox)).setChecked(true);

        // A fresh activity must show every choice read back from storage, not state left in the
        // first screen.
        screen = Robolectric.buildActivity(PersonalizationActivity.class).setup().get();
        assertEquals("6", text(screen, R.id.page_app_row_value));
        assertEquals("5", text(screen, R.id.page_app_column_value));
        assertEquals(app.getString(R.string.effects_cube), text(screen, R.id.effects_value));
        assertEquals(app.getString(R.string.setting_text_color_black), text(screen, R.id.text_color_value));
        assertEquals(app.getString(R.string.setting_dock_bg_transparent), text(screen, R.id.text_dock_bg_value));
        assertEquals("L", text(screen, R.id.icon_size_value));
        assertEquals("XXS", text(screen, R.id.text_size_value));
        assertTrue(((CheckBox) screen.findViewById(R.id.dock_label_checkbox)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.round_corners_checkbox)).isChecked());

        CheckBox hideNavigation = screen.findViewById(R.id.hide_navi_checkbox);
        hideNavigation.setChecked(true);
        // The list is cleared after checking, so the reset found next can only come from
        // unchecking.
        shadowOf(app).clearBroadcastIntents();
        hideNavigation.setChecked(false);
        assertTrue("unchecking again resets the launcher too", resetSent());
    }

    @Test
    public void singleSelectShowsEachKindOfListAndReportsTheTappedRow() {
        // Collects the index each picker reports; the third picker is closed with back, so only
        // two values arrive.
        final List<Integer> picked = new ArrayList<>();
        SingleSelectActivity.ItemSelectListener listener = new SingleSelectActivity.ItemSelectListener() {
            public void onItemSelected(int index) {
                picked.add(index);
            }
        };
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        String[] items = {"a", "b", "c"};

        // Icons for a and c but 0 for b, with selected index 7 past the three items.
        SingleSelectActivity.startSingleSelectWithIcons(parent, "T", "D", items, new int[]{R.drawable.shape_2, 0, R.drawable.shape_2}, 7, listener);
        // Built with no intent, so what it shows comes from the start call above rather than from
        // intent extras.
        SingleSelectActivity select = Robolectric.buildActivity(SingleSelectActivity.class).setup().get();
        ViewGroup list = select.findViewById(R.id.list);
        // Three rows and two dividers, with rows at children 0, 2 and 4.
        assertEquals(5, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.icon).getVisibility());
        // An icon resource of 0 hides the icon view.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.icon).getVisibility());
        assertEquals("an index past the list checks no row", View.INVISIBLE, list.getChildAt(4).findViewById(R.id.selected_icon).getVisibility());
        // The third row reports index 2, the first value in picked.
        list.getChildAt(4).performClick();

        // Subtitles only for a, with index 1 selected.
        SingleSelectActivity.startSingleSelectWithSubtitles(parent, "T", null, items, new String[]{"first", null, null}, 1, listener);
        select = Robolectric.buildActivity(SingleSelectActivity.class).setup().get();
        list = select.findViewById(R.id.list);
        assertEquals("first", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        // A null subtitle hides the description view.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.description).getVisibility());
        // Child 2 is row index 1, the second value in picked.
        list.getChildAt(2).performClick();

        SingleSelectActivity.startSingleSelect(parent, "T", null, items, 0, listener);
        select = Robolectric.buildActivity(SingleSelectActivity.class).setup().get();
        assertEquals(View.GONE, ((ViewGroup) select.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.icon).getVisibility());
        // Back closes the picker without reporting anything.
        select.onBackPressed();
        assertTrue(select.isFinishing());
        assertEquals(List.of(2, 1), picked);
    }

    @Test
    public void wallpaperScreensListPickersAndSetAPicture() {
        // An installed app that handles ACTION_SET_WALLPAPER joins the built-in featured picker in
        // the list.
        Apps.install("com.example.walls", "Walls");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName("com.example.walls", "com.example.walls.Main"),
                new android.content.IntentFilter(Intent.ACTION_SET_WALLPAPER));
        WallpaperSettingActivity settings = Robolectric.buildActivity(WallpaperSettingActivity.class).setup().get();
        ViewGroup pickers = settings.findViewById(R.id.other_wallpapers);
        // two pickers and a divider
        assertEquals(3, pickers.getChildCount());
        List<String> opened = new ArrayList<>();
        // i takes 0 and 2 and skips the divider at 1; the order of the pickers is not assumed,
        // hence contains.
        for (int i = 0; i < 3; i += 2) {
            pickers.getChildAt(i).performClick();
            opened.add(shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(opened.contains(FeaturedWallpaperActivity.class.getName()));
        assertTrue(opened.contains("com.example.walls.Main"));

        FeaturedWallpaperActivity featured = Robolectric.buildActivity(FeaturedWallpaperActivity.class).setup().get();
        ViewGroup grid = featured.findViewById(R.id.grid);
        // The first grid cell opens the detail screen for the first featured picture.
        grid.getChildAt(0).findViewById(R.id.pic).performClick();
        Intent detail = shadowOf(featured).getNextStartedActivity();
        assertEquals(R.drawable.featured_wallpaper_1, detail.getIntExtra(WallpaperDetailActivity.EXTRA_PIC_RES, 0));

        WallpaperDetailActivity picture = Robolectric.buildActivity(WallpaperDetailActivity.class, detail).setup().get();
        // Setting the picture writes a system wallpaper file through WallpaperManager.
        picture.findViewById(R.id.set_wallpaper_btn).performClick();
        assertTrue(WallpaperManager.getInstance(app).getWallpaperFile(WallpaperManager.FLAG_SYSTEM) != null);
        // Without the picture extra, the detail screen finishes.
        assertTrue(Robolectric.buildActivity(WallpaperDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void hiddenAppsAreListedShownAgainAndAdded() {
        Apps.install("com.example.mail", "Mail");
        Apps.install("com.example.maps", "Maps");
        // Hides Mail before the screen opens, so it is the only listed app.
        HiddenAppManager.getInstance().addHiddenApp(AppManager.getInstance().findApp("com.example.mail", "com.example.mail.Main"));

        ActivityController<HiddenAppsActivity> controller = Robolectric.buildActivity(HiddenAppsActivity.class).setup();
        HiddenAppsActivity hidden = controller.get();
        ListView list = hidden.findViewById(R.id.list);
        // Builds row 0 straight from the adapter instead of waiting for the list to lay out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mail", ((TextView) row.findViewById(R.id.app_title)).getText().toString());
        row.findViewById(R.id.cancel_btn).performClick();
        // Showing the app again completes through main-looper work, so the looper is idled before
        // counting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.empty_text).getVisibility());

        // The add button opens the chooser of apps to hide.
        Intent select = open(hidden, R.id.add_btn);
        SelectHiddenAppActivity chooser = Robolectric.buildActivity(SelectHiddenAppActivity.class, select).setup().get();
        // The chooser's list has no id and is found as the first child of the content view.
        ListView apps = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        int maps = -1;
        // Adapter items are plain titles, so Maps is found by its label.
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if ("Maps".equals(apps.getAdapter().getItem(i))) {
                maps = i;
            }
        }
        apps.performItemClick(null, maps, 0);
        assertTrue(chooser.isFinishing());
        // Once hidden, findApp no longer returns Maps, and the launcher is told to reset.
        assertNull(AppManager.getInstance().findApp("com.example.maps", "com.example.maps.Main"));
        assertTrue(resetSent());

        // Resuming reloads the hidden list, which now holds Maps.
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void guidingServiceStopsWhenTheGuideIsOver() throws InterruptedException {
        // Resets GuidingState so this test does not inherit an earlier guide.
        com.syrorel.alauncher.view.GuidingState.reset();
        com.syrorel.alauncher.service.GuidingService service =
                Robolectric.buildService(com.syrorel.alauncher.service.GuidingService.class).create().startCommand(0, 1).get();
        // The service's work runs off the main thread, so real time is given for it to stop
        // itself.
        Thread.sleep(300);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Called directly because the test drives the service lifecycle; afterwards the guide is
        // no longer active.
        service.onDestroy();
        assertFalse(com.syrorel.alauncher.view.GuidingState.isActive());
    }

    @Test
    public void notificationSettingFollowsTheGrantAndEnabledAppsGetBadges() {
        Apps.install("com.example.mail", "Mail");
        ActivityController<NotificationSettingActivity> controller = Robolectric.buildActivity(NotificationSettingActivity.class).setup();
        NotificationSettingActivity screen = controller.get();
        // With no listener access granted, the box is unchecked and the app list hidden.
        assertFalse(((CheckBox) screen.findViewById(R.id.set_notification_checkbox)).isChecked());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.app_list_frame).getVisibility());

        // Access is granted by listing NotificationListenService, as a flattened component name,
        // in the secure setting.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new android.content.ComponentName(app, NotificationListenService.class).flattenToString());
        // Resuming rereads the grant.
        controller.pause().resume();
        assertTrue(((CheckBox) screen.findViewById(R.id.set_notification_checkbox)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_list_frame).getVisibility());

        ListView list = screen.findViewById(R.id.list);
        // Finds Mail's row by title and checks it, which enables badges for Mail.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("Mail".equals(((TextView) row.findViewById(R.id.app_title)).getText().toString())) {
                ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
            }
        }
        // Destroying the screen and resetting AppState shows the choice was stored, not only held
        // by the screen.
        controller.pause().stop().destroy();
        AppState.reset();
        assertTrue(NotificationAppFilter.getInstance().isEnabled("com.example.mail"));

        NotificationListenService listener = Robolectric.setupService(NotificationListenService.class);
        // Two posts for Mail count 2, while Maps is not enabled and stays at 0.
        listener.onNotificationPosted(AppState.notification("com.example.mail", 1));
        listener.onNotificationPosted(AppState.notification("com.example.mail", 2));
        listener.onNotificationPosted(AppState.notification("com.example.maps", 1));
        assertEquals(2, BadgeStore.getInstance().getBadgeCount("com.example.mail"));
        assertEquals(0, BadgeStore.getInstance().getBadgeCount("com.example.maps"));
        // Removing one notification drops Mail to 1.
        listener.onNotificationRemoved(AppState.notification("com.example.mail", 1));
        assertEquals(1, BadgeStore.getInstance().getBadgeCount("com.example.mail"));
        // The last broadcast is the refresh sent for that removal, and it carries the new count.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(NotificationListenService.ACTION_REFRESH_BADGE, refresh.getAction());
        assertEquals(1, refresh.getIntExtra(NotificationListenService.EXTRA_COUNT, -1));
    }

}
