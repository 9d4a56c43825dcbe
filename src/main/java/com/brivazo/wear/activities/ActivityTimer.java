/*
 * Full-screen 60-step timer screen with play, pause and stop buttons and a clock line refreshed
 * every second. AfficherProgression posts one-second ticks that advance the TimerView; when it
 * reaches its maximum the screen starts a looping notification sound, a repeating vibration, a
 * watcher thread that stops both after about 40 seconds, and a background colour flash. A touch on
 * the timer while it rings stops sound and vibration, opens the home screen and closes the
 * activity. onStop releases the player, vibrator and clock, and onDestroy makes pending ticks
 * inert through the generation counter and clears the flash callbacks.
 */
package com.brivazo.wear.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.views.TimerView;

import java.util.Calendar;

public class ActivityTimer extends AppCompatActivity {

    /**
     * cptFlash moves between 0 and 240 in steps of pas (+10 or -10) and drives the flash colour.
     */
    private int cptFlash = 0, pas = 10;
    private boolean isPlaying = false;
    private LinearLayout linear;
    private LinearLayout slideDuree;
    private TextView text;
    TimerView myTimer;
    private Handler myHandler;
    Thread thWaitToStopVibrator = null;
    /**
     * Set when the alarm starts; the touch listener clears it, and the watcher thread polls it to
     * end early.
     */
    private boolean isVibring = false;
    private MediaPlayer mpZ;
    private ImageView imgLogo;
    private Handler handlerAfficherHeure;
    private Runnable runnableAfficherHeure;

    /**
     * Cleared by pause and stop so the tick chain ends on its next run.
     */
    private boolean bShowProgressing = false;
    /**
     * Raised by each AfficherProgression call and by onDestroy; a tick whose captured value
     * differs returns at once, so only the newest chain advances the timer.
     */
    private int progressionGen = 0;

