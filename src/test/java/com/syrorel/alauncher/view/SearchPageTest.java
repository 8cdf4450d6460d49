/*
 * Robolectric tests for the search page that a rightward swipe on the workspace brings in. The
 * page shows weather, an ad, an app search and a grid of recent apps. Each test installs six apps
 * and starts a WeatherServer, and its URL replaces the static LauncherConfig.weatherServiceUrl.
 * Because static fields survive from test to test, the original URL is saved when the test
 * instance is built and put back in tearDown. Helpers read views through
 * home.workspace().mSearchPage and take started intents from the launcher's shadow.
 */
package com.syrorel.alauncher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrorel.alauncher.activity.WeatherDetailActivity;
import com.syrorel.alauncher.model.RecentAppRecord;
import com.syrorel.alauncher.model.WeatherManager;
import com.syrorel.ilauncher.LauncherConfig;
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

import weatherstub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class SearchPageTest {

    Application app;
    HomeScreen home;
    WeatherServer server;
    /**
     * Read when the test instance is built, before setUp overwrites the static value.
     */
    String serviceUrl = LauncherConfig.weatherServiceUrl;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        for (String label : new String[]{"Mail", "Maps", "Music", "Notes", "Photos", "Camera"}) {
            Apps.install("com.example." + label.toLowerCase(), label);
        }
        server = WeatherServer.start("YOUR_CONSUMER_SECRET");
        LauncherConfig.weatherServiceUrl = server.getUrl();
        home = new HomeScreen();
    }

    @After
    public void tearDown() {
        // The server is stopped and the URL restored before the launcher's threads are awaited, so
        // later tests see the configured service URL.
        server.stop();
        LauncherConfig.weatherServiceUrl = serviceUrl;
        AppState.awaitBackgroundWork();
    }

    SearchPage search() {
        return home.workspace().mSearchPage;
    }

    void toSearchPage() {
        // A swipe from 100 to 900 over the workspace; the reverse arguments in a later test take
        // the page away again.
        home.swipe(100, 900, 1000);
    }

    String text(int id) {
        return ((TextView) search().findViewById(id)).getText().toString();
    }

    Intent started() {
        return shadowOf(home.launcher()).getNextStartedActivity();
    }

    @Test
    public void swipingRightShowsTheSearchPageWithWeatherAndAds() {
        // Gives the device a location fix. The first tap on the weather frame then leads to a
        // weather fetch, and the test waits until the result is stored.
        AppState.locationFix(52.52, 13.4);
        search().findViewById(R.id.weather_frame).performClick();
        AppState.waitFor(() -> WeatherManager.getInstance().getWeatherInfo() != null);
        toSearchPage();
        // With the search page shown, the slidable layer sits at scroll position 0.
        assertEquals(0, home.workspace().mSlidableLayer.getScrollX());
        assertTrue(home.workspace().mSearchShown);
        // The city line shows the coordinates to two decimals, so 13.4 appears as 13.40.
        assertEquals("52.52, 13.40", text(R.id.weather_city));
        assertEquals(WeatherManager.getInstance().getWeatherInfo().tempC + "\u00B0", text(R.id.weather_temp));
        assertEquals(View.VISIBLE, search().findViewById(R.id.ad_frame).getVisibility());

        search().findViewById(R.id.weather_frame).performClick();
        // Once weather is loaded, the same frame opens the detail screen.
        assertEquals(WeatherDetailActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void typingListsMatchingAppsWithTheirButtonsAndAWebSearch() {
        toSearchPage();
        ((EditText) search().findViewById(R.id.search_text)).setText("ma");
        ViewGroup list = search().findViewById(R.id.app_list);
        // Mail, a divider, Maps
        assertEquals(3, list.getChildCount());
        assertEquals(View.VISIBLE, search().findViewById(R.id.search_content).getVisibility());
        View mail = list.getChildAt(0);
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.title)).getText().toString());

        mail.performClick();
        // Tapping the row starts the app itself, while its two buttons open that package's details
        // page and its uninstall screen.
        assertEquals("com.example.mail", started().getComponent().getPackageName());
        mail.findViewById(R.id.info_btn).performClick();
        Intent info = started();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        assertEquals("package:com.example.mail", info.getDataString());
        mail.findViewById(R.id.delete_btn).performClick();
        Intent delete = started();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.mail", delete.getDataString());

        search().findViewById(R.id.web_search_bar).performClick();
        Intent web = started();
        assertEquals(Intent.ACTION_SEARCH, web.getAction());
        assertEquals("ma", web.getStringExtra(SearchManager.QUERY));
        // with no app to search the web, the tap opens nothing
        shadowOf(app).checkActivities(true);
        search().findViewById(R.id.web_search_bar).performClick();

        search().findViewById(R.id.btn_clear).performClick();
        // Clearing the text swaps the result list back for the widgets.
        assertEquals(View.VISIBLE, search().findViewById(R.id.widget_content).getVisibility());
        assertEquals(View.GONE, search().findViewById(R.id.search_content).getVisibility());
    }

    @Test
    public void recentAppsAreTheLastLaunchedAndLeavingResetsTheSearch() {
        // Six launches in a row, with Mail last, so Mail should be the most recent.
        for (String label : new String[]{"Camera", "Photos", "Notes", "Music", "Maps", "Mail"}) {
            home.tap(home.item(label));
        }
        // Pause and resume, so that the search page builds its grid from the recorded launches.
        home.controller.pause().resume();
        toSearchPage();
        ViewGroup grid = search().findViewById(R.id.recent_app_grid);
        // Gives the grid's ad time to arrive before the cells are counted.
        home.frames(300);
        // four cells, the ad in the fourth
        assertEquals(4, grid.getChildCount());
        // Most recent first: Mail, then Maps.
        assertEquals("Mail", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Maps", ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Advertiser", ((TextView) grid.getChildAt(3).findViewById(R.id.title)).getText().toString());
        search().findViewById(R.id.recent_app_showmore).performClick();
        // Show more brings the grid to seven cells, the six apps plus the ad, and relabels the
        // button.
        assertEquals(7, grid.getChildCount());
        assertEquals(app.getString(R.string.show_less), text(R.id.recent_app_showmore));

        ((EditText) search().findViewById(R.id.search_text)).setText("no");
        home.swipe(900, 100, 1000);
        assertFalse(home.workspace().mSearchShown);
        // Leaving the page clears the typed query and shows the widgets again. The launch record
        // still lists Mail as most recent.
        assertEquals("", text(R.id.search_text));
        assertEquals(View.VISIBLE, search().findViewById(R.id.widget_content).getVisibility());
        assertEquals("com.example.mail", RecentAppRecord.getRecentApps(app, 1).get(0).packageName);
    }
}
