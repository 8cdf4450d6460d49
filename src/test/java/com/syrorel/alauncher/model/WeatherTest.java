/*
 * Tests WeatherManager against a local WeatherServer stub that accepts only requests made with the
 * right secret. serve() starts the stub and points the static LauncherConfig.weatherServiceUrl at
 * it. tearDown puts the URL back, stops the server and waits for background work, so a late reply
 * cannot reach the next test. Fetches run in the background: tests poll with AppState.waitFor when
 * a result is expected, and sleep then idle when none is. setUp grants location permission and
 * turns on the network provider so updateWeather can obtain a fix.
 */
package com.syrorel.alauncher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrorel.alauncher.activity.WeatherDetailActivity;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncherhd.R;
import com.syrorel.testing.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import weatherstub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Requests made with this secret pass the stub's check; a server started with any other secret
     * returns no weather.
     */
    static final String SECRET = "YOUR_CONSUMER_SECRET";

    Application app;
    WeatherServer server;
    /**
     * The static URL is saved when the test object is built, because serve overwrites a field
     * shared by every test.
     */
    String serviceUrl = LauncherConfig.weatherServiceUrl;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        LauncherConfig.weatherServiceUrl = serviceUrl;
        if (server != null) {
            server.stop();
        }
        AppState.awaitBackgroundWork();
    }

    void serve(String secret) throws Exception {
        server = WeatherServer.start(secret);
        LauncherConfig.weatherServiceUrl = server.getUrl();
    }

    WeatherManager.WeatherInfo weather() {
        return WeatherManager.getInstance().getWeatherInfo();
    }

    @Test
    public void updateWeatherFetchesTheForecastOfTheLocationFix() throws Exception {
        serve(SECRET);
        AppState.locationFix(48.86, 2.35);
        WeatherManager.getInstance().updateWeather(app);
        // The fetch is asynchronous, so the test polls until the model holds a result.
        AppState.waitFor(() -> weather() != null);
        WeatherManager.WeatherInfo info = weather();
        // With no city name, the city reads as the fix coordinates to two decimals, for example
        // 40.71, -74.0 gives 40.71, -74.00.
        assertEquals("48.86, 2.35", info.city);
        assertNotNull(info.typeText);
        // Celsius is derived from Fahrenheit in integer arithmetic: 50F gives (50 - 32) * 5 / 9 =
        // 10.
        assertEquals((Integer.parseInt(info.tempF) - 32) * 5 / 9, Integer.parseInt(info.tempC));
        assertEquals(7, info.forecastInfoList.size());
        // Today's high is the first forecast day's high.
        assertEquals(info.forecastInfoList.get(0).high, info.tempHigh);

        AppState.locationFix(-33.87, 151.21);
        // A new fix triggers a fetch without another updateWeather call; the wait compares
        // references, so any new result object ends it.
        AppState.waitFor(() -> weather() != info);
        assertEquals("-33.87, 151.21", weather().city);

        // Twenty minutes on, no provider has a fix: the last good location is asked again.
        WeatherManager.WeatherInfo sydney = weather();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Zeroing lastUpdateTime stops the update being skipped as too recent.
        WeatherManager.getInstance().lastUpdateTime = 0;
        WeatherManager.getInstance().updateWeather(app);
        AppState.waitFor(() -> weather() != sydney);
        assertEquals("-33.87, 151.21", weather().city);
    }

    @Test
    public void aWrongSignatureOrNoServerLeavesTheWeatherAsItWas() throws Exception {
        serve("another secret");
        WeatherManager.getInstance().fetchWeather(48.86, 2.35);
        // No result is expected, so nothing can be polled for; the sleep and idle give a late
        // reply time to arrive before the null check.
        Thread.sleep(1000);
        AppState.idle(java.time.Duration.ofMillis(100));
        assertNull(weather());

        server.stop();
        serve(SECRET);
        WeatherManager.getInstance().fetchWeather(48.86, 2.35);
        AppState.waitFor(() -> weather() != null);
        WeatherManager.WeatherInfo info = weather();
        server.stop();
        server = null;
        WeatherManager.getInstance().fetchWeather(10, 10);
        Thread.sleep(1000);
        AppState.idle(java.time.Duration.ofMillis(100));
        // The same object proves a failed fetch leaves the previous weather untouched rather than
        // clearing or replacing it.
        assertSame(info, weather());
    }

    @Test
    public void detailScreenShowsTheWeatherAndOneRowPerDay() throws Exception {
        serve(SECRET);
        WeatherManager.getInstance().fetchWeather(40.71, -74.0);
        AppState.waitFor(() -> weather() != null);
        Intent intent = new Intent(app, WeatherDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs the activity through creation to resume, so its views are filled.
        WeatherDetailActivity detail = Robolectric.buildActivity(WeatherDetailActivity.class, intent).setup().get();
        WeatherManager.WeatherInfo info = weather();
        assertEquals("40.71, -74.00", text(detail, R.id.city));
        // The temperature is shown in Celsius with a degree sign, and the range as high°/low°.
        assertEquals(info.tempC + "\u00B0", text(detail, R.id.weather_temp));
        assertEquals(WeatherDetailActivity.getWeekdayName(System.currentTimeMillis(), app), text(detail, R.id.today_day));
        assertEquals(info.tempHigh + "\u00B0/" + info.tempLow + "\u00B0", text(detail, R.id.temp_range));
        assertEquals("Humidity " + info.humidity, text(detail, R.id.humidity));
        assertEquals("Wind " + info.windSpeed + " km/h", text(detail, R.id.wind_speed));
        assertEquals(7, ((ViewGroup) detail.findViewById(R.id.weather_forecasts)).getChildCount());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theParserNeedsTheConditionButNotTheWind() throws Exception {
        // parseWeatherInfo is private, so reflection is used to reach it.
        Method parse = WeatherManager.class.getDeclaredMethod("parseWeatherInfo", String.class);
        parse.setAccessible(true);
        String noWind = "{\"location\":{\"city\":\"A\"},\"current_observation\":{\"condition\":"
                + "{\"text\":\"Sunny\",\"code\":\"32\",\"temperature\":\"50\"}},\"forecasts\":[]}";
        WeatherManager.WeatherInfo info = (WeatherManager.WeatherInfo) parse.invoke(WeatherManager.getInstance(), noWind);
        // 50F becomes (50 - 32) * 5 / 9 = 10, and missing wind leaves windSpeed null.
        assertEquals("10", info.tempC);
        assertNull(info.windSpeed);
        assertEquals(R.drawable.weather_sunny, info.iconResId);
        // Without a condition object the whole parse gives null.
        assertNull(parse.invoke(WeatherManager.getInstance(), noWind.replace("condition", "other")));
        info = (WeatherManager.WeatherInfo) parse.invoke(WeatherManager.getInstance(), noWind.replace("\"32\"", "\"3200\""));
        // An unknown condition code maps to the no-data icon rather than failing.
        assertEquals("a code without an icon", R.drawable.weather_nodata, info.iconResId);
        // A null temperature is formatted as N/A.
        assertEquals("N/A", WeatherManager.formatTemperature(null));
    }
}
