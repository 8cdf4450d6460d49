/*
 * Keeps a small, downscaled copy of the current static system wallpaper for the launcher to draw
 * as its background. updateBackground starts a worker thread that decodes the wallpaper, compares
 * a 0.18-scaled version with the previous one and, when it differs or an update is forced, crops
 * it to the device aspect ratio, stores the scaled crop in wallpaper and clears BitmapCache.
 * getWallpaperDrawable then builds a drawable from that stored bitmap, rounds its corners when
 * enabled and caches it in BitmapCache until the next change. The class is used as a shared
 * instance through getInstance, and the stored bitmap is swapped and read under this object's
 * lock.
 */
package com.syrorel.ilauncher;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.alauncher.model.AutoAdDisplayer;
import com.syrorel.alauncher.model.BitmapCache;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.ilauncherhd.R;

import java.io.IOException;
import java.lang.reflect.Method;

public class WallpaperBackground
{
    String tag = WallpaperBackground.class.getSimpleName();
    Handler handler = new Handler();
    /**
     * When set, the next updateBackground rebuilds the stored wallpaper even if the comparison
     * finds no change; it is cleared after one rebuild.
     */
    boolean forceUpdate;
    /**
     * Cropped wallpaper scaled by getScaleFactor; replaced and recycled in saveScaledBackground,
     * and set to null when a live wallpaper is active.
     */
    Bitmap wallpaper;
    /**
     * Mirrors the roundCorners preference; starting at false means a true preference clears the
     * bitmap cache at construction.
     */
    private boolean enabled = false;
    boolean liveWallpaper;
    Drawable wallpaperDrawable;

    /**
     * Scaled but uncropped copy of the last decoded wallpaper, kept only so the next update can
     * detect a change with sameAs.
     */
    Bitmap background;

    public WallpaperBackground()
    {
        setEnabled(PrefsHelper.getBoolean(LaucherApplication.getInstance(), LauncherConfig.roundCorners, false));
    }

    // crops the centre of the wallpaper to the device aspect ratio and scales it to the device size
    private Bitmap extractWallpaperBitmap(int deviceW, int deviceH, Bitmap wallbitmap)
    {
        Bitmap bgBitmap = Bitmap.createBitmap(deviceW, deviceH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBitmap);
        int wallW = wallbitmap.getWidth();
        int wallH = wallbitmap.getHeight();
        Logger.debug(tag, "extractWallpaperBitmap  deviceW=" + deviceW + ", deviceH=" + deviceH + ", wallW=" + wallW + ", wallH=" + wallH);
        int srcY = 0;
        int srcH = wallH;
        // Width that matches the device aspect ratio at the full wallpaper height, centred
        // horizontally. Example: wallpaper 2160x1920, device 1080x1920 gives srcW 1080 from srcX
        // 540.
        int srcW = wallH * deviceW / deviceH;
        int srcX = wallW / 2 - srcW / 2;
        Logger.debug(tag, "extractWallpaperBitmap 1 srcX=" + srcX + ", srcY=" + srcY + ", srcW=" + srcW + ", srcH=" + srcH);
        // If the wallpaper is too narrow for that, keep the full width and cut the height instead,
        // centred. Example: wallpaper 1080x3000, device 1080x1920 gives srcW 1687 > 1080, so srcH
        // = 1080*1920/1080 = 1920 rows from srcY = 1500 - 960 = 540.
        if (srcW > wallW)
        {
            srcH = wallW * deviceH / deviceW;
            srcY = wallH / 2 - srcH / 2;
            srcX = 0;
            srcW = wallW;
        }
        Logger.debug(tag, "extractWallpaperBitmap 2 srcX=" + srcX + ", srcY=" + srcY + ", srcW=" + srcW + ", srcH=" + srcH);

        Rect srcRect = new Rect(srcX, srcY, srcX + srcW, srcY + srcH);
        Rect dstRect = new Rect(0, 0, deviceW, deviceH);
        Paint tPaint = new Paint();
        // drawBitmap scales the chosen source rectangle onto the whole device-sized bitmap.
        canvas.drawBitmap(wallbitmap, srcRect, dstRect, tPaint);

        return bgBitmap;
    }

