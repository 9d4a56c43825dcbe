/*
 * Shows a fixed-size, untitled dialog with a text field prefilled from the "TxtInfo" argument, and
 * hands the edited text back when the confirm button is pressed. The confirm handler reports the
 * text twice. It goes first to the optional RetourSaisieDialogListener, then to the target
 * fragment's onActivityResult with RESULT_OK and the text in the "texte" extra, so a target
 * fragment and request code must be set before showing it. Cancel only dismisses and sends
 * nothing.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;

public class EditNameDialog extends DialogFragment {
	
	private EditText mEditText;
	private ImageButton cmdValider;
	private ImageButton cmdAnnuler;
	/**
	 * Dialog size in density-independent units; setSizeWindow multiplies each by the screen
	 * density, so 320 at density 2.0 gives 640 pixels.
	 */
	int width=320;  
	int height=270; 
	
	RetourSaisieDialogListener onDialogResultListener;
	    
    public interface RetourSaisieDialogListener{
    	void onFinishEditDialog(String inputText);
    }
    
    public void setOnDialogResultListener(RetourSaisieDialogListener onDialogResultListener) {
		this.onDialogResultListener = onDialogResultListener;
	}
	
	/**
	 * Reads the field directly, so it only works after onCreateView has created it.
	 */
	public String Text(){
		return mEditText.getText().toString();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog, container);
	    mEditText = (EditText) view.findViewById(R.id.txt_your_name);
		cmdValider = (ImageButton) view.findViewById(R.id.cmdValider);
		cmdAnnuler = (ImageButton) view.findViewById(R.id.cmdAnnuler);
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.Information));
		
		cmdValider.setOnClickListener(new View.OnClickListener() {         
        	@Override         
        	public void onClick(View v) {
        		
        		if (onDialogResultListener != null){
        			onDialogResultListener.onFinishEditDialog(mEditText.getText().toString());
        		}
        		
	        	Intent intent = new Intent();
	        	intent.putExtra("texte",mEditText.getText().toString());
            	// With no target fragment set this call fails, after the listener above has
            	// already received the text.
            	getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	        		
	        	dismiss();         
        	}    
		});
		
		cmdAnnuler.setOnClickListener(new View.OnClickListener() {         
        	@Override         
        		public void onClick(View v) {
					dismiss();
        		}
  		});	
				
		// The dialog must be created with an arguments Bundle, since getArguments() is
		// dereferenced here.
		mEditText.setText(getArguments().getString("TxtInfo"));
		
		//Titre de la boite de dialogue
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setSizeWindow();
		
		//Clavier pour le menu
		mEditText.requestFocus();
		// Putting focus on the field and asking for the soft keyboard opens the dialog ready for
		// typing.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mEditText.requestFocus();
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	
	return view;
        
	}
	
	@Override
	public void onResume() {
        // The size is applied again on every resume as well as at creation.
        setSizeWindow();
        super.onResume();
	}
	
	private void setSizeWindow(){
 		  // Casts the host to MyActivity, so showing this dialog from any other activity throws
 		  // ClassCastException.
 		  Display display = ((MyActivity)getActivity()).getWindowManager().getDefaultDisplay(); 
 		  DisplayMetrics outMetrics = new DisplayMetrics();
 		  display.getMetrics(outMetrics);

 		  getDialog().getWindow().setLayout((int)(width*outMetrics.density), (int)((height)*outMetrics.density));
  	}
	
}
