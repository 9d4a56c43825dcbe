/*
 * Screen for editing a single-day alert stored in
 * MobileApplicationContext.getInstance().alerteSVG. A DatePicker writes the year, month and day
 * straight into its getDateJourFixe() Calendar, and two underlined buttons open non-cancelable
 * EditerTemps dialogs, one for the start time and one for a fixed duration. Each dialog targets
 * this fragment with its own request code. onActivityResult writes the chosen hour and minute back
 * into alerteSVG and relabels the matching button; a cancelled result switches the app mode to
 * DETAIL_SEQUENCE_MODIF_ALARME. The fragment needs an arguments Bundle, because the start-time
 * dialog is seeded from its JourFixe long.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.MobileApplicationContext.eMode;
import com.brivazo.wear.fragments.Dialog.EditerTemps;
import com.brivazo.wear.ui.StdFragment;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DetailAlerteJour extends StdFragment
{
    public MobileApplicationContext getmCtxt()
    {
    	return MobileApplicationContext.getInstance();
    }
  
	/**
	 * These request codes let onActivityResult tell which EditerTemps dialog is answering.
	 */
	private static int EDITER_HEURE_DEMARRAGE=555;
	private static int EDITER_DUREE_FIXE=777;
	private DatePicker datePicker;
	private Button cmdDureeFixe;
	private Button cmdChangerHeureDemarrageJournalier;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.detail_alerte_modif_jour, container, false);
		cmdDureeFixe = (Button) rootView.findViewById(R.id.cmdDureeFixe);
		cmdDureeFixe.setPaintFlags(cmdDureeFixe.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		cmdChangerHeureDemarrageJournalier = (Button) rootView.findViewById(R.id.cmdChangerHeureDemarrageJournalier);
		cmdChangerHeureDemarrageJournalier.setPaintFlags(cmdChangerHeureDemarrageJournalier.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
		// Calendar months are zero-based, as DatePicker expects, so year, month and day pass
		// through unchanged in both directions.
		datePicker.init(MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().get(Calendar.YEAR),
				MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().get(Calendar.MONTH),
				MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener()
				{
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						// Each change is written into the shared Calendar at once, with no confirm
						// step. Hour and minute are left untouched.
						MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().set(Calendar.YEAR,year);
						MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().set(Calendar.MONTH,monthOfYear);
						MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().set(Calendar.DAY_OF_MONTH,dayOfMonth);
					}
				});

		cmdChangerHeureDemarrageJournalier.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar heureDebut = Calendar.getInstance();
				// The initial time comes from the JourFixe argument rather than from alerteSVG.
				// onActivityResult refreshes that argument after each confirmed edit.
				heureDebut.setTimeInMillis(getArguments().getLong("JourFixe"));

				EditerTemps et = new EditerTemps();
				Bundle arg = new Bundle();
				// Hours and minutes are editable and seconds hidden, in 24-hour format, matching
				// the hour and minute that onActivityResult reads back.
				arg.putBoolean("visiblityHours", true);
				arg.putBoolean("visiblityMinutes", true);
				arg.putBoolean("visibilitySecondes", false);
				arg.putString("Title", DetailAlerteJour.this.getmCtxt().getString(R.string.HeureDeLAlerte));
				arg.putInt("Hour", heureDebut.get(Calendar.HOUR_OF_DAY));
				arg.putInt("Minute", heureDebut.get(Calendar.MINUTE));
				arg.putInt("Second", 0);
				arg.putBoolean("H24", true);
				et.setArguments(arg);
				// Because the dialog is not cancelable, the result only comes back through its own
				// answer.
				et.setCancelable(false);
				et.setTargetFragment(DetailAlerteJour.this, EDITER_HEURE_DEMARRAGE);
				et.show(getFragmentManager(), "EDITER_HEURE_DEMARRAGE");
			}
		}));
		
		// The duration is stored in seconds and shown as two-digit hours and minutes. For example,
		// 5400 gives hours 1 and minutes 30, displayed as "01:30"; any leftover seconds are not
		// shown.
		DecimalFormat df = new DecimalFormat("00");		
		int dureeFixe = MobileApplicationContext.getInstance().alerteSVG.getDelaiJourFixe();
		int hours = dureeFixe / 3600;
		int minutes = (dureeFixe % 3600) / 60;
		int seconds = dureeFixe % 60;
				
		cmdDureeFixe.setText(df.format(hours)+":"+df.format(minutes));
		cmdDureeFixe.setOnClickListener(OneTimeClickEventFilter.with(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// The value is read again at click time, so the dialog starts from the current
				// stored duration and not the one captured when the view was created.
				int dureeFixe = MobileApplicationContext.getInstance().alerteSVG.getDelaiJourFixe();
				int hours = dureeFixe / 3600;
				int minutes = (dureeFixe % 3600) / 60;
				int seconds = dureeFixe % 60;
				EditerTemps et = new EditerTemps();
				Bundle arg = new Bundle();
				arg.putBoolean("visiblityHours", true);
				arg.putBoolean("visiblityMinutes", true);
				arg.putBoolean("visibilitySecondes", false);
				arg.putString("Title", DetailAlerteJour.this.getmCtxt().getString(R.string.ChoisirDuree));
				arg.putInt("Hour", hours);
				arg.putInt("Minute", minutes);
				arg.putInt("Second", seconds);
				arg.putBoolean("H24", true);
				et.setArguments(arg);
				et.setCancelable(false);
				et.setTargetFragment(DetailAlerteJour.this, EDITER_DUREE_FIXE);
				et.show(getFragmentManager(), "EDITER_DUREE_FIXE");
			}
		}));

		InitialiserControles();

		return rootView;
	}

    public void InitialiserControles(  )
    {
		DecimalFormat df = new DecimalFormat("00");
		// Guards calls made before onCreateView has bound the button.
		if (cmdChangerHeureDemarrageJournalier != null)
		{
			cmdChangerHeureDemarrageJournalier.setText("" + df.format(MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().get(Calendar.HOUR_OF_DAY)) + ":" +
					df.format(MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().get(Calendar.MINUTE)));
			cmdChangerHeureDemarrageJournalier.invalidate();
		}
    }

	/**
	 * Only delegates to the superclass; labels are refreshed through onReactivate instead.
	 */
	@Override
    public void onResume()
    {
    	super.onResume();

    }

	@Override
	public void onReactivate()
	{
		InitialiserControles();
	}
   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    
    	if (requestCode == EDITER_HEURE_DEMARRAGE)
    	{
    		if (resultCode == Activity.RESULT_OK)
    		{
    			DecimalFormat df = new DecimalFormat("00");
    			// Missing extras default to 0, which would set the time to 00:00.
    			MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().set(Calendar.HOUR_OF_DAY,data.getIntExtra("CurrentHour", 0));
    			MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().set(Calendar.MINUTE,data.getIntExtra("CurrentMinute", 0));
    			cmdChangerHeureDemarrageJournalier.setText(""+df.format(MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().get(Calendar.HOUR_OF_DAY)) + ":" +
						df.format(MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().get(Calendar.MINUTE)));
    			cmdChangerHeureDemarrageJournalier.invalidate();
    			// Keeps the JourFixe argument in step, so the next start-time dialog opens at the
    			// newly chosen time.
    			getArguments().putLong("JourFixe", MobileApplicationContext.getInstance().alerteSVG.getDateJourFixe().getTimeInMillis());
    		}
    		else if (resultCode == Activity.RESULT_CANCELED)
    		{
    			getmCtxt().setMode(eMode.DETAIL_SEQUENCE_MODIF_ALARME);
    		}
    	}  					
    	else if (requestCode == EDITER_DUREE_FIXE)
    	{
    		if (resultCode == Activity.RESULT_OK)
    		{
    			DecimalFormat df = new DecimalFormat("00");
    			// Hours and minutes are converted back to seconds: 2 h 15 min gives 7200 + 900 =
    			// 8100. Seconds are dropped, so the stored value is always a whole number of
    			// minutes.
    			MobileApplicationContext.getInstance().alerteSVG.setDelaiJourFixe(((data.getIntExtra("CurrentHour", 0)*3600)+(data.getIntExtra("CurrentMinute", 0)*60)));
    			cmdDureeFixe.setText(df.format(data.getIntExtra("CurrentHour", 0))+":"+df.format(data.getIntExtra("CurrentMinute", 0)));
    			cmdDureeFixe.invalidate();
    		}
    		else if (resultCode == Activity.RESULT_CANCELED)
    		{
    			// Any other result code, in either branch, leaves both the data and the mode
    			// unchanged.
    			getmCtxt().setMode(eMode.DETAIL_SEQUENCE_MODIF_ALARME);
    		}
    	}    		
    }   	
}
