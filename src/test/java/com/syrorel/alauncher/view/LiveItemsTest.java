/*
 * Checks the workspace items that update themselves: notification badges on icons and folders, the
 * boost, weather and battery items, and the smart boost setting. Six apps are installed before
 * each test. State that must be on disk, such as a folder, the enabled badge apps and the listener
 * grant, is written before AppState.reset and a new HomeScreen so that the launcher loads it at
 * start. Weather data comes from a local WeatherServer whose URL is put into LauncherConfig only
 * for the fetch.
 */
package com.syrorel.alauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.syrorel.alauncher.activity.Launcher;
import com.syrorel.alauncher.activity.NotificationSettingActivity;
import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.FolderInfo;
import com.syrorel.alauncher.model.NotificationAppFilter;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.alauncher.model.WeatherManager;
import com.syrorel.alauncher.service.NotificationListenService;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.testing.AppState;
import com.syrorel.testing.Apps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import weatherstub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class LiveItemsTest {

    Application app;
    HomeScreen home;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        for (String label : new String[]{"Mail", "Maps", "Music", "Notes", "Photos", "Camera"}) {
            Apps.install("com.example." + label.toLowerCase(), label);
        }
    }

    @After
    public void tearDown() {
        AppState.awaitBackgroundWork();
    }

    static AppInfo app(String label) {
        // The package is built from the lower-cased label, so app("Mail") looks up
        // com.example.mail with the activity com.example.mail.Main.
        String pkg = "com.example." + label.toLowerCase();
        return AppManager.getInstance().findApp(pkg, pkg + ".Main");
    }

    @Test
    public void notificationsOfEnabledAppsBadgeTheirIconsAndFoldersUntilTheGrantGoes() {
        FolderInfo folder = new FolderInfo();
        folder.title = "Media";
        folder.page = 0;
        folder.position = 0;
        folder.addItem(app("Music"));
        folder.addItem(app("Photos"));
        FolderInfo.saveFolder(app, folder);
        // Only mail and photos are enabled, so the notes notification posted later must leave
        // Notes at 0.
        NotificationAppFilter.getInstance().enable("com.example.mail");
        NotificationAppFilter.getInstance().enable("com.example.photos");
        NotificationAppFilter.getInstance().save();
        String listener = new android.content.ComponentName(app, NotificationListenService.class).flattenToString();
        // Writing the service's component to enabled_notification_listeners grants the listener
        // before the launcher starts.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener);
        AppState.reset();
        home = new HomeScreen();

        NotificationListenService service = Robolectric.setupService(NotificationListenService.class);
        service.onNotificationPosted(AppState.notification("com.example.mail", 1));
        service.onNotificationPosted(AppState.notification("com.example.mail", 2));
        service.onNotificationPosted(AppState.notification("com.example.photos", 1));
        service.onNotificationPosted(AppState.notification("com.example.notes", 1));
        home.frames(50);
        // Two mail posts give a count of 2, while the folder shows 1 from Photos, because Music
        // has no notification.
        assertEquals(2, home.item("Mail").getBadgeCount());
        assertEquals(1, home.item("Media").getBadgeCount());
        assertEquals(0, home.item("Notes").getBadgeCount());
        // RESET_ACTION rebuilds the workspace, so the folder's count must come from the counts
        // stored for its apps.
        app.sendBroadcast(new Intent(Launcher.RESET_ACTION));
        home.frames(50);
        assertEquals("a rebuilt folder reads its apps' stored counts", 1, home.item("Media").getBadgeCount());

        ActivityController<NotificationSettingActivity> settings = Robolectric.buildActivity(NotificationSettingActivity.class).setup();
        // Clearing the grant and cycling the settings screen through pause and resume must clear
        // every badge.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        settings.pause().resume();
        home.frames(50);
        assertEquals(0, home.item("Mail").getBadgeCount());
        assertEquals(0, home.item("Media").getBadgeCount());
    }

    @Test
    public void placedLiveItemsRefreshEverySecondAndSmartBoostFollowsTheBattery() throws Exception {
        WeatherServer server = WeatherServer.start("YOUR_CONSUMER_SECRET");
        String url = LauncherConfig.weatherServiceUrl;
        LauncherConfig.weatherServiceUrl = server.getUrl();
        try {
            WeatherManager.getInstance().fetchWeather(40.0, 3.0);
            // The wait lasts until the fetch has stored weather info, so the server is not stopped
            // too early.
            AppState.waitFor(() -> WeatherManager.getInstance().getWeatherInfo() != null);
        } finally {
            server.stop();
            LauncherConfig.weatherServiceUrl = url;
        }
        // on the first start the boost item is appended, and live at once
        home = new HomeScreen();
        // Weather and battery items are added on page 1, and their titles are read back from
        // mWeatherWidget and mBatteryWidget after a refresh.
        AppInfo weather = new AppInfo();
        weather.itemType = AppInfo.TYPE_WALLPAPER;
        weather.title = weather.packageName = weather.activityName = AppInfo.WALLPAPER_KEY;
        weather.page = 1;
        home.workspace().addItem(weather);
        AppInfo battery = new AppInfo();
        battery.itemType = AppInfo.TYPE_EFFECT;
        battery.title = battery.packageName = battery.activityName = "battery";
        battery.page = 1;
        home.workspace().addItem(battery);

        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1000 of 4000 available means 3000 / 4000 = 75 percent in use, the percent that Boost
        // must show.
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf(am).setMemoryInfo(memory);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // 1100 ms of frames cover a one-second refresh of the live items.
        home.frames(1100);
        assertEquals(75, ((ClockItem) home.item("Boost")).percent);
        assertEquals(WeatherManager.getInstance().getWeatherInfo().tempC + "\u00B0", home.workspace().mWeatherWidget.title);
        assertEquals("80%", home.workspace().mBatteryWidget.title);

        shadowOf(am).setProcesses(java.util.Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.mail", 1, new String[]{"com.example.mail"})));
        // On each resume, smart boost level 3 must kill nothing at 80 percent battery, while level
        // 2 must kill the running mail background process.
        PrefsHelper.putInt(app, LauncherConfig.smartBoost, 3);
        home.controller.pause().resume();
        assertNull("80% is not above 80%", shadowOf(am).getBackgroundPackage());
        PrefsHelper.putInt(app, LauncherConfig.smartBoost, 2);
        home.controller.pause().resume();
        assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
    }
}
