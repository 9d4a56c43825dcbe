/*
 * Dialog that offers the two choices eChoixMicro and eChoixRechercher and returns the result in
 * two ways: to an optional ChoisirSonDialogListener, which every call checks for null, and to the
 * target fragment's onActivityResult with the choice's ordinal in the "choix" extra. Cancel
 * notifies only the listener, so the target fragment receives nothing. The caller must call
 * setTargetFragment before the validate button is pressed, since its handler uses
 * getTargetFragment() directly. The window is sized the same way as the other dialogs, in
 * onCreateView and in onResume.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

public class ChoisirSon extends DialogFragment {

    ImageButton cmdAnnuler;
    ImageButton cmdValider;
    ChoisirSonDialogListener onDialogResultListener;
    private RadioButton rbMicro;
    private RadioButton rbRechercher;

    private MobileApplicationContext mCtxt(){
        return MobileApplicationContext.getInstance();
    };
    /**
     * The "choix" extra carries ordinal(): eChoixMicro is 0 and eChoixRechercher is 1, so
     * reordering these constants changes what receivers read.
     */
    public enum eChoix { eChoixMicro, eChoixRechercher, eAnnuler};

    public interface ChoisirSonDialogListener {
        void onFinishEditDialog(eChoix pChoix);
    }

    public void setOnDialogResultListener(ChoisirSonDialogListener pListener){
        this.onDialogResultListener = pListener;
    }

    /**
     * Public no-argument constructor used by the framework to recreate the fragment; input must
     * come through setters or arguments.
     */
    public ChoisirSon() {

    }

    /**
     * Taille horizontal du dialogue
     */
    int width = 320;
    /**
     * Taille vertical du dialogue
     */
    int height = 250;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.choix_source_son, container);
        TextView lbtitle=  (TextView) view.findViewById(R.id.txtTitle);
        lbtitle.setText(mCtxt().getString(R.string.ChoisirUnSon));

        rbMicro = (RadioButton) view.findViewById(R.id.rbRestaurer);
        rbRechercher = (RadioButton) view.findViewById(R.id.rbRechercher);
        cmdValider = (ImageButton) view.findViewById(R.id.cmdValider);
        cmdValider.setOnClickListener(OneTimeClickEventFilter.with((v) -> {
            // If neither option is checked, the Intent carries no "choix" extra but RESULT_OK is
            // still sent; if both were checked, the second block overwrites the extra with 1.
            Intent i = new Intent();
            if (rbMicro.isChecked())
            {
                if (onDialogResultListener != null)
                {
                    onDialogResultListener.onFinishEditDialog(eChoix.eChoixMicro);
                }
                i.putExtra("choix", eChoix.eChoixMicro.ordinal());
            }
            if (rbRechercher.isChecked())
            {
                if (onDialogResultListener != null)
                {
                    onDialogResultListener.onFinishEditDialog(eChoix.eChoixRechercher);
                }
                i.putExtra("choix", eChoix.eChoixRechercher.ordinal());
            }
            // Calls the target fragment's onActivityResult directly, with the request code given
            // to setTargetFragment.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            dismiss();
        }));

        cmdAnnuler = (ImageButton) view.findViewById(R.id.cmdAnnuler);
        cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with((v) -> {
            if (onDialogResultListener != null)
            {
                onDialogResultListener.onFinishEditDialog(eChoix.eAnnuler);
            }
            dismiss();
        }));


        // Must come before the dialog window receives its content, which happens after this method
        // returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setSizeWindow();


        return view;
    }


    @Override
    public void onResume() {
        // Runs after the dialog is shown, so the size sticks on the visible window.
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

        // 320 by 250 dp; at density 3.0 that gives 960 by 750 px.
        getDialog().getWindow().setLayout((int) (this.width * metrics.density),(int) (this.height * metrics.density));
    }
}
