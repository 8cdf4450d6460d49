/*
 * Starts the Launcher as a HOME activity on a simulated phone with twelve apps, a WeatherServer
 * and a location fix. It renders the window with native graphics and saves two PNG screenshots.
 * The first is taken after one second of frames. The second comes after weather is fetched and a
 * synthetic swipe brings in the search page, with two more seconds of frames to let the animation
 * settle. AppState.frames advances the main looper in 16 ms steps and redraws every time, so
 * animations progress the way they would on a device.
 */
package com.syrorel.run;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;

import com.syrorel.alauncher.activity.Launcher;
import com.syrorel.alauncher.model.WeatherManager;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.testing.AppState;
import com.syrorel.testing.Apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import weatherstub.WeatherServer;

/**
 * The start of the README: the Launcher as the home app of a phone with a few apps, the weather
 * stand-in answering for the weather service. Writes target/home-screen.png and
 * target/search-page.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] apps = {"Phone", "Messages", "Browser", "Camera", "Calendar", "Clock", "Mail", "Maps", "Music", "Notes", "Photos", "Weather"};
        for (String label : apps) {
            Apps.install("com.example." + label.toLowerCase(), label);
        }
        WeatherServer server = WeatherServer.start("YOUR_CONSUMER_SECRET");
        LauncherConfig.weatherServiceUrl = server.getUrl();
        AppState.locationFix(48.86, 2.35);

        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        View screen = launcher.getWindow().getDecorView();
        AppState.frames(screen, Duration.ofSeconds(1));
        save(app, screen, "target/home-screen.png");

        // The weather is fetched directly here and awaited, so the search page already has data
        // when it appears.
        WeatherManager.getInstance().updateWeather(app);
        AppState.waitFor(() -> WeatherManager.getInstance().getWeatherInfo() != null);
        float y = screen.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Action 0 is down, 1 is up and 2 is move. So i = 0 presses at x 100, i = 1 to 9 move
            // 80 px each, and i = 10 lifts at x 900, 160 ms after the press.
            int action = i == 0 ? 0 : i == 10 ? 1 : 2;
            screen.findViewById(com.syrorel.ilauncherhd.R.id.workspace)
                    .dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, action, 100 + i * 80, y, 0));
            AppState.frames(screen, Duration.ofMillis(16));
        }
        AppState.frames(screen, Duration.ofSeconds(2));
        save(app, screen, "target/search-page.png");
        server.stop();
    }

    /**
     * Draws the window into a PNG over the default wallpaper the launcher sets on its first start,
     * as the system shows a home app over its wallpaper.
     */
    static void save(Application app, View view, String file) throws Exception {
        // The bitmap matches the laid-out window size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap wallpaper = BitmapFactory.decodeResource(app.getResources(), com.syrorel.ilauncherhd.R.drawable.os13_wall);
        // With a null source rect, the whole wallpaper is scaled to fill the window before the
        // views are drawn on top.
        canvas.drawBitmap(wallpaper, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
        view.draw(canvas);
        // The path is relative to the working directory the tests run in.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
