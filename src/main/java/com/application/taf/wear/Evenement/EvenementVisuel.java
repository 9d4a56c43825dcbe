/*
 * Shows an alert for a sequence of steps on a watch, walks the user through the steps with
 * optional countdowns, and records whether the sequence was completed or postponed. onResume calls
 * Initialiser, which waits one second, reads the intent extras and builds either the sequence
 * screen (setupSequenceUi) or a step screen (setupEtapeUi). Step screens chain through
 * passerEtapeSuivante. An EtapeTimer reposting itself on the shared handler drives each countdown,
 * and its listener unlocks buttons or moves to the next step. terminer and reporter set isFinish
 * or isReported and call finish(), and onStop reads those flags to decide whether to recreate the
 * alarm notification before it stops sound, vibration and callbacks. endAlarm runs before each
 * screen change, so only one alarm is active at a time.
 */
package com.application.taf.wear.Evenement;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Movie;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.ContextApplicationWear;
import com.application.taf.wear.R;
import com.application.taf.wear.commun.GIFView;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.common.views.myProgress;
import com.brivazo.wear.ui.ActivityTools;
import com.brivazo.wear.ui.CurvedText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The back key is swallowed, so the screen is left through the terminate or postpone buttons, the
 * inactivity timeout, or the system stopping it.
 */
public class EvenementVisuel extends Activity {
	
	private final Logger LOGGER = LoggerFactory.getLogger(EvenementVisuel.class);
	/**
	 * Main-thread handler shared by the delayed start, the step countdown and the vibration stop.
	 * onStop clears every callback on it in one call.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single instance, so that removeCallbacks can cancel a stop already posted by Initialiser,
	 * startAlarm or the timer listener.
	 */
	private final StopVibrator stopVibratorHandler = new StopVibrator();
	private static final String START_ACTIVITY_PATH = "/start-activity";
	/**
	 * Countdown of the step on screen. It is null on the sequence screen and on steps without a
	 * countdown. onStop uses it for the elapsed time and the step index.
	 */
	private EtapeTimer currentEtapeTimer = null;
	
	private TextView txtInfoCompl;
	
	private ImageButton terminateSequence;
	private ImageButton laterButton;   private LinearLayout blinkPane; private ImageButton restartButton ;
	private Animation blinkAnimation;
	private myProgress pgbTimer;
	private TextView mTextView;private ImageView imgRappel;
	private ImageView imgViewSequence; private GIFView imgViewSequenceGIF;	private RelativeLayout rlEvtVisuel; 
	private ProgressBar wait;
	private static final String   SEQ_ANNULATION = "seqAnnul";
	private boolean canUseVibrator = false; private Vibrator vibrator = null;
	private int notificationId;
	LinearLayout linearLayoutInfo, linearLayout5;	private TextView txtDecompte;
	private MediaPlayer mediaPlayer = null; 
	private Profil profil;
	private RelativeLayout rlTitreEvt; private CurvedText curvedText;
	/**
	 * Last step shown by setupEtapeUi. onStop falls back to it when no countdown exists, so the
	 * step can still be resumed.
	 */
	private Etape _etape = null;
	/**
	 * Set by reporter before finish(). onStop then keeps the alarm notification.
	 */
	private boolean isReported = false;
	/**
	 * Set by terminer. When it is true and isReported is false, onStop recreates nothing.
	 */
	private boolean isFinish = false;
    public static final long DISCONNECT_TIMEOUT =300000; // 5min = 5 * 60 * 1000 ms
    
    @Override
    public void onUserInteraction() {
        // Android calls this on every touch or key, so any activity postpones the inactivity
        // timeout.
        resetDisconnectTimer();
    }

    /**
     * Restarted by each interaction and by each countdown tick. The callback therefore fires only
     * after DISCONNECT_TIMEOUT with neither.
     */
    public void resetDisconnectTimer() {
        // Removing first keeps at most one pending timeout. Without it, every touch would add
        // another callback.
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }
    
