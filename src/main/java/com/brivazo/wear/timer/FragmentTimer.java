/*
 * Runs the countdown display of a timer and raises the end-of-timer alert. On view creation it
 * reads a duration in minutes from the hosting activity's intent, starts ServiceTimer, posts an
 * ongoing notification and registers a receiver for command broadcasts. The receiver handles codes
 * 111 (stop), 222 (pause), 333 (resume) and 444 (tick). Each tick advances compteur while playing,
 * redraws the views and rebroadcasts max and progress as status 777 for the other timer screens.
 * Once compteur has reached the duration, the next tick starts sound, vibration and a blinking
 * pane, and a tap on the timer view then closes everything through fermer.
 */
package com.brivazo.wear.timer;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.application.taf.wear.ContextApplicationWear;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FragmentTimer extends Fragment {


    private ProgressBar pgbTimer;
    private LinearLayout blinkPane;
    private LinearLayout linear;
    private ContextApplicationWear mCtxt;
    private Handler myHandler;
    private MediaPlayer mpZ;
    private Animation blinkAnimation;
    /**
     * Elapsed seconds, raised by tick commands from 0 up to secondes; set to -1 when the alert
     * starts.
     */
    TimerView myTimer;
    int compteur = 0;
    /**
     * Timer duration in seconds, the minutes extra times 60; stays 0 if the extra could not be
     * read.
     */
    int secondes;


    /**
     * Background thread that cancels the vibration after its time limit. Each time the alert
     * starts, the old one is interrupted and a new one replaces it.
     */
    Thread thWaitToStopVibrator = null;
    /**
     * Set at start and by resume, cleared by pause and stop. It only decides whether a tick
     * increments compteur.
     */
    private boolean isPlaying;
    /**
     * Set when the alert starts. A tap on the timer view closes the screen only while this is
     * true, and clearing it ends the vibration watchdog loop.
     */
    private boolean isVibring = false;

    NotificationCompat.Builder builder;

    private SynchronizationReceiver synchronizationReceiver = new SynchronizationReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EVT Visuel - onCreate ","---> nouvelle entrée");

        // Removed in fermer or when the view is destroyed, so commands keep arriving until then.
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance())
                .registerReceiver(synchronizationReceiver, new IntentFilter("com.brivazo.timer.cmd"));

        mCtxt = ContextApplicationWear.getInstance();


        View view = inflater.inflate(R.layout.rect_timer, container, false);

        pgbTimer = (ProgressBar) view.findViewById(R.id.pgbTimer);
        blinkPane = (LinearLayout) view.findViewById(R.id.blinkPane);
        linear = (LinearLayout) view.findViewById(R.id.linear);


        myTimer = new TimerView(mCtxt);
        myTimer.setColor(ContextApplicationWear.getInstance().profilParDefault().getColorTimer());
        linear.addView(myTimer);
        // Before the alert, taps only show the Patientez toast. After it, a tap stops the
        // vibration and runs fermer.
        myTimer.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ( isVibring ) {
                    if (mCtxt.getVibrator().hasVibrator()) {
                        isVibring = false;
                        mCtxt.getVibrator().cancel();
                    }
                    fermer();
                } else {
                    Toast.makeText(ContextApplicationWear.getInstance(), mCtxt.getString(R.string.Patientez), Toast.LENGTH_SHORT).show();

                }
            }
        }));
        // getExtras() on an intent without extras returns null, and the resulting exception is
        // caught, leaving secondes at 0. Extras that lack "minutes" also give 0 from getInt. With
        // 0, the first tick fails the compteur < secondes test and goes straight to the alert.
        try {
            secondes = getActivity().getIntent().getExtras().getInt("minutes") * 60;
            pgbTimer.setVisibility(View.GONE);
            pgbTimer.setMax(secondes);
            myTimer.setMax(secondes);
            myTimer.setSecondToStart(secondes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // isPlaying becomes true right after the start request, so ticks advance the count from
        // the beginning. The command page starts with its Play button disabled to match.
        Intent intent =  ServiceTimer.IntentBuilder
                .toStart(ContextApplicationWear.getInstance())
                .build();
        ContextApplicationWear.getInstance().startService(intent);
        isPlaying = true;

        createTimerNotification();


        return view;
    }

    /**
     * Tears the timer down. It stops vibration and sound, drops the handler and watchdog
     * references, cancels the blink animation and asks ServiceTimer to cancel. It then removes
     * notification -255, stops listening for commands, broadcasts that MainTimer is no longer
     * active (status false) and finishes the hosting activity. When no sound was created, mpZ is
     * null and the stop and release calls throw into their empty catches. getActivity() is
     * dereferenced at the end, which is why the 111 case checks it before calling.
     */
    private void fermer() {

        if (mCtxt.getVibrator().hasVibrator())
            mCtxt.getVibrator().cancel();

        try {
            mpZ.stop();
        } catch (Exception e){
        }
        try {
            mpZ.release();
        } catch (Exception e){
        }
        mpZ = null;
        myHandler = null;
        thWaitToStopVibrator = null;
        if ( blinkAnimation != null )
            blinkAnimation.cancel();

        Intent intent = ServiceTimer.IntentBuilder
                .toCancel(ContextApplicationWear.getInstance())
                .build();
        ContextApplicationWear.getInstance().startService(intent);
        pgbTimer.setVisibility(View.GONE);

        NotificationManager notificationManager =
                (NotificationManager) ContextApplicationWear.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(-255);

        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(
                synchronizationReceiver);

        Intent launchIntent = new Intent();
        launchIntent.setAction("com.brivazo.activity.status");
        launchIntent.putExtra("Activity", "MainTimer");
        launchIntent.putExtra("status", false);
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).sendBroadcast(launchIntent);
        getActivity().finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Repeats the receiver removal, the service cancel and the notification removal, so the timer
     * is stopped when the view goes away even if fermer never ran.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).unregisterReceiver(
                synchronizationReceiver);
        Intent intent = ServiceTimer.IntentBuilder
                .toCancel(ContextApplicationWear.getInstance())
                .build();
        ContextApplicationWear.getInstance().startService(intent);
        NotificationManagerCompat.from(ContextApplicationWear.getInstance()).cancel(-255);
        super.onDestroyView();
    }

    /**
     * Posts an ongoing high-priority alarm notification with id -255, the same id that fermer and
     * onDestroyView cancel; tapping it opens CmdTimer. FLAG_UPDATE_CURRENT with request code 0
     * reuses a matching pending intent and replaces its extras. Failures while notifying are
     * printed, failures while building are dropped, and -255 is returned either way.
     */
    public int createTimerNotification(){

        try {
            Intent notificationIntent = new Intent(ContextApplicationWear.getInstance(), com.brivazo.wear.timer.CmdTimer.class);

            PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder =
                    new NotificationCompat.Builder(ContextApplicationWear.getInstance())
                            .setCategory(Notification.CATEGORY_ALARM)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setContentTitle("Timer")
                            .setSmallIcon(R.drawable.logo)
                            .setOngoing(true)
                            .setContentIntent(contentIntent);

            Notification notification = builder.build();
            // Add as notification
            try {
                NotificationManagerCompat manager = NotificationManagerCompat.from(ContextApplicationWear.getInstance());
                manager.notify(-255, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
        return -255;
    }
    /**
     * Cancels ServiceTimer, then does the alert work in a Handler post, which runs on the calling
     * thread's looper after the current receiver callback returns. Setting compteur to -1 puts it
     * below secondes again, so a later tick takes the counting branch instead of raising the alert
     * again.
     */
    private void alerterFinTimer() {

        Intent intent = ServiceTimer.IntentBuilder
                .toCancel(ContextApplicationWear.getInstance())
                .build();
        ContextApplicationWear.getInstance().startService(intent);

        compteur = -1;
        // Set before the posted work runs, so a tap arriving in between already closes the screen.
        isVibring = true;
        myHandler = new Handler();
        myHandler.post(new Runnable() {
            public void run() {

                try {

                    File ficZ = new File (Singleton.GetApplicationPathSvg() + "/son_alerte.ogg");

                    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mCtxt, RingtoneManager.TYPE_NOTIFICATION);
                    // When no default notification sound is set, the bundled asset
                    // is copied to the app path and played from there. The copy is made only if
                    // that file is absent.
                    if ( uri == null ) {
                        // fall back to the bundled sound, copied out of the assets once
                        try {
                            if ( ! ficZ.exists() ) {
                                try (InputStream in = mCtxt.getAssets().open("son_alerte.ogg");
                                     OutputStream out = new FileOutputStream(ficZ)) {
                                    // Copies the asset in 1024-byte chunks, writing only as many
                                    // bytes as each read returned. Both streams are closed by the
                                    // try-with-resources.
                                    byte[] buffer = new byte[1024];
                                    int read;
                                    while((read = in.read(buffer)) > 0){
                                        out.write(buffer, 0, read);
                                    }
                                } catch(FileNotFoundException e){
                                    e.printStackTrace();
                                } catch(IOException e) {
                                    e.printStackTrace();
                                } catch( IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                        }
                        uri = Uri.parse(ficZ.getAbsolutePath());
                    }


                    // A player left from an earlier alert is released before a new one is created.
                    // MediaPlayer.create returns null when the source cannot be prepared, which
                    // the null check below covers.
                    if ( mpZ != null)
                        mpZ.release();
                    mpZ = MediaPlayer.create(ContextApplicationWear.getInstance(), uri);

                    // jouer le son
                    if ( ContextApplicationWear.getInstance().isSoundTimer()  && mpZ != null ) {
                        mpZ.setLooping(true);
                        mpZ.start();
                    }


                    // Pattern values alternate off and on durations of 1000 ms, starting with a
                    // delay. Repeat index 0 loops the pattern from its start until cancel is
                    // called.
                    if (mCtxt.getVibrator().hasVibrator()) { // Vibrator availability checking
                        isVibring = true;
                        mCtxt.getVibrator().vibrate(new long[]{1000, 1000, 1000, 1000,
                                1000, 1000, 1000, 1000,
                                1000, 1000, 1000, 1000}, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Interrupting the older watchdog only cuts its current sleep short. Its exception
                // is printed, and its loop keeps checking isVibring.
                if ( thWaitToStopVibrator != null) {
                    thWaitToStopVibrator.interrupt();
                }
                // stop the vibration after about 40 seconds if nobody dismissed the alert
                thWaitToStopVibrator = new Thread( () -> {
                    int tour = 0;
                    // The loop ends when the tap handler clears isVibring, or after 401 sleeps of
                    // 100 ms. The vibrator is cancelled only in the timeout case, and isVibring
                    // stays true afterwards, so a tap still closes the screen.
                    while ( tour <=400 && isVibring) {
                        tour++;
                        try {
                            Thread.sleep(100);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if ( isVibring && mCtxt.getVibrator().hasVibrator()) {
                        mCtxt.getVibrator().cancel();
                    }
                });
                thWaitToStopVibrator.start();

                // The blink animation keeps running on blinkPane until fermer cancels it.
                blinkAnimation = AnimationUtils.loadAnimation(ContextApplicationWear.getInstance(),R.anim.blink);
                blinkPane.setAnimation(blinkAnimation);
                blinkPane.startAnimation(blinkAnimation);
                blinkPane.setVisibility(View.VISIBLE);

                // Brings MainTimer forward from the application context. REORDER_TO_FRONT moves an
                // existing instance to the front instead of stacking a new one; the minutes extra
                // passed is 0.
                Intent launchIntent = new Intent(mCtxt, MainTimer.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                launchIntent.putExtra("minutes", 0);
                mCtxt.startActivity(launchIntent);
            }

        });

    }
    private class SynchronizationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (intent.hasExtra("status")) {
                int a = intent.getIntExtra("status", -1);
                switch (a) {

                    // The cancel and teardown run only while the fragment is attached, since
                    // fermer ends by finishing getActivity().
                    case 111: // Tuer le timer
                        isPlaying = false;
                        if (getActivity() != null) {
                            Intent intent2 = ServiceTimer.IntentBuilder
                                    .toCancel(ContextApplicationWear.getInstance())
                                    .build();
                            ContextApplicationWear.getInstance().startService(intent2);

                            fermer();
                        }
                        break;
                    // Pause and resume only flip isPlaying. Ticks received while paused are still
                    // rendered and rebroadcast; they just do not advance compteur.
                    case 222: // Basculer le timer en pause
                        isPlaying = false;
                        break;
                    case 333: // Basculer le timer en lecture
                        isPlaying = true;
                        break;
                    case 444: // Avancer le curseur
                        // With secondes 120, 120 ticks while playing take compteur from 0 to 120.
                        // The 121st tick fails this test and raises the alert.
                        if ( compteur < secondes ) {
                            if ( isPlaying )
                                compteur++;
                            pgbTimer.setProgress(compteur);
                            myTimer.DrawingTimer(compteur);

                            // Max and progress go out as status 777 on the update action, which
                            // CmdTimer and FragmentTimerCmd read for their progress bar and
                            // remaining-time text.
                            Intent mIntent = new Intent();
                            mIntent.setAction("com.brivazo.timer.updatestatus");
                            mIntent.putExtra("status", 777);
                            mIntent.putExtra("max", pgbTimer.getMax());
                            mIntent.putExtra("progress", pgbTimer.getProgress());
                            LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).sendBroadcast(mIntent);

                        } else {
                            alerterFinTimer();
                        }
                        break;
                }
            }
        }
    }

}
