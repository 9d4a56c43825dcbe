/*
 * A horizontal, centred row of three NumberPicker wheels for hours 0-23, minutes 0-59 and seconds
 * 0-59, each shown with two digits. The getters and setters read and write the wheels directly.
 * The 24-hour switch changes only the hour formatter. Hiding a wheel with GONE frees its space but
 * keeps its value.
 */
package com.brivazo.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Sélecteur heures / minutes / secondes fait de trois NumberPicker.
 */
public class TimePicker extends LinearLayout {
    /**
     * Pads to two digits; for example, 7 is shown as "07".
     */
    private static final NumberPicker.Formatter DEUX_CHIFFRES = v -> String.format("%02d", v);
    private final NumberPicker mHeures;
    private final NumberPicker mMinutes;
    private final NumberPicker mSecondes;
    private boolean mIs24HourView = true;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mHeures = ajouter(context, 23);
        mMinutes = ajouter(context, 59);
        mSecondes = ajouter(context, 59);
    }

    /**
     * Creates a wheel from 0 to max and appends it. The constructor's call order therefore fixes
     * the left-to-right order: hours, minutes, seconds.
     */
    private NumberPicker ajouter(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(DEUX_CHIFFRES);
        addView(picker);
        return picker;
    }

    public Integer getCurrentHour() {
        return mHeures.getValue();
    }

    public Integer getCurrentMinute() {
        return mMinutes.getValue();
    }

    public Integer getCurrentSeconds() {
        return mSecondes.getValue();
    }

    /**
     * The Integer is unboxed, so passing null throws a NullPointerException.
     */
    public void setCurrentHour(Integer heure) {
        mHeures.setValue(heure);
    }

    public void setCurrentMinute(Integer minute) {
        mMinutes.setValue(minute);
    }

    public void setCurrentSecond(Integer seconde) {
        mSecondes.setValue(seconde);
    }

    public void setIs24HourView(Boolean is24HourView) {
        mIs24HourView = is24HourView;
        // La valeur reste 0-23 ; seul l'affichage passe en 12 h.
        mHeures.setFormatter(is24HourView ? DEUX_CHIFFRES : v -> (v % 12 == 0 ? 12 : v % 12) + (v < 12 ? " AM" : " PM"));
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public void setHoursVisibility(boolean visible) {
        mHeures.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setMinutesVisibility(boolean visible) {
        mMinutes.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSecondesVisibility(boolean visible) {
        mSecondes.setVisibility(visible ? VISIBLE : GONE);
    }
}
