/*
 * Builds the control page of the timer. Stop, pause and play buttons send command codes 111, 222
 * and 333 as local broadcasts on the command action, and a toggle sets whether the end alert plays
 * a sound. A progress bar and a remaining-time label follow the status 777 updates sent on each
 * tick. The layout inflated depends on whether the screen is round. Profile parameters decide
 * whether the sound toggle is shown and what state it starts in, and the profile colour tints the
 * progress bar.
 */
package com.brivazo.wear.timer;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.application.taf.wear.ContextApplicationWear;
import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;

public class FragmentTimerCmd extends Fragment  {


    private SynchronizationReceiver synchronizationReceiver = new SynchronizationReceiver();
    private TextView textView10;
    private ProgressBar progressBarZ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EVT Visuel - onCreate ","---> nouvelle entrée");


        View view;
        if (!ContextApplicationWear.getInstance().isRound())
            view = inflater.inflate(R.layout.command_timer, container, false);
        else {
            view = inflater.inflate(R.layout.round_command_timer, container, false);
        }

        ImageButton cmdStop = (ImageButton) view.findViewById(R.id.cmdStop);
        ImageButton cmdPause = (ImageButton) view.findViewById(R.id.cmdPause);
        ImageButton cmdPlay = (ImageButton) view.findViewById(R.id.cmdPlay);
        NumberPicker np = (NumberPicker) view.findViewById(R.id.numberPickerA);
        textView10 = (TextView) view.findViewById(R.id.textView10);
        progressBarZ = (ProgressBar) view.findViewById(R.id.progressBarZ);

        // The bar's background uses the profile colour at half brightness with the same alpha. For
        // example, red 128, green 192 and blue 255 become 64, 96 and 127, since integer division
        // drops the remainder. A failure here only leaves the default tints.
        try {
            Integer color = ContextApplicationWear.getInstance().profilParDefault().getColorTimer();
            int bb = Color.blue(color);
            int rr = Color.red(color);
            int vv = Color.green(color);
            int aa = Color.alpha(color);
            bb = (bb * 50) / 100;
            rr = (rr * 50) / 100;
            vv = (vv * 50) / 100;

            int base = Color.argb(aa, rr, vv, bb);
            progressBarZ.setProgressBackgroundTintList(ColorStateList.valueOf(base));

            progressBarZ.setProgressTintList(ColorStateList.valueOf(color));
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        np.setMinValue(1);
        np.setMaxValue(60);
        np.setValue(1);

        ToggleButton tglAccesSon = (ToggleButton) view.findViewById(R.id.tglSonFin);

        LinearLayout llAccesSon = (LinearLayout) view.findViewById(R.id.llAccesSon);


        // ACCES_SON equal to "1" shows the sound option row; a missing parameter, a null value or
        // any other value hides it.
        Profil profilEnCours = ContextApplicationWear.getInstance().profilParDefault();
        if (profilEnCours.getMesParams().getParams().get("ACCES_SON") != null && profilEnCours.getMesParams().getParams().get("ACCES_SON").getValue() != null && profilEnCours.getMesParams().getParams().get("ACCES_SON").getValue().equals("1")) {
            // on active le parametre de selection du son de fin
            llAccesSon.setVisibility(View.VISIBLE);
        } else {
            // on désactive le parametre de selection du son de fin
            llAccesSon.setVisibility(View.GONE);
        }

        // FIN_SON sets the starting sound choice the same way and writes it to the application, so
        // the alert's sound follows the profile until the toggle changes. The toggle is set before
        // its listener is attached, so this does not fire the listener.
        if (profilEnCours.getMesParams().getParams().get("FIN_SON") != null && profilEnCours.getMesParams().getParams().get("FIN_SON").getValue() != null && profilEnCours.getMesParams().getParams().get("FIN_SON").getValue().equals("1")) {
            // on active le son de fin par defaut
            ContextApplicationWear.getInstance().setSoundTimer(true);
            tglAccesSon.setChecked(true);
        } else {
            // on désactive le son de fin par defaut
            ContextApplicationWear.getInstance().setSoundTimer(false);
            tglAccesSon.setChecked(false);
        }

        // Each change is written to the application's sound setting, which FragmentTimer reads
        // when the alert starts. Setting the same checked state again does not call the listener
        // back, since CompoundButton reports only changes.
        tglAccesSon.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tglAccesSon.setChecked(isChecked);
            ContextApplicationWear.getInstance().setSoundTimer(isChecked);
        });


        // Stop sends 111 and leaves the buttons as they are; FragmentTimer's receiver then tears
        // the timer down.
        cmdStop.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            Intent intent = new Intent();
            intent.setAction("com.brivazo.timer.cmd");
            intent.putExtra("status", 111);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            Toast.makeText(ContextApplicationWear.getInstance(), R.string.Stop, Toast.LENGTH_SHORT).show();
        }));

        // Pause sends 222 and swaps which of Pause and Play is enabled, so only the opposite
        // command can be sent next.
        cmdPause.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            Intent intent = new Intent();
            intent.setAction("com.brivazo.timer.cmd");
            intent.putExtra("status", 222);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            Toast.makeText(ContextApplicationWear.getInstance(), R.string.Pause, Toast.LENGTH_SHORT).show();
            cmdPause.setEnabled(false);
            cmdPlay.setEnabled(true);

        }));

        // Play starts disabled, matching the playing state FragmentTimer starts in.
        cmdPlay.setEnabled(false);
        cmdPlay.setOnClickListener(OneTimeClickEventFilter.with(v -> {
            Intent intent = new Intent();
            intent.setAction("com.brivazo.timer.cmd");
            intent.putExtra("status", 333);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            Toast.makeText(ContextApplicationWear.getInstance(), R.string.Demarrer, Toast.LENGTH_SHORT).show();
            cmdPlay.setEnabled(false);
            cmdPause.setEnabled(true);

        }));

        // Registered last and removed in onDestroyView, so status updates reach this page only
        // while its view exists.
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance())
                .registerReceiver(synchronizationReceiver, new IntentFilter("com.brivazo.timer.updatestatus"));

        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance())
                .unregisterReceiver(synchronizationReceiver);
        super.onDestroyView();
    }

    private class SynchronizationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.hasExtra("status")) {
                int a = intent.getIntExtra("status", -1);
                if (a == 777) {
                    try {
                        if (intent.getIntExtra("max", -1) > 0) {
                            progressBarZ.setMax(intent.getIntExtra("max", -1));
                        }
                        // Uses the same remaining-time calculation as CmdTimer, without the
                        // prefix. For example, max 600 and progress 1 give 599 seconds and the
                        // text 09:59. A progress of 0 or an absent one leaves the label unchanged,
                        // and any exception is swallowed.
                        if (intent.getIntExtra("progress", -1) > 0) {
                            progressBarZ.setProgress(intent.getIntExtra("progress", -1));
                            int seconde = progressBarZ.getMax() - progressBarZ.getProgress();
                            int minutes = (seconde % 3600) / 60;
                            int secondes = seconde % 60;
                            final String txt = String.format("%02d", minutes) + ":" + String.format("%02d", secondes);
                            Handler handler = new Handler();
                            // The post runs on the receiving thread's looper after onReceive
                            // returns.
                            handler.post(() -> textView10.setText(txt));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