    /**
     * Used only to post runnables; it handles no messages of its own.
     */
    private Handler disconnectHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
        }
    };

    /**
     * Runs after five idle minutes and postpones the sequence, just as the later button does.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
	            Sequence seq = ContextApplicationWear.getInstance().getSequences().get(Integer.toString(getIntent().getExtras().getInt("TypeEvt")));
	            Integer delaiEcoule = pgbTimer.getProgress();
	            String dateDemarrage = getIntent().getExtras().getString("poDateDemarrage");
	            Integer numNot = getIntent().getExtras().getInt("NumNotification");
	            Etape etape = null;
	            if (currentEtapeTimer != null) {
	            	if (currentEtapeTimer.idEtape <= seq.getEtapes().size()-1)
	            		etape = seq.getEtapes().get(currentEtapeTimer.idEtape);
	            }else {	
	            	if (_etape != null) 
	            		etape = _etape;
	            }
	            // reporter sets isReported and calls finish(), so onStop recreates the
	            // notification and may schedule a reminder.
	            reporter(ContextApplicationWear.getInstance().profilParDefault(), ContextApplicationWear.getInstance().getSequences().get(Integer.toString(getIntent().getExtras().getInt("TypeEvt"))), -1, getIntent().getExtras().getString("poDateDemarrage"));
        	
        }
    };
    
    /**
     * Static helper that cancels the system notification with the given id.
     */
    public static void CancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }
    
    /**
     * Released in onStop and in StopVibrator, in each case only when it is non-null and held.
     */
    PowerManager.WakeLock wakeLock;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        java.lang.Runtime.getRuntime().gc();
		ActivityTools.InitWindow(EvenementVisuel.this, getWindow());
 	    	Log.d("EVT Visuel - onCreate ", "---> nouvelle entrée");
 	    	profil = ContextApplicationWear.getInstance().profilParDefault();
	        // Round and square watches get different layouts. Both must declare every id looked up
	        // below, because each result is cast without a check.
	        if(ContextApplicationWear.getInstance().isRound())
	        	setContentView(R.layout.round_activity_evenement_visuel);
	        else
	        	setContentView(R.layout.activity_evenement_visuel);
	        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        // False when there is no vibrator service or no vibrator hardware. Initialiser,
	        // startAlarm and the timer listener check it before they vibrate.
	        canUseVibrator = vibrator == null ? false : vibrator.hasVibrator();
	        // Marks a sequence as running in the application. onStop sets this back to false.
	        ContextApplicationWear.getInstance().setSequenceEnCours(true);
	        rlEvtVisuel = (RelativeLayout)findViewById(R.id.rlEvtVisuel);
	        mTextView = (TextView) findViewById(R.id.text);
	        terminateSequence =  (ImageButton) findViewById(R.id.cmdOui);
	        laterButton =  (ImageButton) findViewById(R.id.cmdNon);
	        restartButton =  (ImageButton) findViewById(R.id.cmdRecommencer);
	        imgViewSequence = (ImageView) findViewById(R.id.imgViewSequence);
	        txtInfoCompl = (TextView) findViewById(R.id.txtInfoCompl);
	        pgbTimer = (myProgress) findViewById(R.id.pgbTimer);
	        imgRappel = (ImageView) findViewById(R.id.imgRappel);
	        imgViewSequenceGIF = (GIFView)findViewById(R.id.imgViewSequenceGIF);
	        linearLayoutInfo = (LinearLayout)findViewById (R.id.linearLayoutInfo);
	        txtDecompte = (TextView)findViewById (R.id.txtDecompte);
	        rlTitreEvt = (RelativeLayout)findViewById (R.id.rlTitreEvt);
	        // Placeholder range of 0 to 100. A timed step replaces the maximum with its duration
	        // in milliseconds.
	        pgbTimer.setProgress(0);
   	        pgbTimer.setMax(100);
	        pgbTimer.setRound(ContextApplicationWear.getInstance().isRound());
	        pgbTimer.setTrigonometric(ContextApplicationWear.getInstance().profilParDefault().isTimerTrigonometric());
   	        profil = ContextApplicationWear.getInstance().profilParDefault();
   	        wait = (ProgressBar) findViewById(R.id.wait);
    blinkPane = (LinearLayout) findViewById(R.id.blinkPane);
    linearLayout5 = (LinearLayout) findViewById(R.id.linearLayout5);
    // The blink animation is attached here but only started by startAlarm on the sequence screen.
    blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);        
    blinkPane.setAnimation(blinkAnimation);
    // Hidden until the delayed runnable in Initialiser has built the screen, so stale content
    // never shows.
    rlEvtVisuel.setVisibility(View.GONE);  
    curvedText = (CurvedText)findViewById(R.id.myCurvedText);
	    // A null timer colour would throw when it is unboxed. The exception is only printed, and
	    // the bar keeps its colours.
	    try{
    	   Integer colorTimer = ContextApplicationWear.getInstance().profilParDefault().getColorTimer();
    	   int blue = Color.blue(colorTimer);
    	   int red = Color.red (colorTimer);
    	   int green = Color.green(colorTimer);
           // The background is the timer colour at half brightness with the same alpha. For
           // example, alpha 255, red 200, green 100 and blue 0 give alpha 255, red 100, green 50
           // and blue 0; integer division truncates, so red 201 also gives 100.
           int colorBackground = Color.argb(Color.alpha(colorTimer),(red * 50)/100,(green * 50)/100,(blue  * 50)/100);
           pgbTimer.setProgressBackground(colorBackground);
		   pgbTimer.setProgressColor(colorTimer);	    
	    	}catch(Exception e){e.printStackTrace();}
     }
	
	/**
	 * Sends a local broadcast carrying this activity's name and whether it is active. onResume
	 * sends true and onStop sends false.
	 */
	void SetStatus(boolean active)
	{ 
		Intent intent = new Intent();
		intent.setAction("com.brivazo.activity.status");
		intent.putExtra("Activity", "EvenementVisuel");
		intent.putExtra("status", active);
		LocalBroadcastManager.getInstance(ContextApplicationWear.getInstance()).sendBroadcast(intent);
	}
	
	/**
	 * notificationId is read at once because terminer and the reminder cleanup need it. The screen
	 * itself is built one second later on the handler, and onStop cancels that runnable if the
	 * activity stops first.
	 */
	private void Initialiser(final Intent poItent){
		LOGGER.info("Enter Initialiser " + poItent + " " + this);
		// Wakes the watch screen before the alert is drawn.
		ContextApplicationWear.ReveillerEcran(EvenementVisuel.this);
		Log.d("Evenement Visuel", "Numero de notification " + Integer.toString(poItent.getExtras().getInt("NumNotification")));
		notificationId = poItent.getExtras().getInt("NumNotification");
		
		handler.postDelayed(
		        new Runnable() {
		            public void run() {
		                Sequence seq = ContextApplicationWear.getInstance().getSequences().get(Integer.toString(poItent.getExtras().getInt("TypeEvt")));
		                Profil profil = ContextApplicationWear.getInstance().profilParDefault();
		                Etape etape = null;
		                Integer delaiEcoule = null;
		                // A missing NumEtape, or -1, opens the sequence screen. An index past the
		                // end also leaves etape null, so with 3 steps NumEtape 3 opens the
		                // sequence screen.
		                if (poItent.getExtras().getInt("NumEtape", -1) != -1) {
		                	if (seq.getEtapes() != null){
		                		int index = poItent.getExtras().getInt("NumEtape");
		                		if (index < seq.getEtapes().size()) {
		                			etape = seq.getEtapes().get(index);
		                		}
		                	}
		                }
		                if (etape != null){
		                	// The elapsed milliseconds in delai are used only when a step was
		                	// found. The countdown then resumes from that point instead of
		                	// restarting.
		                	if (poItent.getExtras().getInt("delai", -1) != -1) {
		                		delaiEcoule = poItent.getExtras().getInt("delai");
		                	}
		                }
		                boolean isRappel = poItent.getExtras().getBoolean("Rappel", false);
		                // When opened from a reminder, the pending reminder runnable for this
		                // notification is cancelled and its entry removed, so it cannot fire
		                // again.
		                if (isRappel) {
		                	ContextApplicationWear.Rappel r = ContextApplicationWear.getInstance().getRappel().get(notificationId);
		                	if (r  != null) {
		                		r.handler.removeCallbacks(r.runnable);
		                		r.handler = null;
		                		ContextApplicationWear.getInstance().getRappel().remove(notificationId);
		                		} 
		                	} 
		                String dateDemarrage = poItent.getExtras().getString("poDateDemarrage");
		                // If the sequence or the profile is missing, no screen is built. The empty
		                // layout is still made visible below.
		                if (seq != null && profil != null && etape == null)   {
		                	setupSequenceUi(profil, seq, isRappel, dateDemarrage);
		                }else if (seq != null && profil != null && etape != null) {
		                	// The step's get_Noord value is passed as the list index, so it must
		                	// match the step's position in getEtapes().
		                	setupEtapeUi(profil, seq, etape.get_Noord(), isRappel, dateDemarrage, delaiEcoule);
		                	// Pattern {1000, 1000} repeated from index 0 waits one second,
		                	// vibrates one second and loops. It starts one second after the screen
		                	// is built and is stopped six seconds later by stopVibratorHandler.
		                	if (canUseVibrator) {
			                	handler.postDelayed(() -> {
			                		vibrator.vibrate(new long[]{1000, 1000}, 0);
			        				handler.postDelayed(stopVibratorHandler, 6000);
			        				}, 1000);
			        				}
		                	}
		                // A reminder that has been opened no longer needs its alarm notification.
		                if (isRappel)
		                	ContextApplicationWear.getInstance().CancelAlarmNotification(notificationId);
		                rlEvtVisuel.setVisibility(View.VISIBLE);
		                			}
		            }, 1000);
		LOGGER.info("Exit Initialiser " + this);
		}

	@Override
    protected void onStart() {
		LOGGER.info("enter onStart " + this);
		// Starts the inactivity timeout as soon as the screen becomes visible.
		resetDisconnectTimer(); 
		super.onStart();

		LOGGER.info("exit onStart " + this);
		}
	/**
	 * Unless terminer ran (isFinish) or the sequence was postponed (isReported), leaving the
	 * screen recreates the alarm notification. It carries the current step and the countdown's elapsed time
	 * so the sequence can be reopened. MettreEnRappel also schedules a reminder when the profile
	 * asks for automatic reminders.
	 */
	@Override
	protected void onStop() {	
		LOGGER.info("enter onStop " + this);
		Sequence seq = ContextApplicationWear.getInstance().getSequences().get(Integer.toString(getIntent().getExtras().getInt("TypeEvt")));
	    // Elapsed milliseconds of the running countdown, capped at its duration. A step started 12
	    // s ago with a duration of 10000 gives 10000. Without a countdown, the bar's current
	    // progress is used instead.
	    Integer delaiEcoule = currentEtapeTimer != null ? (int) Math.min(System.currentTimeMillis() - currentEtapeTimer.startTime, currentEtapeTimer.duration) : pgbTimer.getProgress();
	    String dateDemarrage = getIntent().getExtras().getString("poDateDemarrage");
	    Integer numNot = getIntent().getExtras().getInt("NumNotification");
	    Etape etape = null;
	    if (currentEtapeTimer != null) {
	    	// The timer's step position indexes the step list, and only while it is
	    	// within bounds. Otherwise etape stays null.
	    	if (currentEtapeTimer.idEtape <= seq.getEtapes().size()-1)
	    		etape = seq.getEtapes().get(currentEtapeTimer.idEtape);
	    }else if (_etape != null)
	    	etape = _etape;
	    if (isReported) {
        	if (profil.isRappelAutomatique()) {
        		LOGGER.info("Mise en rappel : conservation param");
        		ContextApplicationWear.getInstance().MettreEnRappel(numNot, getIntent().getExtras().getInt("TypeEvt"), getIntent().getExtras().getString("poDateDemarrage"), etape, delaiEcoule, getIntent().getExtras().getBoolean("SonActif"));
        		}
			ContextApplicationWear.getInstance().createAlarmNotification(numNot, seq, etape, delaiEcoule, dateDemarrage, true, getIntent().getExtras().getBoolean("SonActif"));
	    }else{
	        if (!isFinish) {
	        	if (profil.isRappelAutomatique()) {
	        		LOGGER.info("Mise en rappel : conservation param");
	        		ContextApplicationWear.getInstance().MettreEnRappel(numNot, getIntent().getExtras().getInt("TypeEvt"), getIntent().getExtras().getString("poDateDemarrage"), etape, delaiEcoule,
	        		getIntent().getExtras().getBoolean("SonActif"));
	        		}
	    	ContextApplicationWear.getInstance().createAlarmNotification(numNot, seq, etape, delaiEcoule, dateDemarrage, true, getIntent().getExtras().getBoolean("SonActif"));
	        	}
	        }
    	// The player may already have been released or be in an invalid state, so any exception
    	// here is ignored.
    	try{
	    if (mediaPlayer != null)
		    mediaPlayer.release();
	       	}catch(Exception e){}
			SetStatus(false);
			blinkAnimation.cancel();
			// Stops the blink, the vibration, the countdown and the player before the activity
			// goes away.
			endAlarm();
			// Drops the delayed Initialiser runnable, any pending vibration stop and the countdown
			// ticks, so nothing touches the views after stopping.
			handler.removeCallbacksAndMessages(null);
			ContextApplicationWear.getInstance().setSequenceEnCours(false);
            if(wakeLock != null && wakeLock.isHeld()){
                wakeLock.release();
            }
            
            stopDisconnectTimer();
			super.onStop();
			LOGGER.info("exit onStop " + this);
		}

	
	/**
	 * Builds the sequence title screen. The blink, the 30-second vibration and the looping sound
	 * run until the user taps the image to start step 0, terminates or postpones.
	 */
	private void setupSequenceUi(final Profil profil, final Sequence sequence, final boolean isRappel, final String dateDemarrage) {
		
		endAlarm();
		// Clearing both makes onStop treat this screen as having no current step.
		currentEtapeTimer = null; _etape = null;
		// True when the sequence has at least one step. The terminate button is then hidden unless
		// the profile allows validating without doing the steps.
		final boolean isPremiereEtape = sequence.getEtapes() != null && sequence.getEtapes().size() > 0;
		terminateSequence.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {@Override public void onClick(View v) {
		terminer(profil, sequence);}}));
		if (profil.isValiderSequenceSansEffectueEtapes()) {
			terminateSequence.setVisibility(View.VISIBLE);
			terminateSequence.setEnabled(true);
		}else if (isPremiereEtape){
			terminateSequence.setVisibility(View.GONE);
			terminateSequence.setEnabled(false); 
		}else {
			terminateSequence.setVisibility(View.VISIBLE);
			terminateSequence.setEnabled(true);
		}
		if (!profil.isPermettreAnnulationSequence()) {
			laterButton.setVisibility(View.GONE);
			laterButton.setEnabled(false);
			laterButton.setOnClickListener(null);
		}else {
			laterButton.setVisibility(View.VISIBLE);
			laterButton.setEnabled(true);
			laterButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {@Override public void onClick(View arg0) {
				reporter(profil, sequence, -1, "");}}));
			}
		restartButton.setVisibility(View.GONE);
		restartButton.setEnabled(false);
		restartButton.setOnClickListener(null);
		imgRappel.setVisibility(isRappel ? View.VISIBLE : View.GONE);
		mTextView.setText(sequence.get_Titre() + " - " + dateDemarrage);
		if (curvedText != null)
			curvedText.setText(dateDemarrage + " - "  + sequence.get_Titre());
		// When setupImage returns null because loading threw, no tap listener is set and the steps
		// cannot be started from the image.
		final View imageView = setupImage(sequence.getFullCheminImage());
		if (imageView != null) {
			final View.OnClickListener v = new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				setupEtapeUi(profil, sequence, 0, isRappel, dateDemarrage, null);
			}
		};
		imageView.setOnClickListener(v);									
		}
		// Runs again after the image setup. The later button keeps this last listener, which
		// passes the launch date to reporter.
		if (!profil.isPermettreAnnulationSequence()) {
			laterButton.setVisibility(View.GONE);
			laterButton.setEnabled(false);
			laterButton.setOnClickListener(null);
		}else {
			laterButton.setVisibility(View.VISIBLE);
			laterButton.setEnabled(true);
			laterButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
				public void onClick(View v) {
				reporter(profil, sequence, -1, dateDemarrage);
				} }));
			}
		// The detail text and its containers are shown only when the detail is non-blank.
		if (sequence.get_Detail() != null && sequence.get_Detail().trim().length() > 0) {
			txtInfoCompl.setText(sequence.get_Detail());
		    linearLayoutInfo.setVisibility(View.VISIBLE);
		    linearLayout5.setVisibility(View.VISIBLE);}
		else {
			linearLayoutInfo.setVisibility(View.GONE);
			linearLayout5.setVisibility(View.GONE);}
		// The sequence screen has no countdown, so the timer views are hidden and the margins set
		// to zero. Timed steps use margins of 10.
		pgbTimer.setVisibility(View.GONE);
		txtDecompte.setVisibility (View.GONE);
    	try {
    		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) linearLayout5.getLayoutParams();
    		params2.setMargins(0, 0, 0, 0); 
            linearLayout5.setLayoutParams(params2);
            
    		RelativeLayout.LayoutParams paramsTitre = (RelativeLayout.LayoutParams) rlTitreEvt.getLayoutParams();
    		paramsTitre.setMargins(0, 0, 0, 0); 
            rlTitreEvt.setLayoutParams(paramsTitre);
    		}catch(Exception e3) {e3.printStackTrace();} 
		Etape etape = null;
		// A null step makes startAlarm use the full alert: blink, long vibration and a looping
		// sound.
		startAlarm(profil, sequence, etape);
	}

	/**
	 * Shows step etapeNumber and sets up its countdown. etapeNumber must be a valid index whenever
	 * the sequence has steps: passerEtapeSuivante checks this, and the sequence screen always
	 * passes 0. A null delaiEcoule starts the countdown from zero.
	 */
	private void setupEtapeUi(final Profil profil, final Sequence sequence, final int etapeNumber, final boolean isRappel, final String dateDemarrage
			, final Integer delaiEcoule) {
		imgRappel.setVisibility(isRappel ? View.VISIBLE : View.GONE);
		mTextView.setText(sequence.get_Titre() + " - " + dateDemarrage);
		// endAlarm also removes the previous step's countdown from the handler before
		// currentEtapeTimer is replaced.
		endAlarm();
	    // With no steps, only the title and the reminder icon change.
	    if (sequence.getEtapes().size() > 0) {
	    	final Etape etape = sequence.getEtapes().get(etapeNumber);
	    	_etape = etape;
	    	currentEtapeTimer = null;
	    	final boolean isLastEtape = etapeNumber == sequence.getEtapes().size() - 1;
	    	// The step must wait out a countdown when the sequence advances by itself, or when the
	    	// profile enforces step delays and the step has a positive duration.
	    	final boolean isTimingEtape = sequence.isTransitionAuto() || (profil.isRespecterDelaiEtape() && etape.getDuration() > 0);
	        terminateSequence.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {@Override public void onClick(View v) {
	        	terminer(profil, sequence);
	        	}}));
			// When validating without steps is allowed, terminate is always available. Otherwise
			// it is hidden before the last step, and on the last step it is shown but disabled
			// until a required countdown ends.
			if (profil.isValiderSequenceSansEffectueEtapes()) {
				terminateSequence.setVisibility(View.VISIBLE);
				terminateSequence.setEnabled(true);
			}else if (isLastEtape == false){
				terminateSequence.setVisibility(View.GONE);
				terminateSequence.setEnabled(true); 
			}else {
				terminateSequence.setVisibility(View.VISIBLE);
				terminateSequence.setEnabled(isTimingEtape == true ? false : true);
			}
			if (profil.isPermettreAnnulationSequence() == false ) {
				laterButton.setVisibility(View.GONE);
				laterButton.setEnabled(false);
				laterButton.setOnClickListener(null);
			}else {
				laterButton.setVisibility(View.VISIBLE);
				laterButton.setEnabled(true);
				laterButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
					@Override public void onClick(View v) {
						reporter(profil, sequence, -1, dateDemarrage);}}));
						}
			// On the last step, restart is shown only for an untimed step when cancellation is
			// allowed. It returns to the sequence screen without the reminder icon and with an
			// empty date.
			if (isLastEtape) {
				restartButton.setVisibility(View.VISIBLE);
				restartButton.setEnabled(isTimingEtape == true ? false : true);
				if (isTimingEtape == false && profil.isPermettreAnnulationSequence() == true ) {
					restartButton.setVisibility(View.VISIBLE);
				}
				else
					restartButton.setVisibility(View.GONE);	
				restartButton.setEnabled(isTimingEtape == true ? false : true);	
				restartButton.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
					public void onClick(View arg0) {
						setupSequenceUi(profil, sequence, false, "");
						}}));
			}else {
				restartButton.setVisibility(View.GONE);
				restartButton.setEnabled(false);
				restartButton.setOnClickListener(null);
				}
			final View loadedImageView = setupImage(etape.getFullCheminImage());
			// Falls back to the plain image view when loading failed, so listeners can still be
			// attached.
			final View imageView = loadedImageView != null ? loadedImageView : imgViewSequence;
	    	imageView.setOnClickListener(null);
	        imageView.setEnabled(true);
	        // Untimed step: neither automatic transition nor a positive duration. A tap moves
	        // straight to the next step.
	        if (!(sequence.isTransitionAuto() || etape.getDuration() > 0)) {
					imageView.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {@Override public void onClick(View v) {passerEtapeSuivante(profil, sequence, etapeNumber + 1, dateDemarrage, isRappel);
				}}));
					pgbTimer.setVisibility(View.GONE);
					txtDecompte.setVisibility (View.GONE);
			    	try {
			    		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) linearLayout5.getLayoutParams();
			    		params2.setMargins(0, 0, 0, 0); 
			            linearLayout5.setLayoutParams(params2);
			            
			    		RelativeLayout.LayoutParams paramsTitre = (RelativeLayout.LayoutParams) rlTitreEvt.getLayoutParams();
			    		paramsTitre.setMargins(0, 0, 0, 0); 
			            rlTitreEvt.setLayoutParams(paramsTitre);
			    		}catch(Exception e3) {e3.printStackTrace();} 
					
					restartButton.setEnabled(true);
				}
	        else {
		        // Delay in milliseconds. An automatic sequence with no duration waits 20000.
		        // Otherwise the duration is in seconds, so 45 gives 45000.
		        int delay = sequence.isTransitionAuto() ? ((etape.getDuration() <= 0) ? 20000 : etape.getDuration() * 1000) : etape.getDuration() * 1000;
			    	try {
				    	RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) linearLayout5.getLayoutParams();
				    	params2.setMargins(10, 0, 10, 10); 
				        linearLayout5.setLayoutParams(params2);
				        RelativeLayout.LayoutParams paramsTitre = (RelativeLayout.LayoutParams) rlTitreEvt.getLayoutParams();
				        paramsTitre.setMargins(10, 10, 10, 0); 
				        rlTitreEvt.setLayoutParams(paramsTitre);
			    		}catch(Exception e3) {e3.printStackTrace();} 
				    	pgbTimer.setVisibility(View.VISIBLE);
						txtDecompte.setVisibility (View.VISIBLE);
				        // The text shows the raw millisecond count, such as 45000, until the
				        // countdown's first tick replaces it with -mm:ss.
				        pgbTimer.setMax(delay);
					    if (delaiEcoule == null) {
					    	pgbTimer.setProgress(0);	
					    	txtDecompte.setText(Integer.toString(pgbTimer.getMax()));
					    	}else if (delaiEcoule != null){ 
					    			pgbTimer.setProgress(delaiEcoule);
					    			int newdDelay = delay - delaiEcoule;
					    			txtDecompte.setText(Integer.toString(newdDelay));}
				            pgbTimer.setMax(delay);
				            if (delaiEcoule == null)
				            	{pgbTimer.setProgress(0);}
				            else{pgbTimer.setProgress(delaiEcoule);}
			        // With step delays enforced, the start time is moved back by delaiEcoule so a
			        // resumed countdown continues. For example, a delay of 45000 with 30000
			        // elapsed leaves 15 s.
			        if (profil.isRespecterDelaiEtape()){
				        currentEtapeTimer = new EtapeTimer(etapeNumber,System.currentTimeMillis() - ((delaiEcoule == null) ? 0 : delaiEcoule), delay, handler, new EtapeTimerListener() {
							@Override
							public void onTimerElapsed(EtapeTimer etapeTimer) {	
								// Once the delay has run out, terminate is enabled on the last
								// step, or on any step when validating without steps is allowed.
								if (profil.isValiderSequenceSansEffectueEtapes()) {
									terminateSequence.setEnabled(true);
								}else
									terminateSequence.setEnabled(isLastEtape);
								if (isLastEtape) {
									if (isTimingEtape) {
										if (profil.isPermettreAnnulationSequence())
											{restartButton.setVisibility(View.VISIBLE);}
										else
											{restartButton.setVisibility(View.GONE);}	
									}else {
										restartButton.setVisibility(View.GONE);}
								}	
								restartButton.setEnabled(true);
								// The end-of-delay signal vibrates for six seconds and plays the
								// ringtone in a loop when both the intent and the profile allow
								// sound. Any earlier player is released first.
								if (profil.isVibrationSurFinDelai()) {
									if (canUseVibrator){
										vibrator.vibrate(new long[]{1000, 1000}, 0);
										handler.postDelayed(stopVibratorHandler,6000);}
									if (getIntent().getExtras().getBoolean("SonActif")) {
										if (profil.isSonActive()) {
										Uri path = getRingtone();
										if (path != null) {
											try {
													if (mediaPlayer != null) mediaPlayer.release();
													mediaPlayer = MediaPlayer.create(ContextApplicationWear.getInstance(), path);
													mediaPlayer.setLooping(true); 
													mediaPlayer.start();
												}catch(Exception e) {e.printStackTrace();}
											}
										}
									}
								}
								// Without automatic transition, a tap now advances. With it, the
								// next step opens by itself, except after the last step.
								if (!sequence.isTransitionAuto()) {
									imageView.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {public void onClick(View v) {
									passerEtapeSuivante(profil, sequence, etapeNumber + 1, dateDemarrage, isRappel)	;
									}}));
								}else if (!isLastEtape){
									passerEtapeSuivante(profil, sequence, etapeNumber + 1, dateDemarrage, isRappel);
									}
							}
				    	});
			    	// Until the delay runs out, a tap only shows the wait message and plays the
			    	// step sound.
			    	imageView.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {@Override public void onClick(View v) {
						VeuillezPatienter(sequence, etape);}}));
					// Posting without a delay runs the first tick at once. Each tick then reposts
					// itself every second.
					handler.post(currentEtapeTimer);
					}
			else{
				imageView.setOnClickListener(
						OneTimeClickEventFilter.with(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
						passerEtapeSuivante(profil, sequence, etapeNumber + 1, dateDemarrage, isRappel);
					}
					}));
				currentEtapeTimer = new EtapeTimer(etapeNumber, System.currentTimeMillis()
	        		, delay, handler, null);			
		handler.post(currentEtapeTimer);
		restartButton.setEnabled(true);
		}
	    }
		// The step label replaces the info text. Its container stays visible when there is a label
		// or the step has a duration.
		if (etape.getLabel() != null && etape.getLabel().trim().length() > 0) {
			txtInfoCompl.setText(etape.getLabel());
		    linearLayoutInfo.setVisibility(View.VISIBLE);}
		else {
			linearLayoutInfo.setVisibility(View.GONE);}
		if (linearLayoutInfo.getVisibility() == View.VISIBLE || etape.getDuration() > 0)
			linearLayout5.setVisibility(View.VISIBLE);
		else
			linearLayout5.setVisibility(View.GONE);
		// For a step, startAlarm only plays the step's own sound once, with no blink and no
		// vibration.
		startAlarm(profil, sequence, etape);
	}
    }

	/**
	 * Stops the current alert and countdown, then shows the requested step. Past the last step it
	 * does nothing more, so with 3 steps a request for index 3 leaves the current screen silent.
	 */
	private void passerEtapeSuivante(final Profil profil, final Sequence sequence, final int etapeNumber, final String dateDemarrage, final boolean isRappel) {
		endAlarm();
		if (currentEtapeTimer != null) {
			handler.removeCallbacks(currentEtapeTimer);
		}
		if (etapeNumber < sequence.getEtapes().size()) {
		final Etape etape = sequence.getEtapes().get(etapeNumber);	
		if (etape != null) {
			setupEtapeUi(profil, sequence, etapeNumber, isRappel, dateDemarrage, null);
			}
		}
	}
	
	/**
	 * Postpones the sequence. It writes a history row with status 0 and, when the network is
	 * available, mails each non-empty alert address. An exception from one send is logged and the
	 * remaining ones are still sent. finish() then lets onStop recreate the notification.
	 */
	private void reporter(final Profil profil, final Sequence sequence, int etat, String dateDemarrage) {
    	LOGGER.info("enter reporter " + this);
		endAlarm();
		// Set before finish() so onStop keeps or recreates the notification.
		isReported = true;
		// History is written only when the profile has a non-blank Guid. Status 0 marks a
		// postponement, and terminer writes 1.
		if (profil.Guid() != null && profil.Guid().trim().length() > 0)
			ContextApplicationWear.getInstance().getBdd().getTableHistoAlerte().Inserer(ContextApplicationWear.getInstance().getIDMateriel(), profil.Guid(), sequence.Guid()
				, null, Calendar.getInstance(), 0, profil.getVersion());
		if (Singleton.isNetworkAvailable(ContextApplicationWear.getInstance())) {
            try{
	        	if (profil.getCourrielAlerte1() != null && profil.getCourrielAlerte1().length() > 0)
	        		Singleton.EnvoyerMailAnnulation(profil.getNom(), profil.getCourrielAlerte1(), sequence.get_Titre());
            	}catch(Exception e){LOGGER.error("Envoi courriel alerte 1", e);}
            try{
	              if (profil.getCourrielAlerte2() != null && profil.getCourrielAlerte2().length() > 0)
	            	  Singleton.EnvoyerMailAnnulation(profil.getNom(), profil.getCourrielAlerte2(), sequence.get_Titre());
            	}catch(Exception e){LOGGER.error("Envoi courriel alerte 2", e);}
            try{
	              if (profil.getCourrielAlerte3() != null && profil.getCourrielAlerte3().length() > 0)
	            	  Singleton.EnvoyerMailAnnulation(profil.getNom(), profil.getCourrielAlerte3(), sequence.get_Titre());
            	}catch(Exception e){LOGGER.error("Envoi courriel alerte 3", e);}
		}
    	LOGGER.info(">> finish reporter " + this);
    	finish();
    	LOGGER.info("exit reporter " + this);
		
	}
	
	/**
	 * Shows a wait message and replays the sound of the current sequence or step. Stop and release
	 * each have their own try because the player may be null or already released.
	 */
	private void VeuillezPatienter(final Sequence sequence, final Etape etape) {
		Toast.makeText(ContextApplicationWear.getInstance(), getText(R.string.Patientez), Toast.LENGTH_SHORT).show();
		Uri path = getPathSound(sequence, etape);
		if (path != null){
			try{mediaPlayer.stop();}catch(Exception e){}
			try{mediaPlayer.release();}catch(Exception e){}
			mediaPlayer = null;
			try{mediaPlayer = MediaPlayer.create(this, path); mediaPlayer.start();}catch(Exception e){}
			}
	}
	
	/**
	 * Completes the sequence. isFinish is set first so onStop does not recreate the notification.
	 * The notification is cancelled and a history row with status 1 is written. Any failure while
	 * writing is ignored, so finish() still runs.
	 */
	private void terminer(final Profil profil, final Sequence sequence) {	
    	LOGGER.info("enter terminer " + this);
		isFinish = true;
		endAlarm();
		if (currentEtapeTimer != null) 
			handler.removeCallbacks(currentEtapeTimer);
		ContextApplicationWear.getInstance().CancelAlarmNotification(notificationId);
		try{
			if (profil.Guid() != null && profil.Guid().trim().length() > 0)
			ContextApplicationWear.getInstance().getBdd().getTableHistoAlerte().Inserer(ContextApplicationWear.getInstance().getIDMateriel(), profil.Guid(), sequence.Guid()
				, null, Calendar.getInstance(), 1, profil.getVersion());
		}catch(Exception e){}	
    	LOGGER.info(">> finish terminer " + this);
		finish();
    	LOGGER.info("exit terminer " + this);
		
	}
		
	/**
	 * A null step means the sequence alert: blink, a vibration stopped after 30 s and a looping
	 * sound. A step gets only its sound, played once. Failures to create or start the player are
	 * ignored.
	 */
	private void startAlarm(final Profil profil, final Sequence sequence, final Etape etape) {
		if (etape == null) {
			blinkPane.startAnimation(blinkAnimation);
			blinkPane.setVisibility(View.VISIBLE);}
		Uri path = getPathSound(sequence, etape);
		if (etape == null) {
			if (canUseVibrator) {
				vibrator.vibrate(new long[]{1000, 1000}, 0);
				handler.postDelayed(stopVibratorHandler, 30000);}
		}
		if (path != null)
			try{
				mediaPlayer = MediaPlayer.create(ContextApplicationWear.getInstance(), path);
				if (etape == null)
					mediaPlayer.setLooping(true); else mediaPlayer.setLooping(false); 
				mediaPlayer.start();}catch(Exception e){}
	}
	
	/**
	 * Returns null unless both the intent's SonActif extra and the profile enable sound. A
	 * sequence uses its own file when it exists and falls back to the ringtone. A step uses only
	 * its own path, with no ringtone fallback.
	 */
	private Uri getPathSound(final Sequence sequence, final Etape etape) {
		if (getIntent().getExtras().getBoolean("SonActif")){
			if (profil.isSonActive()) {
				// getRingtone, and with it the asset copy, runs only for the sequence alert.
				final Uri uriAlert = etape == null ? getRingtone() : null;
				if (etape == null) {
					if (sequence.getFullCheminSon() != null && sequence.getFullCheminSon().length() > 0) {
						File fileSonSequence = new File(sequence.getFullCheminSon());
						if (fileSonSequence.exists())
							return Uri.fromFile(new File(fileSonSequence.getAbsolutePath()));
						else
							return uriAlert;
					}else
						return uriAlert;
				}else {
					if (etape.getFullCheminSon() != null && etape.getFullCheminSon().length() > 0) {
						return Uri.fromFile(new File(etape.getFullCheminSon()));
					}else
						return null;
					}
			}
		}
		return null;
	}
	
	/**
	 * Uses the default notification URI if it is a content URI or its path exists as a file. Otherwise it uses
	 * son_alerte.ogg from the app folder, copied from assets only when that file is not already
	 * there.
	 */
	private Uri getRingtone() {
        final File  fileSound = new File(Singleton.GetApplicationPathSvg() + "/son_alerte.ogg")  ; 
        Uri uriAlert =	RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!"content".equals(uriAlert.getScheme()) && !new File (uriAlert.getPath()).exists()) {
            try{
            	if (!fileSound.exists()) {
	                try (InputStream audio = ContextApplicationWear.getInstance().getAssets().open("son_alerte.ogg" );
	                     OutputStream output = new FileOutputStream(fileSound)) {
	                    byte[] buff = new byte[1024];
	                    int read = 0;
		                    // Copies in 1 KB chunks until read returns no more bytes.
		                    while ((read = audio.read(buff)) > 0) {
		                        output.write(buff, 0, read);
		                    }
                	}catch(FileNotFoundException e){e.printStackTrace();
                	}catch(IOException e){e.printStackTrace();}
	    			catch (IllegalArgumentException e){e.printStackTrace();}
            	}
            } catch (Exception ex) {}
	    	// Points at the app copy even if the copy failed. The player creation in the caller
	    	// then fails and its exception is ignored.
	    	uriAlert = Uri.fromFile(new File(fileSound.getAbsolutePath()));
	    }
        return uriAlert;
}
	
	/**
	 * Called before every screen change so an earlier blink, vibration, countdown or sound never
	 * overlaps the new one. stop and release each have their own try because the player may be null
	 * or in a state where they throw.
	 */
	private void endAlarm() {
		blinkPane.clearAnimation();
		blinkPane.setVisibility(View.INVISIBLE);
		vibrator.cancel();
		handler.removeCallbacks(currentEtapeTimer);
		handler.removeCallbacks(stopVibratorHandler);
		try{mediaPlayer.stop();}catch(Exception e){}
		try{mediaPlayer.release();}catch(Exception e){}
		mediaPlayer = null;
	}
	
	/**
	 * Chooses and fills the view for an image path and returns it. A null path uses the default
	 * image. An existing GIF goes to the GIFView, another existing file is loaded by Picasso, and
	 * a missing file shows the default image. Returns null, with both views hidden, when loading
	 * threw.
	 */
	private View setupImage(String pathImage) {
		View view = null;
    	// Clears the previous screen's tap handlers so an old step cannot be advanced from a
    	// reused view.
    	imgViewSequenceGIF.setOnClickListener(null);
    	imgViewSequence.setOnClickListener(null);
		Boolean okLoading = true;
		if (pathImage == null)
		pathImage = ContextApplicationWear.getInstance().getPathDefaultImage();
    	File file =  new File(pathImage);
    	if (file.exists()){	    		
    		if (pathImage.toUpperCase().endsWith(".GIF")) {
		    	try{imgViewSequenceGIF.setVisibility(View.VISIBLE);
		    		imgViewSequence.setVisibility(View.GONE);
		    		// The GIF is decoded from the path returned by Singleton.RecalculerChemin
		    		// rather than from pathImage itself.
		    		Movie movie = Movie.decodeFile(Singleton.RecalculerChemin(pathImage));// Define the GIF resource
			    	imgViewSequenceGIF.setMovie(movie);// Set the GIF resource
			    	view = imgViewSequenceGIF;
		    	}catch (Exception e) {
		    		okLoading = false;}
		    	}else{
		    		try{
			    		Log.d("EvenementVisuel", "1)  Fichier : " + pathImage);	  
			    		imgViewSequenceGIF.setVisibility(View.GONE);
			    		imgViewSequence.setVisibility(View.VISIBLE);
			    		// A width of 400 with a height of 0 makes Picasso keep the aspect ratio.
			    		Picasso.get()
		              .load(new  File (pathImage))
		              .noPlaceholder()
		              .resize(400, 0)
		              .noFade()
		              .into(imgViewSequence);
			    		view = imgViewSequence;
			    	}catch (Exception e) {
			    		e.printStackTrace();
			    		okLoading = false;}
		    	}
	    	}else{
	    		Log.d("EvenementVisuel", "2)  Fichier : " + pathImage);	  
	    		String pathDefaultImage = ContextApplicationWear.getInstance().getPathDefaultImage();
	    		Picasso.get()
	              .load(new  File (pathDefaultImage))
	              .noPlaceholder()
	              .noFade()
	              .into(imgViewSequence);
	    		imgViewSequenceGIF.setVisibility(View.GONE);
	    		imgViewSequence.setVisibility(View.VISIBLE);
	    		view = imgViewSequence;
	    	}
	    	if (!okLoading) {
	    		imgViewSequenceGIF.setVisibility(View.GONE);
	    		imgViewSequence.setVisibility(View.GONE);
			}
	    	return view;
	}
		
	@Override
	protected void onResume() {
		// Every resume rebuilds the screen from the intent after a fresh one-second delay, because
		// onStop cancelled any pending build.
		SetStatus(true);
		Initialiser(getIntent());
		super.onResume();
	}
	
	@Override
	protected void onPause() {  
		super.onPause();
	}

 	@Override
    protected void onDestroy() {
		// Drops the view and player references when the activity is destroyed.
		linearLayoutInfo = null; linearLayout5 = null;
		terminateSequence = null;
		currentEtapeTimer = null;
		vibrator = null;
		laterButton = null;
		restartButton = null;
		blinkPane = null; mTextView = null; imgViewSequence = null;
		imgRappel = null; imgViewSequenceGIF = null; rlEvtVisuel = null; txtInfoCompl = null; 
		wait = null; pgbTimer = null; profil = null; mediaPlayer = null; blinkAnimation = null; _etape = null;
	    super.onDestroy();
	    }


 	@Override
 	public void onBackPressed() {
 	    return;
 	}

 	   /**
 	    * Stops and resets the player without releasing it, cancels vibration and releases a held
 	    * wake lock. It is posted six or thirty seconds after vibration starts.
 	    */
 	   private class StopVibrator implements Runnable {
 	        @Override
 	        public void run() {try{mediaPlayer.stop();}catch(Exception e){}
 							try{mediaPlayer.reset();}catch(Exception e){}
 	        				vibrator.cancel(); 
 	        		        	if (wakeLock != null && wakeLock.isHeld()){
 	        		                wakeLock.release();
 	        		                Log.d("EvenementVisuel", "WakeLock released");
 	        		             }
 	        }
 	    }
