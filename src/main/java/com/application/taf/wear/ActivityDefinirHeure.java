/*
 * Lets the user choose a date and a 24-hour time, prefilled with the current moment, and passes
 * them to Grant.changeSystemTime. The one Calendar created in onCreate seeds both pickers. The
 * next button reuses it, overwriting its fields with the picked values before handing it over.
 * Cancel just closes.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import com.brivazo.common.systeme.Grant;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.wear.ui.ActivityTools;

import java.util.Calendar;

public class ActivityDefinirHeure extends Activity {
    private DatePicker datePicker;
    private TimePicker timePicker2;
    private ImageButton cmdAnnuler;
    private ImageButton cmdSuivant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changer_heure);

        final Calendar calendar = Calendar.getInstance();
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker2 = (TimePicker) findViewById(R.id.timePicker2);
        cmdAnnuler = (ImageButton) findViewById(R.id.cmdAnnuler);
        cmdSuivant = (ImageButton) findViewById(R.id.cmdSuivant);

        // DatePicker months are zero-based like Calendar.MONTH, so the value passes through
        // unchanged. No change listener is given because the picked values are read only when next
        // is pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        timePicker2.setIs24HourView(true);
        timePicker2.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker2.setCurrentMinute(calendar.get(Calendar.MINUTE));

        cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        }));

        cmdSuivant.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only year to minute are overwritten, so seconds and milliseconds keep the values
                // from when the screen opened; picking 14:05 sets HOUR_OF_DAY to 14 and MINUTE to
                // 5.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker2.getCurrentHour(), timePicker2.getCurrentMinute());
                Grant.changeSystemTime(calendar);
                finish();
            }
        }));

    }
}
