/*
 * Shows synchronization progress pushed by broadcasts. Two instances of the same receiver are
 * registered with LocalBroadcastManager in onCreate, one per action, and are removed only in
 * onDestroy, so updates keep arriving while the activity is paused. Each broadcast carries a
 * status code. Code 1212 shows the current file name with an indeterminate second bar. Code 777
 * either closes the screen, updates a byte percentage, or updates a file count on the first bar.
 * Back is ignored, so the screen closes only on the closing message.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivazo.wear.ui.ActivityTools;

public class ActivitySync extends Activity {
    ProgressBar progressBarSync, progressBarSync2;
    TextView txtInfo;
    private long fileSize = 0;
    /**
     * Total byte count from the last intent with a positive "Max", kept across broadcasts so later
     * progress intents need only carry "FileSize".
     */
    private long max = 0;
    private SynchronizationReceiver synchronizationReceiver = new SynchronizationReceiver();
    private SynchronizationReceiver synchronizationbtReceiver = new SynchronizationReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());

        super.onCreate(savedInstanceState);

        // The round layout is used on round screens; both layouts are searched for the same three
        // view ids below.
        if (ContextApplicationWear.getInstance().isRound())
            this.setContentView(R.layout.activity_round_sync);
        else
            this.setContentView(R.layout.activity_sync);

        progressBarSync = (ProgressBar) this.findViewById(R.id.progressBarSync);
        progressBarSync2 = (ProgressBar) this.findViewById(R.id.progressBarSync2);
        txtInfo = (TextView) this.findViewById(R.id.txtInfo);

        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).
                registerReceiver(synchronizationReceiver, new IntentFilter("com.brivazo.synchronization.updatestatus"));

        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).
                registerReceiver(synchronizationbtReceiver, new IntentFilter("com.brivazo.synchronization.updatestatusbt"));

    }

    @Override
    protected void onDestroy() {
        // Unregistering here rather than in onPause keeps progress updates flowing while the
        // activity is in the background.
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(synchronizationReceiver);
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(synchronizationbtReceiver);
        synchronizationReceiver = null;
        synchronizationbtReceiver = null;
        progressBarSync2 = null;
        progressBarSync = null;
        txtInfo = null;
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private class SynchronizationReceiver extends BroadcastReceiver {

        public SynchronizationReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.hasExtra("status")) {
                switch (intent.getIntExtra("status", -1)) {
                    //TODO revoir le métier ...
                    case 1212: {
                        // Handler() binds to the looper of the current thread.
                        // LocalBroadcastManager delivers on the main thread, so the update is
                        // queued to run there after onReceive returns.
                        Handler mainHandler = new Handler();
                        mainHandler.post(new Runnable() {
                            public void run() {
                                progressBarSync2.setIndeterminate(true);
                                txtInfo.setText(intent.getStringExtra("FileName"));
                            }
                        });
                        break;

                    }
                    case 777: {
                        // Any exception while handling a 777 message is swallowed, leaving the
                        // bars as they were.
                        try {
                            // The extras are tested in this order, so an intent with "ByeBye" set
                            // to 0 closes the screen even if it also carries progress extras.
                            if (intent.getIntExtra("ByeBye", -1) == 0) {
                                Intent intentUpdateUI = new Intent();
                                intentUpdateUI.setAction("com.brivazo.ui.refresh");
                                intentUpdateUI.putExtra("status", 777);
                                // The refresh notice goes through the context's global
                                // sendBroadcast rather than LocalBroadcastManager, so receivers
                                // registered with a context get it.
                                ContextApplicationWear.getInstance().sendBroadcast(intentUpdateUI);
                                finish();
                            } else if (intent.getIntExtra("SyncFile", -1) == 0) {
                                progressBarSync.setIndeterminate(false);
                                int currentFileSize = 0;
                                // The bar works in percent: with Max 2,000,000 and FileSize
                                // 500,000 the progress is 500,000 * 100 / 2,000,000 = 25. Until a
                                // positive Max has arrived, max is 0 and the progress is set to 0.
                                if (intent.getLongExtra("Max", -1) > 0) {
                                    max = intent.getLongExtra("Max", -1);
                                    progressBarSync.setMax(100);
                                }
                                if (intent.getLongExtra("FileSize", -1) > 0) {
                                    if (max != 0)
                                        currentFileSize = (int) (intent.getLongExtra("FileSize", -1) * 100 / max);
                                    progressBarSync.setProgress(currentFileSize);
                                }
                            } else if (intent.getIntExtra("SyncFileBlue", -1) == 1) {
                                Handler mainHandler = new Handler();
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        // In this mode the bar counts files. Its max becomes
                                        // NumMaxFile and its progress NumFile, both defaulting to
                                        // 1, and each is set only when it differs from the current
                                        // value.
                                        if (progressBarSync.getMax() != intent.getLongExtra("NumMaxFile", 1))
                                            progressBarSync.setMax((int) intent.getLongExtra("NumMaxFile", 1));
                                        if (progressBarSync.getProgress() != intent.getLongExtra("NumFile", 1))
                                            progressBarSync.setProgress((int) intent.getLongExtra("NumFile", 1));
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Empty override, so back cannot leave the screen during a synchronization.
     */
    @Override
    public void onBackPressed() {

    }

}
