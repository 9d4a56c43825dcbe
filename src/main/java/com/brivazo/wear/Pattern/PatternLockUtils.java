/*
 * Keeps the lock pattern in the default shared preferences. setPattern writes the string form of
 * the pattern hash under KEY_PATTERN_SHA1, and hasPattern reports whether a value is stored there.
 */
package com.brivazo.wear.Pattern;

import android.content.Context;
import android.text.TextUtils;

import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;

import java.util.List;

public class PatternLockUtils {

    private PatternLockUtils() {}

    public static void setPattern(List<PatternView.Cell> pattern, Context ctx) {
        PreferenceUtils.putString(PreferenceContract.KEY_PATTERN_SHA1,
                PatternUtils.hashPatternAsString(pattern, 3), ctx);
    }

    private static String getPatternSha1(Context ctx) {
        return PreferenceUtils.getString(PreferenceContract.KEY_PATTERN_SHA1, PreferenceContract.DEFAULT_PATTERN_SHA1, ctx);
    }

    public static boolean hasPattern(Context ctx) {

         // The default is null, so with nothing stored isEmpty is true and this returns false; an
         // empty stored string also counts as no pattern.
         return !TextUtils.isEmpty(getPatternSha1(ctx) );

    }
}
