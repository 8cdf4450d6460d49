/*
 * Lazily creates one shared instance that listens for battery broadcasts on the application and
 * keeps the latest level in percent. A separate static helper reads free memory.
 */
package com.syrorel.ilauncher;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.syrorel.alauncher.app.LaucherApplication;

/**
 * The battery level in percent, kept current by the battery broadcast.
 */
public class BatteryStatus {

    private static BatteryStatus instance;

    public int level;

    public static synchronized BatteryStatus getInstance() {
        if (instance == null) {
            instance = new BatteryStatus();
            // The instance is assigned before registering, so the receiver can use it; the
            // receiver stays registered for the life of the application.
            Intent sticky = LaucherApplication.getInstance().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    instance.update(intent);
                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The battery broadcast is sticky, so registering returns the last one at once and
            // level is filled before getInstance returns; without it level stays 0 until the first
            // broadcast.
            if (sticky != null) {
                instance.update(sticky);
            }
        }
        return instance;
    }

    void update(Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percent: level 45 on scale 50 gives 45*100/50 = 90; a missing or non-positive
        // scale counts as 100.
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
    }

    /**
     * Free memory in bytes.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.availMem;
    }
}
