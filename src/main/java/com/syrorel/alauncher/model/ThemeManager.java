/*
 * Lazily builds one ThemeManager. It scans the theme folders in the assets, loads each
 * theme.properties into a ThemeInfo, and selects the theme whose id is saved under
 * LauncherConfig.curTheme. Every colour and style getter goes through value, which falls back to
 * the built-in default when no theme is selected or the selected theme lacks the key. reloadThemes
 * has to run before applyTheme, because applyTheme only searches the list that reloadThemes built.
 */
package com.syrorel.alauncher.model;

import android.content.Context;

import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The themes under LauncherConfig.themesFolder in the assets, each a folder with a
 * theme.properties file, and the one in use. A value a theme leaves out, or the default theme,
 * takes the default below.
 */
public class ThemeManager {

    private static ThemeManager instance;

    private ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
    private ThemeInfo current;

    /**
     * Synchronized so that two first callers cannot build two instances. The first call also loads
     * the themes and applies the saved one, reading preferences through the application context.
     */
    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
            instance.reloadThemes();
            Context context = LaucherApplication.getInstance();
            instance.applyTheme(context, PrefsHelper.getString(context, LauncherConfig.curTheme, null));
        }
        return instance;
    }

    public ArrayList<ThemeInfo> getThemes() {
        return themes;
    }

    public void reloadThemes() {
        Context context = LaucherApplication.getInstance();
        ArrayList<ThemeInfo> list = new ArrayList<ThemeInfo>();
        try {
            // Android lists the theme folders; Robolectric lists the files under them.
            LinkedHashSet<String> ids = new LinkedHashSet<String>();
            for (String entry : context.getAssets().list(LauncherConfig.themesFolder)) {
                // Keeping only the part before the first slash turns both listing forms into
                // folder ids. The LinkedHashSet then drops the repeats a per-file listing produces
                // while keeping their order, so dark/theme.properties and dark/x.png both yield
                // dark.
                ids.add(entry.split("/")[0]);
            }
            for (String id : ids) {
                ThemeInfo theme = new ThemeInfo();
                theme.id = id;
                // An IOException on any folder jumps to the catch. The themes loaded before it are
                // kept and the rest are skipped.
                InputStream in = context.getAssets().open(LauncherConfig.themesFolder + "/" + id + "/theme.properties");
                theme.values.load(in);
                in.close();
                // A theme without a name key is shown by its folder id.
                theme.name = theme.values.getProperty("name", id);
                list.add(theme);
            }
        } catch (IOException e) {
            Logger.log("ThemeManager", "reloadThemes  e=" + e);
        }
        // The list is swapped in only once it is built, so getThemes never returns one that is
        // still being filled.
        themes = list;
    }

    /**
     * Makes the theme with that id the one in use; null, or an id no theme has, is the default.
     */
    public void applyTheme(Context context, String id) {
        // Cleared first so that a null id or an unknown id leaves the default theme. equals is
        // false for a null id, so null never matches.
        current = null;
        for (ThemeInfo theme : themes) {
            if (theme.id.equals(id)) {
                current = theme;
            }
        }
    }

    private String value(String key, String defValue) {
        return current == null ? defValue : current.values.getProperty(key, defValue);
    }

    public String getBackgroundColor() {
        return value("background_color", "#F2F7F7F7");
    }

    public String getTextColor() {
        return value("text_color", "#FF000000");
    }

    public String getLineColor() {
        return value("line_color", "#FFC8C8C8");
    }

    public String getHighlightBackgroundColor() {
        return value("highlight_background_color", "#FFDCDCDC");
    }

    public String getHighlightTextColor() {
        return value("highlight_text_color", "#FF000000");
    }

    /**
     * In pixels of a 1080 px wide screen.
     */
    public int getCornerRadius() {
        // Integer.parseInt throws NumberFormatException when a theme gives a non-numeric value;
        // the same holds for the three menu flags below.
        return Integer.parseInt(value("corner_radius", "40"));
    }

    /**
     * 1 shows the item's title above the menu rows.
     */
    public int getMenuTitleVisible() {
        return Integer.parseInt(value("menu_title_visible", "1"));
    }

    /**
     * 1 draws a line under the title.
     */
    public int getMenuTitleStyle() {
        return Integer.parseInt(value("menu_title_style", "1"));
    }

    /**
     * 1 draws lines between the rows.
     */
    public int getMenuItemStyle() {
        return Integer.parseInt(value("menu_item_style", "1"));
    }
}
