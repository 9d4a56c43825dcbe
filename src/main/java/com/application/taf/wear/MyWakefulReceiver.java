package com.application.taf.wear;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class MyWakefulReceiver extends WakefulBroadcastReceiver {
    //-----------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {

        // Start the service, keeping the device awake while it is launching.
        Intent service=new Intent(context, MyIntentService.class);
        // Holds a wake lock while starting MyIntentService, which releases it through
        // completeWakefulIntent.
        startWakefulService(context, service);
    }
}
