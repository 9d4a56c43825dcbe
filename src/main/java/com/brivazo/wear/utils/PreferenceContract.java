package com.brivazo.wear.utils;

/**
 * Pattern lock preference contract, which is a set of keys and default values for settings.
 */
public class PreferenceContract {

    /**
     * The visibility of the lock pattern line.
     */
    public static final String KEY_PATTERN_VISIBLE = "pref_key_pattern_visible";

    /**
     * The pattern represented as a hash {@link String}. The format is identical to that of
     * {@code PatternUtils#hashPatternAsString}.
     */
    public static final String KEY_PATTERN_SHA1 = "pref_key_pattern_sha1";

    /**
     * The theme is stored as a string, so read it with getString.
     */
    public static final String KEY_THEME = "pref_key_theme";


    /**
     * The default value of the {@link #KEY_PATTERN_VISIBLE}.
     */
    public static final Boolean DEFAULT_PATTERN_VISIBLE = true;

    /**
     * The default value of the {@link #KEY_PATTERN_SHA1}.
     */
    public static final String DEFAULT_PATTERN_SHA1 = null;

    /**
     * A string, not an int, to match how KEY_THEME is read.
     */
    public static final String DEFAULT_THEME = "0";


}
