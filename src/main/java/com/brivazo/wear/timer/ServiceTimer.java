/*
 * Runs a one-second repeating broadcast on a Handler, switched on and off by intents built with
 * the nested IntentBuilder. onStartCommand branches on the intent action. START creates a Handler
 * and a Runnable that posts itself again. STOP removes the pending callback, drops the handler and
 * stops the service. Both branches share the handler and tickRunnable fields, so STOP cancels only
 * the loop that the most recent START created. The service cannot be bound.
 */
package com.brivazo.wear.timer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Once started, this service broadcasts a local "com.brivazo.timer.cmd" intent with status 444
 * every second until a STOP command arrives.
 */
public class ServiceTimer extends Service {

    private final String 	TAG				= "ServiceTimer";
    private boolean 		running			= false;
    private boolean 		canceled		= false;

    private Handler       handler;

    private Runnable     tickRunnable;

    public ServiceTimer() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can redeliver a null intent when it restarts the service; then nothing starts
        // or stops and the default return value is still used.
        if (intent != null) {
            if (intent.getAction().equals(IntentBuilder.CMD_START)) {
                Log.d(TAG, "onStartCommand: START");
                // Each START removes the previous loop before replacing handler and tickRunnable,
                // so only one loop runs.
                if (handler != null)
                    handler.removeCallbacks(tickRunnable);
                // The Handler attaches to the thread calling onStartCommand, which is the main
                // thread for a started service, so every tick and broadcast runs there.
                handler = new Handler();
                tickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("com.brivazo.timer.cmd");
                        intent.putExtra("status", 444);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        // Reposting from inside run keeps the loop alive; each gap is 1000 ms
                        // measured from the end of the broadcast.
                        handler.postDelayed(this, 1000);
                    }
                };
                // The first tick is posted at once, so listeners get status 444 right after START
                // rather than a second later.
                handler.post(tickRunnable);
            } else if (intent.getAction().equals(IntentBuilder.CMD_STOP)) {
                Log.d(TAG, "onStartCommand: STOP");
                if (handler != null)
                    handler.removeCallbacks(tickRunnable);
                // With the handler cleared, a later STOP that has no START before it skips
                // removeCallbacks.
                handler = null;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds explicit intents aimed at ServiceTimer that carry START or STOP, the two actions
     * onStartCommand recognises; the private constructor leaves toStart and toCancel as the only
     * ways to create one.
     */
    public static class IntentBuilder {
        protected static final String CMD_START = "START";
        protected static final String CMD_STOP = "STOP";

        private Context context;
        private String action;

        private IntentBuilder(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        public static IntentBuilder toStart(Context context) {
            return new IntentBuilder(context, CMD_START);
        }

        public static IntentBuilder toCancel(Context context) {
            return new IntentBuilder(context, CMD_STOP);
        }

        public Intent build() {
            final Intent intent = new Intent(context, ServiceTimer.class);
            intent.setAction(action);
            return intent;
        }
    }
}
