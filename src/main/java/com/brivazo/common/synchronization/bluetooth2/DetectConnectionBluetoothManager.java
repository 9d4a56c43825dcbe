/*
 * Keeps one process-wide manager that arms a one-shot alarm 30 seconds ahead, which broadcasts to
 * the given receiver class. Static fields hold the watched device name and a synchronizing flag
 * for that receiver. initWith must run before start or stop, which otherwise dereference a null
 * instance. The scheduled flag stops repeated start calls from re-arming the alarm until stop
 * clears it.
 */
package com.brivazo.common.synchronization.bluetooth2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Programmation de la détection de la montre appairée par Bluetooth
 */
public class DetectConnectionBluetoothManager {

	private final Context context;

	private final Class receiverClass;

	private boolean scheduled = false;

	/** Variable d'instance */
	private static DetectConnectionBluetoothManager instance;

	private static String watch;

	private static boolean isSynchronizing;

	private DetectConnectionBluetoothManager(Context context, Class receiverClass, String name) {
		this.context = context;
		this.receiverClass = receiverClass;
		// The name is set only on the first initWith, since later calls skip the constructor; they
		// keep the first name and context but still reset isSynchronizing.
		DetectConnectionBluetoothManager.watch = name;
	}

	public static String getWatch() {
		return watch;
	}

	public static boolean isSynchronizing() {
		return isSynchronizing;
	}

	public static void setSynchronizing(boolean isSynchronizing) {
		DetectConnectionBluetoothManager.isSynchronizing = isSynchronizing;
	}

	public static void initWith(Context context, Class receiverClass, String name) {
		if (instance == null) {
			instance = new DetectConnectionBluetoothManager(context, receiverClass, name);
		}
		isSynchronizing = false;
	}

	public static void start() {
		instance.scheduleSynchronisation();
	}

	public static void stop() {
		instance.unscheduleSynchronisation();
	}

	private synchronized void scheduleSynchronisation() {
		if (!scheduled) {
			Intent i = new Intent(context, receiverClass);
			int flag = PendingIntent.FLAG_CANCEL_CURRENT;
			// Request code 233 must match the one in unscheduleSynchronisation so that cancel
			// finds this same PendingIntent.
			PendingIntent pi = PendingIntent.getBroadcast(this.context, 233, i, flag);
			AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			// bouger 30s dans le future
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 30000, pi);
			scheduled = true;
		}
	}

	private synchronized void unscheduleSynchronisation() {
		if (scheduled) {
			Intent i = new Intent(context, receiverClass);
			int flag = PendingIntent.FLAG_NO_CREATE;
			PendingIntent checkinPendingIntent = PendingIntent.getBroadcast(this.context, 233, i, flag);
			// null si aucune alarme n'est programmée
			if (checkinPendingIntent != null) {
				AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(checkinPendingIntent);
			}
			scheduled = false;
		}
	}

}
