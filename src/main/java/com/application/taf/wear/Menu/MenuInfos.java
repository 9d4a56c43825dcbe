/*
 * Shows a status card of device, profile and synchronisation details inside a support-library
 * fragment, and lets the user ask for the administration unlock. onCreateView binds the text
 * views, writes the values set once (Bluetooth name, default profile and its version), hides rows
 * according to the application mode and whether a default profile exists, and then registers two
 * receivers. The values that can change (screen density, sync and GPS periods, beacon scanning,
 * server address) are written by InitialiserControles, which both onResume and Refresh call and
 * which runs its work on the UI thread. onDestroy unregisters the receivers and sets the view
 * fields to null, and the UI-thread work skips any field that is already null.
 */
package com.application.taf.wear.Menu;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.taf.wear.ContextApplicationWear;
import com.application.taf.wear.R;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.wear.launcher.Home;

public class MenuInfos extends  Fragment implements iCardRefresh {
    final String TAG = "MenuInfos";

    //region variables d'instance
    private TextView lbDensity;
    private TextView lbVersion;
    private TextView lbProfil;
    private TextView libProfil;
    private TextView libSync;
    private TextView lbVersionSync;
    private TextView lbGPS;
    private TextView txtGPS;
    private TextView lbGPSDerniereAcces;
    private TextView lbGPSMajAcces;
    private TextView lbAuthorisation;
    private TextView txtAuthorisation;
    /**
     * Receives local broadcasts of the lock-status action; it is kept in a field so that the same
     * instance can be unregistered later.
     */
    private MyBroadcastReceiver myBroadcastReceiver;

    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    private TextView txtCycleSynchro;
    private TextView txtCycleGPS;
    private TextView txtBeacon;
    private TextView txtServeur;
    private TextView lbPeripheriqueNom;
    private TextView lbPeripherique;
    private TextView lbBeacon;
    private TextView lbCycleGPS;
    private TextView lbCycleSynchro;
    private TextView tbLectureGPS;
    private TextView tbtentativeGPS;
    private TextView lbServeur;
    /**
     * Registered on the application context rather than through LocalBroadcastManager, so it also
     * receives refresh broadcasts sent with a plain sendBroadcast.
     */
    private BroadcastReceiver broadcastReceiverRefresh;
    //endregion

    public MenuInfos() {
        // Required empty public constructor
    }

    //region Definition des methodes du cycles de vie d'une fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.menu_info, container, false);

        GridLayout layout =  (GridLayout) rootView.findViewById(R.id.myGridLayout);

        lbDensity = (TextView) rootView.findViewById(R.id.lbDensity);
        // Kept as a local rather than a field, so only onCreateView sets its visibility;
        // InitialiserControles writes the density value into lbDensity.
        TextView tbDensite = (TextView) rootView.findViewById(R.id.tbDensite);
        lbVersion = (TextView) rootView.findViewById(R.id.lbVersion);
        libProfil = (TextView) rootView.findViewById(R.id.libProfil);
        lbProfil = (TextView) rootView.findViewById(R.id.lbProfil);
        libSync = (TextView) rootView.findViewById(R.id.libSync);
        lbVersionSync = (TextView) rootView.findViewById(R.id.lbVersionSync);
        lbGPS = (TextView) rootView.findViewById(R.id.lbGPS);
        txtGPS = (TextView) rootView.findViewById(R.id.tbGPS);
        lbPeripheriqueNom = (TextView) rootView.findViewById(R.id.lbPeripheriqueNom);
        lbPeripherique = (TextView) rootView.findViewById(R.id.lbPeripherique);
        lbGPSDerniereAcces = (TextView) rootView.findViewById(R.id.lbGPSDerniereAcces);
        lbGPSMajAcces = (TextView) rootView.findViewById(R.id.lbGPSMajAcces);
        txtCycleSynchro = (TextView) rootView.findViewById(R.id.txtCycleSynchro);
        txtCycleGPS  = (TextView) rootView.findViewById(R.id.txtCycleGPS);
        txtBeacon  = (TextView) rootView.findViewById(R.id.txtBeacon);
        lbBeacon = (TextView) rootView.findViewById(R.id.lbBeacon);
        lbCycleGPS = (TextView) rootView.findViewById(R.id.lbCycleGPS);
        lbCycleSynchro = (TextView) rootView.findViewById(R.id.lbCycleSynchro);
        tbLectureGPS = (TextView) rootView.findViewById(R.id.tbLectureGPS);
        tbtentativeGPS = (TextView) rootView.findViewById(R.id.tbtentativeGPS);
        lbAuthorisation = (TextView) rootView.findViewById(R.id.lbAuthorisation);
        txtAuthorisation = (TextView) rootView.findViewById(R.id.txtAuthorisation);
        lbServeur = (TextView) rootView.findViewById(R.id.lbServeur);
        txtServeur = (TextView) rootView.findViewById(R.id.txtServeur);

