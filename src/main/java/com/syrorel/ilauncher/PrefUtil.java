/*
 * Keeps values in one private preferences file. get and put both dispatch on the runtime type of
 * the object given, so a key must always be written and read with the same type.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values by key; a value comes back as the type of its default (String, Integer, Long or
 * Boolean).
 */
public class PrefUtil {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pref_util", Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defValue) {
        SharedPreferences sp = prefs(context);
        // Reading a key stored as another type throws ClassCastException from SharedPreferences,
        // e.g. an int read with a Long default.
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        }
        // Any other default, null included, is cast to String; a Float default throws
        // ClassCastException here.
        return sp.getString(key, (String) defValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // The same fall-through: a null value goes to putString, which removes the key.
            editor.putString(key, (String) value);
        }
        // apply writes to disk in the background; get sees the new value at once.
        editor.apply();
    }
}
