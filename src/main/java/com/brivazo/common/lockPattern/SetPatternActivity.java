package com.brivazo.common.lockPattern;

/**
 * Screen that records a new pattern (drawn, then drawn again to confirm), on the patternlock library's activity.
 */
public class SetPatternActivity extends me.zhanghai.android.patternlock.SetPatternActivity {
}
