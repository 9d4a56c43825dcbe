/*
 * Static helpers over the app's default SharedPreferences. Every getter reads one key with a
 * default supplied by the caller, and every setter opens a fresh editor, changes one entry and
 * applies it.
 */
package com.brivazo.wear.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * Preference utilities.
 */
public class PreferenceUtils {

    /**
     * This class isn't supposed to be instantiated.
     */
    private PreferenceUtils() {
    }

    /**
     * Returns shared preferences.
     *
     * @param context The context.
     * @return The preferences.
     */
    public static SharedPreferences getPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    //
    // Get.
    //

    public static String getString(final String key, final String defValue, final Context context) {
        // Returns defValue only when the key is absent; a key stored under another type raises
        // ClassCastException, as SharedPreferences does for each of these getters.
        return getPreferences(context).getString(key, defValue);
    }

    public static Set<String> getStringSet(final String key, final Set<String> defValue, final Context context) {
        return getPreferences(context).getStringSet(key, defValue);
    }

    public static int getInt(final String key, final int defValue, final Context context) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static long getLong(final String key, final long defValue, final Context context) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static float getFloat(final String key, final float defValue, final Context context) {
        return getPreferences(context).getFloat(key, defValue);
    }

    public static boolean getBoolean(final String key, final boolean defValue, final Context context) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    //
    // Put.
    //

    public static SharedPreferences.Editor getEditor(final Context context) {
        // Each put helper uses its own editor, so several puts mean several separate apply calls
        // rather than one batch.
        return getPreferences(context).edit();
    }

    public static void putString(final String key, final String value, final Context context) {
        // apply updates the in-memory values at once and writes them to disk in the background,
        // without reporting failure.
        getEditor(context).putString(key, value).apply();
    }

    public static void putStringSet(final String key, final Set<String> value, final Context context) {
        getEditor(context).putStringSet(key, value).apply();
    }

    public static void putInt(final String key, final int value, final Context context) {
        getEditor(context).putInt(key, value).apply();
    }

    public static void putLong(final String key, final long value, final Context context) {
        getEditor(context).putLong(key, value).apply();
    }

    public static void putFloat(final String key, final float value, final Context context) {
        getEditor(context).putFloat(key, value).apply();
    }

    public static void putBoolean(final String key, final boolean value, final Context context) {
        getEditor(context).putBoolean(key, value).apply();
    }

    public static void remove(final String key, final Context context) {
        // Removes only this key, so later reads fall back to the caller's default.
        getEditor(context).remove(key).apply();
    }

    public static void clear(final Context context) {
        // Clears every key in the default preferences file, not only the keys defined in
        // PreferenceContract.
        getEditor(context).clear().apply();
    }
}