    /**
     * Draws an opaque rounded rectangle with radius pixels, then draws the source with SRC_IN, so
     * source pixels survive only inside that shape and the cut corners stay transparent. Returns a
     * new bitmap and does not recycle the input.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float pixels)
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                                            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff000000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Scales the region (x, y, tw, th) by scaleFactor on both axes with filtering. A factor of 0
     * returns the input object itself, not a copy. Example: a 1080x1920 region at 0.18 comes out
     * roughly 194 by 346.
     */
    private Bitmap getResizeBitmap(Bitmap originBitmap, int x, int y, int tw, int th, Context context, float scaleFactor)
    {
        Log.e("dbg", "getResizeBitmap  src_w=" + originBitmap.getWidth() + ", src_h=" + originBitmap.getHeight() + ", w=" + tw + ", h=" + th);
        if (scaleFactor == 0) { return originBitmap; }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);

        Bitmap resizedBitmap = Bitmap.createBitmap(originBitmap, x, y, tw, th, matrix, true);
        Log.e("dbg", "getResizeBitmap  rw=" + resizedBitmap.getWidth() + ", rh=" + resizedBitmap.getHeight());
        return resizedBitmap;
    }

    static WallpaperBackground instance;

    /**
     * Created on the first call; the constructor reads the roundCorners preference.
     */
    public static WallpaperBackground getInstance()
    {
        if (instance == null)
            instance = new WallpaperBackground();
        return instance;
    }

    /**
     * Returns true and keeps the new scaled copy when no usable previous copy exists or its pixels
     * differ; when sameAs finds them equal the new copy is recycled and false is returned.
     */
    private boolean replaceBackground(Context context, Bitmap bgBitmap)
    {
        boolean replace = false;
        Bitmap scaleedBgBitmap = scaleBitmap(context, bgBitmap);
        if (scaleedBgBitmap != null)
        {
            if (background != null && !background.isRecycled())
            {
                if (!background.sameAs(scaleedBgBitmap))
                {
                    background.recycle();
                    //new one replace old one
                    background = scaleedBgBitmap;
                    replace = true;
                }
                else
                    scaleedBgBitmap.recycle();
            }
            else
            {
                //first time, background==null
                background = scaleedBgBitmap;
                replace = true;
            }
        }
        return replace;
    }

    private Bitmap scaleBitmap(Context context, Bitmap originBitmap)
    {
        float scaleFactor = getScaleFactor();
        Bitmap scaledBgBitmap = getResizeBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), context, scaleFactor);
        return scaledBgBitmap;
    }

    /**
     * Held under this object's lock so getWallpaper and getWallpaperDrawable never read the bitmap
     * while it is being swapped.
     */
    private synchronized void saveScaledBackground(Context context, Bitmap originBitmap)
    {
        float scaleFactor = getScaleFactor();
        if (wallpaper != null)
        {
            // The previous bitmap is recycled. The UI thread reads it only under this object's
            // lock, and getWallpaper() hands out copies.
            wallpaper.recycle();
            wallpaper = null;
        }
        wallpaper = getResizeBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), context, scaleFactor);
        // Cleared after the new bitmap is stored, so the next getWallpaperDrawable rebuilds the
        // cached background from it.
        BitmapCache.getInstance().recycleAll();
        BitmapCache.getInstance().clearBackground();
    }

    /**
     * Calls Display.getRealMetrics by reflection to get the full physical height, including system
     * bars; any failure is printed and 0 is returned.
     */
    private int getRealHeight(Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class<?> c;
        int realHeight = 0;
        try
        {
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            realHeight = dm.heightPixels;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return realHeight;
    }

    private int getDisplayHeight(Context context)
    {
        int screenH = context.getResources().getDisplayMetrics().heightPixels;
        return screenH;
    }

    /**
     * Runs only when the accumulated use time is 0; it stretches the bundled wallpaper drawable to
     * the full device size, ignoring its aspect ratio, and sets it as the system wallpaper.
     */
    public void setDefaultWallpaper(Context context)
    {
        long useTime = AutoAdDisplayer.accumulateUsedTime(context);//get total use time
        Logger.debug(tag, "setDefaultWallpaper  useTime=" + useTime);
        if (useTime == 0)
        {
            try
            {
                DisplayMetrics dm = new DisplayMetrics();
                Display mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                mDisplay.getMetrics(dm);
                int deviceW = dm.widthPixels;
                // Width comes from the display metrics, but height from getRealHeight, so the
                // image also covers the system bars.
                int deviceH = getRealHeight(context);
                Bitmap origin = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.os13_wall)).getBitmap();
                Bitmap wallpaperBitmap = Bitmap.createBitmap(deviceW, deviceH, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(wallpaperBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                Rect srcRect = new Rect(0, 0, origin.getWidth(), origin.getHeight());
                Rect dstRect = new Rect(0, 0, deviceW, deviceH);
                canvas.drawBitmap(origin, srcRect, dstRect, paint);

                WallpaperManager wpManager = WallpaperManager.getInstance(context);
                wpManager.suggestDesiredDimensions(deviceW, deviceH);
                wpManager.setBitmap(wallpaperBitmap);

                origin.recycle();
                wallpaperBitmap.recycle();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setForceUpdate(boolean forceUpdate)
    {
        this.forceUpdate = forceUpdate;
    }

    /**
     * One constant for both the comparison copy and the stored wallpaper; 0 would make
     * getResizeBitmap skip scaling.
     */
    public float getScaleFactor()
    {
        return 0.18f;
    }

    public void updateBackground(final Context context)
    {
        Logger.debug(tag, "updateBackground ");
        // Without read permission no thread starts and the stored bitmaps stay as they are.
        if(ActivityCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            Logger.debug(tag, "updateBackground  no read external storage permission");
            return ;
        }
        {
            // Decoding, comparing and scaling the full wallpaper happen off the calling thread;
            // any exception is caught and logged inside run.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Logger.debug(tag, "updateBackground begin avaiable Mem=" + BatteryStatus.getAvailableMemory(context));
                        final WallpaperManager wpManager = WallpaperManager.getInstance(context);
                        // A non-null WallpaperInfo means a live wallpaper, so the stored bitmap is
                        // dropped and getWallpaper returns null.
                        if (wpManager.getWallpaperInfo() != null)
                        {
                            wallpaperDrawable = null;
                            liveWallpaper = true;
                            wallpaper = null;
                        }
                        else
                        {
                            liveWallpaper = false;
                            Logger.debug(tag, "updateBackground before get wallpaper avaiable Mem=" + BatteryStatus.getAvailableMemory(context));
                            final Bitmap wallbitmap = getCurrentWallpaper(context);
                            Logger.debug(tag, "updateBackground after get wallpaper avaiable Mem=" + BatteryStatus.getAvailableMemory(context));
                            if (wallbitmap == null)
                                Logger.debug(tag, "updateBackground  wallbitmap=null");
                            else
                            {
                                Logger.debug(tag,
                                         "updateBackground  begin compare, time=" + System.currentTimeMillis() + ", avaiable Mem=" +
                                             BatteryStatus.getAvailableMemory(context));
                                boolean replace = replaceBackground(context, wallbitmap);
                                Logger.debug(tag,
                                         "updateBackground  after compare, time=" + System.currentTimeMillis() + ", avaiable Mem=" +
                                             BatteryStatus.getAvailableMemory(context));

                                // Either a detected change or a pending forced update triggers the
                                // rebuild.
                                if (forceUpdate || replace)
                                {
                                    forceUpdate = false;
                                    Logger.debug(tag, "updateBackground wallpaper change");
                                    int wallpaperW = wallbitmap.getWidth();
                                    int wallpaperH = wallbitmap.getHeight();
                                    DisplayMetrics dm = new DisplayMetrics();
                                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                                    int displayW = dm.widthPixels;
                                    int displayH = getDisplayHeight(context);
                                    int deviceW = displayW;
                                    // The crop uses the displayed width but the real height, so it
                                    // matches the full screen including system bars.
                                    int deviceH = getRealHeight(context);

                                    Logger.debug(tag,
                                             "wallpaperW=" + wallpaperW + ", wallpaperH=" + wallpaperH + ", displayW=" + displayW +
                                                 ", displayH=" + displayH + ", deviceW=" + deviceW + ", deviceH=" + deviceH);
                                    Logger.debug(tag, "updateBackground before extractWallpaperBitmap avaiable Mem=" +
                                        BatteryStatus.getAvailableMemory(context));
                                    Bitmap bgBitmap = extractWallpaperBitmap(deviceW, deviceH, wallbitmap);
                                    Logger.debug(tag, "updateBackground after extractWallpaperBitmap avaiable Mem=" +
                                        BatteryStatus.getAvailableMemory(context));

                                    long time = System.currentTimeMillis();
                                    // Asks WallpaperManager for wallpaper dimensions equal to the
                                    // device size.
                                    wpManager.suggestDesiredDimensions(deviceW, deviceH);
                                    Logger.debug(tag,
                                             "updateBackground after wpManager.setBitmap avaiable Mem=" + BatteryStatus.getAvailableMemory(context));

                                    saveScaledBackground(context, bgBitmap);
                                    Logger.debug(tag, "updateBackground after saveScaledBg avaiable Mem=" + BatteryStatus.getAvailableMemory(context));
                                    // saveScaledBackground made its own scaled bitmap, so the
                                    // full-size crop is no longer needed and is recycled.
                                    bgBitmap.recycle();
                                    Logger.debug(tag, "updateBackground after bgBitmap.recycle avaiable Mem=" + BatteryStatus.getAvailableMemory(context));
                                }
                                else
                                {
                                    Logger.debug(tag, "updateBackground wallpaper not change");
                                    wallbitmap.recycle();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Logger.debug(tag, "updateBackground  e=" + e.toString());
                    }
                }
            }.start();
        }
    }

    /**
     * A change of state clears BitmapCache, so the next getWallpaperDrawable rebuilds the
     * background with or without rounded corners.
     */
    public void setEnabled(boolean enabled)
    {
        if (enabled != this.enabled)
        {

            BitmapCache.getInstance().recycleAll();
            BitmapCache.getInstance().clearBackground();
        }
        this.enabled = enabled;
    }

    /**
     * A copy, or null, since the worker thread recycles the stored bitmap when the wallpaper changes.
     */
    public synchronized Bitmap getWallpaper()
    {
        return wallpaper == null ? null : wallpaper.copy(wallpaper.getConfig(), true);
    }

    /**
     * On API 24 and later, decodes the system wallpaper file, or the lock-screen file if that is
     * null, and closes the descriptor. Otherwise, or when neither file exists, it falls back to
     * WallpaperManager.getDrawable, which must be a BitmapDrawable. A null result makes
     * updateBackground log and stop.
     */
    public Bitmap getCurrentWallpaper(Context context)
    {
        Logger.debug(tag, "getCurrentWallpaper");
        WallpaperManager wpManager = WallpaperManager.getInstance(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            ParcelFileDescriptor wallpaperPFD = wpManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            if (wallpaperPFD == null)
                wallpaperPFD = wpManager.getWallpaperFile(WallpaperManager.FLAG_LOCK);

            if (wallpaperPFD != null)
            {
                Bitmap wallpaperBitmap = BitmapFactory.decodeFileDescriptor(wallpaperPFD.getFileDescriptor());
                try
                {
                    wallpaperPFD.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return wallpaperBitmap;
            }
        }

        BitmapDrawable wallpapaerDrawable = (BitmapDrawable) wpManager.getDrawable();
        Bitmap wallbitmap = wallpapaerDrawable == null ? null : wallpapaerDrawable.getBitmap();
        return wallbitmap;
    }

    /**
     * Returns null when no wallpaper is stored, for example with a live wallpaper or before the
     * first update. Otherwise it reuses the BitmapCache background, building it on a miss from
     * BitmapScaler.scale with factor 1.0f, applying a 50-pixel corner radius when enabled, and
     * caching the result until saveScaledBackground or setEnabled clears it.
     */
    public synchronized BitmapDrawable getWallpaperDrawable(Context cxt)
    {
        BitmapDrawable wpBitmapDrawable = null;
        if (wallpaper != null)
        {
            Bitmap bgBmp = BitmapCache.getInstance().getBackground();
            if (bgBmp == null)
            {
                bgBmp = BitmapScaler.scale(wallpaper, cxt, 1.0f);
                if (WallpaperBackground.getInstance().isEnabled())
                {
                    bgBmp = WallpaperBackground.roundCorners(bgBmp, 50);
                }
                BitmapCache.getInstance().setBackground(bgBmp);
            }
            wpBitmapDrawable = new BitmapDrawable(cxt.getResources(), bgBmp);
        }
        return wpBitmapDrawable;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
