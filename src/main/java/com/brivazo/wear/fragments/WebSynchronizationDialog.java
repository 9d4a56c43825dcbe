/*
 * Builds the SynchroUpService request when constructed and starts it only in show, after
 * registering a receiver that mirrors progress broadcasts into the bar and text. The dismiss
 * listener unregisters that receiver, so it listens from show until dismiss.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.services.SynchroUpService;

/**
 * Envoie le profil par défaut au serveur (SynchroUpService) et montre sa progression
 * ("com.brivazo.synchronization.web.notification" : 777 message/progess/max, 888 fin).
 * waitForEnd : la boîte reste jusqu'à la fin et l'interface repasse en mode utilisateur ;
 * versionForcer : le jeton est gardé (forceSync).
 */
public class WebSynchronizationDialog extends AlertDialog {

    private final ProgressBar progressBarSync;
    private final TextView txtInfo;
    private final Intent intentService;

    /**
     * Reads the keys "max", "progess" and "message" as spelled here; statuses other than 777 and
     * 888 are ignored.
     */
    private final BroadcastReceiver synchronizationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("status", -1) == 777) {
                progressBarSync.setMax(intent.getIntExtra("max", 0));
                progressBarSync.setProgress(intent.getIntExtra("progess", 0));
                txtInfo.setText(intent.getStringExtra("message"));
            } else if (intent.getIntExtra("status", -1) == 888) {
                dismiss();
            }
        }
    };

    public WebSynchronizationDialog(Activity activity, boolean waitForEnd, boolean versionForcer) {
        super(activity);
        setTitle(R.string.TransmissionDonnees);
        // When waiting for the end, back and outside taps cannot close the dialog and the close
        // button is hidden, so only status 888 dismisses it.
        setCancelable(!waitForEnd);
        View view = getLayoutInflater().inflate(R.layout.waitsync_bluetooth, null);
        progressBarSync = (ProgressBar) view.findViewById(R.id.progressBarSync);
        txtInfo = (TextView) view.findViewById(R.id.txtInfo);
        ImageButton cmdOui = (ImageButton) view.findViewById(R.id.cmdOui);
        cmdOui.setVisibility(waitForEnd ? View.GONE : View.VISIBLE);
        cmdOui.setOnClickListener(v -> dismiss());
        setView(view);
        // Every close goes through dismiss, cancel included, so the receiver registered in show is
        // released however the dialog ends.
        setOnDismissListener(d -> LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).unregisterReceiver(synchronizationReceiver));

        MobileApplicationContext ctx = MobileApplicationContext.getInstance();
        Profil profil = ctx.profilParDefault();
        // The profile JSON is captured now, so edits made between construction and show are not
        // sent; getIDProfilSynchro must be non-null for intValue, and a missing planner sends no
        // alert list.
        intentService = new Intent(ctx, SynchroUpService.class)
                .putExtra("Login", profil.getLogin())
                .putExtra("Mdp", profil.getMdp())
                .putExtra("IDProfilSynchro", profil.getIDProfilSynchro().intValue())
                .putExtra("IDMateriel", ctx.getIDMateriel())
                .putExtra("forceSync", versionForcer)
                .putExtra("changerMode", waitForEnd)
                .putExtra("Json", profil.toJson(ctx.Sequences(), ctx.getPlanificateur() == null ? null : ctx.getPlanificateur().getAlertes()).toString());
    }

    @Override
    public void show() {
        // Registering before the service starts keeps its first progress broadcasts from being
        // missed.
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).registerReceiver(synchronizationReceiver,
                new IntentFilter("com.brivazo.synchronization.web.notification"));
        super.show();
        MobileApplicationContext.getInstance().startService(intentService);
    }
}
