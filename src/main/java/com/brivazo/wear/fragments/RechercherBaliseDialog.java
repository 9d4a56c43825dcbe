/*
 * Dialog that scans for Bluetooth LE devices for about ten seconds, lists the address of each
 * device found and lets the user pick one. DetecterBalise shows a wait panel and runs the scan on
 * a background thread, with MyScanCallback collecting the addresses. It then posts the resulting
 * list and the hiding of the panel to mHandler, which onCreateView created on the UI thread.
 * Picking an address or pressing cancel reports to the optional listener and to the target
 * fragment through onActivityResult, then dismisses the dialog. A target fragment must therefore
 * be set before the dialog is shown.
 */
package com.brivazo.wear.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RechercherBaliseDialog extends DialogFragment {

    /**
     * Reads the application context singleton on each call instead of keeping a reference to it.
     */
    private MobileApplicationContext mCtxt() {
        return MobileApplicationContext.getInstance();
    }

    // Affichage de la temporisation de recherche de la Balise
    private RelativeLayout PleaseWait;
    private TextView txtWaitTitle;
    private TextView txtWaitInfo;
    private ProgressBar waitCursor;
    /**
     * Created in onCreateView on the UI thread; the scan thread sends every view change through
     * it.
     */
    private Handler mHandler;

    /**
     * Optional callback, called in addition to the target fragment's onActivityResult.
     */
    public interface RechercherBaliseDialogListener
    {
        void onFinishEditDialog(String adresse);
        void onDemandeAnnulation();
    }

    RechercherBaliseDialogListener onDialogResultListener;

    public void setOnDialogResultListener(RechercherBaliseDialogListener onDialogResultListener) {
        this.onDialogResultListener = onDialogResultListener;
    }

    public void showWaitCursor(String titleMessage, String infoMessage)
    {
        // Posted so the method can be called from any thread; mHandler exists only after
        // onCreateView, so it cannot be called before that.
        mHandler.post(() -> {
            PleaseWait.setVisibility(View.VISIBLE);
            txtWaitTitle.setText(titleMessage);
            txtWaitInfo.setText(infoMessage);
            waitCursor.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Touches a view directly, so it must run on the UI thread; DetecterBalise reaches it through
     * mHandler.
     */
    public void hideWaitCursor()
    {
        PleaseWait.setVisibility(View.GONE);
    }

    /**
     * Sizes are in dp and become pixels in setSizeWindow once multiplied by the screen density.
     */
    public RechercherBaliseDialog() {
        // La taille de la fenêtre (en dp)
        width = 320;
        height = 450;
    }

    int width;
    int height;

    ListView lvAdresseMAC;
    ImageButton cmdRechercherBeacon;
    ImageButton cmdAnnuler;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vue = inflater.inflate(R.layout.rechercher_beacon, container);

        mHandler = new Handler();

        // Affichage d'un "Patientez" et d'une roue tournante
        PleaseWait = vue.findViewById(R.id.PleaseWait);
        txtWaitTitle = vue.findViewById(R.id.txtWaitTitle);
        txtWaitInfo = vue.findViewById(R.id.txtWaitInfo);
        waitCursor = vue.findViewById(R.id.wait);

        // Indiquer qu'on va rechercher une Balise
        mCtxt().setMode(MobileApplicationContext.eMode.RECHERCHE_BEACON);

        // Custom title bar
        TextView txtTitle = vue.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.RechercherBeacon));

        // Liste des périphériques détectés
        lvAdresseMAC = vue.findViewById(R.id.lvAdresseMAC);
        lvAdresseMAC.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvAdresseMAC.setScrollbarFadingEnabled(false);

        lvAdresseMAC.setOnItemClickListener((parent, view, position, id) -> {

            try {

                // The item is one of the address strings from the adapter that DetecterBalise
                // builds.
                String selectedAdresse  = parent.getItemAtPosition(position).toString();

                if(onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(selectedAdresse);
                }

                Intent result = new Intent();
                result.putExtra("adresseBalise", selectedAdresse);
                // Sends the address under "adresseBalise" with RESULT_OK. An exception anywhere in
                // this block is printed and skips dismiss(), so the dialog then stays open.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);

                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // Bouton "Détecter balise"
        cmdRechercherBeacon = vue.findViewById(R.id.cmdRechercherBeacon);
        cmdRechercherBeacon.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetecterBalise();
            }
        }));

        // Bouton Annuler
        cmdAnnuler = vue.findViewById(R.id.cmdAnnuler);
        cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(v -> {

            if(onDialogResultListener != null)
                onDialogResultListener.onDemandeAnnulation();

            // Cancelling passes RESULT_CANCELED with null data, so the receiver must not read
            // extras in that case.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);

            dismiss();
        }));

        // The layout supplies its own title bar, so the default dialog title is removed.
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setSizeWindow();

        return vue;
    }

    @Override
    public void onResume() {
        // Applied again on each resume so the dialog keeps its fixed size.
        setSizeWindow();
        super.onResume();
    }

    // Ajuster la taille de la fenêtre
    private void setSizeWindow(){
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // For example, on a density 2.0 screen 320 x 450 dp becomes 640 x 900 px; the int cast
        // drops any fraction.
        Objects.requireNonNull(getDialog().getWindow()).setLayout((int)(width * outMetrics.density), (int)(height * outMetrics.density));
    }

    BluetoothLeScanner scanner;
    private BluetoothAdapter bluetoothAdapter;

    // Détecter les balises à proximité
    private void DetecterBalise(){

        String strPatientez = getString(R.string.Patientez);
        String strRechercherBalise = getString(R.string.RechercherBalise);
        showWaitCursor(strPatientez, strRechercherBalise); // "Rechercher balise..."

        // The scan waits for seconds, so it runs off the UI thread, and each view update goes back
        // through mHandler.
        new Thread(() -> {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Only for SDK >= 21 (Lolipop)

                    try {
                        // An empty filter list applies no filtering, so every advertising device
                        // nearby is reported.
                        ArrayList<ScanFilter> filters = new ArrayList<>();

                        bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
                        final MyScanCallback scanCallbackMyScanCallback = new MyScanCallback();

                        scanner = bluetoothAdapter.getBluetoothLeScanner();
                        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(); // Permet d'obtenir plus rapidement les adresses

                        // Commencer à scanner
                        try {
                            // If starting fails, the error is printed and the wait still runs,
                            // which ends with an empty list.
                            scanner.startScan(filters, settings, scanCallbackMyScanCallback);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        // Attendre que le scan se termine
                        long startTime = System.currentTimeMillis(); // Initialise le delta de temps

                        // Sleeps one second at a time until 10 000 ms have passed, so the scan
                        // lasts about ten seconds, possibly up to a second more; an interrupt is
                        // only printed and does not end the wait.
                        while(true) {

                            if (System.currentTimeMillis() - startTime < 10000) {
                                try {
                                    Thread.sleep(1000); // Attendre que le scan se termine pour ne pas saturer le téléphone
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else
                                break;
                        }

                        // Arrêter de scanner
                        try {
                            scanner.stopScan(scanCallbackMyScanCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        bluetoothAdapter = null;

                        // MACs is read only after stopScan, once collection has ended; each
                        // address is shown with the stock one-line item layout.
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, scanCallbackMyScanCallback.MACs);
                        // Setting the adapter touches the ListView, so it is posted to the UI
                        // thread.
                        mHandler.post(() -> lvAdresseMAC.setAdapter(arrayAdapter));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                // Posted after the list post, so the panel hides once the list is in place; it is
                // reached even when the scan block threw.
                mHandler.post(this::hideWaitCursor);
            }
        }).start();
    }

    /**
     * Static nested class, so it holds no reference to the dialog; it keeps the addresses it sees
     * in MACs, which the scan thread reads after stopping the scan.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class MyScanCallback extends ScanCallback {

        private List<String> MACs = new ArrayList<>();

        MyScanCallback() {
            super();
        }

        /**
         * Batched results are passed to the superclass only and are not added to MACs.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Only for SDK >= 21 (Lolipop)
                try {
                    // Repeat addresses are dropped, and the list keeps the order of first
                    // detection.
                    if (!MACs.contains(result.getDevice().getAddress())) {
                        MACs.add(result.getDevice().getAddress());
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            super.onScanResult(callbackType, result);

        }
    }

}
