/*
 * Holds launcher-wide settings as public static fields: default values such as the theme, a
 * channel tag and an item size, folder names, and the string keys under which preferences are
 * stored and later read through PrefsHelper by ScreenDimens and WallpaperBackground. Every field
 * is mutable and shared across the process, and the only one that code here changes is channel, in
 * loadChannelFromManifest.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class LauncherConfig
{
    public static boolean debug = false;

    //default theme
    public static String defaultTheme = "OS13";
    /**
     * Keeps this value until loadChannelFromManifest finds the meta-data entry and overwrites it.
     */
    public static String channel = "GP";

    public static String extraValue = "";
    public static String themesFolder = "themes";

    public static String weatherServiceUrl = "https://weather-ydn-yql.media.yahoo.com/forecastrss";

    public static String webPrimary = "web";
    public static String webBackup = "web";

    public static int getDefaultItemSize()
    {
        return 150;
    }

    public static String playStorePackage = "com.android.vending";
    public static String controlCenterPackage = "com.luutinhit.controlcenter";

    //preference key
    public static String pageAppRow = "page_app_row";
    public static String pageAppColumn = "page_app_column";

    /**
     * ScreenDimens reads an int under this key for the dock column count and falls back to its
     * defaultDockColumns of 4.
     */
    public static String dockAppColumn = "dock_app_column";
    public static String textColorValue = "text_color_value";

    /**
     * Values stored under iconSize and labelSize are the levels 0 to 6 defined in ScreenDimens,
     * read with sizeNormal (3) as the default.
     */
    public static String iconSize = "icon_size";
    public static String labelSize = "label_size";

    public static String curTheme = "cur_theme";
    public static String smartBoost = "smart_boost";

    public static String adDisplay = "ad_display";
    public static String effects = "effects";

    public static String touch3dHint = "touch3d_hint";

    public static String dockBgStyle = "dock_bg_style";
    public static String dockLabelShow = "dock_label_show";

    public static String hideNavigation = "hide_navigation";
    /**
     * Read as a boolean, default false, by WallpaperBackground to decide whether the background
     * drawable gets rounded corners.
     */
    public static String roundCorners = "round_corners";

    public static String installFirstDay = "install_first_day";

    public static String secretKey = "YOUR_SECRET_KEY";

    /**
     * Looks up this app's own ApplicationInfo with meta-data included and takes channel from it.
     */
    public static void loadChannelFromManifest(Context context )
    {
        ApplicationInfo appInfo = null;
        try
        {
            appInfo = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
            // If the entry is absent, Bundle.getString returns null and channel becomes null
            // rather than keeping its default.
            channel=appInfo.metaData.getString("UMENG_CHANNEL");

        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On lookup failure the exception is only printed, so channel keeps its previous
            // value.
            e.printStackTrace();
        }
    }
}