    /**
     * Permet d'obtenir le context de l'aplication
     *
     * @return MobileApplicationContext
     */
    private MobileApplicationContext mCtxt() {
        return ((MobileApplicationContext) getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EVT Visuel - onCreate ", "---> nouvelle entrée");

        setContentView(R.layout.timer);

        linear = (LinearLayout) findViewById(R.id.linear);
        slideDuree = (LinearLayout) findViewById(R.id.slideDuree);
        text = (TextView) findViewById(android.support.v4.R.id.text);

        // The TimerView is built on the application context rather than the activity.
        myTimer = new TimerView(mCtxt());
        myTimer.setClickable(true);

        linear.addView(myTimer);
        // The default profile is used without a null check, so one must exist when this screen
        // opens.
        myTimer.setColor(MobileApplicationContext.getInstance().profilParDefault().getColorTimer());
        myTimer.setMax(60);
        myTimer.setDrawingTimer(60);
        myTimer.isOnPause = false;
        // Returns false so the TimerView still handles the touch itself.
        myTimer.setOnTouchListener((v, event) -> {
            if (isVibring) {
                if (mCtxt().getVibrator().hasVibrator()) {
                    isVibring = false;
                    mCtxt().getVibrator().cancel();
                }
                if (mpZ != null) {
                    try {
                        mpZ.setLooping(false);
                        mpZ.stop();
                        mpZ.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Brings up the home screen before finishing, so ending the alarm leaves the app
                // in the background.
                Intent setIntent = new Intent();
                setIntent.setAction(Intent.ACTION_MAIN);
                setIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(setIntent);
                finish();

            } else if (isPlaying && bShowProgressing) {
                Toast.makeText(this, mCtxt().getString(R.string.TimerEnCours), Toast.LENGTH_SHORT).show();
            }
            return false;
        });

        // Empty click listener, set alongside setClickable on the TimerView.
        myTimer.setOnClickListener(v -> { });
        ImageButton cmdStop = (ImageButton) findViewById(R.id.cmdStop);
        ImageButton cmdPause = (ImageButton) findViewById(R.id.cmdPause);
        ImageButton cmdPlay = (ImageButton) findViewById(R.id.cmdPlay);

        // Starts a fresh tick chain; the generation bump in AfficherProgression stops any chain
        // started by an earlier press.
        cmdPlay.setOnClickListener(v -> {
            cmdPlay.setEnabled(false);
            cmdPause.setEnabled(true);
            cmdStop.setEnabled(true);
            Toast.makeText(this, R.string.demarrer, Toast.LENGTH_SHORT).show();
            AfficherProgression();
            myTimer.isOnPause = false;
        });
        // Stop clears the running flags so a pending tick ends its chain, then closes the screen.
        cmdStop.setOnClickListener(v -> {
            cmdPause.setEnabled(false);
            cmdPlay.setEnabled(false);
            myTimer.isOnPause = true;
            if (isPlaying) {
                isPlaying = false;
                bShowProgressing = false;
            }
            finish();
        });
        // Pause only clears bShowProgressing; the tick already posted still advances the timer by
        // one before it sees the flag and stops.
        cmdPause.setOnClickListener(v -> {
            if (isPlaying) {
                bShowProgressing = false;
            }
            myTimer.isOnPause = true;

            (new Handler()).post(() -> Toast.makeText(this, R.string.Pause, Toast.LENGTH_SHORT).show());
            cmdPlay.setEnabled(true);
            cmdPause.setEnabled(false);
        });

        // ^= toggles each flag against the current visibility, so a flag that is already set would
        // be cleared rather than kept.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Below API 14 the window is typed as a keyguard dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

        // Opens paused, with only play and stop enabled.
        myTimer.isOnPause = true;
        cmdPause.setEnabled(false);
        cmdStop.setEnabled(true);
        cmdPlay.setEnabled(true);

        // HEURE
        Calendar cal = Calendar.getInstance();
        // Zero-padded 24-hour time, so 9:05:03 shows as "Timer - 09:05:03".
        String strHeureMinute = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE)) + ":" + String.format("%02d", cal.get(Calendar.SECOND));
        text.setText("Timer" + " - " + strHeureMinute);
        text.invalidate();

        handlerAfficherHeure = new Handler();
        runnableAfficherHeure = new Runnable() {
            @Override
            public void run() {
                Calendar cal = Calendar.getInstance();
                String strHeureMinute = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE)) + ":" + String.format("%02d", cal.get(Calendar.SECOND));
                text.setText("Timer" + " - " + strHeureMinute);
                text.invalidate();
                // Reposts itself every 1000 ms until onStop removes it; nothing posts it again on
                // restart, since this setup runs only in onCreate.
                handlerAfficherHeure.postDelayed(this, 1000);

            }
        };
        handlerAfficherHeure.postDelayed(runnableAfficherHeure, 1000);

    }

    /**
     * Starts a one-second tick chain tagged with a new generation and marks the timer as playing
     * and showing progress.
     */
    private void AfficherProgression() {
        final Handler h = new Handler();
        final int delay = 1000; // 1000 milliseconds == 1 second
        final int gen = ++progressionGen;
        bShowProgressing = true;
        isPlaying = true;
        h.postDelayed(new Runnable() {
            public void run() {
                // A newer chain or onDestroy has replaced this one.
                if (gen != progressionGen)
                    return;
                // The step is added before the pause check, which is why one more step appears
                // after pause.
                myTimer.setDrawingTimer(myTimer.getDrawingTimer() + 1);
                if (!bShowProgressing)
                    return;
                // Keeps ticking while below the maximum; otherwise the alarm starts and the timer
                // is reset to 60 for a later run.
                if (myTimer.getDrawingTimer() < myTimer.getMax())
                    h.postDelayed(this, delay);
                else {
                    myTimer.setDrawingTimer(-1);


                    isVibring = true;
                    isPlaying = false;
                    // Created on the main thread, and holds both the alarm start and the flash
                    // loop that onDestroy removes.
                    myHandler = new Handler();
                    myHandler.post(() -> {

                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // A player left from an earlier alarm is released before a new one
                        // replaces it in mpZ.
                        if (mpZ != null)
                            mpZ.release();

                        // MediaPlayer.create returns null when the sound cannot be loaded, so the
                        // null check skips playback.
                        mpZ = MediaPlayer.create(ActivityTimer.this, notification);
                        if (mpZ != null) {
                            mpZ.setLooping(true);
                            mpZ.start();
                        }
                        try {
                            if (mCtxt().getVibrator().hasVibrator()) {
                                isVibring = true;
                                mCtxt().getVibrator()
                                        .vibrate(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                                                1000, 1000, 1000, 1000}, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (thWaitToStopVibrator != null)
                            thWaitToStopVibrator.interrupt();
                        thWaitToStopVibrator = new Thread(() -> {
                            int cpt = 0;
                            // Up to 401 sleeps of 100 ms, about 40 seconds, and ends sooner once
                            // isVibring is false.
                            while ((cpt <= 400) && (isVibring)) {
                                cpt++;
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isVibring) {
                                if (mCtxt().getVibrator().hasVibrator())
                                    mCtxt().getVibrator().cancel();
                            }
                            if (mpZ != null) {
                                try {
                                    mpZ.setLooping(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    mpZ.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    mpZ.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        thWaitToStopVibrator.start();
                    });
                    // Flash loop, first run after 10 ms; it reposts itself every 1 ms until
                    // onDestroy clears myHandler.
                    myHandler.postDelayed(new Runnable() {

                        public void run() {
                            cptFlash += pas;
                            // Subtracting 16777216 sets the alpha byte to 0xFF with int
                            // wraparound. At cptFlash 0 the colour is red 73, green 180, blue 254;
                            // at 240 it is 182+73, 75+180 and 1+254, all 255, which is white.
                            int r = ((int) (cptFlash * 0.7583333f) + 73) * 65536 - 16777216;
                            int v = ((int) (cptFlash * 0.3125f) + 180) * 256;
                            int b = (int) (cptFlash * 0.004166667f) + 254;
                            linear.setBackgroundColor(r + v + b);
                            // Steps of 10 from 0 land exactly on 240 and 0, so pas flips and the
                            // colour swings back and forth.
                            if (cptFlash == 240) {
                                pas = -10;
                            } else if (cptFlash == 0) {
                                pas = 10;

                            }
                            myHandler.postDelayed(this, 1);

                        }
                    }, 10);
                    myTimer.setMax(60);
                    myTimer.setDrawingTimer(60);
                }
            }
        }, delay);
    }

    @Override
    protected void onStop() {
        // Each player call has its own try so a failed stop still lets release run.
        if (mpZ != null) {
            try {
                mpZ.setLooping(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mpZ.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mpZ.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mCtxt().getVibrator().hasVibrator()) {
            mCtxt().getVibrator().cancel();

        }
        if (handlerAfficherHeure != null && runnableAfficherHeure != null)

            handlerAfficherHeure.removeCallbacks(runnableAfficherHeure);
        // Dropping mpZ and the clock handler here means the clock stays stopped if the screen
        // comes back without onCreate running again.
        mpZ = null;
        handlerAfficherHeure = null;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Makes any posted tick return at once; the flash loop and pending alarm start are removed
        // from myHandler.
        progressionGen++;
        if (myHandler != null)
            myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
