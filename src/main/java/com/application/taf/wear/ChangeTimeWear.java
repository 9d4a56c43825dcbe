/*
 * On a time-change broadcast, stops the application's scheduler and then calls Charger, but only
 * when the scheduler exists and is running. In every other case it only writes the two log lines.
 */
package com.application.taf.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ChangeTimeWear extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        ContextApplicationWear app = (ContextApplicationWear) context.getApplicationContext();
        Log.d("SystemAlarmReceiver", "Annulation : Changement d'heure" );
        Log.d("SystemAlarmReceiver", "---------------------------------------------" );
        //Stopper le plannificateur
        if (app.getPlanificateur()!=null)
            if (app.getPlanificateur().isRunning())
            {
                app.getPlanificateur().Arreter();
                app.Charger();
            }
    }

}
