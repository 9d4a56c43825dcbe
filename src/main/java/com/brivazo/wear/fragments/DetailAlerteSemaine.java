/*
 * Lets the user edit the weekly settings of the alert held in alerteSVG on the
 * MobileApplicationContext singleton: active weekdays, which weeks it applies to, start time and
 * duration. onCreateView inflates the layout and attaches listeners that write each change
 * straight into alerteSVG; the fragment keeps no copy of the values. InitialiserControles goes the
 * other way and repaints every widget from alerteSVG, and it runs from onResume and onReactivate.
 * Start time and duration are edited in an EditerTemps dialog. Its result comes back through
 * onActivityResult, matched by request code, which stores the value and updates the button text.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.fragments.Dialog.EditerTemps;
import com.brivazo.wear.ui.StdFragment;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DetailAlerteSemaine extends StdFragment {

    /**
     * Log tag for the debug messages written when the week type changes.
     */
    final static String TAG = "DetailAlerteSemaine";

    /**
     * Request code passed to setTargetFragment for the start-time dialog; onActivityResult
     * compares against it to tell which dialog answered, so the two codes must stay distinct.
     */
    private static int EDITER_HEURE_DEMARRAGE = 555;
    /**
     * Request code for the duration dialog, used the same way as EDITER_HEURE_DEMARRAGE.
     */
    private static int EDITER_DUREE_FIXE = 777;

    /**
     * Radio group whose checked button is mapped to typeSemaine codes 0, 1 or 2 in the listener
     * set up in onCreateView.
     */
    private RadioGroup rbFrequenceSemaine;
    private RadioButton rbToutes;
    private RadioButton rbImpaire;
    private RadioButton rbPaire;

    /**
     * Buttons whose text shows the start time and the duration as HH:mm; clicking either opens an
     * EditerTemps dialog.
     */
    private Button cmdChangerHeureDemarrage;
    private Button cmdDuree;

    /**
     * Each weekday is a clickable RelativeLayout: a circlegreen background means active and
     * circlered means inactive. Fields stay null until onCreateView runs, which is why
     * InitialiserControles checks them.
     */
    private RelativeLayout chkLundi = null;
    private RelativeLayout chkMardi = null;
    private RelativeLayout chkMercredi = null;
    private RelativeLayout chkJeudi = null;
    private RelativeLayout chkVendredi = null;
    private RelativeLayout chkSamedi = null;
    private RelativeLayout chkDimanche = null;

    /**
     * Labels inside the weekday circles; each shows only the first letter of the localized day
     * name, in black on green or white on red.
     */
    private TextView lbLundi = null;
    private TextView lbMardi = null;
    private TextView lbMercredi = null;
    private TextView lbJeudi = null;
    private TextView lbVendredi = null;
    private TextView lbSamedi = null;
    private TextView lbDimanche = null;

    /**
     * Returns the singleton on every call rather than a stored field.
     */
    public MobileApplicationContext getmCtxt() {
        return MobileApplicationContext.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View vRoot = inflater.inflate(R.layout.detail_alerte_modif_semaine, container, false);
        rbFrequenceSemaine = (RadioGroup)vRoot.findViewById(R.id.rbFrequenceSemaine);
        rbToutes = (RadioButton)vRoot.findViewById(R.id.rbToutes);
        rbImpaire = (RadioButton)vRoot.findViewById(R.id.rbImpaire);
        rbPaire = (RadioButton)vRoot.findViewById(R.id.rbPaire);
        chkLundi = (RelativeLayout) vRoot.findViewById(R.id.lLundi);
        chkMardi = (RelativeLayout) vRoot.findViewById(R.id.lMardi);
        chkMercredi = (RelativeLayout) vRoot.findViewById(R.id.lMercredi);
        chkJeudi = (RelativeLayout) vRoot.findViewById(R.id.lJeudi);
        chkVendredi = (RelativeLayout) vRoot.findViewById(R.id.lVendredi);
        chkSamedi = (RelativeLayout) vRoot.findViewById(R.id.lSamedi);
        chkDimanche = (RelativeLayout) vRoot.findViewById(R.id.lDimanche);
        lbLundi = (TextView) vRoot.findViewById(R.id.lbLundi);
        lbMardi = (TextView) vRoot.findViewById(R.id.lbMardi);
        lbMercredi = (TextView) vRoot.findViewById(R.id.lbMercredi);
        lbJeudi = (TextView) vRoot.findViewById(R.id.lbJeudi);
        lbVendredi = (TextView) vRoot.findViewById(R.id.lbVendredi);
        lbSamedi = (TextView) vRoot.findViewById(R.id.lbSamedi);
        lbDimanche = (TextView) vRoot.findViewById(R.id.lbDimanche);

        // substring(0, 1) keeps the first character, so "Lundi" becomes "L"; it needs a non-empty
        // string resource, otherwise it throws StringIndexOutOfBoundsException.
        lbLundi.setText(MobileApplicationContext.getInstance().getString(R.string.Lundi).substring(0, 1));
        lbMardi.setText(MobileApplicationContext.getInstance().getString(R.string.Mardi).substring(0, 1));
        lbMercredi.setText(MobileApplicationContext.getInstance().getString(R.string.Mercredi).substring(0, 1));
        lbJeudi.setText(MobileApplicationContext.getInstance().getString(R.string.Jeudi).substring(0, 1));
        lbVendredi.setText(MobileApplicationContext.getInstance().getString(R.string.Vendredi).substring(0, 1));
        lbSamedi.setText(MobileApplicationContext.getInstance().getString(R.string.Samedi).substring(0, 1));
        lbDimanche.setText(MobileApplicationContext.getInstance().getString(R.string.Dimanche).substring(0, 1));

        cmdChangerHeureDemarrage = (Button)vRoot.findViewById(R.id.cmdChangerHeureDemarrage);
        // OR-ing the flag adds underlining while keeping the paint flags the button already had.
        cmdChangerHeureDemarrage.setPaintFlags(cmdChangerHeureDemarrage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cmdDuree = (Button)vRoot.findViewById(R.id.cmdDuree);
        cmdDuree.setPaintFlags(cmdDuree.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Toggles Monday in alerteSVG, then reads the stored value back to pick the colours. The
        // green/black and red/white pairs here must match those in InitialiserControles, or the
        // display will change after a resume.
        chkLundi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The write happens first, so the if below reflects the new state; one tap on an
                // inactive day turns it green.
                MobileApplicationContext.getInstance().alerteSVG.set_EstActifLundi(!MobileApplicationContext.getInstance().alerteSVG.is_EstActifLundi());
                if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifLundi()) {
                    chkLundi.setBackgroundResource(R.drawable.circlegreen);
                    lbLundi.setTextColor(Color.BLACK);
                } else {
                    chkLundi.setBackgroundResource(R.drawable.circlered);
                    lbLundi.setTextColor(Color.WHITE);
                }
            }
        });

        // The remaining weekday listeners repeat the Monday pattern, each with its own
        // getter/setter pair and widgets.
        chkMardi.setOnClickListener(v -> {
            MobileApplicationContext.getInstance().alerteSVG.set_EstActifMardi(!MobileApplicationContext.getInstance().alerteSVG.is_EstActifMardi());
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifMardi()) {
                chkMardi.setBackgroundResource(R.drawable.circlegreen);
                lbMardi.setTextColor(Color.BLACK);
            } else {
                chkMardi.setBackgroundResource(R.drawable.circlered);
                lbMardi.setTextColor(Color.WHITE);
            }
        });

        chkMercredi.setOnClickListener(v -> {
            MobileApplicationContext.getInstance().alerteSVG.set_EstActifMercredi(!MobileApplicationContext.getInstance().alerteSVG.is_EstActifMercredi());
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifMercredi()) {
                chkMercredi.setBackgroundResource(R.drawable.circlegreen);
                lbMercredi.setTextColor(Color.BLACK);
            } else {
                chkMercredi.setBackgroundResource(R.drawable.circlered);
                lbMercredi.setTextColor(Color.WHITE);
            }
        });

        chkJeudi.setOnClickListener(v -> {
            MobileApplicationContext.getInstance().alerteSVG.set_EstActifJeudi(!MobileApplicationContext.getInstance().alerteSVG.is_EstActifJeudi());
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifJeudi()) {
                chkJeudi.setBackgroundResource(R.drawable.circlegreen);
                lbJeudi.setTextColor(Color.BLACK);
            } else {
                chkJeudi.setBackgroundResource(R.drawable.circlered);
                lbJeudi.setTextColor(Color.WHITE);
            }
        });

        chkVendredi.setOnClickListener(v -> {
            MobileApplicationContext.getInstance().alerteSVG.set_EstActifVendredi(!MobileApplicationContext.getInstance().alerteSVG.is_EstActifVendredi());
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifVendredi()) {
                chkVendredi.setBackgroundResource(R.drawable.circlegreen);
                lbVendredi.setTextColor(Color.BLACK);
            } else {
                chkVendredi.setBackgroundResource(R.drawable.circlered);
                lbVendredi.setTextColor(Color.WHITE);
            }
        });

        chkSamedi.setOnClickListener(v -> {
            MobileApplicationContext.getInstance().alerteSVG.set_EstActifSamedi(!MobileApplicationContext.getInstance().alerteSVG.is_EstActifSamedi());
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifSamedi()) {
                chkSamedi.setBackgroundResource(R.drawable.circlegreen);
                lbSamedi.setTextColor(Color.BLACK);
            } else {
                chkSamedi.setBackgroundResource(R.drawable.circlered);
                lbSamedi.setTextColor(Color.WHITE);
            }
        });

        chkDimanche.setOnClickListener(v -> {
            MobileApplicationContext.getInstance().alerteSVG.set_EstActifDimanche(!MobileApplicationContext.getInstance().alerteSVG.is_EstActifDimanche());
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifDimanche()) {
                chkDimanche.setBackgroundResource(R.drawable.circlegreen);
                lbDimanche.setTextColor(Color.BLACK);
            } else {
                chkDimanche.setBackgroundResource(R.drawable.circlered);
                lbDimanche.setTextColor(Color.WHITE);
            }
        });

        // 0 = toutes les semaines, 1 = semaines impaires, 2 = semaines paires
        rbFrequenceSemaine.setOnCheckedChangeListener((rbGroup, checkedId) -> {
            // Maps the checked button id to the week-type code stored in alerteSVG; any other id
            // changes nothing. InitialiserControles calling setChecked also fires this listener,
            // which writes the same value back.
            switch (checkedId){
                case R.id.rbToutes:
                    MobileApplicationContext.getInstance().alerteSVG.setTypeSemaine(0);
                    Log.d(TAG, "change value rbgroup: 0");
                    break;
                case R.id.rbImpaire:
                    MobileApplicationContext.getInstance().alerteSVG.setTypeSemaine(1);
                    Log.d(TAG, "change value rbgroup: 1");
                    break;
                case R.id.rbPaire:
                    MobileApplicationContext.getInstance().alerteSVG.setTypeSemaine(2);
                    Log.d(TAG, "change value rbgroup: 2");
                    break;
            }
        });

        // The click handler is wrapped with OneTimeClickEventFilter.with before being set. It
        // builds a start-time dialog showing hours and minutes only.
        cmdChangerHeureDemarrage.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            EditerTemps fragment = new EditerTemps();
            Bundle arguments = new Bundle();
            // These key strings are what EditerTemps receives through its arguments Bundle; any
            // rename must be made identically on both sides.
            arguments.putBoolean("visiblityHours", true);
            arguments.putBoolean("visiblityMinutes", true);
            arguments.putBoolean("visibilitySecondes", false);
            arguments.putString("Title", getmCtxt().getString(R.string.HeureDeLAlerte));

            // Pre-fills the dialog with the current start time; HOUR_OF_DAY runs 0–23, which suits
            // the H24 flag set below.
            arguments.putInt("Hour", MobileApplicationContext.getInstance().alerteSVG.getDebut().get(Calendar.HOUR_OF_DAY));
            arguments.putInt("Minute", MobileApplicationContext.getInstance().alerteSVG.getDebut().get(Calendar.MINUTE));
            arguments.putInt("Second", 0);
            arguments.putBoolean("H24", true);
            fragment.setArguments(arguments);
            // Not cancelable, so back or an outside tap cannot dismiss it; the result arrives only
            // through the dialog's own buttons.
            fragment.setCancelable(false);
            // Target fragment plus request code route the dialog's result to onActivityResult
            // below; the tag passed to show only identifies the dialog in the FragmentManager.
            fragment.setTargetFragment(DetailAlerteSemaine.this, EDITER_HEURE_DEMARRAGE);
            fragment.show(getFragmentManager(),"EDITER_HEURE_DEMARRAGE");
        }));

        cmdDuree.setOnClickListener(OneTimeClickEventFilter.with(v -> {

            // Récupérer la durée de rappel calculée
            int tempsSecondes = MobileApplicationContext.getInstance().alerteSVG.getDelai();
            // Splits the delay in seconds into parts; for example 5430 gives 5430/3600 = 1 hour,
            // 1830/60 = 30 minutes and 5430 % 60 = 30 seconds.
            int Hour = tempsSecondes / 3600;
            int Minute = (tempsSecondes % 3600) / 60;
            int Second = tempsSecondes % 60;

            EditerTemps fragment = new EditerTemps();
            Bundle arguments = new Bundle();
            arguments.putBoolean("visiblityHours", true);
            arguments.putBoolean("visiblityMinutes", true);
            // Seconds are passed but hidden, and onActivityResult rebuilds the delay from hours
            // and minutes only, so confirming 5430 stores 5400.
            arguments.putBoolean("visibilitySecondes", false);
            arguments.putString("Title", getmCtxt().getString(R.string.ChoisirDuree));

            arguments.putInt("Hour", Hour);
            arguments.putInt("Minute", Minute);
            arguments.putInt("Second", Second);

            arguments.putBoolean("H24", true);
            fragment.setArguments(arguments);
            fragment.setCancelable(false);
            fragment.setTargetFragment(DetailAlerteSemaine.this, EDITER_DUREE_FIXE);
            // Same routing as the start-time dialog, but with EDITER_DUREE_FIXE so
            // onActivityResult takes the duration branch.
            fragment.show(getFragmentManager(),"EDITER_DUREE_FIXE");

        }));

        return vRoot;

    }

    /**
     * Repaints every widget from alerteSVG. The null checks let it run safely when the views have
     * not been created yet, in which case it does nothing to those widgets.
     */
    public void InitialiserControles() {

        // Initialiser le radiobutton type de semaine
        if (rbFrequenceSemaine != null) {
            // Codes outside 0–2 leave the radio group as it is.
            switch (MobileApplicationContext.getInstance().alerteSVG.getTypeSemaine()) {
                case 0:
                    rbToutes.setChecked(true);
                    break;
                case 1:
                    rbImpaire.setChecked(true);
                    break;
                case 2:
                    rbPaire.setChecked(true);
                    break;
            }
        }

        // Same colour rule as the click listeners; the later days also call invalidate to request
        // a redraw.
        if (chkLundi != null) {
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifLundi()) {
                chkLundi.setBackgroundResource(R.drawable.circlegreen);
                lbLundi.setTextColor(Color.BLACK);
            } else {
                chkLundi.setBackgroundResource(R.drawable.circlered);
                lbLundi.setTextColor(Color.WHITE);
            }
        }
        if (chkMardi != null) {
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifMardi()) {
                chkMardi.setBackgroundResource(R.drawable.circlegreen);
                lbMardi.setTextColor(Color.BLACK);
            } else {
                chkMardi.setBackgroundResource(R.drawable.circlered);
                lbMardi.setTextColor(Color.WHITE);
            }
            chkMardi.invalidate();
        }
        if (chkMercredi != null) {
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifMercredi()) {
                chkMercredi.setBackgroundResource(R.drawable.circlegreen);
                lbMercredi.setTextColor(Color.BLACK);
            } else {
                chkMercredi.setBackgroundResource(R.drawable.circlered);
                lbMercredi.setTextColor(Color.WHITE);
            }
            chkMercredi.invalidate();
        }
        if (chkJeudi != null) {
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifJeudi()) {
                chkJeudi.setBackgroundResource(R.drawable.circlegreen);
                lbJeudi.setTextColor(Color.BLACK);
            } else {
                chkJeudi.setBackgroundResource(R.drawable.circlered);
                lbJeudi.setTextColor(Color.WHITE);
            }
            chkJeudi.invalidate();
        }
        if (chkVendredi != null) {
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifVendredi()) {
                chkVendredi.setBackgroundResource(R.drawable.circlegreen);
                lbVendredi.setTextColor(Color.BLACK);
            } else {
                chkVendredi.setBackgroundResource(R.drawable.circlered);
                lbVendredi.setTextColor(Color.WHITE);
            }
            chkVendredi.invalidate();
        }
        if (chkSamedi != null) {
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifSamedi()) {
                chkSamedi.setBackgroundResource(R.drawable.circlegreen);
                lbSamedi.setTextColor(Color.BLACK);
            } else {
                chkSamedi.setBackgroundResource(R.drawable.circlered);
                lbSamedi.setTextColor(Color.WHITE);
            }
            chkSamedi.invalidate();
        }
        if (chkDimanche != null) {
            if (MobileApplicationContext.getInstance().alerteSVG.is_EstActifDimanche()) {
                chkDimanche.setBackgroundResource(R.drawable.circlegreen);
                lbDimanche.setTextColor(Color.BLACK);
            } else {
                chkDimanche.setBackgroundResource(R.drawable.circlered);
                lbDimanche.setTextColor(Color.WHITE);
            }
            chkDimanche.invalidate();
        }

        // Heure de demarrage
        DecimalFormat formatter = new DecimalFormat("00");
        if (cmdChangerHeureDemarrage != null) {
            // Shows the start time as HH:mm, for example 8:05 gives "08:05".
            cmdChangerHeureDemarrage.setText(formatter.format(MobileApplicationContext.getInstance().alerteSVG.getDebut().get(Calendar.HOUR_OF_DAY)) + ":"
                    + formatter.format(MobileApplicationContext.getInstance().alerteSVG.getDebut().get(Calendar.MINUTE)));
            cmdChangerHeureDemarrage.invalidate();
        }

        if (cmdDuree != null) {

            // Récupérer la durée de rappel calculée
            int tempsSecondes = MobileApplicationContext.getInstance().alerteSVG.getDelai();
            // Same split as in the click handler. Only hours and minutes are shown, so a delay of
            // 90 seconds displays as "00:01" and 360000 seconds as "100:00".
            int Hour = tempsSecondes / 3600;
            int Minute = (tempsSecondes % 3600) / 60;
            int Second = tempsSecondes % 60;
            cmdDuree.setText(formatter.format(Hour) + ":" + formatter.format(Minute));

        }


    }

    @Override
    public void onResume() {
        // Refreshes the widgets before super.onResume so they show alerteSVG as it is now,
        // including changes made while the fragment was hidden.
        InitialiserControles();
        super.onResume();
    }

    @Override
    public void onReactivate() {
        InitialiserControles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the two request codes from this fragment are handled; any other code is left to the
        // super call above.
        if (requestCode == EDITER_HEURE_DEMARRAGE){
            if (resultCode == Activity.RESULT_OK) {
                DecimalFormat formatter = new DecimalFormat("00");
                // On RESULT_OK the Intent is dereferenced, so it must be non-null; a missing extra
                // reads as 0. Hour and minute are set on the Calendar returned by getDebut, and
                // its other fields are left as they were.
                MobileApplicationContext.getInstance().alerteSVG.getDebut().set(Calendar.HOUR_OF_DAY, data.getIntExtra("CurrentHour", 0));
                MobileApplicationContext.getInstance().alerteSVG.getDebut().set(Calendar.MINUTE, data.getIntExtra("CurrentMinute", 0));
                // Redraws the button text in HH:mm after the stored value changes.
                cmdChangerHeureDemarrage.setText(formatter.format(MobileApplicationContext.getInstance().alerteSVG.getDebut().get(Calendar.HOUR_OF_DAY)) + ":"
                        + formatter.format(MobileApplicationContext.getInstance().alerteSVG.getDebut().get(Calendar.MINUTE)));
                cmdChangerHeureDemarrage.invalidate();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // L'utilisateur a annulé sa saisie
                getmCtxt().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE_MODIF_ALARME);
            }
        } else if (requestCode == EDITER_DUREE_FIXE){
            if (resultCode == Activity.RESULT_OK) {
                DecimalFormat formatter = new DecimalFormat("00");
                // Rebuilds the delay in seconds from the dialog; for example 1 hour and 30 minutes
                // gives 3600 + 1800 = 5400. Seconds are not read, so any seconds in the old delay
                // are dropped.
                int DureeEnSecondes = data.getIntExtra("CurrentHour", 0)*3600 + data.getIntExtra("CurrentMinute", 0)*60;
                MobileApplicationContext.getInstance().alerteSVG.setDelai(DureeEnSecondes);
                // The text is formatted from the dialog extras rather than from alerteSVG, but
                // both hold the same hours and minutes.
                cmdDuree.setText(formatter.format(data.getIntExtra("CurrentHour", 0)) + ":"
                        + formatter.format(data.getIntExtra("CurrentMinute", 0)));
                cmdDuree.invalidate();

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // L'utilisateur a annulé sa saisie
                getmCtxt().setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE_MODIF_ALARME);
            }
        }
    }
}