/**
 * Countdown that runs on the main thread by reposting itself every second. At or past its duration
 * it shows 00:00, fills the bar, calls the listener once and stops reposting.
 */
private class EtapeTimer implements Runnable {
		 private final long startTime;
		 /**
		  * Total length in milliseconds; it also caps the elapsed time onStop saves.
		  */
		 private final int duration;
		 private final Handler handler;
		 private final EtapeTimerListener listener;
		 /**
		  * Position of the step in the sequence's list, read by onStop.
		  */
		 private final int idEtape;
		
		public EtapeTimer(final int idEtape,final long startTime,final int duration, final Handler handler, final EtapeTimerListener listener) {
			this.startTime = startTime;
			this.duration = duration;
			this.handler = handler;
			this.listener = listener;
			this.idEtape = idEtape;
			}
			
		@Override
		public void run() {  
	  			final long deltaTime = System.currentTimeMillis() - startTime;
	    	    if(deltaTime >= duration) {
	            	final Integer currentProgress = pgbTimer.getMax();
	            	final int newProgress = duration;
	                txtDecompte.setText("00:00");
	                pgbTimer.setProgress(newProgress);
	                if(listener != null) 
	                	listener.onTimerElapsed(this);
	    				}else {
		                // Note, limit progress to maximum value.
	    				final int calculatedProgress = Math.max((int) deltaTime, 0);
		                final int progress = Math.min(calculatedProgress, duration);
		                // Remaining whole seconds, rounded up. For example, max 45000 and elapsed
		                // 44200 give (45000 - 44200 + 999) / 1000 = 1, shown as " -00:01 ". Only
		                // minutes and seconds are displayed, so 3725 s reads " -02:05 ".
		                final int time = (pgbTimer.getMax()  - progress + 999  ) / 1000 ;
		                final int hours = time / 3600;
		                final int mins = (time%3600)/60;
		                final int secs = time%60;
		                txtDecompte.setText(" -" + String.format("%02d", mins) + ":" + String.format("%02d", secs) + " ");
		                // The bar shows the remaining time, so it drains: with a maximum of 45000
		                // and 15000 elapsed it is set to 30000.
		                pgbTimer.setProgress(pgbTimer.getMax() -  progress);
		                // Each tick keeps the inactivity timeout from firing while a countdown is
		                // running.
		                resetDisconnectTimer();
		              	handler.postDelayed(this, 1000);
	    			}
		    }
		}
	/**
	 * Called on the main thread once, when the countdown it was given to reaches its duration.
	 */
	private interface EtapeTimerListener {
			void onTimerElapsed(final EtapeTimer etapeTimer);
	}
}
