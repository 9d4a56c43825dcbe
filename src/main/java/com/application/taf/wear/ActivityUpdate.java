/*
 * Keeps a blank screen at minimum brightness while a synchronization update runs, then restores
 * the user's brightness and closes. onCreate saves the current SCREEN_BRIGHTNESS and sets it to 1.
 * It then registers two receivers: a local one for the updatestatus action and a system one for
 * screen on/off on the application instance. The receiver that ends the screen restores the saved
 * value, unregisters itself and the other receiver, and finishes. The local receiver also calls
 * Grant.GoToSleep() before finishing.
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

import com.brivazo.common.systeme.Grant;
import com.brivazo.wear.ui.ActivityTools;

public class ActivityUpdate extends Activity {

    private Handler handler = new Handler();
    /**
     * Both receivers are kept in fields so each can unregister the other on its exit path.
     */
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver screenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this,getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_blank);
        try {
            // If this setting cannot be read, the catch below runs before anything is changed or
            // registered. Brightness then stays as it is and no receiver listens.
            final int brightness = android.provider.Settings.System.getInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS); // 0 à 255
            // The value saved above is captured by both receivers and written back on each of
            // their exit paths.
            android.provider.Settings.System.putInt(getApplicationContext().getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, 1);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brivazo.synchronization.updatestatus");
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction() == "com.brivazo.synchronization.updatestatus") {
                        int status = intent.getIntExtra("status", -1);
                        Log.d("WebSynchro", "status " +Integer.toString(status));
                        switch (status) {
                            case 777:
                                // Only ByeBye 0 ends the screen. A 777 without ByeBye, or with any
                                // other value, is ignored.
                                if(intent.hasExtra("ByeBye")){

                                    if(intent.getIntExtra("ByeBye",-1)==0){
                                        Log.d("WebSynchro", "Quitter ActivityUpdate");
                                        LocalBroadcastManager.getInstance(ActivityUpdate.this).unregisterReceiver(this);
                                        ContextApplicationWear.getInstance().unregisterReceiver(screenReceiver);
                                        android.provider.Settings.System.putInt(getApplicationContext().getContentResolver(),
                                                android.provider.Settings.System.SCREEN_BRIGHTNESS,brightness);
                                        Grant.GoToSleep();
                                        finish();
                                    }
                                }
                                break;
                            // These three statuses end the screen directly, taking the same steps
                            // as ByeBye 0.
                            case 1515:
                            case 1976:
                            case 1977:
                                Log.d("WebSynchro", "Quitter ActivityUpdate");
                                LocalBroadcastManager.getInstance(ActivityUpdate.this).unregisterReceiver(this);
                                ContextApplicationWear.getInstance().unregisterReceiver(screenReceiver);
                                android.provider.Settings.System.putInt(getApplicationContext().getContentResolver(),
                                        android.provider.Settings.System.SCREEN_BRIGHTNESS,brightness);
                                Grant.GoToSleep();
                                finish();
                                break;
                        }
                    }
                }
            }, filter);

            IntentFilter filterScreen = new IntentFilter();
            filterScreen.addAction(Intent.ACTION_SCREEN_ON);
            filterScreen.addAction(Intent.ACTION_SCREEN_OFF);

            // Registered on the application instance rather than the activity, so it has to be
            // unregistered there, as both exit paths do.
            ContextApplicationWear.getInstance().registerReceiver(screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any screen on or off event ends the update screen. It restores brightness
                    // but does not call Grant.GoToSleep().
                    if (intent.getAction() == Intent.ACTION_SCREEN_ON || intent.getAction() == Intent.ACTION_SCREEN_OFF) {
                        Log.d("WebSynchro", "Quitter ActivityUpdate Screen_ON/Screen off");

                        android.provider.Settings.System.putInt(getApplicationContext().getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS,brightness);
                        ContextApplicationWear.getInstance().unregisterReceiver(this);
                        LocalBroadcastManager.getInstance(ActivityUpdate.this).unregisterReceiver(updateReceiver);
                        finish();
                    }

                }
            }, filterScreen);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }


    }
    /**
     * Back is ignored, so the screen closes through the two receivers.
     */
    @Override
    public void onBackPressed() {

       // Désactivation touche retour

    }
}
