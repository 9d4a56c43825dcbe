/*
 * Shows a fixed-size, untitled dialog that offers three backup actions as radio buttons: restore,
 * delete, or send to a server by email. The host registers a ChoisirBackupDialogListener first.
 * When the user confirms, restore and delete are reported through onFinishEditDialog, and sending
 * is reported through onEnvoieCourriel with the typed address. The email row is visible only while
 * the send option is checked. The window size is set in dp and converted to pixels when the view
 * is created and again on each resume.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

public class ChoisirBackup extends DialogFragment {
	public interface ChoisirBackupDialogListener {
		void onFinishEditDialog(eChoix choix);
		void onEnvoieCourriel(String email);
	}
	public enum eChoix {
		eRestaurer,
		eSupprimer,
		eEnvoyerVersServeur;
	}
	/**
	 * Dialog size in dp; setSizeWindow multiplies these by the screen density before applying them
	 * to the window.
	 */
	int width = 320;
	int height = 310;
	ChoisirBackupDialogListener onDialogResultListener;
	Handler mHandler = new Handler();
	ImageButton cmdValider;
	ImageButton cmdAnnuler;
	private RadioButton rbRestaurer;
	private RadioButton rbSupprimer;	
	private RadioButton rbEnvoyerVersServeur;
	private EditText txtCourriel;	
	private LinearLayout llMail ;
	
	private MobileApplicationContext mCtxt(){
		return MobileApplicationContext.getInstance();
	}
		
	/**
	 * Must be called before the user confirms, because the confirm handler calls this listener
	 * without a null check.
	 */
	public void setOnDialogResultListener(ChoisirBackupDialogListener onDialogResultListener) {
		this.onDialogResultListener = onDialogResultListener;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.choix_restaure, container);		
		rbRestaurer = (RadioButton) view.findViewById(R.id.rbRestaurer);
		rbSupprimer = (RadioButton) view.findViewById(R.id.rbSupprimer);		
		rbEnvoyerVersServeur = (RadioButton) view.findViewById(R.id.rbEnvoyerVersServeur);
		txtCourriel = (EditText)view.findViewById(R.id.txtCourriel);
		llMail = (LinearLayout)view.findViewById(R.id.llMail);		
		
		TextView txtTitre = (TextView)view.findViewById(R.id.txtTitle);
		txtTitre.setText(mCtxt().getString(R.string.Restaurer));
		// Keeps the email row in step with the send option: visible while it is checked, and GONE
		// otherwise so it takes no space for restore or delete.
		rbEnvoyerVersServeur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					llMail.setVisibility(View.VISIBLE);
				}
				else {
					llMail.setVisibility(View.GONE);
				}
			}
		});
		cmdValider =(ImageButton)view.findViewById(R.id.cmdValider);
		cmdValider.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each option is tested on its own, so if none is checked no callback runs and the
				// dialog only closes. The email text is passed exactly as typed and may be empty.
				if (rbRestaurer.isChecked()){
					onDialogResultListener.onFinishEditDialog(eChoix.eRestaurer);
				}
				if (rbSupprimer.isChecked()){
					onDialogResultListener.onFinishEditDialog(eChoix.eSupprimer);
				}
				if (rbEnvoyerVersServeur.isChecked()){
					onDialogResultListener.onEnvoieCourriel(txtCourriel.getText().toString());					
				}
				ChoisirBackup.this.dismiss();
			}
		});
		cmdAnnuler =(ImageButton)view.findViewById(R.id.cmdAnnuler);
		cmdAnnuler.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChoisirBackup.this.dismiss();
			}
		});	
		// The title is removed during view creation, before the dialog window receives its
		// content, which requestFeature requires.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setSizeWindow();
		return view;
	}
	@Override
	public void onResume() {
		// Reapplies the size on every resume so the window keeps its dp size each time it is shown
		// again.
		setSizeWindow();
		super.onResume();
	}
	/**
	 * Converts dp to pixels and truncates the result: at density 2.0 the 320 by 310 dp dialog
	 * becomes 640 by 620 px, and at 1.5 it becomes 480 by 465 px.
	 */
	private void setSizeWindow(){
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
		int largeur=(int)(width*metrics.density);
        int hauteur=(int)(height*metrics.density);
		getDialog().getWindow().setLayout(largeur, hauteur);		
	}	
}
