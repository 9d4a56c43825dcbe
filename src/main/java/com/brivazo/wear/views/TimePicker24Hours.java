/*
 * TimePicker that forces 24-hour display: every constructor calls init, whether the view is
 * created in code or inflated from XML with attributes or a style.
 */
package com.brivazo.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class TimePicker24Hours extends TimePicker {
    public TimePicker24Hours(Context context) {
        super(context);
        init();
    }
    public TimePicker24Hours(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimePicker24Hours(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
         setIs24HourView(true);
    }
}
