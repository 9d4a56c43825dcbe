package com.brivazo.wear.utils;

import android.content.Context;
import android.text.TextUtils;

import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;

import java.util.List;

/**
 * PatternLock utilities.
 */
public class PatternLockUtils {

    /**
     * This class isn't supposed to be instantiated.
     */
    private PatternLockUtils() {
    }

    /**
     * Hashes and sets the given pattern, which is a list of {@code PatternView.Cell}s, as a
     * hash {@link String}.
     *
     * @param cells The pattern as a list of {@code PatternView.Cell}s.
     * @param context The context.
     */
    public static void setPattern(final List<PatternView.Cell> cells, final Context context) {
        // The hash is stored under KEY_PATTERN_SHA1. apply() makes the new value readable at once
        // and writes to disk later, with no error reported.
        final String patternSha1 = PatternUtils.hashPatternAsString(cells, 3);
        PreferenceUtils.putString(PreferenceContract.KEY_PATTERN_SHA1, patternSha1, context);
    }

    /**
     * Gets the hashed pattern from the stored settings or
     * {@code PreferenceContract#DEFAULT_PATTERN_SHA1} if not set.
     *
     * @param context The context.
     * @return The hash.
     */
    private static String getPatternSha1(final Context context) {
        // Returns null when nothing has been stored, because DEFAULT_PATTERN_SHA1 is null.
        return PreferenceUtils.getString(PreferenceContract.KEY_PATTERN_SHA1, PreferenceContract.DEFAULT_PATTERN_SHA1, context);
    }

    /**
     * Does the stored settings contain a pattern?
     *
     * @param context The context.
     * @return {@code true} if stored settings has a pattern; {@code false} otherwise.
     */
    public static boolean hasPattern(final Context context) {
        // Both an absent value and an empty string count as no pattern.
        return !TextUtils.isEmpty(getPatternSha1(context));
    }
}
