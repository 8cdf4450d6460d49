/*
 * An item whose icon is drawn in code: tick reads the system memory figures and paints a dial
 * showing the percentage in use. refreshTime asks every other package's background processes to
 * end and then ticks again. boost wraps refreshTime to measure the memory freed and shows the
 * result in BoostDialogActivity. Each tick makes a new bitmap and hands it to setIcon, which
 * repaints the page.
 */
package com.syrorel.alauncher.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syrorel.alauncher.activity.BoostDialogActivity;
import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncherhd.R;

/**
 * The boost item: its icon is a dial of the memory in use, read again every tick; a boost ends
 * the background processes of the other apps.
 */
public class ClockItem extends AppIconHost {

    int percent;

    public ClockItem(Context context, AppInfo info) {
        super(context, info);
        tick();
    }

    private ActivityManager.MemoryInfo memory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /**
     * Reads the memory in use and draws its percentage as the icon.
     */
    public void tick() {
        ActivityManager.MemoryInfo info = memory();
        // The percentage in use is 100 minus the free share, in integer arithmetic: 1.5 GB free of
        // 4 GB gives 100 - 37 = 63. A zero total gives 0 instead of dividing by zero.
        percent = info.totalMem > 0 ? (int) (100 - info.availMem * 100 / info.totalMem) : 0;
        // Forced to at least 1 px each way, because createBitmap throws on a zero width or height.
        int w = Math.max(1, ScreenDimens.getScaledIconWidth());
        int h = Math.max(1, ScreenDimens.getScaledIconHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x26, 0x32, 0x38));
        canvas.drawOval(new RectF(0, 0, w, h), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(w / 10f);
        // The arc is green below 70%, orange from 70 to 84, and red from 85 up.
        paint.setColor(percent < 70 ? Color.rgb(0x4a, 0xaa, 0x78) : percent < 85 ? Color.rgb(0xfb, 0x8c, 0x00) : Color.rgb(0xe5, 0x39, 0x35));
        // The arc starts at the top (-90 degrees) and sweeps 3.6 degrees per percent, so 63%
        // sweeps about 227 degrees.
        canvas.drawArc(new RectF(w / 10f, h / 10f, w * 0.9f, h * 0.9f), -90, percent * 3.6f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(ScreenDimens.getLabelTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        // Lowering the baseline by a third of the text size roughly centres the digits vertically.
        canvas.drawText(percent + "%", w / 2f, h / 2f + paint.getTextSize() / 3, paint);
        setIcon(bitmap);
    }

    /**
     * Boosts: ends the background processes of the other running apps, then reads the memory
     * again.
     */
    public void refreshTime() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Every package of every running process except this app is passed to
        // killBackgroundProcesses, which only ends processes that are in the background.
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                for (String pkg : process.pkgList) {
                    if (!pkg.equals(context.getPackageName())) {
                        am.killBackgroundProcesses(pkg);
                    }
                }
            }
        }
        tick();
    }

    /**
     * A boost from a tap, with its result shown by BoostDialogActivity.
     */
    void boost() {
        long before = memory().availMem;
        refreshTime();
        // Freed memory is the rise in available memory, in whole MiB; a drop counts as 0. percent
        // here is the new reading taken by the tick inside refreshTime.
        long freed = Math.max(0, memory().availMem - before) / (1024 * 1024);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity.
        Intent intent = new Intent(context, BoostDialogActivity.class)
                .putExtra("msg", context.getString(R.string.boost_result, freed, percent))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
