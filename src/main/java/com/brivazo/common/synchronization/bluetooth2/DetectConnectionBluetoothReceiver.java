/*
 * Runs when the detection alarm fires. If no synchronization is under way and Bluetooth is on, it
 * looks among bonded devices for one whose name equals the watch name stored by
 * DetectConnectionBluetoothManager. On a match it sets the synchronizing flag, which stops later
 * broadcasts from starting again, and starts BluetoothServiceServeur with a Start action and the
 * watch name.
 */
package com.brivazo.common.synchronization.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.application.taf.wear.commun.Metier.Singleton;

import java.util.Set;

/**
 * Observer settant setSynchronizing(true) et lanceur du service de synchro
 * 
 */
public class DetectConnectionBluetoothReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// ici si la synchro n'est pas lancer
		if (!DetectConnectionBluetoothManager.isSynchronizing() && mBluetoothAdapter != null &&
				mBluetoothAdapter.isEnabled()) {
			// Récupère la liste de toutes les devices appairées
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName() != null && device.getName().equals(DetectConnectionBluetoothManager.getWatch())) {
					DetectConnectionBluetoothManager.setSynchronizing(true);
					Intent i1 = new Intent(Singleton.context, BluetoothServiceServeur.class);
					i1.putExtra("Action", "Start");
					i1.putExtra("WatchName", DetectConnectionBluetoothManager.getWatch());
					context.startService(i1);
				}
			}
		}
	}

}
