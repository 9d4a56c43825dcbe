/*
 * Shows the progress of a web synchronization on the watch and closes itself when the run ends.
 * onCreate picks a round or square layout and registers one receiver class under two local
 * broadcast actions. When the launching intent carries SyncManuel true, onCreate also asks the
 * synchronization service for a check. Each broadcast's integer status becomes a UI step posted to
 * a Handler: status 1 sends the synchronize request, 777 and 1212 drive the two progress bars,
 * 1976, 1977 and -1 show a message and finish after a delay, and 0 only shows a message. onDestroy
 * unregisters both receivers and nulls the view fields, which the posted steps test before
 * touching views.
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
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.application.taf.wear.commun.GIFView;
import com.brivazo.common.synchronization.web.WebSynchronizationService;
import com.brivazo.wear.ui.ActivityTools;

public class ActivitySyncWeb extends Activity {
    private final String TAG="ActivitySyncWeb";
    TextView txtInfo;
    ProgressBar progressBarSync;
    ProgressBar progressBarSync2;
    private GIFView imgViewSequenceGIF;
    private long fileSize=0;
    /**
     * Last positive Max extra from a status 777 file-transfer broadcast. It is kept across
     * broadcasts, so a later one carrying only FileSize is still turned into a percentage. It
     * stays zero until the first Max arrives.
     */
    private long max=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate: ");
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        // Both layouts are searched with the same ids below, so the fields are bound the same way
        // on round and square screens.
        if (ContextApplicationWear.getInstance().isRound()) {
            setContentView(R.layout.activity_round_sync_internet);
        } else {
            setContentView(R.layout.activity_sync_internet);
        }
        progressBarSync = findViewById(R.id.progressBarSync);
        progressBarSync2 = findViewById(R.id.progressBarSync2);
        imgViewSequenceGIF = findViewById(R.id.imgViewSequenceGIF);
        txtInfo =  findViewById(R.id.txtInfo);

        // Registered on the application instance's LocalBroadcastManager, so onDestroy has to
        // unregister through that same instance. Both receivers are of one class, so the two
        // actions get identical handling.
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).registerReceiver(synchronizationReceiver,new IntentFilter("com.brivazo.synchronization.updatestatus"));
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).registerReceiver(synchronizationbtReceiver,new IntentFilter("com.brivazo.synchronization.updatestatusbt"));
        // The check request is sent only for a manual launch with SyncManuel true. Otherwise the
        // screen just listens for broadcasts from a run started elsewhere. The undo image and the
        // MiseAJourPlanning title are set only in the manual case.
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            if (getIntent().getExtras().containsKey("SyncManuel")) {
                if(getIntent().getBooleanExtra("SyncManuel",false)){
                    ImageView imageView3=(ImageView)findViewById(R.id.imageView6);
                    imageView3.setImageResource(R.drawable.undo);
                    TextView textView=(TextView)findViewById(R.id.text);
                    textView.setText(ContextApplicationWear.getInstance().getText(R.string.MiseAJourPlanning));
                    // toCheck is the first step. The service's status 1 answer, handled in the
                    // receiver, is what sends the toSynchronize request.
                    ContextApplicationWear.getInstance().startService(WebSynchronizationService.IntentBuilder.toCheck(ContextApplicationWear.getInstance()).build());
                }
            }
        }

    }


    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy: ");
        // Unregistering stops new broadcasts. Nulling the view fields afterwards makes any
        // runnable already posted skip its view update, since each one checks these fields first.
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(synchronizationReceiver);
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(synchronizationbtReceiver);
        synchronizationReceiver=null;
        synchronizationbtReceiver=null;
        progressBarSync=null;
        progressBarSync2=null;
        txtInfo=null;
        imgViewSequenceGIF=null;
        // This is only a request to the runtime, which may ignore it.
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



    /**
     * Two instances of the same receiver, one per action, so both actions go through the same
     * switch.
     */
    private SynchronizationReceiver synchronizationReceiver=new SynchronizationReceiver();
    private SynchronizationReceiver synchronizationbtReceiver=new SynchronizationReceiver();
    private class SynchronizationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"SynchronizationReceiver.onReceive : ");
            Log.d(TAG,intent.getExtras().toString());
            if(intent.hasExtra("status")){
                // A new Handler for each broadcast, bound to the looper of the thread running
                // onReceive. Each case below posts its view changes and finish() through it
                // instead of running them inline.
                Handler handler = new Handler();
                // The value is also -1 when a status extra is present but is not an int, so such
                // broadcasts take the error case.
                int extras=intent.getIntExtra("status",-1);
                switch (extras) {
                    // Shows R.string.PlanningDejaAJour and closes the screen 3000 ms later. Status
                    // 1977 does the same with R.string.SynchroBloqueeJeton.
                    case 1976:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(txtInfo!=null) {
                                    txtInfo.setText(R.string.PlanningDejaAJour);
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 3000);
                            }
                        });
                        break;

                    case 1977:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(txtInfo!=null) {
                                    txtInfo.setText(R.string.SynchroBloqueeJeton);
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 3000);
                            }
                        });
                        break;

                    // Error path. The message stays 2000 ms, shorter than the 3000 ms of the two
                    // cases above.
                    case -1:
                        Log.d(TAG,"SynchronizationReceiver.onReceive : Erreur");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(txtInfo!=null) {
                                    txtInfo.setText(R.string.ErreurDeclanchee);
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 2000);
                            }
                        });
                        break;
                    // The only case that sends a further request. After showing MiseAJourPlanning
                    // it starts the toSynchronize intent, continuing the check begun in onCreate.
                    case 1:
                        Log.d(TAG,"SynchronizationReceiver.onReceive : MiseAJourPlanning");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(txtInfo!=null) {
                                    txtInfo.setText(R.string.MiseAJourPlanning);
                                }
                                startService(WebSynchronizationService.IntentBuilder.toSynchronize(ContextApplicationWear.getInstance())
                                                .build());
                            }
                        });

                        break;
                    // Shows R.string.TransfertTermine but leaves the screen open. Closing waits
                    // for a later 777 broadcast with ByeBye 0.
                    case 0:
                        Log.d(TAG,"SynchronizationReceiver.onReceive : ConnecteAuServeur");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(txtInfo!=null) {
                                    txtInfo.setText(R.string.TransfertTermine);
                                }
                            }
                        });

                        break;
                    case 777:
                        // Any exception while reading the extras or posting is dropped, so a
                        // malformed 777 broadcast leaves the screen as it was.
                        try {
                            // Absent extras default to -1 here and in the next tests, so they
                            // never equal the 0 or 1 being tested. ByeBye 0 wins over any progress
                            // extras carried in the same intent.
                            if(intent.getIntExtra("ByeBye",-1)==0){
                                Log.d(TAG,"Bye Bye: ");
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }}, 2000);
                            }else {

                                if(intent.getIntExtra("SyncFile",-1)==0){

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(progressBarSync==null) return;
                                            // The bar is set to the range 0..100 and holds a
                                            // percentage. The real total is stored in max for the
                                            // division below.
                                            if((intent.getLongExtra("Max",-1))>0) {
                                                max=intent.getLongExtra("Max",-1);
                                                progressBarSync.setMax(100);
                                            }
                                            if((intent.getLongExtra("FileSize",-1))>0) {
                                                int percentage=0;
                                                if(max!=0){
                                                    // Multiplying before dividing keeps precision in
                                                    // long arithmetic: Max 2000 and FileSize 500 give
                                                    // 100*500/2000 = 25. If no Max has been seen yet,
                                                    // max is 0 and the bar is set to 0.
                                                    percentage=(int)((100*intent.getLongExtra("FileSize",-1))/max);
                                                }
                                                progressBarSync.setProgress(percentage);

                                            }
                                        }
                                    });

                                }else{
                                    // Second progress mode, where the bar counts files instead of
                                    // percent. For example, NumMaxFile 12 and NumFile 5 set max 12
                                    // and progress 5. Missing extras default to 1, and each value
                                    // is written only when it differs from the bar's current one.
                                    if(intent.getIntExtra("SyncFileBlue",-1)==1){
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(progressBarSync==null) return;
                                                if(progressBarSync.getMax()!=(intent.getLongExtra("NumMaxFile",1))){
                                                    progressBarSync.setMax((int)(intent.getLongExtra("NumMaxFile",1)));
                                                }

                                                if(progressBarSync.getProgress()!=(intent.getLongExtra("NumFile",1))){
                                                    progressBarSync.setProgress((int)(intent.getLongExtra("NumFile",1)));
                                                }

                                            }
                                        });
                                    }
                                }

                            }
                        }catch (Exception e){

                        }

                        break;
                    // Drives the second bar for one file: its max is FileSize, its progress is
                    // BufferRead, and the file name replaces the info text. Both numbers are read
                    // as int and default to 0.
                    case 1212:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(progressBarSync2==null || txtInfo==null) return;
                                progressBarSync2.setMax(intent.getIntExtra("FileSize", 0));
                                progressBarSync2.setProgress(intent.getIntExtra("BufferRead",0));
                                txtInfo.setText(intent.getStringExtra("FileName"));
                            }
                        });
                        break;
                }
            }
        }
    }
    /**
     * The back key does nothing, so the screen leaves through the finish() calls posted by the
     * receiver.
     */
    @Override
    public void onBackPressed() {

        // Désactivation touche retour

    }
}
