package com.brivazo.wear.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the application update service on each received broadcast.
 */
public class ApplicationUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts the service for every broadcast whatever the action, so only the receiver's
        // registration controls what triggers it.
        ApplicationUpdateService.start(context);
    }
}
