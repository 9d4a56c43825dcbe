package com.brivazo.common.lockPattern;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pattern grid of the lock-pattern dialogs, drawn by the patternlock library's view.
 */
public class PatternView extends me.zhanghai.android.patternlock.PatternView {

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
