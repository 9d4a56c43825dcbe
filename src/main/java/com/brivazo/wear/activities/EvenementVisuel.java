/*
 * Shows a full-screen alert for a sequence taken from the launch intent, either at sequence level
 * (blinking pane, looping sound, long vibration) or step by step through its Etape items with an
 * optional countdown. onStart calls Initialiser, which reads the extras and hands off to
 * setupSequenceUi or setupEtapeUi. Taps then lead to passerEtapeSuivante, terminer or reporter.
 * The handler, mediaPlayer, vibrator and the isReported and isFinish flags are shared: onStop
 * reads the flags to decide whether to re-create the notification and a reminder, then pushes the
 * alert history to sync. endAlarm runs before each new screen so sound, vibration and ticks from
 * the previous one stop.
 */
package com.brivazo.wear.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Movie;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.GIFView;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Historique;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.common.views.myProgress;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.services.GetIDSynchro;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The alert activity
 */
public class EvenementVisuel extends AppCompatActivity {
    /**
     * Idle time in milliseconds after which disconnectCallback postpones the alert; the timer is
     * re-armed by onUserInteraction and by each countdown tick.
     */
    public static final long DISCONNECT_TIMEOUT = 300000; // 5 min = 5 * 60 * 1000 ms
    private final Logger LOGGER = LoggerFactory.getLogger(EvenementVisuel.class);
    /**
     * Main-thread handler shared by EtapeTimer ticks and StopVibrator; endAlarm removes both from
     * it, so any new alert runnable posted here should also be removed there.
     */
    private final Handler handler = new Handler();
    /**
     * A single reusable instance is posted after each vibrate call, so the one removeCallbacks in
     * endAlarm clears whichever stop is pending.
     */
    private final StopVibrator stopVibratorHandler = new StopVibrator();
    LinearLayout linearLayoutInfo;
    /**
     * Set once in onCreate; each vibrate call below is guarded by it, while the cancel calls in
     * endAlarm and StopVibrator go straight to vibrator.
     */
    private boolean canUseVibrator = false;
    private TextView mTextView;
    private Vibrator vibrator = null;
    private MediaPlayer mediaPlayer = null;
    private ImageButton terminateSequence;
    private ImageButton laterButton;
    private ImageButton restartButton;
    private ImageView imgViewSequence;
    private GIFView imgViewSequenceGIF;
    private TextView txtInfoCompl;
    private myProgress pgbTimer;
    private TextView txtDecompte;
    /**
     * Assigned by setupEtapeUi when a step has a duration; terminer, passerEtapeSuivante and
     * endAlarm remove it from handler so its one-second reposting stops.
     */
    private EtapeTimer currentEtapeTimer = null;
    private Animation blinkAnimation;
    /**
     * Set by reporter just before finish(); onStop then re-creates the notification, with a
     * reminder when the profile asks, so the postponed alert comes back.
     */
    private boolean isReported = false;
    /**
     * Set when terminer completes the sequence or when Initialiser finds no sequence; onStop then
     * does not re-create the notification.
     */
    private boolean isFinish = false;
    /**
     * Read from the "NumNotification" extra; terminer cancels this notification and Initialiser
     * uses it as the key of the pending reminder to drop.
     */
    private int notificationId;
    /**
     * Last step shown by setupEtapeUi; onStop hands it to the notification and reminder so
     * reopening resumes at that step.
     */
    private Etape _etape = null;
    private Profil profil;
    private ImageView imgLogo;
    private ImageView imgRappel;
    private LinearLayout blinkPane;
    /**
     * Used only to delay disconnectCallback; handleMessage is empty because only runnables are
     * posted to it.
     */
    private Handler disconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Runs after DISCONNECT_TIMEOUT without interaction and postpones the alert through reporter,
     * using the default profile and the sequence keyed by the "TypeEvt" extra, which records a
     * history row, sends the cancellation mails and finishes.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            // Perform any required operation on disconnect
            Sequence s = mCtxt().getSequences().get(
                    Integer.toString(getIntent().getExtras().getInt("TypeEvt")));

            Integer progress = pgbTimer.getProgress();
            String poDateDemarrage = getIntent().getExtras().getString("poDateDemarrage");

