/*
 * Shows one occurrence of an alert and lets the user switch it on or off and pick a new hour and
 * minute for it. onCreateView reads the alert id and occurrence time from the arguments, finds the
 * matching alert in the planner, and loads the stored occurrence through AOP. That occurrence
 * fills the switch, the planned time and the modified time. The time button opens EditerTemps with
 * this fragment as its target; the answer comes back through onActivityResult, which updates
 * nouvelleHoraire and the button text. Validating sends the id, the switch state and the original
 * and new times to the target fragment; cancelling sends nothing.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Objects;

public class ModifierOccurenceUnitaire extends DialogFragment {
    Integer alerteId;
    Button cmdChangerHeure;
    /**
     * Occurrence time taken from the "dateOcc" argument and sent back unchanged as
     * "dateOccurence", alongside the edited time.
     */
    Calendar dateOcurence;
    /**
     * Working copy of the time being edited. onActivityResult changes only its hour and minute, so
     * its date stays that of the loaded modified date.
     */
    Calendar nouvelleHoraire;
    public enum eChoix {eAnnuler, eModifier};

    // Taille de la fenêtre en dp, convertie en pixels selon la densité de l'écran.
    int width = 320;
    int height = 380;
    /**
     * Request code given to EditerTemps through setTargetFragment. onActivityResult ignores
     * results that carry any other code.
     */
    private static int EDITER_HEURE = 62558;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        ImageButton cmdValider, cmdAnnuler;
        TextView lblTitre;
        Switch actif;

        View view = inflater.inflate(R.layout.modification_occurence_unitaire, container);
        lblTitre = (TextView) view.findViewById(R.id.txtTitle);
        lblTitre.setText(MobileApplicationContext.getInstance().getString(R.string.app_name));
        actif= (Switch) view.findViewById(R.id.chkActif);

        final Bundle args = getArguments();

        // The arguments Bundle must be set before the dialog is shown. getInt returns 0 when
        // "alerteID" is absent.
        alerteId =  args.getInt("alerteID");
        dateOcurence = Calendar.getInstance();
        dateOcurence.setTimeInMillis(args.getLong("dateOcc"));
        // clone gives nouvelleHoraire its own Calendar, so later set calls on it leave
        // dateOcurence untouched.
        nouvelleHoraire = (Calendar) dateOcurence.clone();

        // Récupération de la séquence associée à cette alerte
        Alerte alerte = null;
        // Linear search of the planner's alerts, where the first alert with an equal id wins. The
        // id must match an alert, because the sequence of the result is read on the next call.
        for ( Alerte uneAlerte : MobileApplicationContext.getInstance().getPlanificateur().getAlertes()) {
            if (uneAlerte.getId().equals(alerteId)) {
                alerte = uneAlerte;
                break;
            }
        }
        AOP occAlerteOcc = new AOP();
        // Loads the occurrence identified by the database, default profile id, sequence code,
        // alert id and occurrence date. Its modified date and active flag then seed the editor.
        occAlerteOcc.Charger(MobileApplicationContext.getInstance().getBdd(), MobileApplicationContext.getInstance().profilParDefault().getID(), alerte.getSequence().get_Code(),alerteId, dateOcurence);

        // Replaces the cloned occurrence time with the stored modified time, so the user starts
        // from any earlier edit instead of the planned time.
        nouvelleHoraire.setTimeInMillis(occAlerteOcc.getDateModifiee().getTimeInMillis());
        actif.setChecked(occAlerteOcc.isActif());

        cmdValider = (ImageButton) view.findViewById(R.id.cmdValider);
        cmdValider.setOnClickListener(OneTimeClickEventFilter.with(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                // A new Intent is built on each click, carrying the current switch state and both
                // times in milliseconds.
                final Intent intentReponse = new Intent();
                intentReponse.putExtra("idAlerte", alerteId);
                intentReponse.putExtra("actif", actif.isChecked());
                intentReponse.putExtra("dateOccurence", dateOcurence.getTimeInMillis());
                intentReponse.putExtra("nouvelHoraire", nouvelleHoraire.getTimeInMillis());
                // renvoi de la réponse au fragment cible
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, intentReponse);
                dismiss();
            }
        }));

        cmdAnnuler = (ImageButton) view.findViewById(R.id.cmdAnnuler);
        cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                // Cancelling only dismisses, so the target fragment receives no result.
                dismiss();
            }
        }));

        cmdChangerHeure=(Button) view.findViewById(R.id.cmdChangerHeure);
        cmdChangerHeure.setOnClickListener(OneTimeClickEventFilter.with(new Button.OnClickListener() {
            public void onClick(View v) {
                final EditerTemps editerTemps;

                editerTemps = new EditerTemps();
                Bundle args = new Bundle();
                // These arguments set EditerTemps to hours and minutes in 24-hour mode, starting
                // from the current edited time, with seconds fixed at 0.
                args.putBoolean("visiblityHours", true);
                args.putBoolean("visiblityMinutes", true);
                args.putBoolean("visibilitySecondes", false);
                args.putString("Title", MobileApplicationContext.getInstance().getString(R.string.HeureDeLAlerte));
                args.putInt("Hour", nouvelleHoraire.get(Calendar.HOUR_OF_DAY));
                args.putInt("Minute", nouvelleHoraire.get(Calendar.MINUTE));
                args.putInt("Second", 0);
                args.putBoolean("H24", true);
                editerTemps.setArguments(args);
                // Not cancelable, so the back key and touches outside the time editor don't close
                // it.
                editerTemps.setCancelable(false);
                editerTemps.setTargetFragment(ModifierOccurenceUnitaire.this, EDITER_HEURE);
                editerTemps.show(getFragmentManager(), "EDITER_HEURE_DEMARRAGE");
            }
        }));

        // The bitwise OR adds the underline flag and keeps the flags already set.
        cmdChangerHeure.setPaintFlags(cmdChangerHeure.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);

        // Mise à jour des valeurs
        DecimalFormat format = new DecimalFormat("00");
        // The "00" pattern pads to two digits: 9 h 5 min shows as "09:05", and 14 h 30 min as
        // "14:30".
        String nouvelleHoraireS = format.format(occAlerteOcc.getDateModifiee().get(Calendar.HOUR_OF_DAY)) + ":" + format.format(occAlerteOcc.getDateModifiee().get(Calendar.MINUTE));

        cmdChangerHeure.setText(nouvelleHoraireS);

        ((TextView) view.findViewById(R.id.txtHorairePrevu)).setText(format.format(occAlerteOcc.getDateOccurence().get(Calendar.HOUR_OF_DAY)) + ":" + format.format(occAlerteOcc.getDateOccurence().get(Calendar.MINUTE)));
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_bg);

        setSizeWindow();
        return view;
    }

    @Override
    public void onResume() {
        setSizeWindow();
        super.onResume();
    }
    private void setSizeWindow() {
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Objects.requireNonNull(getDialog().getWindow()).setLayout((int)(width*outMetrics.density), (int)(height*outMetrics.density));
    }

    // Réception de l'heure saisie dans EditerTemps.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DecimalFormat format;
        if (requestCode == EDITER_HEURE) {
            if (resultCode == Activity.RESULT_OK) {
                format = new DecimalFormat("00");
                // Only the hour and minute change. A missing extra defaults to 0, so an answer
                // without either extra gives 00:00 on the same day.
                nouvelleHoraire.set(Calendar.HOUR_OF_DAY, data.getIntExtra("CurrentHour", 0));
                nouvelleHoraire.set(Calendar.MINUTE, data.getIntExtra("CurrentMinute", 0));

                final String nouvelleHoraireS = format.format(nouvelleHoraire.get(Calendar.HOUR_OF_DAY)) + ":" + format.format(nouvelleHoraire.get(Calendar.MINUTE));

                // Posts the text update to the current thread's message queue, so it runs after
                // this callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        cmdChangerHeure.setText(nouvelleHoraireS);
                        cmdChangerHeure.invalidate();
                    }
                });
            }
        }
    }
}
