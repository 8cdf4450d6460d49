/*
 * Test support shared by the launcher tests. It clears named static fields by reflection and waits
 * for the launcher's own threads to end. It also drives the main looper under Robolectric's clock,
 * whether to run until a condition holds, to render frames for a set time or to run what is due.
 * It also sets up device state such as a location fix and a posted notification. reset() must be
 * called before a test builds its Application-dependent objects. awaitBackgroundWork() is meant
 * for the end of a test, so that no thread writes into the next test's state.
 */
package com.syrorel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps one class loader, and with it every static field, across tests; a new
 * Application per test stands for a new process, so the launcher's process-wide state is cleared
 * here first.
 */
public class AppState {

    /**
     * Each entry names a class and a static field, separated by the last dot. The fields listed
     * are singletons, caches and timestamps that would otherwise carry over from one test to the
     * next.
     */
    static final String[] FIELDS = {
            "com.syrorel.alauncher.model.AdManager.instance",
            "com.syrorel.alauncher.model.AdManager.initialized",
            "com.syrorel.alauncher.model.AutoAdDisplayer.instance",
            "com.syrorel.ilauncher.AdmobInterstitialCache.instance",
            "com.syrorel.ilauncher.AdmobNativeCache.instance",
            "com.syrorel.ilauncher.FacebookNativeAdCache.instance",
            "com.syrorel.ilauncher.FacebookNativeAdCache2.instance",
            "com.syrorel.alauncher.activity.InterAdActivity.cachedAd",
            "com.syrorel.alauncher.activity.HintActivity.lastShowTime",
            "com.syrorel.alauncher.activity.HintActivity.lastCheckTime",
            "com.syrorel.alauncher.activity.HintActivity.pendingAds",
            "com.syrorel.alauncher.activity.StartAdActivity.ads",
            "com.syrorel.alauncher.model.AppManager.instance",
            "com.syrorel.alauncher.model.HiddenAppManager.instance",
            "com.syrorel.alauncher.model.NotificationAppFilter.instance",
            "com.syrorel.alauncher.model.BadgeStore.instance",
            "com.syrorel.ilauncher.BatteryStatus.instance",
            "com.syrorel.ilauncher.WallpaperBackground.instance",
            "com.syrorel.alauncher.model.ThemeManager.instance",
            "com.syrorel.alauncher.model.WeatherManager.instance",
    };

    public static void reset() {
        // Threads still running could set a field again right after it is cleared, so they are
        // awaited first.
        awaitBackgroundWork();
        reset(FIELDS);
    }

    /**
     * Waits up to five seconds for the launcher's own threads to end. A test that starts them
     * calls this when it ends, before the next test's provider is in place.
     */
    public static void awaitBackgroundWork() {
        // Polls every 10 ms of real time and simply returns after five seconds, even if a thread
        // is still busy.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && busy()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A thread counts as busy if its class or any frame on its stack is in the com.syrorel
     * package. The calling thread is skipped, or it would always count itself.
     */
    static boolean busy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            if (thread.getKey().getClass().getName().startsWith("com.syrorel.")) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.syrorel.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clears the given static fields, named as class.field. */
    public static void reset(String... fields) {
        try {
            for (String name : fields) {
                // For example, "com.syrorel.alauncher.model.AdManager.instance" splits into the
                // class com.syrorel.alauncher.model.AdManager and the field instance.
                int dot = name.lastIndexOf('.');
                Field f = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
                f.setAccessible(true);
                Object value = f.get(null);
                // Collections and maps are emptied in place, so the field keeps the same object.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (f.getType() == long.class) {
                    f.setLong(null, 0);
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(null, false);
                } else {
                    f.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A misspelled class or field name ends the test here rather than leaving stale state
            // behind.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each pass. If it still fails after ten seconds, the
        // method returns without error and the caller's next assertion fails.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The real-time sleep gives background threads time to post their results to the
                // main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper for the given time, drawing the view every frame as a screen would. */
    public static void frames(android.view.View root, Duration duration) {
        // SystemClock under Robolectric is the looper's clock, which idleFor advances; this is
        // what lets the loop end.
        long end = android.os.SystemClock.uptimeMillis() + duration.toMillis();
        while (android.os.SystemClock.uptimeMillis() < end) {
            // Steps are at most 16 ms, so 1000 ms becomes 62 steps of 16 ms plus one of 8 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, end - android.os.SystemClock.uptimeMillis())));
            // Drawing to a new bitmap of at least 1x1 runs the draw pass even before layout has
            // given the view a size.
            root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                    Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        }
        // what the last frame posted, such as an animation's end
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the device a network location fix at lat, lon, with the permission to read it. */
    public static void locationFix(double lat, double lon) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Permission, an enabled network provider and a fix at the current time together give
        // location reads something to return.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
    }

    /** A notification an app posts. */
    public static android.service.notification.StatusBarNotification notification(String pkg, int id) {
        // The package is used as both the package and the op package, with a null tag and zeros
        // for the other numeric fields and the post time.
        return new android.service.notification.StatusBarNotification(pkg, pkg, id, null, 0, 0, 0,
                new android.app.Notification(), android.os.Process.myUserHandle(), 0);
    }

    /** Runs what falls due on the main looper within the given time. */
    public static void idle(Duration duration) {
        // Advances the looper's clock by the given duration and runs every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
