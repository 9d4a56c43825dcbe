/*
 * Keeps one process-wide manager that arms an alarm broadcasting to the given receiver class after
 * a delay read from shared preferences, and cancels it again. initWith must run before start or
 * stop. The scheduled flag makes start a no-op until stop clears it.
 * AlarmWebSynchronizationReceiver calls stop when the alarm fires, so the next start can arm it
 * again.
 */
package com.brivazo.common.synchronization.web;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmWebSynchronizationManager {

	private final Logger LOGGER = LoggerFactory.getLogger(AlarmWebSynchronizationManager.class);
	
	/**
	 * Default delay in milliseconds, 30 seconds, used when the TpsMajPlanning preference is
	 * missing.
	 */
	private final Integer TPS_PAR_DEFAUT=30000;
	
	private final Context context;

	private final Class receiverClass;

	private boolean scheduled = false;

	/** Variable d'instance */
	private static AlarmWebSynchronizationManager instance;

	private AlarmWebSynchronizationManager(Context context, Class receiverClass) {
		this.context = context;
		this.receiverClass = receiverClass;
	}

	public static void initWith(Context context, Class receiverClass) {
		if (instance == null) {
			instance = new AlarmWebSynchronizationManager(context, receiverClass);
		}
	}
	// programme l'alarme de synchro
	public static void start() {
		instance.scheduleSynchronisation();
	}
	// annule l'alarme en cours
	public static void stop() {
		instance.unscheduleSynchronisation();
	}
	// programmation propre de l'alarme de synchro
	private synchronized void scheduleSynchronisation() {
		if (!scheduled) {
			LOGGER.trace("scheduleSynchronisation - Debut");
			Intent i = new Intent(context, receiverClass);

			int flag = PendingIntent.FLAG_CANCEL_CURRENT;
			// Request code 200 must match the one in unscheduleSynchronisation so the lookup finds
			// this PendingIntent.
			PendingIntent pi = PendingIntent.getBroadcast(this.context, 200, i, flag);

			AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			SharedPreferences mSharedPreferences = context
					.getSharedPreferences("Picto", Context.MODE_PRIVATE);

			// Absolute wall-clock trigger time: with no stored preference and a current time of
			// 1,000,000 ms, the alarm is set for 1,030,000 ms.
			Long msb = System.currentTimeMillis()+ mSharedPreferences.getLong("TpsMajPlanning", TPS_PAR_DEFAUT);
			i.putExtra("SynchroWeb", msb);
			// On API 23 and later the alarm is registered as an alarm clock, which the system
			// fires exactly even in idle mode; older versions use exact or plain RTC_WAKEUP
			// alarms.
			if (Build.VERSION.SDK_INT >= 23) {
				final AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(msb, pi);
				am.setAlarmClock(ac, pi);
			} else if (Build.VERSION.SDK_INT >= 21) {
				am.setExact(AlarmManager.RTC_WAKEUP, msb, pi);
			} else if (Build.VERSION.SDK_INT >= 19) {
				am.setExact(AlarmManager.RTC_WAKEUP, msb, pi);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, msb, pi);
			}
			scheduled = true;
			LOGGER.trace("scheduleSynchronisation - Fin ");
		}
	}
	private synchronized void unscheduleSynchronisation() {
		if (scheduled) {
			Intent i = new Intent(context, receiverClass);
			int flag = PendingIntent.FLAG_NO_CREATE;
			PendingIntent checkinPendingIntent = PendingIntent.getBroadcast(this.context, 200, i, flag);
			// null si aucune alarme n'est programmée
			if (checkinPendingIntent != null) {
				AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(checkinPendingIntent);
			}
			scheduled = false;
		}
	}

}
