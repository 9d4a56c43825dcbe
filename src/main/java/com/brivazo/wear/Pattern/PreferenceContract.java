/*
 * Preference keys paired with the fallback values used when they are read. The pattern hash falls
 * back to null, which hasPattern treats as no pattern set.
 */
package com.brivazo.wear.Pattern;

public class PreferenceContract {
    public static final String KEY_PATTERN_SHA1 = "pref_key_pattern_sha1";
    public static final String DEFAULT_PATTERN_SHA1 = null;

    public static final String KEY_PATTERN_VISIBLE = "pref_key_pattern_visible";
    public static final Boolean DEFAULT_PATTERN_VISIBLE = true;

    public static final String KEY_THEME = "pref_key_theme";
    public static final String DEFAULT_THEME = "0";
}
