/*
 * Holds one theme: its id, its display name and the raw key/value pairs that ThemeManager looks
 * up.
 */
package com.syrorel.alauncher.model;

import java.util.Properties;

/**
 * A theme from the assets: its folder name is the id, its theme.properties the name and values.
 */
public class ThemeInfo {

    public String id;
    public String name;
    Properties values = new Properties();
}
