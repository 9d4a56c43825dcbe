/*
 * Lets the user pick a Bluetooth device in a fixed-size, untitled dialog. On opening it lists
 * bonded devices, limited to the watch class while the switch is on. The search button instead
 * starts discovery and lists found devices whose names contain "brivazo". Confirming reports the
 * selected device's alias to the ChoisirMontreDialogListener and, when the list came from a
 * search, also starts bonding. The rechercheDePeripherique flag ties these steps together: the
 * search sets it, toggling the switch clears it and reloads the bonded list, and confirm reads it
 * to decide whether to bond.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.adapters.AdaptaterListeMontres;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChoisirMontre extends DialogFragment {
	public interface ChoisirMontreDialogListener {
		void onFinishEditDialog(String montre);
	}
	private int width = 320;
	private int height = 400;
	ChoisirMontreDialogListener onDialogResultListener;
	private Handler mHandler;
	ImageButton cmdValider;
	ImageButton cmdAnnuler;
	ImageButton cmdRechercher;
	private ListView lvMontre;
	private Switch swAndroidWear;
	ProgressBar progressBar5;
	/**
	 * True while the list holds discovery results rather than bonded devices; only then does
	 * confirm try to bond.
	 */
	private Boolean rechercheDePeripherique=false ;

	private MobileApplicationContext mCtxt(){
		return MobileApplicationContext.getInstance();
	}


	/**
	 * Builds a new list from the bonded set on each call and returns it empty when the device has
	 * no Bluetooth adapter. It reads the switch, so it can run only after swAndroidWear has been
	 * found in onCreateView.
	 */
	private List<BluetoothDevice> getMontres() {
		List<BluetoothDevice> lstPeripheriques= new ArrayList<>();
		lstPeripheriques.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			Set<BluetoothDevice> devices = adapter.getBondedDevices();
			for (BluetoothDevice bd:devices) {
				BluetoothClass bluetoothClass = bd.getBluetoothClass();
				int classeDevice = bluetoothClass.getMajorDeviceClass();
				if (swAndroidWear.isChecked()){
					// Keeps a device only when every bit of 0x700 is set in its major class; while
					// the switch is on, other bonded devices are left out.
					boolean isAndroidWear = (classeDevice & 0x700) == 0x700; // PHONE_WATCH
					if (isAndroidWear){
						lstPeripheriques.add(bd);
						Log.d("Device ", bd.toString());
					}
				}
				else{
					lstPeripheriques.add(bd);
					Log.d("Device ", bd.toString());
				}
			}
		}
		return lstPeripheriques;
	}

	/**
	 * Set this before the user confirms; the confirm handler calls the listener without a null
	 * check, so without it no choice is delivered.
	 */
	public void setOnDialogResultListener(ChoisirMontreDialogListener onDialogResultListener) {
		this.onDialogResultListener = onDialogResultListener;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.choix_montre, container);
		mHandler = new Handler();
		 TextView txtTitre = (TextView)view.findViewById(R.id.txtTitle);
		 txtTitre.setText(mCtxt().getString(R.string.choisirUneMontre));

		 lvMontre = (ListView)view.findViewById(R.id.lvChoixMontre);
		 cmdValider =(ImageButton)view.findViewById(R.id.cmdValider);
		 cmdAnnuler =(ImageButton)view.findViewById(R.id.cmdAnnuler);
		 cmdRechercher =(ImageButton)view.findViewById(R.id.cmdRechercher);
		 swAndroidWear =(Switch)view.findViewById(R.id.swAndroidWear);
		 progressBar5 =(ProgressBar)view.findViewById(R.id.progressBar5);
		 // The switch is checked before its change listener is attached just below, so this
		 // initial state does not trigger a reload; the single initial load follows right after.
		 swAndroidWear.setChecked(true);
		 progressBar5.setVisibility(View.GONE);
		 
		 // Toggling the filter drops any search results: the flag goes back to false and the
		 // bonded list is rebuilt with the new filter.
		 swAndroidWear.setOnCheckedChangeListener((buttonView, isChecked) -> {
             rechercheDePeripherique=false;
             ChargerListePeripheriques();
         });
		 ChargerListePeripheriques();

		cmdValider.setOnClickListener(v -> {
            try {
                AdaptaterListeMontres adaptaterListeMontres = (AdaptaterListeMontres) lvMontre.getAdapter();
                // Reads the row the adapter records as selected. Any exception here, from the cast
                // or the lookup, reaches the outer catch, which closes the dialog without calling
                // the listener.
                BluetoothDevice periferique = (BluetoothDevice) adaptaterListeMontres.getItem(adaptaterListeMontres.selectedPosition);

                // Discovered devices are not yet bonded, so this branch bonds the device as well
                // as reporting its alias. The listener is called first, so it receives the alias
                // even if bonding fails. createBond only starts bonding; a true result means the
                // request began, and the alias is then written again. An exception in this branch
                // is printed and the dialog stays open.
                if(rechercheDePeripherique)
                {   try {
                        onDialogResultListener.onFinishEditDialog(getDeviceAlias(periferique));
                        setDeviceAlias(periferique, getDeviceAlias(periferique));
                        boolean succes = periferique.createBond();
                        if (succes) {
                            setDeviceAlias(periferique, getDeviceAlias(periferique));
                        }
                        ChoisirMontre.this.dismiss();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
                else
                {
                    // Bonded devices need no pairing, so the alias is reported and the dialog
                    // closes.
                    onDialogResultListener.onFinishEditDialog(getDeviceAlias(periferique));
                    ChoisirMontre.this.dismiss();
                }

                }
            catch (Exception ex) {
                ChoisirMontre.this.dismiss();
            }
        });
		cmdAnnuler.setOnClickListener(v -> ChoisirMontre.this.dismiss());
		// Replaces the bonded list with an empty one that fills as discovery reports devices; the
		// flag makes confirm bond the chosen device.
		cmdRechercher.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                rechercheDePeripherique = true;
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    return;
                }

                // Register for broadcasts when a device is discovered
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                // This list is shared by the adapter and the receiver below: the receiver adds to
                // it and then notifies the adapter, so new devices appear without creating a new
                // adapter.
                final List<BluetoothDevice> periphetiquesScanne = new ArrayList<>();
                lvMontre.setAdapter(new AdaptaterListeMontres(mCtxt(), getActivity().getApplicationContext(), R.layout.item_montre, periphetiquesScanne));

                // Receives the discovery events
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                            progressBar5.setVisibility(View.VISIBLE);
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                            // The receiver is unregistered when discovery finishes, or at once if
                            // discovery fails to start.
                            MobileApplicationContext.getInstance().unregisterReceiver(this);
                            progressBar5.setVisibility(View.GONE);

                        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            // Discovery has found a device. Get the BluetoothDevice
                            // object and its info from the Intent.
                            BluetoothDevice periferiqueTrouve = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (periferiqueTrouve != null) {
                                if (periferiqueTrouve.getName() != null) {
                                    // Only named devices whose name contains "brivazo", in any
                                    // letter case, are offered.
                                    if (periferiqueTrouve.getName().toLowerCase().contains("brivazo")) {
                                        periphetiquesScanne.add(periferiqueTrouve);
                                        AdaptaterListeMontres adapter = (AdaptaterListeMontres) lvMontre.getAdapter();
                                        adapter.notifyDataSetChanged();
                                        // Confirm is enabled as soon as one matching device is
                                        // found.
                                        cmdValider.setEnabled(true);
                                    }
                                }
                            }
                        }
                    }
                };
                // Registered and later unregistered on the same application-wide context.
                // Registering before startDiscovery ensures the started and found broadcasts reach
                // the receiver.
                MobileApplicationContext.getInstance().registerReceiver(receiver, filter);
                if (!adapter.startDiscovery()) {
                    MobileApplicationContext.getInstance().unregisterReceiver(receiver);
                }

            }
        }));

		
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setSizeWindow();
		return view;
	}

	/**
	 * Rebuilds the list from bonded devices and enables confirm only when the list is non-empty,
	 * so with no adapter or no matching device confirm stays disabled. Any exception is printed
	 * and the current list is left in place.
	 */
	private void ChargerListePeripheriques() {
	    try {
            List<BluetoothDevice> montres = getMontres();
            lvMontre.setAdapter(new AdaptaterListeMontres(mCtxt(), getActivity().getApplicationContext(), R.layout.item_montre, montres));
            cmdValider.setEnabled(montres.size() > 0);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

	@Override
	public void onResume() {
		setSizeWindow();
		super.onResume();
	}
	private void setSizeWindow(){
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
		 // Scales 320 by 400 dp by density; for example, 2.0 gives 640 by 800 px.
		 int largeur=(int)(width * metrics.density);
        int hauteur=(int)(height * metrics.density);
		getDialog().getWindow().setLayout(largeur, hauteur);		
	}
	/**
	 * Calls getAliasName on the device by reflection and returns its result as is. Only when the
	 * lookup or the call throws does it fall back to the device's reported name, which may itself
	 * be null.
	 */
	String getDeviceAlias(BluetoothDevice device) {
		String alias = device.getName();
		try {
			Method getAliasMethod = device.getClass().getMethod("getAliasName");
			if (getAliasMethod != null) {
				return (String) getAliasMethod.invoke(device);
			}
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return alias;
	}
	/**
	 * Calls setAlias(String) by reflection. If the method is absent, inaccessible or throws, the
	 * error is printed and nothing else happens.
	 */
	void setDeviceAlias(BluetoothDevice device, String alias) {
		try {
			Method setAliasMethod = device.getClass().getMethod("setAlias", new Class[] { String.class });
			if (setAliasMethod != null) {
				setAliasMethod.invoke(device, new Object[] { alias });
			}
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