            Integer notificationId = getIntent().getExtras().getInt("NumNotification");
            Etape etape = null;
            if (currentEtapeTimer != null) {
                if (currentEtapeTimer.idEtape <= s.getEtapes().size() - 1) {
                    etape = s.getEtapes().get(currentEtapeTimer.idEtape);
                }
            } else {
                if (_etape != null) {
                    etape = _etape;
                }
            }
            // reporter sets isReported, so the onStop that follows finish() re-arms the
            // notification rather than dropping it.
            reporter(mCtxt().profilParDefault(), mCtxt().getSequences().get(
                    Integer.toString(getIntent().getExtras()
                            .getInt("TypeEvt"))), -1, getIntent()
                    .getExtras().getString("poDateDemarrage"));
        }
    };

    /**
     * The application object is this app's own context class, which holds the sequences, profiles,
     * database and notification helpers used throughout.
     */
    private MobileApplicationContext mCtxt() {
        return (MobileApplicationContext) getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        LOGGER.trace("enter onCreate " + this);
        super.onCreate(icicle);

        // The player is created up front on the notification stream; later sounds release it and
        // replace it with a new player from MediaPlayer.create.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // hasVibrator is asked only when the service exists; a null service leaves canUseVibrator
        // false and every vibrate call is skipped.
        canUseVibrator = vibrator == null ? false : vibrator.hasVibrator();

        setContentView(R.layout.activity_alerte_visuel);

        mTextView = (TextView) findViewById(android.support.v4.R.id.text);
        terminateSequence = (ImageButton) findViewById(R.id.cmdOui);
        laterButton = (ImageButton) findViewById(R.id.cmdNon);
        restartButton = (ImageButton) findViewById(R.id.cmdRecommencer);
        imgViewSequence = (ImageView) findViewById(R.id.imgViewSequence);
        txtInfoCompl = (TextView) findViewById(R.id.txtInfoCompl);
        pgbTimer = (myProgress) findViewById(R.id.pgbTimer);
        imgRappel = (ImageView) findViewById(R.id.imgRappel);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        imgViewSequenceGIF = (GIFView) findViewById(R.id.imgViewSequenceGIF);
        linearLayoutInfo = (LinearLayout) findViewById(R.id.linearLayoutInfo);
        txtDecompte = (TextView) findViewById(R.id.txtDecompte);
        // The ring starts on a 0..100 scale; setupEtapeUi later sets its max to the step duration
        // in milliseconds.
        pgbTimer.setProgress(0);
        pgbTimer.setMax(100);
        pgbTimer.setFillContent(true);
        pgbTimer.setRound(true);
        pgbTimer.setTrigonometric(MobileApplicationContext.getInstance()
                .profilParDefault().isTimerTrigonometric());
        // Cached default profile, read by getPathSound and onStop; Initialiser fetches the profile
        // again on each start.
        profil = mCtxt().profilParDefault();
        blinkPane = (LinearLayout) findViewById(R.id.blinkPane);
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility(); // get the current UI flags
        blinkAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.blink);
        // The animation is attached here but only started by startAlarm for the sequence-level
        // screen; endAlarm clears it.
        blinkPane.setAnimation(blinkAnimation);

        // Toggle the system UI flags
        if (Build.VERSION.SDK_INT >= 14) {
            //noinspection all
            uiFlags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // Each flag is added only on the API levels that define it: 14 hides navigation, 16 adds
        // fullscreen, 18 adds sticky immersive mode. XOR flips bits, so a flag already present in
        // the current flags would be turned off rather than kept.
        if (Build.VERSION.SDK_INT >= 16) {
            //noinspection all
            uiFlags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= 18) {
                //noinspection all
                uiFlags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        // Keeps the display lit for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        // Colours are applied only on API 21 and above; any exception, such as unboxing a null
        // timer colour, is printed and the bar keeps its default colours.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Integer color = MobileApplicationContext.getInstance()
                        .profilParDefault().getColorTimer();
                int blue = Color.blue(color);
                int red = Color.red(color);
                int green = Color.green(color);
                // Background is the timer colour at half brightness with alpha kept. Example: red
                // 128, green 192, blue 255 become 64, 96, 127.
                Integer color1 = Color.argb(Color.alpha(color), (red * 50) / 100, (green * 50) / 100, (blue * 50) / 100);
                pgbTimer.setProgressBackground(color1);
                pgbTimer.setProgressColor(color);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        LOGGER.trace("exit onCreate " + this);
    }

    /**
     * Chooses the screen from the launch intent. The sequence is looked up by the "TypeEvt" int
     * turned into a string key; "NumEtape" selects a step only when it is in range, and "delai" is
     * used as starting progress only when a step was selected. Example: NumEtape 2 on a sequence
     * of two steps is out of range, so the sequence screen is shown instead. A missing sequence
     * cancels the notification and finishes without re-arming.
     */
    private void Initialiser(Intent intent) {
        LOGGER.trace("Enter Initialiser " + intent + " " + this);
        Log.d("Evenement Visuel", "Numero de notification " + Integer.toString(intent.getExtras().getInt("NumNotification")));
        notificationId = intent.getExtras().getInt("NumNotification");
        Sequence s = mCtxt().getSequences().get(Integer.toString(intent.getExtras().getInt("TypeEvt")));
        Profil p = mCtxt().profilParDefault();
        if (s != null) {
            Etape etape = null;
            // The -1 default marks an absent step number, so a launch without "NumEtape" shows the
            // whole sequence.
            if (intent.getExtras().getInt("NumEtape", -1) != -1) {
                if (s.getEtapes() != null) {
                    int etapeNum = intent.getExtras().getInt("NumEtape");
                    if (etapeNum < s.getEtapes().size()) {
                        etape = s.getEtapes().get(etapeNum);
                    }
                }
            }
            Integer progress = null;
            // "delai" carries the bar progress in milliseconds that onStop stored, so a step's
            // countdown can resume where it was left.
            if (etape != null && intent.getExtras().getInt("delai", -1) != -1) {
                progress = intent.getExtras().getInt("delai");
            }
            // When opened from a reminder, the pending reminder for this notification is removed
            // from its handler and from the map, so it cannot fire again while the alert is on
            // screen.
            boolean EstEnRappel = intent.getExtras().getBoolean("Rappel", false);
            if (EstEnRappel) {
                MobileApplicationContext.Rappel r = MobileApplicationContext.getInstance().getRappel().get(notificationId);
                if (r != null) {
                    r.handler.removeCallbacks(r.runnable);
                    r.handler = null;
                    MobileApplicationContext.getInstance().getRappel().remove(notificationId);
                }
            }
            String poDateDemarrage = intent.getExtras().getString("poDateDemarrage");
            // With no default profile neither screen is set up, but the display is still woken and
            // the status broadcast still sent.
            if (s != null && p != null && etape == null) {
                setupSequenceUi(p, s, EstEnRappel, poDateDemarrage);
            } else if (s != null && p != null && etape != null) {
                setupEtapeUi(p, s, etape.get_Noord(), EstEnRappel, poDateDemarrage, progress);
                // A resumed step vibrates with a pattern repeating from index 0 (wait 1 s, vibrate
                // 1 s) that StopVibrator ends after 6 s; it starts after setupEtapeUi, whose
                // endAlarm would otherwise cancel it.
                if (canUseVibrator) {
                    vibrator.vibrate(new long[]{1000, 1000}, 0);
                    handler.postDelayed(stopVibratorHandler, 6000);
                }
            }
            // Broadcasting true tells listeners the alert is visible; onStop broadcasts false.
            MobileApplicationContext.ReveillerEcran(this);
            SetStatus(true);
        } else {
            try {
                mCtxt().CancelAlarmNotification(notificationId);
            } catch (Exception ig) {
            }
            isFinish = true;
            finish();
        }
        LOGGER.trace("Exit Initialiser " + this);
    }

    /**
     * Sends a local broadcast with action "com.brivazo.evenementvisuel.status" and the boolean
     * extra "status", so components in the same process can track whether this screen is showing.
     */
    void SetStatus(boolean status) {
        Intent intent = new Intent();
        intent.setAction("com.brivazo.evenementvisuel.status");
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(
                MobileApplicationContext.getInstance()
        ).sendBroadcast(intent);
    }

    /**
     * The idle timer is armed first, then the screen is rebuilt from the intent; because this runs
     * on every start, returning to the activity restarts the image, sound and vibration.
     */
    @Override
    protected void onStart() {
        LOGGER.trace("enter onStart " + this);
        resetDisconnectTimer();
        super.onStart();
        Initialiser(getIntent());
        LOGGER.trace("exit onStart " + this);
    }

    /**
     * Unless the sequence was completed through terminer or was not found (isFinish), leaving the screen re-arms
     * the alert. It schedules a reminder when the profile asks for automatic reminders, and
     * re-creates the notification with the current step and progress. Postponing and simply
     * leaving are handled the same way.
     */
    @Override
    protected void onStop() {
        LOGGER.trace("enter onStop " + this);
        Sequence s = mCtxt().getSequences().get(
                Integer.toString(getIntent().getExtras().getInt("TypeEvt")));

        // This is the bar value as left by EtapeTimer: milliseconds elapsed while it runs, or
        // duration once elapsed. It is stored with the notification so the step can be resumed.
        Integer progress = pgbTimer.getProgress();
        // These values are passed back into the notification so that reopening it starts
        // Initialiser with the same date, step and progress.
        String poDateDemarrage = getIntent().getExtras().getString("poDateDemarrage");

        Integer notificationId = getIntent().getExtras().getInt("NumNotification");
        Etape etape = null;
        if (currentEtapeTimer != null) {
            etape = _etape;
        } else {
            if (_etape != null) {
                etape = _etape;
            } else {
                etape = null;
            }
        }
        if (isReported) {
            if (profil.isRappelAutomatique()) {
                LOGGER.trace("Mise en rappel : conservation param");
                mCtxt().MettreEnRappel(notificationId,
                        getIntent().getExtras().getInt("TypeEvt"), getIntent().getExtras().getString(
                                "poDateDemarrage"), etape, progress, getIntent().getExtras().getBoolean("SonActif"));
            }
            MobileApplicationContext.getInstance().createAlarmNotification(notificationId, s, etape,
                    progress, poDateDemarrage, true, getIntent().getExtras().getBoolean("SonActif"));
        } else {
            if (!isFinish) {
                if (profil.isRappelAutomatique()) {
                    LOGGER.trace("Mise en rappel : conservation param");
                    mCtxt().MettreEnRappel(notificationId,
                            getIntent().getExtras().getInt("TypeEvt"), getIntent().getExtras().getString(
                                    "poDateDemarrage"), etape, progress, getIntent().getExtras().getBoolean("SonActif"));
                }
                MobileApplicationContext.getInstance().createAlarmNotification(notificationId, s,
                        etape, progress, poDateDemarrage, true, getIntent().getExtras().getBoolean("SonActif"));
            } else {
                if (isFinish) {
                    if (profil.isRappelAutomatique()) {
                        // Todo mise en rappel de la sequence
                    }
                }
            }
        }
        // The player is released here; later stop and reset calls on it are each wrapped in try
        // blocks.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception ex) {
        }
        SetStatus(false);
        // After each stop, when the default profile has a non-blank Guid, its alert history is
        // read from the database and sent as JSON through GetIDSynchro, together with login,
        // password, device id and the last location from the "Picto" preferences. A missing
        // coordinate reads as "-1" and parses to -1.0.
        if (MobileApplicationContext.getInstance().profilParDefault() != null) {
            Profil p = MobileApplicationContext.getInstance().profilParDefault();
            if (p.Guid() != null && p.Guid().trim().length() > 0) {
                ArrayList<Historique> listHisto = new ArrayList<>();

                if (p.Guid() != null && p.Guid().trim().length() > 0) {
                    listHisto = MobileApplicationContext.getInstance().getBdd().getTableHistoAlerte().getHistorique(p.Guid());
                }
                GetIDSynchro orderSynchro = null;
                try {
                    orderSynchro = new GetIDSynchro(
                            p.getLogin(),
                            p.getMdp(),
                            p.Guid(),
                            MobileApplicationContext.getInstance().getIDMateriel(),
                            Double.parseDouble(MobileApplicationContext.getInstance().
                                    getSharedPreferences("Picto", Context.MODE_PRIVATE).
                                    getString("Latitude", "-1")),
                            Double.parseDouble(MobileApplicationContext.getInstance().
                                    getSharedPreferences("Picto", Context.MODE_PRIVATE).
                                    getString("Longitude", "-1")),
                            Historique.toJson(listHisto).toString()
                    );
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // On API 11 and above the task runs on the thread pool executor, so it does not
                // wait behind other AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT >= 11) {
                    orderSynchro.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p.toJson(null, null));
                } else {
                    orderSynchro.execute(p.toJson(null, null));
                }
            }
        }
        // Blink, sound, vibration and countdown stop, and the idle callback is removed so it
        // cannot postpone an activity that is no longer visible.
        blinkAnimation.cancel();
        endAlarm();
        stopDisconnectTimer();
        super.onStop();
        LOGGER.trace("exit onStop " + this);
    }

    /**
     * Builds the sequence-level screen: title with start date, sequence image, optional detail
     * text, no countdown, and startAlarm with no step (blink, looping sound, long vibration).
     * Tapping the image starts step 0. The terminate button is shown when the profile allows
     * validating without steps or the sequence has no steps; the later button is shown only when
     * the profile allows cancelling.
     */
    private void setupSequenceUi(final Profil p,
                                 final Sequence s,
                                 final boolean rappel,
                                 final String poDateDemarrage) {
        // Stops whatever the previous screen started, for example when the restart button comes
        // back here from the last step.
        endAlarm();

        boolean hasEtapes = s.getEtapes() != null && s.getEtapes().size() > 0;

        terminateSequence.setOnClickListener(OneTimeClickEventFilter.with(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        terminer(p, s);
                    }
                }
        ));


        // Example: a sequence with three steps and a profile that requires the steps hides
        // terminate, so the user has to go through the steps first.
        if (p.isValiderSequenceSansEffectueEtapes() == true) {
            terminateSequence.setVisibility(View.VISIBLE);
            terminateSequence.setEnabled(true);
        } else {
            if (hasEtapes) {
                terminateSequence.setVisibility(View.GONE);
                terminateSequence.setEnabled(false);
            } else {
                terminateSequence.setVisibility(View.VISIBLE);
                terminateSequence.setEnabled(true);
            }
        }
        if (p.isPermettreAnnulationSequence() == false) {
            laterButton.setVisibility(View.GONE);
            laterButton.setEnabled(false);
            laterButton.setOnClickListener(null);
        } else {
            laterButton.setVisibility(View.VISIBLE);
            laterButton.setEnabled(true);
            laterButton.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    reporter(p, s, -1, "");
                }
            }));
        }

        restartButton.setVisibility(View.GONE);
        restartButton.setEnabled(false);
        restartButton.setOnClickListener(null);

        imgRappel.setVisibility(rappel ? View.VISIBLE : View.GONE);

        mTextView.setText(s.get_Titre() +" - "+poDateDemarrage);

        // A null view means loading the image threw; the image then has no tap action and the
        // steps cannot be started from it.
        View view = setupImage(s.getFullCheminImage());
        if (view != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The steps start at position 0 with no saved progress, keeping the reminder
                    // badge and date of this screen.
                    setupEtapeUi(p, s, 0, rappel, poDateDemarrage, null);
                }
            });
        }

        // The later button is configured again here; this listener replaces the one set above, so
        // a postpone from this screen passes poDateDemarrage.
        if (p.isPermettreAnnulationSequence() == false) {
            laterButton.setVisibility(View.GONE);
            laterButton.setEnabled(false);
            laterButton.setOnClickListener(null);
        } else {
            laterButton.setVisibility(View.VISIBLE);
            laterButton.setEnabled(true);
            laterButton.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    reporter(p, s, -1, poDateDemarrage);
                }
            }));
        }

        // The detail panel is hidden when the detail is null or only whitespace.
        if (s.get_Detail() != null && s.get_Detail().trim().length() > 0) {
            txtInfoCompl.setText(s.get_Detail());
            linearLayoutInfo.setVisibility(View.VISIBLE);
        } else {
            linearLayoutInfo.setVisibility(View.GONE);
        }
        pgbTimer.setVisibility(View.GONE);
        txtDecompte.setVisibility(View.GONE);
        startAlarm(p, s, null);
    }

    /**
     * Shows step etapePosition of s: image, label, buttons and, when the sequence auto-advances or
     * the step has a duration, a countdown driven by EtapeTimer. progress is milliseconds already
     * elapsed, or null for a fresh start. A position past the end leaves only the title updated
     * and the alarm stopped. startAlarm with the step plays that step's own sound once, without
     * blink or vibration.
     */
    private void setupEtapeUi(final Profil p,
                              final Sequence s,
                              int etapePosition,
                              final boolean rappel,
                              final String poDateDemarrage,
                              Integer progress) {
        imgRappel.setVisibility(rappel ? View.VISIBLE : View.GONE);
        if (progress == null) {
            progress = 0;
        }
        mTextView.setText(s.get_Titre() +" - "+poDateDemarrage);
        endAlarm();
        if ((s.getEtapes()).size() > 0) {
            if (etapePosition < s.getEtapes().size()) {
                final Etape e = (s.getEtapes()).get(etapePosition);
                // Recorded for onStop and disconnectCallback, so a reminder or notification can
                // resume at this step.
                _etape = e;
                final boolean isLastEtape = etapePosition == s.getEtapes().size() - 1;
                // A step counts as timed when the sequence auto-advances, or when it has a
                // duration and the profile enforces step delays. On the last step this keeps
                // terminate and restart disabled until the timer fires. Example: duration 10 with
                // enforced delays disables both until onTimerElapsed enables them.
                final boolean isTransition = s.isTransitionAuto() || (e.getDuration() > 0 && p.isRespecterDelaiEtape());
                terminateSequence.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        terminer(p, s);
                    }
                }));
                if (p.isValiderSequenceSansEffectueEtapes() == true) {
                    terminateSequence.setVisibility(View.VISIBLE);
                    terminateSequence.setEnabled(true);
                } else {
                    // Before the last step terminate is hidden unless the profile allows
                    // validating without steps; on the last step it is shown but blocked while a
                    // timed step counts down.
                    if (isLastEtape == false) {
                        terminateSequence.setVisibility(View.GONE);
                        terminateSequence.setEnabled(true);
                    } else {
                        terminateSequence.setVisibility(View.VISIBLE);
                        terminateSequence.setEnabled(!isTransition);
                    }
                }

                if (p.isPermettreAnnulationSequence() == false) {
                    laterButton.setVisibility(View.GONE);
                    laterButton.setEnabled(false);
                    laterButton.setOnClickListener(null);
                } else {
                    laterButton.setVisibility(View.VISIBLE);
                    laterButton.setEnabled(true);
                    laterButton.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            reporter(p, s, -1, poDateDemarrage);
                        }
                    }));
                }
                // Restart returns to the sequence screen without the reminder badge and with an
                // empty date.
                if (isLastEtape) {
                    restartButton.setVisibility(View.VISIBLE);
                    restartButton.setEnabled(!isTransition);
                    restartButton.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setupSequenceUi(p, s, false, "");
                        }
                    }));
                } else {
                    restartButton.setVisibility(View.GONE);
                    restartButton.setEnabled(false);
                    restartButton.setOnClickListener(null);
                }
                // Any listener left by setupImage is cleared; each branch below sets the tap
                // action according to whether and how the step is timed.
                final View imageView = setupImage(e.getFullCheminImage());
                imageView.setOnClickListener(null);
                imageView.setEnabled(true);
                // Duration in milliseconds: with auto transition it is the step's seconds times
                // 1000, falling back to 20000 when the step has no positive duration; otherwise it
                // is the step's seconds times 1000. Example: auto transition and duration 0 give
                // 20000 ms, duration 15 gives 15000 ms.
                if (s.isTransitionAuto() || e.getDuration() > 0) {
                    final int duration = s.isTransitionAuto() ?
                            (e.getDuration() <= 0 ? 20000 : e.getDuration() * 1000) :
                            e.getDuration() * 1000;
                    pgbTimer.setVisibility(View.VISIBLE);
                    txtDecompte.setVisibility(View.VISIBLE);
                    // Captures the elapsed milliseconds for the timer's start time; progress was
                    // already set to 0 above when none was given.
                    final Integer finalProgress = progress;
                    // Max and progress are in milliseconds, and the text set here is a raw
                    // millisecond count (15000 - 4000 shows 11000) until the first timer tick,
                    // posted just below, replaces it with minutes and seconds.
                    pgbTimer.setMax(duration);

                    if (progress == null) {
                        pgbTimer.setProgress(0);
                        txtDecompte.setText(Integer.toString(pgbTimer.getMax()));
                        progress = 0;
                    } else {
                        pgbTimer.setProgress(progress);
                        int val = (duration - progress);
                        txtDecompte.setText(Integer.toString(val));
                    }


                    pgbTimer.setMax(duration);
                    if (progress == null) {
                        pgbTimer.setProgress(0);
                        txtDecompte.setText(Integer.toString(pgbTimer.getMax()));
                        progress = 0;
                    } else {
                        pgbTimer.setProgress(progress);
                        int val = (duration - progress);
                        txtDecompte.setText(Integer.toString(val));
                    }
                    // With enforced delays the start time is moved back by the saved progress so
                    // the countdown resumes. Example: duration 15000 and progress 4000 give
                    // startTime = now - 4000, and the first tick shows 00:11. Until it elapses,
                    // tapping the image shows the Patientez toast and replays the step sound; the
                    // listener then enables buttons, may vibrate and loop a sound, and advances or
                    // arms the tap.
                    if (p.isRespecterDelaiEtape()) {
                        currentEtapeTimer = new EtapeTimer(e.getID(), System.currentTimeMillis() - finalProgress, duration, handler,
                                new EtapeTimerListener() {
                                    @Override
                                    public void onTimerElapsed(EtapeTimer etapeTimer) {
                                        // Once the delay is over terminate is enabled, except when
                                        // the profile requires steps and this is not the last
                                        // step.
                                        if (p.isValiderSequenceSansEffectueEtapes() == true) {
                                            terminateSequence.setEnabled(true);
                                        } else {
                                            terminateSequence.setEnabled(isLastEtape);
                                        }
                                        restartButton.setEnabled(true);
                                        if (p.isVibrationSurFinDelai()) {
                                            if (canUseVibrator) {
                                                vibrator.vibrate(new long[]{1000, 1000}, 0);
                                                handler.postDelayed(stopVibratorHandler, 6000);
                                            }
                                            // Son en fin de délai
                                            if (getIntent().getExtras().getBoolean("SonActif") && p.isSonActive()) {
                                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                if (notification != null) {
                                                    try {
                                                        if (mediaPlayer != null) {
                                                            mediaPlayer.release();
                                                        }
                                                        mediaPlayer = MediaPlayer.create(MobileApplicationContext.getInstance(), notification);
                                                        mediaPlayer.setLooping(true);
                                                        mediaPlayer.start();
                                                    } catch (Exception ignored) {
                                                        ignored.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        // Without auto transition the user taps the image to
                                        // advance; with it the next step opens by itself, except
                                        // on the last step, where the user must use the buttons.
                                        if (s.isTransitionAuto() == false) {
                                            imageView.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    passerEtapeSuivante(p, s, etapePosition + 1, poDateDemarrage, rappel);
                                                }
                                            }));
                                        } else {
                                            if (isLastEtape == false) {
                                                passerEtapeSuivante(p, s, etapePosition + 1, poDateDemarrage, rappel);
                                            }
                                        }
                                    }
                                });
                        imageView.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VeuillezPatienter(s, e);
                            }
                        }));

                        // The first tick runs at once; each tick reposts itself one second later
                        // until the duration is reached.
                        handler.post(currentEtapeTimer);
                    } else {
                        // Without enforced delays the image advances at once, the timer only draws
                        // the countdown with no listener, and restart is enabled straight away.
                        // Its start time is now, so the countdown here begins at the full
                        // duration.
                        imageView.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                passerEtapeSuivante(p, s, etapePosition + 1, poDateDemarrage, rappel);
                            }
                        }));
                        currentEtapeTimer = new EtapeTimer(e.getID(), System.currentTimeMillis(), duration, handler, null);
                        handler.post(currentEtapeTimer);
                        restartButton.setEnabled(true);
                    }
                } else {
                    // Untimed step: no countdown, tapping the image goes to the next step
                    // immediately.
                    imageView.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            passerEtapeSuivante(p, s, etapePosition + 1, poDateDemarrage, rappel);
                        }
                    }));
                    pgbTimer.setVisibility(View.GONE);
                    txtDecompte.setVisibility(View.GONE);
                    restartButton.setEnabled(true);
                }
                if (e.getLabel() != null && e.getLabel().trim().length() > 0) {
                    txtInfoCompl.setText(e.getLabel());
                    linearLayoutInfo.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutInfo.setVisibility(View.GONE);
                }
                // Passing the step to startAlarm selects the step's own sound, played once, and
                // skips the blink and vibration.
                startAlarm(p, s, e);
            }
        }
    }

    /**
     * Stops the current alarm and tick, then shows the next step with fresh progress. A position
     * past the end does nothing, so after the last step the screen stays until terminate, later or
     * restart.
     */
    private void passerEtapeSuivante(Profil profil,
                                     Sequence sequence,
                                     int etapePosition,
                                     String poDateDemarrage,
                                     boolean isInRappel) {
        endAlarm();
        if (currentEtapeTimer != null) {
            handler.removeCallbacks(currentEtapeTimer);
        }
        if (etapePosition < sequence.getEtapes().size()) {
            Etape e = sequence.getEtapes().get(etapePosition);
            if (e != null) {
                setupEtapeUi(profil, sequence, etapePosition, isInRappel, poDateDemarrage, null);
            }
        }
    }

    /**
     * Postpones the alert: writes a history row with status 0 (terminer writes 1) when the profile
     * has a non-blank Guid, stops the alarm, sets isReported so onStop re-arms the notification,
     * mails each configured alert address, reopens the main activity when the intent has
     * "RetourSurAppli", then finishes.
     */
    private void reporter(final Profil profil,
                          final Sequence sequence,
                          int etapePosition,
                          String poDateDemarrage) {
        LOGGER.trace("enter reporter " + this);
        if (profil.Guid() != null && profil.Guid().trim().length() > 0) {
            mCtxt().getBdd().getTableHistoAlerte()
                    .Inserer(mCtxt().getIDMateriel(), profil.Guid(), sequence.Guid(), null,
                            Calendar.getInstance(), 0,
                            profil.getVersion());
        }
        endAlarm();
        isReported = true;
        // Each address is sent on its own, so a failure on one does not skip the others.
        // Dans le cas d'un report
        envoyerMailAnnulation(profil, profil.getCourrielAlerte1(), sequence);
        envoyerMailAnnulation(profil, profil.getCourrielAlerte2(), sequence);
        envoyerMailAnnulation(profil, profil.getCourrielAlerte3(), sequence);
        LOGGER.trace(">> finish reporter " + this);
        if (getIntent().hasExtra("RetourSurAppli")) {
            mCtxt().OuvrirActivitePrincipale(this);
        }
        finish();
        LOGGER.trace("exit reporter " + this);
    }

    /**
     * Null or empty addresses are skipped; any exception while sending is logged and swallowed, so
     * the postpone still finishes.
     */
    private void envoyerMailAnnulation(Profil profil, String courriel, Sequence sequence) {
        try {
            if (courriel != null && courriel.length() > 0) {
                Singleton.EnvoyerMailAnnulation(profil.getNom(), courriel, sequence.get_Titre());
            }
        } catch (Exception ex) {
            LOGGER.error("Envoi du courriel d'annulation impossible", ex);
        }
    }

    /**
     * Runs when the image is tapped before an enforced delay is over: a short toast, then the step
     * sound restarted on a new player. With sound off or no step sound only the toast appears.
     * stop and reset are each wrapped because MediaPlayer throws IllegalStateException for them in
     * some states.
     */
    private void VeuillezPatienter(Sequence sequence, Etape etape) {
        Toast.makeText(mCtxt(), getText(R.string.Patientez), Toast.LENGTH_SHORT).show();
        Uri uriSon = getPathSound(sequence, etape);
        if (uriSon != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ex) {
            }
            try {
                mediaPlayer.reset();
            } catch (Exception ex) {
            }
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(EvenementVisuel.this, uriSon);
                mediaPlayer.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Completes the sequence: writes a history row with status 1, sets isFinish so onStop does not
     * re-arm, stops the alarm and tick, cancels the notification, reopens the main activity when
     * asked, and finishes. A failure writing history is ignored, so completion still closes the
     * screen.
     */
    private void terminer(Profil profil, Sequence sequence) {
        LOGGER.trace("enter terminer " + this);
        try {
            if (profil.Guid() != null && profil.Guid().trim().length() > 0) {
                mCtxt().getBdd().getTableHistoAlerte()
                        .Inserer(mCtxt().getIDMateriel(), profil.Guid(), sequence.Guid(), null,
                                Calendar.getInstance(), 1,
                                profil.getVersion());
            }
        } catch (Exception ign) {
        }
        isFinish = true;
        endAlarm();

        if (currentEtapeTimer != null) {
            handler.removeCallbacks(currentEtapeTimer);
        }
        mCtxt().CancelAlarmNotification(notificationId);
        LOGGER.trace(">> finish terminer " + this);
        if (getIntent().hasExtra("RetourSurAppli")) {
            mCtxt().OuvrirActivitePrincipale(this);
        }
        finish();
        LOGGER.trace("exit terminer " + this);
    }

    /**
     * A null step means the sequence-level alarm: blinking pane, a vibration pattern stopped after
     * 60 s, and a looping sound. With a step there is no blink or vibration and the sound plays
     * once. Any playback error, including create returning null and the following call failing, is
     * printed and the screen stays silent.
     */
    private void startAlarm(Profil p, Sequence s, Etape e) {
        if (e == null) {
            blinkPane.startAnimation(blinkAnimation);
            blinkPane.setVisibility(View.VISIBLE);
        }
        Uri uri = getPathSound(s, e);
        if (e == null) {
            if (canUseVibrator) {
                vibrator.vibrate(new long[]{1000, 1000}, 0);
                handler.postDelayed(stopVibratorHandler, 60000);
            }
        }
        if (uri != null) {
            if (uri != null) {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(MobileApplicationContext.getInstance(), uri);
                    if (e == null) {
                        mediaPlayer.setLooping(true);
                    } else {
                        mediaPlayer.setLooping(false);
                    }
                    mediaPlayer.start();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null unless both the "SonActif" extra and the cached profile allow sound. For the
     * sequence it is the default notification sound, replaced by the sequence's own file when that
     * file exists. For a step it is the step's file when a path is set, with no existence check,
     * otherwise null, so steps without a sound stay silent.
     */
    private Uri getPathSound(Sequence s,
                             Etape e) {
        Uri uri = null;
        if (getIntent().getExtras().getBoolean("SonActif") && profil.isSonActive()) {
            if (e == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (s.getFullCheminSon() != null && s.getFullCheminSon().length() > 0) {
                    if (new File(s.getFullCheminSon()).exists()) {
                        uri = Uri.fromFile(new File(s.getFullCheminSon()));
                    }
                }
            } else {
                if (e.getFullCheminSon() != null && e.getFullCheminSon().length() > 0) {
                    uri = Uri.fromFile(new File(e.getFullCheminSon()));
                }
            }
        }
        return uri;
    }

    /**
     * Undoes what a screen started: hides the blink pane (INVISIBLE keeps its layout space),
     * cancels vibration, removes any pending tick and vibration stop, and stops and resets the
     * player for reuse. stop and reset are each wrapped because they can throw in some player
     * states, such as after onStop has released the player.
     */
    private void endAlarm() {
        blinkPane.clearAnimation();
        blinkPane.setVisibility(View.INVISIBLE);
        vibrator.cancel();
        handler.removeCallbacks(currentEtapeTimer);
        handler.removeCallbacks(stopVibratorHandler);
        try {
            mediaPlayer.stop();
        } catch (Exception ex) {
        }
        try {
            mediaPlayer.reset();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows path in the GIF view when it ends with .GIF in any letter case, otherwise in the
     * ImageView through Picasso, and returns the visible view so callers can attach the tap
     * action. A null path or a path that does not exist uses the default image. If loading throws,
     * both views are hidden and null is returned. Both listeners are cleared first so an earlier
     * screen's action does not stay on the hidden view.
     */
    private View setupImage(String path) {
        View view = null;
        boolean ok = true;
        imgViewSequenceGIF.setOnClickListener(null);
        imgViewSequence.setOnClickListener(null);
        if (path == null) {
            path = mCtxt().getPathDefaultImage().getAbsolutePath();
        }
        if (new File(path).exists()) {
            boolean gif = path.toUpperCase().endsWith(".GIF");
            try {
                if (gif) {
                    {
                        // Existence was checked on the raw path, but decoding uses the path
                        // returned by Singleton.RecalculerChemin.
                        imgViewSequenceGIF.setMovie(Movie.decodeFile(Singleton.RecalculerChemin(path)));
                        imgViewSequenceGIF.setVisibility(View.VISIBLE);
                        imgViewSequence.setVisibility(View.GONE);
                        view = imgViewSequenceGIF;
                    }
                } else {
                    String p;
                    p = (new File(path)).getAbsolutePath();
                    Picasso.get().load(new File(p)).
                            noPlaceholder().
                            noFade().
                            into(imgViewSequence);
                    imgViewSequenceGIF.setVisibility(View.GONE);
                    imgViewSequence.setVisibility(View.VISIBLE);
                    view = imgViewSequence;
                }
            } catch (Exception ex) {
                ok = false;
            }
        } else {

            String p = mCtxt().getPathDefaultImage().getAbsolutePath();
            Picasso.get().load(new File(p)).
                    noPlaceholder().
                    noFade().
                    into(imgViewSequence);
            imgViewSequenceGIF.setVisibility(View.GONE);
            imgViewSequence.setVisibility(View.VISIBLE);
            view = imgViewSequence;
        }
        if (ok == false) {
            imgViewSequenceGIF.setVisibility(View.GONE);
            imgViewSequence.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Every touch or key event restarts the five-minute idle countdown.
     */
    @Override
    public void onUserInteraction() {
        resetDisconnectTimer();
    }


    /**
     * Back is ignored, so the alert is left through its buttons, the idle timeout or the activity
     * being stopped, each of which goes through onStop.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    /**
     * Called once by EtapeTimer, on the tick where the duration is reached; that tick does not
     * repost.
     */
    private interface EtapeTimerListener {
        public void onTimerElapsed(EtapeTimer emitter);
    }

    /**
     * Removing before posting keeps at most one pending idle callback.
     */
    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * Ends a repeating vibration pattern; it is posted with a delay after each vibrate call.
     */
    private class StopVibrator implements Runnable {
        @Override
        public void run() {
            vibrator.cancel();
        }
    }

    /**
     * Self-reposting runnable that counts one step's duration from startTime on the given handler:
     * each second it updates the bar and the minutes:seconds text. Once now reaches startTime +
     * duration it fills the bar, shows 00:00, notifies the listener and stops reposting.
     */
    private class EtapeTimer implements Runnable {
        private final long startTime;
        private final int duration;
        private final Handler handler;
        private final EtapeTimerListener listener;
        private final int idEtape;

        public EtapeTimer(int idEtape, long startTime, int duration, Handler handler,
                          EtapeTimerListener l) {
            this.startTime = startTime;
            this.duration = duration;
            this.handler = handler;
            this.listener = l;
            this.idEtape = idEtape;
        }

        @Override
        public void run() {
            final long elapsedTime = System.currentTimeMillis();

            // Si le délai est écoulé, on traite l'événement de temps écoulé
            if (elapsedTime >= (startTime + duration)) {
                pgbTimer.setProgress(duration);
                txtDecompte.setText("00:00");
                resetDisconnectTimer();
                if (listener != null) {
                    listener.onTimerElapsed(this);
                }
            } else {
                // Clamped to 0..duration, so a start time in the future or a clock change cannot
                // give a negative or overfull bar.
                int progress = Math.min(Math.max((int) (elapsedTime - startTime), 0), duration);
                // While counting, the bar holds milliseconds elapsed, as setupEtapeUi restores it.
                // Once the time is up it is set to duration (see above).
                pgbTimer.setProgress(progress);
                // The total rounds up to whole seconds so the last partial second still shows
                // 00:01. Example: max 15000 and 2300 ms elapsed leave 12700 ms, and (12700 + 999)
                // / 1000 = 13 shows " -00:13 ".
                int total = (pgbTimer.getMax() - progress + 999) / 1000;
                final int hours = total / 3600;
                final int minutes = total % 3600 / 60;
                // Example: a total of 75 gives minutes 1 and seconds 15, shown as " -01:15 ".
                final int seconds = total % 60;
                txtDecompte.setText(" -" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + " ");
                // Each tick resets the idle timer, so a running countdown keeps the screen from
                // being postponed for inactivity.
                resetDisconnectTimer();
                // In this activity the handler is the one endAlarm clears, so stopping the alarm
                // also stops the ticks.
                handler.postDelayed(this, 1000);
            }
        }
    }

}
