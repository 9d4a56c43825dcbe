/*
 * Dialog that edits a time with the custom TimePicker and sends the hour, minute and second back
 * to the target fragment. Arguments choose which fields are visible (visiblityHours,
 * visiblityMinutes, visibilitySecondes) and supply the title plus the starting Hour, Minute,
 * Second and H24 flag. onSaveInstanceState writes the picker's current values under those same
 * keys, so after a recreation onCreateView restores the user's edits instead of the starting
 * values. Validating calls the target's onActivityResult with RESULT_OK; cancel only dismisses, so
 * the target receives nothing.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.views.TimePicker;

import java.util.Objects;

public class EditerTemps extends DialogFragment {

    private TimePicker mTimePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.time_picker_dialog, container);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
        ImageButton cmdValider = (ImageButton) view.findViewById(R.id.cmdValider);
        ImageButton cmdAnnuler = (ImageButton) view.findViewById(R.id.cmdAnnuler);
        TextView txtinfo = (TextView) view.findViewById(R.id.txtInfo);

        //Change le texte en fontion du paramtre envoyer
        String texte="";
        // Each visible field appends "/" plus its label, so the text always starts with a slash,
        // which the substring below removes.
        boolean visibleHour = getArguments().getBoolean("visiblityHours");
        if (visibleHour)
        {
            texte = "/"+MobileApplicationContext.getInstance().getString(R.string.Heures);
        }

        boolean visibleMinute = getArguments().getBoolean("visiblityMinutes");
        if (visibleMinute)
        {
            texte = texte + "/" + MobileApplicationContext.getInstance().getString(R.string.Minutes);
        }

        boolean visibleSec = getArguments().getBoolean("visibilitySecondes");
        if (visibleSec)
        {
            texte = texte + "/" + MobileApplicationContext.getInstance().getString(R.string.Secondes);
        }

        // Trace: with hours and seconds visible the text is "/" + hours label + "/" + seconds
        // label, and substring(1) drops the first slash.
        texte = texte.substring(1);
        txtinfo.setText(texte);

        TextView lbtitle=  (TextView) view.findViewById(R.id.txtTitle);
        lbtitle.setText(getArguments().getString("Title"));

        cmdValider.setOnClickListener((v) -> {
            Intent intent = new Intent();
            // The result keys are CurrentHour, CurrentMinute and CurrentSeconds, not the argument
            // keys; the receiver must read these names.
            intent.putExtra("CurrentHour", mTimePicker.getCurrentHour());
            intent.putExtra("CurrentMinute", mTimePicker.getCurrentMinute());
            intent.putExtra("CurrentSeconds", mTimePicker.getCurrentSeconds());
            // Needs a target fragment set by the caller, and answers with that fragment's request
            // code.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

            dismiss();
        });

        cmdAnnuler.setOnClickListener((v) -> {
            dismiss();
        });


        // Visibility always comes from the arguments, which survive recreation, so it is not part
        // of the saved state.
        mTimePicker.setHoursVisibility(getArguments().getBoolean("visiblityHours"));
        mTimePicker.setMinutesVisibility(getArguments().getBoolean("visiblityMinutes"));
        mTimePicker.setSecondesVisibility(getArguments().getBoolean("visibilitySecondes"));

        // A non-null bundle means the fragment is being recreated, so the values saved in
        // onSaveInstanceState take precedence over the starting arguments.
        if (savedInstanceState == null)
        {
            mTimePicker.setCurrentHour(getArguments().getInt("Hour"));
            mTimePicker.setCurrentMinute(getArguments().getInt("Minute"));
            mTimePicker.setCurrentSecond(getArguments().getInt("Second"));
            mTimePicker.setIs24HourView(getArguments().getBoolean("H24"));
        }
        else
        {
            mTimePicker.setCurrentHour(savedInstanceState.getInt("Hour"));
            mTimePicker.setCurrentMinute(savedInstanceState.getInt("Minute"));
            mTimePicker.setCurrentSecond(savedInstanceState.getInt("Second"));
            mTimePicker.setIs24HourView(savedInstanceState.getBoolean("H24"));
        }

        // requireNonNull throws NullPointerException at once if the dialog has no window; the
        // feature must be requested before the window content is set.
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        setSizeWindow();

        return view;
    }

    /**
     * Permet de changer la taille de la fenetre
     */
    private void setSizeWindow(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Fixed 320 by 350 dp; at density 1.5 that is 480 by 525 px.
        Objects.requireNonNull(getDialog().getWindow()).setLayout((int) (320 * metrics.density),(int) (350 * metrics.density));
    }

    @Override
    public void onResume() {
        // Sizing again after the dialog is shown keeps the size on the visible window.
        setSizeWindow();
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key names as the arguments, so both branches in onCreateView read
        // identical keys.
        super.onSaveInstanceState(outState);
        outState.putInt("Hour", mTimePicker.getCurrentHour());
        outState.putInt("Minute", mTimePicker.getCurrentMinute());
        outState.putInt("Second", mTimePicker.getCurrentSeconds());
        outState.putBoolean("H24", mTimePicker.is24HourView());
    }
}
