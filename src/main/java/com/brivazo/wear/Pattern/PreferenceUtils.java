/*
 * Static helpers over the app's default SharedPreferences. Each getter reads one typed value and
 * returns the caller's fallback if the key is absent. Each setter opens a fresh editor, makes one
 * change and saves it with apply. Every call looks the preferences up from the given Context, so
 * no instance is kept between calls.
 */
package com.brivazo.wear.Pattern;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class PreferenceUtils {
    private PreferenceUtils () {}

    public static SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static String getString(String key, String defValue, Context ctx) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning defValue.
        return getPreferences(ctx).getString(key, defValue);
    }

    public static Set<String> getStringSet(String key, Set<String> defValue, Context ctx) {
        // The returned set belongs to SharedPreferences, so callers should not modify it.
        return getPreferences(ctx).getStringSet(key, defValue);
    }

    public static int getInt(String key, int defValue, Context ctx) {
        return getPreferences(ctx).getInt(key, defValue);
    }

    public static long getLong(String key, long defValue, Context ctx) {
        return getPreferences(ctx).getLong(key, defValue);
    }

    public static float getFloat(String key, float defValue, Context ctx) {
        return getPreferences(ctx).getFloat(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue, Context ctx) {
        return getPreferences(ctx).getBoolean(key, defValue);
    }

    public static SharedPreferences.Editor getEditor(Context ctx) {
        return getPreferences(ctx).edit();
    }

    public static void putString(String key, String value, Context ctx) {
        // apply updates the in-memory values at once, so a read right after sees the new value.
        // The disk write happens in the background and reports no failure.
        getEditor(ctx).putString(key, value).apply();
    }

    public static void putStringSet(String key, Set<String> value, Context ctx) {
        getEditor(ctx).putStringSet(key, value).apply();
    }

    public static void putInt(String key, int value, Context ctx) {
        getEditor(ctx).putInt(key, value).apply();
    }

    public static void putLong(String key, long value, Context ctx) {
        getEditor(ctx).putLong(key, value).apply();
    }

    public static void putFloat(String key, float value, Context ctx) {
        getEditor(ctx).putFloat(key, value).apply();
    }

    public static void putBoolean(String key, boolean value, Context ctx) {
        getEditor(ctx).putBoolean(key, value).apply();
    }

    public static void remove(String key, Context ctx) {
        getEditor(ctx).remove(key).apply();
    }

    public static void clear(Context ctx) {
        // Clearing removes every key in the default preferences, including the pattern hash and
        // the theme.
        getEditor(ctx).clear().apply();
    }
}
