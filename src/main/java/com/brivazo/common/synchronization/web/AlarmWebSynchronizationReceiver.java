package com.brivazo.common.synchronization.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivazo.common.systeme.MyConnectivity;

public class AlarmWebSynchronizationReceiver extends BroadcastReceiver {

	/**
	 * stop() clears the manager's scheduled flag; without it, a later start() would not schedule
	 * the next alarm.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Annulation de l'alarme en lancant la methode Stop
		AlarmWebSynchronizationManager.stop();
		// Lance le service de verification de la synchro Web,
		// au premier plan a partir d'Android O
		if (Build.VERSION.SDK_INT >= 26) {
			// A service started this way must call startForeground promptly, or the system stops
			// it.
			context.startForegroundService(MyConnectivity.IntentBuilder.toVerifySynchro(context).build());
		} else {
			context.startService(MyConnectivity.IntentBuilder.toVerifySynchro(context).build());
		}
	}

}
