/*
 * Records a sound clip from the microphone into a timestamped .3gpp file, plays it back on
 * request, and returns the file path on confirm. The buttons act as a small state machine. Start
 * disables cancel and enables stop; stop enables play, confirm and cancel; abandonRecording
 * restores start and cancel after a recorder failure so another try is possible. A Handler tick
 * updates the elapsed-time label each second while recording. Confirm and cancel report through
 * the optional listener and then the target fragment's onActivityResult, so a target fragment must
 * be set.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.io.IOException;
import java.util.Calendar;

public class EnregistrerSon extends DialogFragment {
	
    private ImageButton startBtn;
    private ImageButton stopBtn;
    private ImageButton playBtn;
    private MediaRecorder myRecorder;
    private MediaPlayer myPlayer;
    
    ImageButton cmdValider;
	ImageButton cmdAnnuler;
	/**
	 * Seconds elapsed since start, incremented by the timer tick and reset to 0 on each start.
	 */
	int compteur = 0;
	private ImageView micImage;
	
	private int width=320;
	private int height=450;

    private TextView txtDelai;
    
    EnregistrerDialogListener onDialogResultListener;

    /**
     * Set once per view creation, so every start within the same dialog records to this same path.
     */
    private String outputFile = null;
    /**
     * Shared by the timer tick in start and by abandonRecording and onDestroyView, which clear its
     * queue with removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();
    
    private MobileApplicationContext mCtxt(){
  		return MobileApplicationContext.getInstance();
  	}

    public interface EnregistrerDialogListener{
    	void onFinishEditDialog(String outputFile);
    }

    public void setOnDialogResultListener(EnregistrerDialogListener onDialogResultListener) {
		this.onDialogResultListener = onDialogResultListener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.enregistrer_son, container);
		
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.EnregistrerUnSon));
		
		// The name is the current time in milliseconds, so dialogs opened in different
		// milliseconds write different files under the Singleton.GetApplicationPathSvg folder.
		outputFile = Singleton.GetApplicationPathSvg() + "/" +  Long.toString(Calendar.getInstance().getTimeInMillis()) + ".3gpp";
		
		txtDelai  = (TextView) view.findViewById(R.id.txtDelai);
		micImage = (ImageView) view.findViewById(R.id.micImage);

        startBtn = (ImageButton) view.findViewById(android.support.v4.R.id.start);
        startBtn.setOnClickListener(OneTimeClickEventFilter.with(v -> {
			start(v);
		}));

        stopBtn = (ImageButton) view.findViewById(R.id.stop);
        stopBtn.setOnClickListener(OneTimeClickEventFilter.with(v -> {
			stop(v);
		}));

        playBtn = (ImageButton) view.findViewById(R.id.play);
        playBtn.setOnClickListener(OneTimeClickEventFilter.with(v -> {
			play(v);
		}));
        
        cmdValider = (ImageButton) view.findViewById(R.id.cmdValider);
		cmdValider.setOnClickListener(OneTimeClickEventFilter.with(v -> {
			Intent intent = new Intent();
			// The same path goes out in the "fichier" extra and to the listener.
			intent.putExtra("fichier",outputFile);
			if (onDialogResultListener != null){
				onDialogResultListener.onFinishEditDialog(outputFile);
			}

			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

			dismiss();
		}));
		// Confirm stays disabled until a stop succeeds, so a path is only returned after a
		// finished recording.
		cmdValider.setEnabled(false);
		
		cmdAnnuler = (ImageButton) view.findViewById(R.id.cmdAnnuler);
		cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(v -> {
			if (onDialogResultListener != null){
				// Cancel reports null instead of a path and sends RESULT_CANCELED with no Intent.
				onDialogResultListener.onFinishEditDialog(null);
			}
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
			dismiss();
		}));
		
		// Initial state: only start is usable, since stop needs a running recorder and play needs
		// a recorded file.
		startBtn.setEnabled(true);
        stopBtn.setEnabled(false);
        playBtn.setEnabled(false);
        
        //Titre de la boite de dialogue
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setSizeWindow();
        
        return view;
	}

	@Override
	public void onResume() {
		setSizeWindow();
		super.onResume();
	}

	private void setSizeWindow(){
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		getDialog().getWindow().setLayout((int)(width*outMetrics.density), (int)(height*outMetrics.density));
	}

    public void start(View view){

		final Handler h = mHandler;
		
        compteur = 0;
        try {
        	
        	// Ticks once a second and reposts itself only while stop is enabled, so disabling stop
        	// ends the chain at the next tick. Example: compteur 75 gives minutes 1 and seconds
        	// 15, shown as 01:15; hours are computed but only minutes and seconds appear.
        	final Runnable r = new Runnable() {
                public void run() {
                    compteur++;
			        int hours = compteur / 3600; // create a variable hours and divide time(in seconds) by 3600 to get the hours
			        int minutes = ((compteur % 3600) / 60); // create a variable minutes and here modulus 3600 is used to get remaining seconds and divide it by 60 to get minutes
			        int seconds = compteur % 60; // create a variable second and here the reamining seconds are modulus with 60 to get the accurate seconds
			        txtDelai.setText(String.format("%02d", minutes) + ":" + String.format("%02d",seconds));
			        
			        if (stopBtn.isEnabled()){
                        h.postDelayed(this, 1000);
			       }
                }
            };

            // Posted before the recorder starts, so a failure below must remove it, which
            // abandonRecording does. Stop is enabled at the end of this method on the same thread,
            // before the first tick runs, so that tick reposts.
            h.postDelayed(r, 1000);            

            micImage.setImageResource(R.drawable.micro);

            // MediaRecorder requires this order: source, output format, encoder, file, then
            // prepare and start; calling them out of order throws IllegalStateException.
            myRecorder = new MediaRecorder();
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myRecorder.setOutputFile(outputFile);
            myRecorder.prepare();
            myRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            abandonRecording();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            abandonRecording();
            return;
        }

        // Cancel is blocked while recording so that button cannot close the dialog with a live
        // recorder.
        cmdAnnuler.setEnabled(false);
        startBtn.setEnabled(false); 
        stopBtn.setEnabled(true);
    }

    public void stop(View view){
        try {
            // stop throws a RuntimeException when no valid audio was captured, for example when
            // stop comes right after start; both catch branches then release through
            // abandonRecording.
            myRecorder.stop();
            myRecorder.release();
            myRecorder  = null;
            micImage.setImageResource(R.drawable.microb);

            startBtn.setEnabled(true);
            stopBtn.setEnabled(false);
            playBtn.setEnabled(true);
			cmdValider.setEnabled(true);
			cmdAnnuler.setEnabled(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            abandonRecording();
        } catch (RuntimeException e) {
            e.printStackTrace();
            abandonRecording();
        }
    }

    /**
     * Returns to the pre-recording state after a failure: cancels the timer, releases any
     * recorder, and re-enables start and cancel while disabling stop. Play and confirm keep
     * whatever state they had.
     */
    private void abandonRecording(){
        mHandler.removeCallbacksAndMessages(null);
        if (myRecorder != null){
            myRecorder.release();
            myRecorder = null;
        }
        micImage.setImageResource(R.drawable.microb);
        startBtn.setEnabled(true);
        stopBtn.setEnabled(false);
        cmdAnnuler.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacksAndMessages(null);
        if (myPlayer != null){
            myPlayer.release();
            myPlayer = null;
        }
        super.onDestroyView();
    }

    /**
     * Releases any previous player before creating a new one, so repeated presses replay from the
     * start; any error, such as a missing file, is only logged.
     */
    public void play(View view) {
        try {
            if (myPlayer != null){
                myPlayer.release();
            }
            myPlayer = new MediaPlayer();
            myPlayer.setDataSource(outputFile);
            myPlayer.prepare();
            myPlayer.start();
        }
        catch (Exception e) {
 			e.printStackTrace();
 		}
    }
    
    @Override
	public void onStop() {
		// Stops and releases a recorder still running when the dialog leaves the screen; each step
		// has its own catch so a failed stop still reaches release.
		if (myRecorder != null){
			try {
				myRecorder.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				myRecorder.release();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onStop();
	}
}
