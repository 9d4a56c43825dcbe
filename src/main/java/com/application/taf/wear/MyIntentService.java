package com.application.taf.wear;

import android.app.IntentService;
import android.content.Intent;

/**
 * Does no work other than releasing the wake lock taken by MyWakefulReceiver when the broadcast
 * started it.
 */
public class MyIntentService extends IntentService{

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public MyIntentService() {
        super("MyIntentService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The MyWakefulReceiver that passed this Intent is still holding a wakelock for us.
        // CompleteWakefulIntent() will release the wakelock that is being held.
        MyWakefulReceiver.completeWakefulIntent(intent);
    }
}
