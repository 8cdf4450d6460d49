/*
 * Holds fixed lists of package names, one array per category, that other code can match installed
 * packages against. Nothing here checks whether a package is installed or launchable. The arrays
 * are public, static and not final, so any code in the process can replace or change them, and the
 * change is seen by every reader. A package appears in one array here, but nothing stops the same
 * name from being added to another.
 */
package com.syrorel.alauncher.model;

/**
 * Well-known package names by category, registered by AppCategory.populateCategories.
 */
public class AppPkgName {

    /**
     * Calculator and clock packages. Settings, lock and notification tools each have an array of
     * their own.
     */
    public static String[] CAT_TOOL_APPS = {"com.android.calculator2", "com.google.android.calculator", "com.android.deskclock"};
    public static String[] CAT_TOOL_SETTINGS = {"com.android.settings"};
    public static String[] CAT_TOOL_LOCK = {"com.domobile.applock"};
    public static String[] CAT_TOOL_NOTIFICATION = {"com.luutinhit.controlcenter"};
    public static String[] CAT_READ = {"com.google.android.apps.docs", "com.adobe.reader"};
    public static String[] CAT_BROWSE = {"com.android.chrome", "org.mozilla.firefox", "com.android.browser"};
    public static String[] CAT_NEWS = {"com.google.android.apps.magazines", "flipboard.app"};
    public static String[] CAT_BOOK = {"com.google.android.apps.books", "com.amazon.kindle"};
    public static String[] CAT_PHOTO = {"com.google.android.apps.photos", "com.android.gallery3d"};
    public static String[] CAT_CAMERA = {"com.android.camera2", "com.google.android.GoogleCamera"};
    public static String[] CAT_VIDEO = {"com.google.android.youtube", "com.netflix.mediaclient"};
    public static String[] CAT_SHORT_VIDEO = {"com.zhiliaoapp.musically"};
    public static String[] CAT_SOCIAL = {"com.facebook.katana", "com.instagram.android"};
    public static String[] CAT_MICROBLOG = {"com.twitter.android"};
    public static String[] CAT_SHORT_MESSAGE = {"com.whatsapp", "com.android.mms", "com.google.android.apps.messaging"};
    public static String[] CAT_SHOPPING = {"com.amazon.mShop.android.shopping", "com.ebay.mobile"};
    public static String[] CAT_PAY = {"com.paypal.android.p2pmobile", "com.google.android.apps.walletnfcrel"};
    public static String[] CAT_SHOP_ONLINE = {"com.alibaba.aliexpresshd"};
    public static String[] CAT_MAP = {"com.google.android.apps.maps", "com.waze"};
    public static String[] CAT_TRAVEL_SEARCH = {"com.tripadvisor.tripadvisor", "com.booking"};
    public static String[] CAT_NEARBY = {"com.yelp.android"};
    public static String[] CAT_ENTERTAINMENT = {"com.spotify.music"};
    public static String[] CAT_LOCALLIFE = {"com.ubercab"};
    public static String[] CAT_DATING = {"com.tinder"};
    public static String[] CAT_FINANCE = {"com.google.android.apps.finance"};
    public static String[] CAT_THEMES = {"com.android.themes"};
    public static String[] CAT_THEME_APPS = {"com.android.wallpaper.livepicker"};
    public static String[] CAT_GAMES = {"com.king.candycrushsaga", "com.supercell.clashofclans"};
    /**
     * A second game list, kept apart from CAT_GAMES.
     */
    public static String[] CAT_GAMES2 = {"com.mojang.minecraftpe"};
    public static String[] CAT_ANTIVIRUS = {"com.avast.android.mobilesecurity"};
    /**
     * Core platform packages grouped as system.
     */
    public static String[] CAT_SYSTEM = {"com.android.vending", "com.android.systemui", "com.android.phone"};
}
