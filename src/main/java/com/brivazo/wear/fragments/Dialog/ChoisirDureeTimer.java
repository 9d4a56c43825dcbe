/*
 * Shows a fixed-size, untitled dialog with a number picker for a timer length of 1 to 60 minutes.
 * The registered listener receives the picked value on confirmation and -1 on cancellation. The
 * dialog also dismisses itself whenever it is paused.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

public class ChoisirDureeTimer extends DialogFragment {
	public interface ChoisirDureeTimerDialogListener {
		void onFinishEditDialog(int nombreDeMinutes);
	}
	private int width = 300;
	private int height = 375;
	ChoisirDureeTimerDialogListener onDialogResultListener;
	ImageButton cmdValider;
	ImageButton cmdAnnuler;	
	private NumberPicker numberPicker;	
	
	private MobileApplicationContext mCtxt(){
		return MobileApplicationContext.getInstance();
	}
		
	public void setOnDialogResultListener(ChoisirDureeTimerDialogListener onDialogResultListener) {
		this.onDialogResultListener = onDialogResultListener;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.choix_duree_timer, container);		
		numberPicker = (NumberPicker)view.findViewById(R.id.numberPicker);
		
		// Min is set before max and value, giving a range of 1..60 with 1 preselected, so any
		// confirmed value lies in that range.
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(60);		
		numberPicker.setValue(1);
		cmdValider =(ImageButton)view.findViewById(R.id.cmdValider);
		cmdValider.setOnClickListener(view1 -> {
            // The listener is called without a null check, so setOnDialogResultListener must run
            // before either button is pressed.
            onDialogResultListener.onFinishEditDialog(numberPicker.getValue());
            ChoisirDureeTimer.this.dismiss();
        });
		cmdAnnuler =(ImageButton)view.findViewById(R.id.cmdAnnuler);
		cmdAnnuler.setOnClickListener(view12 -> {
            // -1 lies outside 1..60, which lets the listener tell a cancel from a real duration;
            // the listener must handle this value.
            onDialogResultListener.onFinishEditDialog(-1);
            ChoisirDureeTimer.this.dismiss();
        });
		TextView txtTitre = (TextView)view.findViewById(R.id.txtTitle);
		txtTitre.setText(mCtxt().getString(R.string.ChoisirDuree));
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setSizeWindow();
		return view;
	}
	@Override
	public void onResume() {
		setSizeWindow();
		super.onResume();
	}
	
	/**
	 * Closing on pause means the dialog never survives leaving the screen, and in that case the
	 * listener receives neither a value nor -1.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.dismiss();
	}
	private void setSizeWindow(){
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
		// At density 2.0 the 300 by 375 dp size gives 600 by 750 px; the cast drops any fraction.
		int largeur=(int)(width*metrics.density);
        int hauteur=(int)(height*metrics.density);
		getDialog().getWindow().setLayout(largeur, hauteur);		
	}	
}
