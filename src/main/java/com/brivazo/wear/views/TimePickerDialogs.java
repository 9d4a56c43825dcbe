/*
 * TimePickerDialog whose content is replaced by its own TimePicker, seeded with the given hour,
 * minute and display mode. It reports that picker's values to the callback only when the positive
 * button is clicked.
 */
package com.brivazo.wear.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

public class TimePickerDialogs extends TimePickerDialog {

    private final int TIME_PICKER_INTERVAL = 15;
    private TimePicker mTimePicker;
    private TimePickerDialog.OnTimeSetListener mCallback;
    private boolean mIgnoreEvent = false;

    public TimePickerDialogs(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minOfHour, boolean is24HourView) {
        super(context, callBack, hourOfDay, minOfHour, is24HourView);
        mCallback = callBack;

        mTimePicker = new TimePicker(context);
        // Blocks focus on the picker's inner fields, so values change through the spinners rather
        // than typed text.
        mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minOfHour);
        mTimePicker.setOnTimeChangedListener(this);
        setView(mTimePicker);
    }

    /**
     * Replaces the dialog's own click handling, so the callback runs only for the positive button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            tryNotifyTimeSet();
        }
    }

    private void tryNotifyTimeSet() {
        if (mCallback != null) {
            // Clearing focus commits any value still being edited before the hour and minute are
            // read.
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }
    }
}
