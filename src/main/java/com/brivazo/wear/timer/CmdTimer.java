/*
 * Shows a compact timer screen that mirrors the running countdown. While started, it listens for
 * status 777 broadcasts on the update action. It copies their max and progress into a progress bar
 * and writes the remaining time as text. Tapping the command area opens MainTimer in a new task.
 * The receiver field is created once with the activity and is registered and unregistered around
 * its visible lifetime.
 */
package com.brivazo.wear.timer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.application.taf.wear.ContextApplicationWear;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;

public class CmdTimer extends Activity  {

    private SynchronizationReceiver synchronizationReceiver = new SynchronizationReceiver();
    private ProgressBar progressBarSync;
    private LinearLayout layoutCmd;
    private TextView textView3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_timer);
        progressBarSync = (ProgressBar) findViewById(R.id.progressBar1);
        textView3 = (TextView) findViewById(R.id.textView3);
        layoutCmd = (LinearLayout) findViewById(R.id.layoutCmd);
        // The launch goes through the application context rather than this activity, so
        // FLAG_ACTIVITY_NEW_TASK is required for startActivity to accept it. NO_ANIMATION
        // suppresses the transition.
        layoutCmd.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchIntent = new Intent(ContextApplicationWear.getInstance(), com.brivazo.wear.timer.MainTimer.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                ContextApplicationWear.getInstance().startActivity(launchIntent);
            }
        }));
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start and removed in onStop, so updates reach this screen only
        // between those two calls.
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance())
                .registerReceiver(synchronizationReceiver, new IntentFilter("com.brivazo.timer.updatestatus"));
    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(synchronizationReceiver);
    }

    private class SynchronizationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Only status 777 is acted on; any other status, or an intent without the extra, is
            // ignored.
            if (intent.hasExtra("status")) {
                int a = intent.getIntExtra("status", -1);
                if (a == 777) {
                    try {
                        // A missing or non-positive max or progress leaves the bar's current value
                        // in place, so a progress of 0 never updates the text. Any exception in
                        // this block is swallowed.
                        if (intent.getIntExtra("max", -1) > 0) {
                            progressBarSync.setMax(intent.getIntExtra("max", -1));
                        }
                        if ( intent.getIntExtra("progress", -1) > 0) {
                            progressBarSync.setProgress(intent.getIntExtra("progress", -1));
                            // Remaining seconds are max minus progress, split into minutes and
                            // seconds. For example, max 300 and progress 75 give 225, so 3 minutes
                            // and 45 seconds and the text "Timer : 03:45". Whole hours do not
                            // appear in the text.
                            int seconde = progressBarSync.getMax()- progressBarSync.getProgress();
                            int heures = seconde / 3600;
                            int minutes = (seconde % 3600) / 60;
                            int secondes = seconde % 60;
                            final String txt = "Timer : " + String.format("%02d", minutes) + ":" + String.format("%02d", secondes);
                            // The Handler binds to the looper of the thread running onReceive, so
                            // the text change runs after this callback returns rather than inline.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    textView3.setText(txt);
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

}
