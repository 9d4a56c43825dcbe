/*
 * Information dialog that shows screen density, a version label, the default profile's name and
 * sync version, the Bluetooth adapter name, the device ID, the last GPS position and its time, two
 * update periods from shared preferences, the beacon search state, and the synchronisation server
 * value. onCreateView binds the views, sets the values that do not change, and wires the handlers.
 * InitialiserControles then refreshes the changing values; it is rerun by a swipe refresh, by
 * onResume and by the public Refresh. A hidden EditText for the server value appears after ten
 * taps on an image, and the host activity's back button is rewired to call onBackPressed.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MenuInfos extends DialogFragment {
    private LocationListener locationListener;
    private FragmentActivity myContext;
    private TextView lbDensity;
    private TextView lbVersion;
    private TextView lbProfil;
    private TextView lbVersionSync;
    private TextView lbGPS;
    private TextView txtGPS;
    private TextView lbPeripherique;
    private TextView lbPeripheriqueNom;
    private TextView lbGPSDerniereAcces;
    private TextView txtCycleSynchro;
    private TextView txtCycleGPS;
    private TextView lbCycleSynchro;
    private TextView lbCycleGPS;
    private TextView txtBeacon;
    private EditText etxtServer;
    private TextView txtServeur;
    private TextView lbBeacon;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Application object assigned in onCreateView; it is null before then.
     */
    MobileApplicationContext mCtxt = null;
    /**
     * Counts taps on the image while the edit box is hidden; it is reset to 0 when the view is
     * created and after reaching 10.
     */
    private int countClick;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the app's Application class to be MobileApplicationContext, otherwise
        // it throws ClassCastException.
        mCtxt = ((MobileApplicationContext)getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.menu_info, container, false);

        lbDensity = (TextView) view.findViewById(R.id.lbDensity);
        TextView tbDensite = (TextView) view.findViewById(R.id.tbDensite);

        lbVersion = (TextView) view.findViewById(R.id.lbVersion);
        lbProfil = (TextView) view.findViewById(R.id.lbProfil);
        lbVersionSync = (TextView) view.findViewById(R.id.lbVersionSync);

        lbGPS = (TextView) view.findViewById(R.id.lbGPS);
        txtGPS = (TextView) view.findViewById(R.id.tbGPS);
        lbPeripheriqueNom = (TextView) view.findViewById(R.id.lbPeripheriqueNom);
        lbPeripherique = (TextView) view.findViewById(R.id.lbPeripherique);
        lbGPSDerniereAcces = (TextView) view.findViewById(R.id.lbGPSDerniereAcces);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        txtCycleSynchro = (TextView) view.findViewById(R.id.txtCycleSynchro);
        txtCycleGPS = (TextView) view.findViewById(R.id.txtCycleGPS);
        txtBeacon = (TextView) view.findViewById(R.id.txtBeacon);
        lbBeacon = (TextView) view.findViewById(R.id.lbBeacon);
        lbCycleGPS = (TextView) view.findViewById(R.id.lbCycleGPS);
        lbCycleSynchro = (TextView) view.findViewById(R.id.lbCycleSynchro);
        txtServeur = (TextView) view.findViewById(R.id.txtServeur);
        etxtServer = (EditText) view.findViewById(R.id.etxtServer);
        ImageView lbWeb = (ImageView) view.findViewById(R.id.imageView25);

        // Initialise le compteur utilisé pour faire apparaitre le TXTbox du site internet
        countClick = 0;
        // While the box is hidden, each tap counts and the tenth shows it in place of the label. A
        // tap while it is visible hides it, copies its text into the label and stores it through
        // setWebSiteSynchro.
        lbWeb.setOnClickListener((v) -> {
            if (etxtServer.getVisibility() == View.GONE)
            {
                countClick++;

                // Si c'est le cas on fait apparaitre le texte box
                if (countClick == 10)
                {
                    etxtServer.setVisibility(View.VISIBLE);
                    txtServeur.setVisibility(View.GONE);
                    countClick = 0;
                }
            }
            else
            {
                //Sinon on met à jour le site internet
                etxtServer.setVisibility(View.GONE);
                txtServeur.setVisibility(View.VISIBLE);
                txtServeur.setText(etxtServer.getText().toString());
                MobileApplicationContext.getInstance().setWebSiteSynchro(etxtServer.getText().toString());
            }
        });

        Button cmdValider = (Button) view.findViewById(R.id.cmdQuitter);
        cmdValider.setOnClickListener(OneTimeClickEventFilter.with((v) -> {
            try{
                dismiss();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }));


        lbVersion.setText("v2.6.0");

        //Obtenir l'information du Bluethooth
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth; the name is shown only when
        // an adapter exists and is enabled, otherwise the layout text stays.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
        {
            lbPeripheriqueNom.setText(mBluetoothAdapter.getName());
        }

        //ID du peripherique
        lbPeripherique.setText(MobileApplicationContext.getInstance().getIDMateriel());

        // With no default profile, the name falls back to the aucunProfil string and the version
        // to "-"; a profile with a null version also shows "-".
        if (mCtxt.profilParDefault() != null)
        {
            lbProfil.setText(mCtxt.profilParDefault().getNom());
            if (mCtxt.profilParDefault().getVersion() != null)
            {
                lbVersionSync.setText(Integer.toString(mCtxt.profilParDefault().getVersion()));
            }
            else
            {
                lbVersionSync.setText("-");
            }
        }
        else
        {
            lbProfil.setText(MobileApplicationContext.getInstance().getText(R.string.aucunProfil));
            lbVersionSync.setText("-");
        }

        lbDensity.setVisibility(View.VISIBLE);
        tbDensite.setVisibility(View.VISIBLE);

        //Evennement de swipe refresh
        swipeLayout.setOnRefreshListener(() -> {
            // Stops the refresh indicator immediately, then rereads every value.
            swipeLayout.setRefreshing(false);
            InitialiserControles();
        });

        // Evennement lors du clique sur la flêche de retour
        ((MyActivity)getActivity()).backButton.setOnClickListener((v) -> {
            if (getActivity()!= null)
            {
                getActivity().onBackPressed();
            }
        });

        InitialiserControles();

        return view;
    }


    @Override
    public void onResume() {
        // Errors here are logged under the tag MenuInfo so they do not interrupt the resume.
        try{InitialiserControles();
        }catch(Exception e)
        {
            Log.d("MenuInfo", e.toString());

        }
        super.onResume();
    }

    /**
     * Permet d'initialiser les champs du fragment
     */
    private void InitialiserControles(){
        // Does nothing when detached; runOnUiThread runs the block at once on the UI thread and
        // posts it otherwise, so Refresh can be called from any thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try
                {
                    // Views are null-checked because Refresh can run before onCreateView binds
                    // them; any exception stops the block, leaving later fields unchanged, and is
                    // printed.
                    if (lbDensity != null){
                        float density = getResources().getDisplayMetrics().density;
                        lbDensity.setText(Float.toString(density));
                    }

                    if (lbVersion != null){
                        lbVersion.setText("v2.6.0");
                    }

                    //Obtenir le profil parDefaut
                    if (mCtxt.profilParDefault() != null) {
                        // Reached only when a default profile exists; without one, these labels
                        // keep their earlier text, unlike onCreateView, which shows the fallback.
                        if (lbProfil != null){
                            lbProfil.setText(mCtxt.profilParDefault().getNom());
                        }
                        if (lbVersionSync != null){
                            if (mCtxt.profilParDefault().getVersion() != null)
                                lbVersionSync.setText(Integer.toString(mCtxt.profilParDefault().getVersion()));
                            else
                                lbVersionSync.setText("-");
                        }
                    }

                    if (lbGPS != null){
                        // On met à jour la dernière coordonnée connue
                        if (MobileApplicationContext.getInstance().getLatitude() != null) {
                            // FORMAT_SECONDS produces degrees:minutes:seconds text, with latitude
                            // on the first line and longitude on the second.
                            lbGPS.setText(Location.convert(MobileApplicationContext.getInstance().getLatitude(), Location.FORMAT_SECONDS)
                                    + "\n" + Location.convert(MobileApplicationContext.getInstance().getLongitude(), Location.FORMAT_SECONDS));
                            lbGPS.invalidate();
                        }
                        else
                        {
                            lbGPS.setText("Aucune coordonnée");
                        }

                        //On vas mettre à jour la dernière fois qu'on à capter les coordonnées GPS
                        if (MobileApplicationContext.getInstance().getDerniereAccesGPS() != null)
                        {
                            // Formats with the default locale and time zone; when no access time
                            // is recorded, the label keeps its earlier text.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String sdate = sdf.format(new Date(MobileApplicationContext.getInstance().getDerniereAccesGPS().getTimeInMillis())).toString();
                            lbGPSDerniereAcces.setText(sdate);
                        }
                    }

                    if (txtCycleSynchro != null){
                        //On indique le temps de synchro
                        long totalSeconds = MobileApplicationContext.getInstance().getSharedPreferences("Picto", Context.MODE_PRIVATE).getLong("TpsMajPlanning", 30000)/1000;
                        // The preference holds milliseconds, default 30000, which shows as
                        // 00:00:30; 3725 s splits into 1 h, 2 min and 5 s and shows 01:02:05, and
                        // %02d pads but does not cap, so 100 h prints as 100.
                        long hours = totalSeconds / 3600;
                        long minutes = (totalSeconds % 3600) / 60;
                        long seconds = totalSeconds % 60;

                        String timeString = String.format("%02d", hours) + ":" + String.format("%02d", minutes)+ ":" + String.format("%02d", seconds);
                        txtCycleSynchro.setText(timeString);
                    }

                    if (txtCycleGPS != null){
                        //On indique le temps du GPS
                        long totalSeconds = MobileApplicationContext.getInstance().getSharedPreferences("Picto", Context.MODE_PRIVATE).getLong("TpsMajGps", 300000)/1000;
                        // Same split for the other period, default 300000 ms: 300 s gives 0 h, 5
                        // min, 0 s, shown as 00:05:00.
                        long hours = totalSeconds / 3600;
                        long minutes = (totalSeconds % 3600) / 60;
                        long seconds = totalSeconds % 60;

                        String timeString = String.format("%02d", hours) + ":" + String.format("%02d", minutes)+ ":" + String.format("%02d", seconds);
                        txtCycleGPS.setText(timeString);
                    }

                    if (txtBeacon != null){
                        //On indique si la recherche de balise est en court
                        if(MobileApplicationContext.getInstance().estEntrainDeRechercherDesBeacon()){
                            // Shows the localized txt_Oui or txt_Non string depending on
                            // estEntrainDeRechercherDesBeacon.
                            txtBeacon.setText(MobileApplicationContext.getInstance().getText(R.string.txt_Oui));
                        }
                        else{
                            txtBeacon.setText(MobileApplicationContext.getInstance().getText(R.string.txt_Non));
                        }
                    }

                    if (txtServeur != null){
                        //On indique le site internet de synchro
                        txtServeur.setText(MobileApplicationContext.getInstance().getWebSiteSynchro());
                        // The edit box is refilled as well, so the hidden editor opens on the
                        // stored value.
                        etxtServer.setText(MobileApplicationContext.getInstance().getWebSiteSynchro());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Permet de rafraichir les données du dialog
     */
    public void Refresh(){
        // Public entry point for callers; does the same work as a swipe refresh but leaves the
        // refresh indicator alone.
        InitialiserControles();
    }
}
