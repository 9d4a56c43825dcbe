/*
 * Shows a fixed-size, untitled dialog asking where an image should come from: the gallery, a
 * camera photo or a colour. On confirmation the choice is sent two ways: to the optional
 * ChoisirImageDialogListener as an eChoix, and to the target fragment's onActivityResult as an
 * ordinal under the "choix" extra. Cancelling closes the dialog and sends nothing.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

public class ChoisirImage extends DialogFragment {
	public interface ChoisirImageDialogListener {
		void onFinishEditDialog(eChoix choix);
	}
	/**
	 * Ordinals travel in the result Intent, so this order fixes the numbers receivers read:
	 * gallery 0, photo 1, colour 2. Reordering the constants changes those numbers.
	 */
	public enum eChoix {
		eChoixGallerie,
		eChoixPhoto,
		eCouleur;
	}
	private int width = 300;
	private int height = 350;
	ChoisirImageDialogListener onDialogResultListener;
	private Handler mHandler = new Handler();
	ImageButton cmdValider;
	ImageButton cmdAnnuler;
	private RadioButton rbGallerie;
	private RadioButton rbPhoto;
	private RadioButton rbCouleur;


	private MobileApplicationContext mCtxt(){
		return MobileApplicationContext.getInstance();
	}

	public void setOnDialogResultListener(ChoisirImageDialogListener onDialogResultListener) {
		this.onDialogResultListener = onDialogResultListener;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.choix_source_image, container);

		TextView txtTitre = (TextView)view.findViewById(R.id.txtTitle);
		txtTitre.setText(mCtxt().getString(R.string.ChoisirUneImage));
		rbGallerie = (RadioButton)view.findViewById(R.id.rbRestaurer);
		rbPhoto = (RadioButton) view.findViewById(R.id.rbPhoto);
		rbCouleur = (RadioButton) view.findViewById(R.id.rbCouleur);
		cmdValider =(ImageButton)view.findViewById(R.id.cmdValider);
		cmdValider.setOnClickListener(view1 -> {
            Intent i = new Intent();
            // Each option is checked separately. If none is checked, the listener is not called
            // and the Intent still goes out with RESULT_OK but without a "choix" extra.
            if (rbGallerie.isChecked()){
                if (onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(eChoix.eChoixGallerie);
                }
                i.putExtra("choix", eChoix.eChoixGallerie.ordinal());
            }
            if (rbPhoto.isChecked()){
                if (onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(eChoix.eChoixPhoto);
                }
                i.putExtra("choix", eChoix.eChoixPhoto.ordinal());
            }
            if (rbCouleur.isChecked()){
                if (onDialogResultListener != null) {
                    onDialogResultListener.onFinishEditDialog(eChoix.eCouleur);
                }
                i.putExtra("choix", eChoix.eCouleur.ordinal());
            }
            // Requires a target fragment set through setTargetFragment before the dialog is shown,
            // and the request code given there comes back here so the target can recognise this
            // result. The listener is optional, but the target is required.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            ChoisirImage.this.dismiss();
        });
		cmdAnnuler =(ImageButton)view.findViewById(R.id.cmdAnnuler);
		cmdAnnuler.setOnClickListener(view12 -> ChoisirImage.this.dismiss());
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
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Scales the 300 by 350 dp size by density; for example, 1.5 gives 450 by 525 px.
		final int largeur=(int)(width*metrics.density);
		final int hauteur=(int)(height*metrics.density);
		getDialog().getWindow().setLayout(largeur, hauteur);
	}

}