        // These rows start hidden in every mode, and no later code in this class makes them
        // visible again.
        tbLectureGPS.setVisibility(View.GONE);
        lbCycleGPS.setVisibility(View.GONE);
        lbCycleSynchro.setVisibility(View.GONE);
        tbLectureGPS.setVisibility(View.GONE);
        tbtentativeGPS.setVisibility(View.GONE);

        //On force le padding sub si la montre est rectangle
        if(!ContextApplicationWear.getInstance().isRound())
        {
            RelativeLayout rlRoot = (RelativeLayout)  rootView.findViewById(R.id.rlRoot);
            // setPadding takes pixels: 20 on the left, top and right, and none at the bottom.
            rlRoot.setPadding(20,20,20,0);
        }

        //Version de picto.
        lbVersion.setText("v2.6.0");

        //Le peripherique bluetooth choisi.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device with no Bluetooth. In that case, or while
        // Bluetooth is off, the name view keeps the text from the layout.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            lbPeripheriqueNom.setText(mBluetoothAdapter.getName());
        }

        //Est-ce qu'il existe un profil par défault
        if(ContextApplicationWear.getInstance().profilParDefault() != null)
        {
            // profilParDefault is called again for each use, so every line reads the current
            // default profile.
            lbProfil.setText(ContextApplicationWear.getInstance().profilParDefault().getNom());
            if(ContextApplicationWear.getInstance().profilParDefault().getVersion() != null) {
                // getVersion can return null, so it is checked first; the value is unboxed and
                // printed as a plain integer.
                lbVersionSync.setText(Integer.toString(ContextApplicationWear.getInstance().profilParDefault().getVersion()));
            }
            else
            {
                lbVersionSync.setText("-");
            }
        }
        else
        {
            // With no default profile, the profile and sync rows are hidden together.
            lbProfil.setVisibility(View.GONE);
            libSync.setVisibility(View.GONE);
            libProfil.setVisibility(View.GONE);
            lbVersionSync.setVisibility(View.GONE);

            lbProfil.setText(ContextApplicationWear.getInstance().getText(R.string.aucunProfil));
            lbVersionSync.setText("-");
        }

        //Ou sommes nous? Sur le serveur, sur la montre.
        if (ContextApplicationWear.getInstance().getMode() == 0){

            if(ContextApplicationWear.getInstance().profilParDefault() != null)
            {
                lbDensity.setVisibility(View.GONE);
                tbDensite.setVisibility(View.GONE);
            }
            lbGPS.setVisibility(View.GONE);
            txtGPS.setVisibility(View.GONE);
            lbGPSDerniereAcces.setVisibility(View.GONE);
            lbGPSMajAcces.setVisibility(View.GONE);
            txtCycleSynchro.setVisibility(View.GONE);
            txtCycleGPS.setVisibility(View.GONE);
            txtBeacon.setVisibility(View.GONE);
            lbBeacon.setVisibility(View.GONE);
            lbServeur.setVisibility(View.GONE);
            txtServeur.setVisibility(View.GONE);

            if(ContextApplicationWear.getInstance().profilParDefault() != null) {
                lbAuthorisation.setVisibility(View.GONE);
                txtAuthorisation.setVisibility(View.GONE);
            }
            lbCycleGPS.setVisibility(View.GONE);
            lbCycleSynchro.setVisibility(View.GONE);
            tbLectureGPS.setVisibility(View.GONE);
            tbtentativeGPS.setVisibility(View.GONE);

        }
        else {

            // In any other mode the density row is shown, and the GPS, beacon and server rows keep
            // the visibility set in the layout.
            lbDensity.setVisibility(View.VISIBLE);
            tbDensite.setVisibility(View.VISIBLE);
        }

        // Menu de configuration
        ImageButton cmdChoixAppli = (ImageButton) rootView.findViewById(R.id.cmdChoixAppli);
        // The button is shown only when a default profile exists and the mode is 0; in every other
        // case it is hidden.
        if(ContextApplicationWear.getInstance().profilParDefault() != null)
        {
            if (ContextApplicationWear.getInstance().getMode() == 0) {
                cmdChoixAppli.setVisibility(View.VISIBLE);
            } else {
                cmdChoixAppli.setVisibility(View.GONE);
            }
        }
        else
        {
            cmdChoixAppli.setVisibility(View.GONE);
        }

        // Filtre les clics répétés
        cmdChoixAppli.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                    // The same request can also arrive through MyBroadcastReceiver, and
                    // DemandeDAdministration checks the mode again in both paths.
                    DemandeDAdministration();
            }
        }));

        // Both receivers are registered here and unregistered in onDestroy. Those of an earlier
        // view of this same fragment are unregistered first.
        if (myBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(myBroadcastReceiver);
        }
        if (broadcastReceiverRefresh != null) {
            // This receiver was registered on the application context, so it has to be
            // unregistered there and not through LocalBroadcastManager.
            ContextApplicationWear.getInstance().unregisterReceiver(broadcastReceiverRefresh);
        }
        myBroadcastReceiver = new MyBroadcastReceiver();

        // Only broadcasts sent through this process's LocalBroadcastManager reach this receiver.
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).registerReceiver(myBroadcastReceiver,
                new IntentFilter("com.brivazo.locked.status"));

        broadcastReceiverRefresh = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // Envoyez un broadcast avec l'action com.brivazo.ui.refresh dans le cas
                // où vous auriez besoin de rafraichir l'ui rapidement.
                if (action.equals("com.brivazo.ui.refresh")) {
                    // onReceive runs on the main thread, and Refresh then reads the current values
                    // again.
                    Refresh();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.brivazo.ui.refresh");
        ContextApplicationWear.getInstance().registerReceiver(broadcastReceiverRefresh, intentFilter);

        return rootView;
    }

    /**
     * Expects an "App" string extra on each lock-status broadcast. Only the value "ListeApp"
     * starts the administration request, and any other value is ignored.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("App");
            if (data.equals("ListeApp")) {
                DemandeDAdministration();
            }
        }
    }

    /**
     * Does nothing outside mode 0. The cast needs the hosting activity to be a Home, and the
     * argument 111 is passed to unlockFunctions as it is.
     */
    private void DemandeDAdministration() {
        if (ContextApplicationWear.getInstance().getMode() == 0)
        {
            ((Home)getActivity()).unlockFunctions(111);
        }
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume: ");
        Runtime.getRuntime().gc();
        // On lance le rafraichissement
        try {
            // Runs before super.onResume. Any exception is logged, and the resume still completes.
            InitialiserControles();
        }
        catch (Exception e)
        {
            Log.d(TAG, e.toString());
        }
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy: ");
        onRefreshListener = null;
        try {
            // Both unregister calls swallow their exceptions. For example,
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered.
            LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(myBroadcastReceiver);
        }
        catch (Exception e)
        {

        }

        try {
            ContextApplicationWear.getInstance().unregisterReceiver(broadcastReceiverRefresh);
        }
        catch (Exception e)
        {

        }

        // After the fields are set to null, a UI runnable that InitialiserControles queued earlier
        // skips each cleared view through its null check.
        lbVersion = null;
        lbProfil = null;
        libProfil = null;
        libSync = null;
        lbVersionSync = null;
        lbGPS = null;
        txtGPS = null;
        lbPeripherique = null;
        lbPeripheriqueNom = null;
        lbGPSDerniereAcces = null;
        lbGPSMajAcces = null;
        lbAuthorisation = null;
        txtAuthorisation = null;
        myBroadcastReceiver = null;
        onRefreshListener = null;
        lbDensity = null;
        txtCycleSynchro = null;
        txtCycleGPS = null;
        txtBeacon = null;
        lbBeacon = null;
        lbCycleGPS = null;
        lbCycleSynchro = null;
        tbLectureGPS = null;
        tbtentativeGPS = null;
        broadcastReceiverRefresh = null;
        Runtime.getRuntime().gc();
        super.onDestroy();
    }
    //endregion

    //region Mes Methodes Privées

    /**
     * Met à jour les informations affichées par la vue,
     * sur le thread UI.
     **/
    private void InitialiserControles()
    {
        // When the fragment is not attached to an activity, nothing is updated.
        if(getActivity()!= null)
        {
            // runOnUiThread runs the block at once when called from the UI thread, and otherwise
            // posts it to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try {

                        if(lbDensity != null)
                        {
                            // Writes the display density factor, for example "1.5" or "2.0".
                            lbDensity.setText(Float.toString(getResources().getDisplayMetrics().density));
                        }

                        if (lbVersion != null)
                        {
                            lbVersion.setText("v2.6.0");
                        }

                        if(ContextApplicationWear.getInstance().profilParDefault() != null) {

                            if (lbProfil != null)
                                lbProfil.setText(ContextApplicationWear.getInstance().profilParDefault().getNom());

                            if (lbVersionSync != null)
                            {
                                if (ContextApplicationWear.getInstance().profilParDefault().getVersion() != null) {
                                    lbVersionSync.setText(Integer.toString(ContextApplicationWear.getInstance().profilParDefault().getVersion()));
                                }
                                else
                                {
                                    lbVersionSync.setText("-");
                                }
                            }
                        }

                        if(txtCycleSynchro != null){

                            // The preferences are read again on every pass, so a changed period
                            // shows up at the next refresh.
                            SharedPreferences sharedPreferences = ContextApplicationWear.getInstance()
                                    .getSharedPreferences("Picto", Context.MODE_PRIVATE);

                            // Période de synchronisation du planning, en millisecondes.
                            long timeout = sharedPreferences.getLong("TpsMajPlanning", 30000);

                            // Converts milliseconds to whole seconds and formats them as HH:MM:SS.
                            // For example, 3725000 ms gives 3725 s, then 3725/3600 = 1 hour,
                            // (3725%3600)/60 = 2 minutes and 3725%60 = 5 seconds, so "01:02:05".
                            // The default of 30000 gives "00:00:30". Hours of 100 or more print
                            // with more than two digits.
                            timeout = (timeout / 1000);
                            long temp =  timeout / 3600;
                            String timeoutRealise = String.format("%02d", temp) + ":";
                            temp = (timeout % 3600) / 60;
                            timeoutRealise += String.format("%02d", temp) + ":";
                            temp = timeout % 60;
                            timeoutRealise +=  String.format("%02d", temp);

                            txtCycleSynchro.setText(timeoutRealise);

                        }

                        if(txtCycleGPS != null){

                            final SharedPreferences sharedPreferences = ContextApplicationWear.getInstance()
                                    .getSharedPreferences("Picto", Context.MODE_PRIVATE);

                            // Uses the same conversion as the sync period: the default of 300000
                            // ms gives 300 s, shown as "00:05:00".
                            long timeout = sharedPreferences.getLong("TpsMajGps", 300000);

                            timeout = (timeout / 1000);
                            long temp =  timeout / 3600;
                            String timeoutRealise = String.format("%02d", temp) + ":";
                            temp = (timeout % 3600) / 60;
                            timeoutRealise += String.format("%02d", temp) + ":";
                            temp = timeout % 60;
                            timeoutRealise +=  String.format("%02d", temp);

                            txtCycleGPS.setText(timeoutRealise);

                        }

                        if(txtBeacon != null){
                            // Shows yes or no using localized strings, depending on whether a
                            // beacon scan is running.
                            if (ContextApplicationWear.getInstance().estEntrainDeRechercherDesBeacon()) {
                                txtBeacon.setText(ContextApplicationWear.getInstance().getText(R.string.txt_Oui));
                            } else {
                                txtBeacon.setText(ContextApplicationWear.getInstance().getText(R.string.txt_Non));
                            }
                        }

                        if (txtServeur != null) {
                            txtServeur.setText(ContextApplicationWear.getInstance().getWebSiteSynchro());
                        }
                    }
                    catch (Exception e)
                    {
                        // An exception stops the rest of this pass, so the views after the failing
                        // step keep their previous text.
                        e.printStackTrace();
                    }
                }
                });

        }


    }
    //endregion

    //region Mes Methodes Publiques

    @Override
    public void Refresh(){

        // Called through iCardRefresh and by the refresh receiver, and it does the same work as
        // onResume.
        Runtime.getRuntime().gc();
        InitialiserControles();
    }
    //endregion
}
