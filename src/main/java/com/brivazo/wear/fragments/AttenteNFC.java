/*
 * Dialog that waits for an NFC tag. It subscribes a listener to the MobileApplicationContext
 * singleton's NFC detections, shows the last detected number and only then enables the validate
 * button. Validating unsubscribes, tells the optional retourNFCDialogListener eValider and sends
 * an Intent with the choice ordinal and the shown number to the target fragment's onActivityResult
 * with RESULT_OK. Cancelling does the same with eAnnuler and no number. A target fragment must be
 * set before the dialog is shown, since both buttons call getTargetFragment().
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

public class AttenteNFC extends DialogFragment {

    private MobileApplicationContext mCtxt() {
        return MobileApplicationContext.getInstance();
    }
    ImageButton cmdValider;
    ImageButton cmdAnnuler;
    TextView txtNFCFound;

    /**
     * Size in dp. setSizeWindow multiplies it by the screen density, so at density 2.0 the window
     * becomes 640 by 700 pixels.
     */
    int width=320;
    int height=350;

    retourNFCDialogListener onDialogResultListener;

    public AttenteNFC() {
    }



    /**
     * Optional callback. Both buttons skip it when it is null but still report to the target
     * fragment.
     */
    public void setOnDialogResultListener(retourNFCDialogListener onDialogResultListener)
    {
        this.onDialogResultListener =onDialogResultListener;
    }

    //region enum
    public enum eChoix{
        eValider,
        eAnnuler
    }

    //endregion

    //region DialogListener
    public interface retourNFCDialogListener {
        void onFinishEditDialog(eChoix typeChoix);
    }
    //endregion




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.attente_nfc, container);

        mHandler = new Handler();

        TextView title = (TextView) rootView.findViewById(R.id.txtTitle);
        title.setText(mCtxt().getString(R.string.poserPuceNFC));

        cmdValider = (ImageButton) rootView.findViewById(R.id.cmdValider);
        // Stays disabled until propertyChange reports a detected number, so validation cannot send
        // an empty result unless the detection itself delivers empty text.
        cmdValider.setEnabled(false);
        cmdValider.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsubscribing first stops any later detection from touching views that dismiss
                // is about to tear down.
                mCtxt().DesabonnerAuxDetectionsNFC(notifNFC);
                if (onDialogResultListener != null)
                {
                    onDialogResultListener.onFinishEditDialog(eChoix.eValider);
                }
                Intent intent = new Intent();
                // The choice is sent as its ordinal, 0 for eValider and 1 for eAnnuler, so
                // reordering the enum changes what the receiver reads.
                intent.putExtra("choix", eChoix.eValider.ordinal());
                intent.putExtra("nfcTxt",txtNFCFound.getText().toString());
                // Cancel also reports RESULT_OK, so the receiver must read the choix extra to tell
                // the two buttons apart.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        }));

        txtNFCFound=(TextView) rootView.findViewById(R.id.txtNFCFound);

        cmdAnnuler = (ImageButton) rootView.findViewById(R.id.cmdAnnuler);
        cmdAnnuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialogResultListener != null)
                {
                    onDialogResultListener.onFinishEditDialog(eChoix.eAnnuler);
                }
                mCtxt().DesabonnerAuxDetectionsNFC(notifNFC);
                dismiss();
                Intent intent = new Intent();
                intent.putExtra("choix", eChoix.eAnnuler.ordinal());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        });

        // Each detection overwrites the shown number and enables validation. The same instance is
        // kept in notifNFC so that every unsubscribe call removes exactly the listener subscribed
        // here.
        notifNFC = new MobileApplicationContext.NotificationNFCListener()
        {
            @Override
            public void propertyChange(String numeroTrouve) {
                txtNFCFound.setText(numeroTrouve);
                cmdValider.setEnabled(true);
            }
        };
        mCtxt().sAbonnerAuxDetectionsNFC(notifNFC);

        // On masque le titre de la boite
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Applied here and again in onResume, so the window keeps the density-scaled size.
        setSizeWindow();

        return rootView;
    }


    private Handler mHandler;
    private MobileApplicationContext.NotificationNFCListener notifNFC;

    /**
     * Unsubscribes again when the view goes away without either button, for example after the
     * dialog is dismissed by other means.
     */
    @Override
    public void onDestroyView() {
        mCtxt().DesabonnerAuxDetectionsNFC(notifNFC);
        super.onDestroyView();
    }


    @Override
    public void onResume() {

        setSizeWindow();
        super.onResume();
    }

    private void setSizeWindow()
    {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The float products are truncated by the int cast, so at density 1.5 the 320 dp width
        // gives exactly 480 pixels.
        getDialog().getWindow().setLayout((int)(((float) width) * metrics.density), (int)(((float) height) * metrics.density));
    }
}
