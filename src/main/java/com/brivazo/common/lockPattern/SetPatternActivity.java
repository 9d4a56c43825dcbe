package com.brivazo.common.lockPattern;

/**
 * Screen that records a new pattern (drawn, then drawn again to confirm), on the patternlock library's activity.
 */
public class SetPatternActivity extends me.zhanghai.android.patternlock.SetPatternActivity {

    /**
     * The caller may name another layout with the same ids in "EXTRA_LAYOUT" (the round one on round screens).
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(getIntent().getIntExtra("EXTRA_LAYOUT", layoutResID));
    }
}
