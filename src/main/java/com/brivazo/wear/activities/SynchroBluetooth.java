/*
 * Dialog that shows Bluetooth synchronization progress. On construction it inflates its layout and
 * registers a local broadcast receiver for the sync status action. The receiver reads the intent
 * extras to update the progress bar and info text, or closes the dialog. The receiver is
 * unregistered from the close button and from the dismiss listener, so it is released however the
 * dialog closes.
 */
package com.brivazo.wear.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

/**
 * SynchroBluetooth.
 * Boite de dialogue d'attente de connexion.
 *
 * @see AlertDialog
 */
public class SynchroBluetooth extends AlertDialog {

    // Boite de dialogue de progression
    // propriétés
    ProgressBar progressBarSync;
    /**
     * Shows the Info text from the latest progress broadcast.
     */
    TextView txtInfo;
    private ImageButton cmdOui;

    // On prévoit une receiveur pour état de la connection
    private SynchronizationReceiver synchronizationbtReceiver = new SynchronizationReceiver();

    /**
     * Constructeur.
     *
     * @param context Context
     */
    protected SynchroBluetooth(@NonNull Context context) {
        // init must run after super so the dialog exists before title, view and listeners are set.
        super(context);
        init(context);
    }

    /**
     * init.
     *
     * @param context Context
     */
    private final void init(Context context) {
        setTitle(MobileApplicationContext.getInstance().getString(R.string.SynchroBluetooth));
        // Back and touches outside are allowed to close the dialog, because the dismiss listener
        // below still unregisters the receiver.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.waitsync_bluetooth, null);
        this.progressBarSync = (ProgressBar) view.findViewById(R.id.progressBarSync);
        this.txtInfo = (TextView) view.findViewById(R.id.txtInfo);

        this.cmdOui = (ImageButton) view.findViewById(R.id.cmdOui);

        // The button unregisters the receiver before dismissing, and the dismiss listener
        // unregisters it again. LocalBroadcastManager returns quietly for a receiver it no longer
        // holds.
        this.cmdOui.setOnClickListener(OneTimeClickEventFilter.with(cmdOui -> {

            // On désinscrit le receveur puis on ferme la boite de dialogue
            LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance())
                    .unregisterReceiver(this.synchronizationbtReceiver);
            this.dismiss();
        }));

        // Sets the custom view before the dialog is first shown.
        setView(view);

        // Fermée autrement (retour, toucher hors de la boite, fin de synchro), la boite désinscrit
        // aussi le receveur
        setOnDismissListener(dialog -> LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance())
                .unregisterReceiver(this.synchronizationbtReceiver));

        // On prévoit une receiveur pour état de la connection
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance())
                .registerReceiver(this.synchronizationbtReceiver, new IntentFilter(
                        "com.brivazo.synchronization.updatestatusbt"));
    }

    /**
     * LocalBroadcastManager calls this on the main thread. Only broadcasts whose status extra
     * equals 777 are handled.
     */
    private class SynchronizationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ne traite que les messages portant le statut 777
            if (intent.hasExtra("status")
                    && intent.getIntExtra("status", -1) == 777) {

                try {
                    // status
                    if (intent.getIntExtra("ByeBye", -1) == 0) {
                        SynchroBluetooth.this.dismiss();
                        return;
                    }

                    // SyncFileBlue equal to 1 marks a progress update. Any other message with
                    // status 777 changes nothing.
                    if (intent.getIntExtra("SyncFileBlue", -1) == 1) {
                        // The Handler is bound to the receiving thread, so the view updates run on
                        // a later pass of the same main loop.
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {

                                // The long extras are cast to int. Max is set before progress so
                                // that the new progress is not clamped to an older, smaller max.
                                // With NumMaxFile 10 and NumFile 4 the bar shows 4 of 10; a
                                // missing extra counts as 1.
                                if (SynchroBluetooth.this.progressBarSync.getMax() != intent
                                        .getLongExtra("NumMaxFile", 1)) {
                                    SynchroBluetooth.this.progressBarSync
                                            .setMax((int) intent.getLongExtra("NumMaxFile", 1));
                                }

                                if (SynchroBluetooth.this.progressBarSync.getProgress() != intent
                                        .getLongExtra("NumFile", 1)) {
                                    SynchroBluetooth.this.progressBarSync
                                            .setProgress((int) intent.getLongExtra("NumFile", 1));
                                }
                                // If there is no Info extra, the text is cleared.
                                txtInfo.setText(intent.getStringExtra("Info"));
                            }
                        });
                    }
                    // Hum c pas bon je capture les plantages
                } catch (Exception ex) {

                }
            }
        }
    }
}
