/*
 * Modal dialog that asks the user to pick between the eSauvegarder and eImport radio options and
 * reports the pick through a ChoisirBackupDialogListener. Call setOnDialogResultListener before
 * any button is pressed, because both click handlers call the listener directly. The validate
 * button reports the checked option, the cancel button reports eAnnuler, and both then dismiss the
 * dialog. The window is sized in dp, first in onCreateView and again in onResume.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

/**
 * Dialog permettant de choisir entre sauvegarder et importer
 */
public class ChoisirSauvegarder extends DialogFragment {

    ImageButton cmdAnnuler;
    ImageButton cmdValider;
    ChoisirBackupDialogListener onDialogResultListener;
    private RadioButton rbSauvegarder;
    private RadioButton rbImporter;
    /**
     * Value passed to the listener; eAnnuler comes only from the cancel button.
     */
    public enum eChoix { eSauvegarder, eImport, eAnnuler };

    private MobileApplicationContext mCtxt(){
        return MobileApplicationContext.getInstance();
    };

    public interface ChoisirBackupDialogListener {
        void onFinishEditDialog(ChoisirSauvegarder.eChoix pChoix);
    }

    public void setOnDialogResultListener(ChoisirBackupDialogListener pListener){
        this.onDialogResultListener = pListener;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so any input
     * must go through setters or the arguments bundle, not constructor parameters.
     */
    public ChoisirSauvegarder() {

    }

    /**
     * Taille horizontal du dialogue
     */
    private int width = 320;
    /**
     * Taille vertical du dialogue
     */
    private int height = 310;


    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.choix_sauvegarde, container);
        TextView lbtitle=  (TextView) rootView.findViewById(R.id.txtTitle);
        lbtitle.setText(mCtxt().getString(R.string.sauvegarder)+"/"+mCtxt().getString(R.string.importer));

        rbSauvegarder = (RadioButton)rootView.findViewById(R.id.rbSauvegarder);
        rbImporter = (RadioButton)rootView.findViewById(R.id.rbImporter);
        cmdValider = (ImageButton) rootView.findViewById(R.id.cmdValider);
        cmdValider.setOnClickListener(OneTimeClickEventFilter.with((v) -> {
            // If neither radio button is checked, no choice is reported, yet the dialog still
            // closes.
            if (rbSauvegarder.isChecked())
            {
                onDialogResultListener.onFinishEditDialog(eChoix.eSauvegarder);
            }
            if (rbImporter.isChecked())
            {
                onDialogResultListener.onFinishEditDialog(eChoix.eImport);
            }
            dismiss();
        }));


        cmdAnnuler = (ImageButton) rootView.findViewById(R.id.cmdAnnuler);
        cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with((v) -> {
            onDialogResultListener.onFinishEditDialog(eChoix.eAnnuler);
            dismiss();
        }));


        // A window feature must be requested before the window gets its content, which
        // DialogFragment sets after this view is returned; without this call a title bar shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setSizeWindow();
        return rootView;
    }


    @Override
    public void onResume() {
        // onResume runs after the dialog has been shown, so sizing again here applies the size to
        // the visible window.
        setSizeWindow();
        super.onResume();
    }

    /**
     * Permet de changer la taille de la fenetre
     */
    private void setSizeWindow(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Converts dp to pixels: at density 2.0 the window is 640 by 620 px; the int cast
        // truncates, so 310 dp at density 1.5 gives 465 px.
        getDialog().getWindow().setLayout((int) (this.width * metrics.density),(int) (this.height * metrics.density));
    }
}
