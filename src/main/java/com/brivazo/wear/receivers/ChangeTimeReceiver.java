/*
 * Broadcast receiver for a change of device time. If the scheduler from getPlanificateur is
 * running, it stops it and calls Charger while in ACCUEL mode, then cycles the mode. In every case
 * it then asks the home screen to refresh.
 */
package com.brivazo.wear.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivazo.wear.MobileApplicationContext;

/**
 * Réagit au changement d'heure sur le téléphone.
 */
public class ChangeTimeReceiver extends BroadcastReceiver {

    public ChangeTimeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MobileApplicationContext applicationContext = (MobileApplicationContext)context.getApplicationContext();

        Log.d("SystemAlarmReceiver", "Annulation : Changement d'heure");
        Log.d("SystemAlarmReceiver", "---------------------------------------------");

        // The scheduler is only touched when it exists and is running; otherwise only the refresh
        // request below happens.
        if( (null != applicationContext.getPlanificateur())
                && (true == applicationContext.getPlanificateur().isRunning()))
        {
            // Read before the mode changes below: only ACCUEL leads to Arreter and Charger.
            if(applicationContext.getMode().equals(MobileApplicationContext.eMode.ACCUEL))
            {
                applicationContext.getPlanificateur().Arreter();
                applicationContext.Charger();
            }

            // The mode ends at ACCUEL in every case, after passing through CHANGEMENT_HEURE.
            applicationContext.setMode(MobileApplicationContext.eMode.CHANGEMENT_HEURE);
            applicationContext.setMode(MobileApplicationContext.eMode.ACCUEL);
        }

        // A failing refresh request is printed and swallowed, so the receiver still returns
        // normally.
        try {
            applicationContext.notifyDemandeRefreshAccueil();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
