/*
 * Extends SynchroBluetooth so that the constructor itself starts BluetoothServiceServeur with the
 * watch name stored on the default profile; creating the object starts the transfer.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.content.Intent;

import com.brivazo.common.synchronization.bluetooth2.BluetoothServiceServeur;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.SynchroBluetooth;

/**
 * SynchroBluetooth qui lance lui-même l'envoi à la montre du profil par défaut.
 */
public class WatchSynchronizationDialog extends SynchroBluetooth {

    public WatchSynchronizationDialog(Activity activity) {
        super(activity);
        Intent intentService = new Intent(activity, BluetoothServiceServeur.class);
        intentService.putExtra("Action", "Start");
        // The service compares this name with bonded device names; a null name matches no device.
        intentService.putExtra("WatchName", MobileApplicationContext.getInstance().profilParDefault().getMontre());
        activity.startService(intentService);
    }
}
