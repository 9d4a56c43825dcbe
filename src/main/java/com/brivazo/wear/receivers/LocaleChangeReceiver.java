/*
 * On a locale change, calls CreerNotificationPresenceBrivaZo(true) on the application context.
 */
package com.brivazo.wear.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivazo.wear.MobileApplicationContext;

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    { 
		// Any exception, including a failed cast of the application class, is printed, and the
		// locale log line is still written.
		try {
	        MobileApplicationContext applicationContext = (MobileApplicationContext)context.getApplicationContext();
			applicationContext.CreerNotificationPresenceBrivaZo(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    Log.i("Locale", "Changed");
	}
}
