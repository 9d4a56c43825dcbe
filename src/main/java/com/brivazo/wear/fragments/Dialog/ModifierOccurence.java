/*
 * Shows a dialog with four choices for an alert's repetition (eModifierRepetition,
 * eSupprimerRepetition, eModifierHoraire, eDesactiveHoraire) and a close button. Callers set the
 * alert id, and optionally a listener, before the dialog is shown. onCreateView builds the buttons
 * around one reply Intent that carries that id. Each choice button notifies the listener, sends
 * its choice as an enum ordinal to the target fragment through onActivityResult with RESULT_OK,
 * and then dismisses the dialog. The close button only notifies the listener, with eAnnuler.
 * setSizeWindow fixes the window size when the view is created and again on every resume.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.util.Objects;

public class ModifierOccurence extends DialogFragment {
    /**
     * Optional callback. Every handler checks it for null, so without a listener the dialog
     * reports only to the target fragment, and the close button reports to nobody.
     */
    ChoisirSonDialogListener onDialogResultListener;
    /**
     * Read only once, when onCreateView copies it into the reply Intent. setAlerteID must
     * therefore be called before the view is created; a later call never reaches the reply.
     */
    Integer alerteId;
    /**
     * The choice buttons send ordinal(), so the receiver depends on declaration order: eAnnuler 0,
     * eModifierRepetition 1, eSupprimerRepetition 2, eModifierHoraire 3, eDesactiveHoraire 4.
     * Inserting or reordering a value changes what every sent number means.
     */
    public enum eChoix {eAnnuler, eModifierRepetition, eSupprimerRepetition, eModifierHoraire, eDesactiveHoraire};
    public interface ChoisirSonDialogListener {
        void onFinishEditDialog(eChoix choix);
    }

    public void setOnDialogResultListener(ChoisirSonDialogListener modifierOccurenceListener) {
        this.onDialogResultListener = modifierOccurenceListener;
    }

    // Taille de la fenêtre en dp, convertie en pixels selon la densité de l'écran.
    int width = 320;
    int height = 440;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        Button cmdModiferRepetition, cmdSupprimerRepetition, cmdModifierHeure, cmdDesactiverHoraire;
        ImageButton cmdAnnuler;
        TextView lblTitre;

        View view = inflater.inflate(R.layout.choix_mofication_occurence, container);
        lblTitre = (TextView) view.findViewById(R.id.txtTitle);
        lblTitre.setText(MobileApplicationContext.getInstance().getString(R.string.app_name));

        // One Intent is shared by the four choice handlers. Each handler overwrites the "choix"
        // extra before sending, so the Intent holds "idAlerte" plus the latest choice.
        final Intent intentReponse = new Intent();
        intentReponse.putExtra("idAlerte", alerteId);

        cmdModiferRepetition = (Button) view.findViewById(R.id.cmdModifierRepetition);
        cmdSupprimerRepetition = (Button) view.findViewById(R.id.cmdSupprimerRepetition);
        cmdModifierHeure = (Button) view.findViewById(R.id.cmdModifierHoraire);

        // Modifier la répétition
        cmdModiferRepetition.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is called before the target fragment, so both see the same choice.
                // The target gets it under the request code the caller passed to
                // setTargetFragment.
                if (onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(eChoix.eModifierRepetition);
                }
                // Repasse le choix effectué au fragment cible
                intentReponse.putExtra("choix", eChoix.eModifierRepetition.ordinal());
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, intentReponse);

                dismiss();
            }
        }));

        // Supprimer la répétition
        cmdSupprimerRepetition.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            public void onClick(View v) {
                if (onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(eChoix.eSupprimerRepetition);
                }
                // Repasse le choix effectué au fragment cible
                intentReponse.putExtra("choix", eChoix.eSupprimerRepetition.ordinal());
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, intentReponse);

                dismiss();
            }
        }));

        // Modifier l'heure de la répétition
        cmdModifierHeure.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            public void onClick(View v) {
                if (onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(eChoix.eModifierHoraire);
                }

                // Repasse le choix effectué au fragment cible
                intentReponse.putExtra("choix", eChoix.eModifierHoraire.ordinal());
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, intentReponse);

                dismiss();
            }
        }));

        cmdDesactiverHoraire = (Button) view.findViewById(R.id.cmdDesactiveHoraire);
        // Désactiver l'horaire
        cmdDesactiverHoraire.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            public void onClick(View v) {
                if (onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(eChoix.eDesactiveHoraire);
                }

                // Repasse le choix effectué au fragment cible
                intentReponse.putExtra("choix", eChoix.eDesactiveHoraire.ordinal());
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, intentReponse);

                dismiss();
            }
        }));


        cmdAnnuler = (ImageButton) view.findViewById(R.id.cmdAnnuler);
        // Closing sends eAnnuler to the listener only; the target fragment gets no
        // onActivityResult call in this case.
        cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                if (onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(eChoix.eAnnuler);
                }
                dismiss();
            }
        }));

        setSizeWindow();
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_bg);
        // requestFeature must run before the dialog window gets its content, which DialogFragment
        // sets only after onCreateView returns. That is why this call sits here and not in a later
        // callback.
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }
    @Override
    public void onResume() {
        // Reapplies the dp size each time the fragment resumes, using the display density current
        // at that moment.
        setSizeWindow();
        super.onResume();
    }
    private void setSizeWindow() {
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Converts dp to pixels with the display density, and the int cast truncates. At density
        // 2.0, 320 x 440 dp becomes 640 x 880 px; at 1.33 it becomes 425 x 585, since 425.6 and
        // 585.2 are cut down.
        Objects.requireNonNull(getDialog().getWindow()).setLayout((int)(width*outMetrics.density), (int)(height*outMetrics.density));
    }

    public void setAlerteID(Integer idAlerte) {
        alerteId = idAlerte;
     }
}
