/*
 * Shows a fixed-size, untitled date picker dialog. When the user confirms, the chosen day goes to
 * the registered ChoisirDialogListener as a Calendar set to local midnight; cancelling closes the
 * dialog with no callback.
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
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.util.Calendar;

public class ChoisirDate extends DialogFragment {
	public interface ChoisirDialogListener {
		void onFinishEditDialog(Calendar date);
	}
	/**
	 * Size in dp; setSizeWindow scales it by density, so at 3.0 the window is 1050 by 1050 px.
	 */
	private int width = 350;
	private int height = 350;


	ChoisirDialogListener onDialogResultListener;
	private Handler mHandler = new Handler();
	ImageButton cmdValider;
	ImageButton cmdAnnuler;

	private MobileApplicationContext mCtxt(){
		return MobileApplicationContext.getInstance();
	}

	/**
	 * Must be set before the user confirms, because the confirm handler calls this listener
	 * without checking for null.
	 */
	public void setOnDialogResultListener(ChoisirDialogListener onDialogResultListener) {
		this.onDialogResultListener = onDialogResultListener;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.choix_date, container);

		TextView txtTitre = (TextView)view.findViewById(R.id.txtTitle);
		txtTitre.setText(mCtxt().getString(R.string.ChoisirUneDate));
		final DatePicker dtp = (DatePicker)view.findViewById(R.id.dtpChoix);

		cmdValider =(ImageButton)view.findViewById(R.id.cmdValider);
		cmdValider.setOnClickListener(v -> {
			// Starts from the current instant, so set(year, month, day) keeps the present time of
			// day. The next four calls zero it, turning for example 14:37:05.120 into 00:00:00.000
			// on the picked day. DatePicker and Calendar both count months from 0, so the month
			// passes through unchanged.
			Calendar calendar=Calendar.getInstance();
			calendar.set(dtp.getYear(), dtp.getMonth(), dtp.getDayOfMonth());
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			onDialogResultListener.onFinishEditDialog(calendar);
			ChoisirDate.this.dismiss();
		});
		cmdAnnuler =(ImageButton)view.findViewById(R.id.cmdAnnuler);
		cmdAnnuler.setOnClickListener(v -> ChoisirDate.this.dismiss());
		// The title feature is requested here, before the dialog window gets its content, because
		// requestFeature only works at that stage.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setSizeWindow();
		return view;
	}
	@Override
	public void onResume() {
		// Sizing again on resume restores the dp size whenever the dialog comes back on screen.
		setSizeWindow();
		super.onResume();
	}
	private void setSizeWindow(){
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final int largeur=(int)(width*metrics.density);
		final int hauteur=(int)(height*metrics.density);
		getDialog().getWindow().setLayout(largeur, hauteur);		
	}


}
