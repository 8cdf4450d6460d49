/*
 * Maps package names to localized category names in a static HashMap. populateCategories fills the
 * map, and initialize runs it. A lookup returns a new AppCategory for a known package, or null.
 * registerPackages reads strings through the LaucherApplication singleton, so the application's
 * onCreate must run first. Several package groups share one label; for example, all four tool
 * groups map to cat_tool.
 */
package com.syrorel.alauncher.model;

import android.content.Context;

import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.ilauncherhd.R;

import java.util.HashMap;

public class AppCategory {

	private static String DB_NAME = "appcat.db";
	private static String TABLE_NAME = "t_app_category";

	/**
	 * A shared static map with no synchronization. A package registered twice keeps the label from
	 * the later put.
	 */
	private static HashMap<String, String> categoryByPackage = new HashMap<String, String>();

	public int categoryId;
	public String categoryName;
	public String packageName;

	public AppCategory() {
	}

	public static AppCategory forPackage(String packageName) {
		return lookupCategory(packageName);
	}

    /**
     * Because later puts win, the order of these calls decides the label of any package listed in
     * more than one group. Calling it again only rewrites the same values.
     */
    public static void populateCategories(){
        registerPackages(AppPkgName.CAT_TOOL_APPS, R.string.cat_tool);
        registerPackages(AppPkgName.CAT_TOOL_SETTINGS, R.string.cat_tool);
        registerPackages(AppPkgName.CAT_TOOL_LOCK, R.string.cat_tool);
        registerPackages(AppPkgName.CAT_TOOL_NOTIFICATION, R.string.cat_tool);
        registerPackages(AppPkgName.CAT_READ, R.string.cat_read);
        registerPackages(AppPkgName.CAT_BROWSE, R.string.cat_read);
        registerPackages(AppPkgName.CAT_NEWS, R.string.cat_read);
        registerPackages(AppPkgName.CAT_BOOK, R.string.cat_read);
        registerPackages(AppPkgName.CAT_PHOTO, R.string.cat_media);
        registerPackages(AppPkgName.CAT_CAMERA, R.string.cat_media);
        registerPackages(AppPkgName.CAT_VIDEO, R.string.cat_media);
        registerPackages(AppPkgName.CAT_SHORT_VIDEO, R.string.cat_media);
        registerPackages(AppPkgName.CAT_SOCIAL, R.string.cat_social);
        registerPackages(AppPkgName.CAT_MICROBLOG, R.string.cat_social);
        registerPackages(AppPkgName.CAT_SHORT_MESSAGE, R.string.cat_social);
        registerPackages(AppPkgName.CAT_SHOPPING, R.string.cat_shopping);
        registerPackages(AppPkgName.CAT_PAY, R.string.cat_shopping);
        registerPackages(AppPkgName.CAT_SHOP_ONLINE, R.string.cat_shopping);
        registerPackages(AppPkgName.CAT_MAP, R.string.cat_travel);
        registerPackages(AppPkgName.CAT_TRAVEL_SEARCH, R.string.cat_travel);
        registerPackages(AppPkgName.CAT_NEARBY, R.string.cat_travel);
        registerPackages(AppPkgName.CAT_ENTERTAINMENT, R.string.cat_lifestyle);
        registerPackages(AppPkgName.CAT_LOCALLIFE, R.string.cat_lifestyle);
        registerPackages(AppPkgName.CAT_DATING, R.string.cat_lifestyle);
        registerPackages(AppPkgName.CAT_FINANCE, R.string.cat_lifestyle);
        registerPackages(AppPkgName.CAT_THEMES, R.string.cat_theme);
        registerPackages(AppPkgName.CAT_THEME_APPS, R.string.cat_theme);
        registerPackages(AppPkgName.CAT_GAMES, R.string.cat_games);
        registerPackages(AppPkgName.CAT_GAMES2, R.string.cat_games);
        registerPackages(AppPkgName.CAT_ANTIVIRUS, R.string.cat_system);
        registerPackages(AppPkgName.CAT_SYSTEM, R.string.cat_system);
    }

	public static void initialize(Context context) {

        populateCategories();
	}


	/**
	 * Resolves the string resource once, then maps every package in the array to it. For example,
	 * each package in CAT_PAY gets the cat_shopping text.
	 */
	public static void registerPackages(String[] packages, int category){
        String categoryName = LaucherApplication.getInstance().getResources().getString(category);
        for(int i=0;i<packages.length;i++){
            categoryByPackage.put(packages[i], categoryName);
        }

    }


	/**
	 * Returns null for an unknown or null package, and for every package before populateCategories
	 * runs. For a known package, categoryId is always 1 whatever the label.
	 */
	public static AppCategory lookupCategory(String packageName) {
		AppCategory result = null;
        String category = categoryByPackage.get(packageName);

        if (category == null){
            return null;
        }else{
            result = new AppCategory();
            result.categoryId=1;
            result.categoryName=category;
            result.packageName=packageName;

            return result;
        }
	}

}
