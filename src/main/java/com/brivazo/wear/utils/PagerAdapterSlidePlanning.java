/*
 * Feeds a pager with week-planning fragments over a practically endless range of positions,
 * caching each PlanningJour by position until destroyItem drops it. A new page starts at midnight
 * on the Monday of DateInitialisation's week and opens on day NumJOur. A fragment's listener can
 * move it to the week of a one-off alert or of today. ReInitialiser then reloads that page and
 * gives the neighbouring positions the previous and next Mondays.
 */
package com.brivazo.wear.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.wear.fragments.PlanningJour;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class PagerAdapterSlidePlanning extends FragmentStatePagerAdapter {
	
	/**
	 * Keyed by pager position; getItem fills missing entries, including neighbours it creates for
	 * ReInitialiser, and destroyItem removes them.
	 */
	HashMap<Integer, PlanningJour> planningJours = new HashMap<>();

	// DateInitaialisation indique le premier jour qui sera affiché
	private Calendar DateInitialisation;
	private Integer NumJOur;
	public Calendar getDate(){
		return DateInitialisation;
	}

	public Integer getNumJOur() {
		return NumJOur;
	}

	/**
	 * The calendar is kept by reference; getItem clones it before changing any fields.
	 */
	public PagerAdapterSlidePlanning(FragmentManager fm,Calendar dateinitailisation,Integer numjour) {
		super(fm);
		DateInitialisation = dateinitailisation; 
		NumJOur=numjour ;
	}

	//Renvoie un fragment de planning affichant une semaine à partir de la date passé en param
	private PlanningJour newWeekSchedule(Calendar firstDay, int dayNumber) {
		// The week start goes in twice: as arguments (FirstDay in milliseconds, plus DayNumber)
		// and through setDatePremierJourSemaine. The listener below closes over this fragment.
		final PlanningJour planningJour = new PlanningJour();
		Bundle args = new Bundle();
		Log.d(">>>>", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(firstDay.getTime()));
		args.putLong("FirstDay", firstDay.getTimeInMillis());
		args.putInt("DayNumber", dayNumber);

		planningJour.setArguments(args);
		planningJour.setDatePremierJourSemaine(firstDay);
		planningJour.setOnDialogResultListener(new PlanningJour.surRetourListener() {
			@Override
			public void Rafraichir() {
				ChargerSurChangementProfil(planningJour);
			}

			// Only alerts of type SimpleDateScheduler reposition the page; other alert types leave
			// it unchanged.
			@Override
			public void SePositionner(Alerte alerte) {


				// Si l'alarme n'est pas périodique''
				if (alerte.getTypeOccurence().equals("SimpleDateScheduler")) {
					// Recherche du premier jour de la semaine
					Calendar c = (Calendar)alerte.getDateJourFixe().clone();
					// Steps back one day at a time until Monday: three steps from a Thursday, six
					// from a Sunday, none from a Monday.
					while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
						c.add(Calendar.DATE, -1);
					}
					planningJour.setDatePremierJourSemaine(c);
					// The alert's own DAY_OF_WEEK value, from Sunday 1 to Saturday 7, selects the
					// day shown within the new week.
					planningJour.ChargerJournee(alerte.getDateJourFixe().get(Calendar.DAY_OF_WEEK));
					reInitialiserPage(planningJour);
				}


			}


			@Override
			public void RevenirAAujourdhui() {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);

				// Read before c is rewound, so the page opens on today's weekday rather than on
				// Monday.
				int numJour = c.get(Calendar.DAY_OF_WEEK);

				while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
					c.add(Calendar.DATE, -1);
				}

				planningJour.setDatePremierJourSemaine(c);
				planningJour.ChargerJournee(numJour);
				reInitialiserPage(planningJour);
			}
		});
		return planningJour;
	}

	//PlanningJour ----------------------------------------------------------------------------------
	@Override
	public Fragment getItem(int i) {

		// A cached page is returned unchanged, so a position keeps whatever week was last given to
		// it.
		if(planningJours.containsKey(i)){
			return (PlanningJour)planningJours.get(i);
		}else {
			// Every uncached position starts from the same week, that of DateInitialisation; only
			// ReInitialiser moves neighbours by seven days.
			Calendar c = (Calendar)this.DateInitialisation.clone();

			//Nettoyage de la date car on ne considère que le jour
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			//ajuster la date pour se caler sur le début de semaine (lundi de la semaine)

			c.get(Calendar.DAY_OF_WEEK);

			while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
				c.add(Calendar.DATE, -1);
			}
			Log.d("First day", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(c.getTime()));

			PlanningJour jour = newWeekSchedule(c, this.NumJOur);
			planningJours.put(i, jour);
			return jour;
		}
	}

	/**
	 * The page reloads its current day. Position - 1 gets the Monday seven days earlier and
	 * position + 1 the Monday seven days later, both on day 2, which is Calendar.MONDAY.
	 */
	public void ReInitialiser(int position) {
		PlanningJour planningJoursEnCours = (PlanningJour)getItem(position);

		// Nothing happens when the page has no week start yet.
		if (planningJoursEnCours.getDatePremierJourSemaine() != null) {
			Log.d("ReInitialiser", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(planningJoursEnCours.getDatePremierJourSemaine().getTime()));

			Calendar datePremierJourSemaineEnCours = planningJoursEnCours.getDatePremierJourSemaine();

			Calendar datePremierJourSemaineSuivant = (Calendar) datePremierJourSemaineEnCours.clone();
			Calendar datePremierJourSemainePrecedent = (Calendar) datePremierJourSemaineEnCours.clone();

			datePremierJourSemainePrecedent.add(Calendar.DATE,-7);
			datePremierJourSemaineSuivant.add(Calendar.DATE,7);

			new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(datePremierJourSemainePrecedent.getTime());

			new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(datePremierJourSemainePrecedent.getTime());
			new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(datePremierJourSemaineSuivant.getTime());


			planningJoursEnCours.ChargerJournee(planningJoursEnCours.getNumeroJourEncours());
			int numeroSemaineCourante = position;

			int numeroSemaineSuivante = numeroSemaineCourante + 1;
			int numeroSemaineprecedente = numeroSemaineCourante - 1;


			//Chargement déja effouctué alors on affiche directement les données
			if (numeroSemaineprecedente >= 0) {
				PlanningJour planningJourSemaineprecedente = (PlanningJour)getItem(numeroSemaineprecedente);
				// An attached fragment is reloaded at once; a detached one only receives new
				// FirstDay and DayNumber arguments instead.
				if (planningJourSemaineprecedente.isAdded()) {
					planningJourSemaineprecedente.setDatePremierJourSemaine(datePremierJourSemainePrecedent);
					planningJourSemaineprecedente.ChargerJournee(2);
				}else
				{
					Bundle args = new Bundle();
					args.putLong("FirstDay", datePremierJourSemainePrecedent.getTimeInMillis());
					args.putInt("DayNumber", 2);
					planningJourSemaineprecedente.setArguments(args);

				}
			}
			if (numeroSemaineSuivante <= Integer.MAX_VALUE) {
				PlanningJour planningJourSemaineSuivante = (PlanningJour )getItem(numeroSemaineSuivante);
				if (planningJourSemaineSuivante.isAdded()) {
						planningJourSemaineSuivante.setDatePremierJourSemaine(datePremierJourSemaineSuivant);
						planningJourSemaineSuivante.ChargerJournee(2);
				}else
				{
					Bundle args = new Bundle();
					args.putLong("FirstDay", datePremierJourSemaineSuivant.getTimeInMillis());
					args.putInt("DayNumber", 2);
					planningJourSemaineSuivante.setArguments(args);

				}
			}
		}
	}

	// Réinitialise à partir de la position réelle de la page dans le cache
	private void reInitialiserPage(PlanningJour planningJour) {
		// Looks up the page's position by identity; a fragment that is no longer cached is left
		// unchanged.
		for (Integer position : planningJours.keySet()) {
			if (planningJours.get(position) == planningJour) {
				ReInitialiser(position);
				return;
			}
		}
	}

	// gestion en cas de changement de profil

	public void ChargerSurChangementProfil(PlanningJour pCalendarNoSwipe) {

		if (pCalendarNoSwipe.getDatePremierJourSemaine() != null) {
			Calendar datePremierJourSemaineEnCours = (Calendar) pCalendarNoSwipe.getDatePremierJourSemaine().clone();
			Calendar datePremierJourSemaineSuivant = (Calendar) pCalendarNoSwipe.getDatePremierJourSemaine().clone();
			Calendar datePremierJourSemainePrecedent = (Calendar) pCalendarNoSwipe.getDatePremierJourSemaine().clone();
			datePremierJourSemainePrecedent.add(Calendar.DATE,-7);
			datePremierJourSemaineSuivant.add(Calendar.DATE,7);
		}
	}


	/**
	 * Once the entry is dropped, a later visit to this position builds a fresh page from
	 * DateInitialisation's week.
	 */
	@Override public void destroyItem(ViewGroup container, int position, Object object) {
		planningJours.remove(position);
		super.destroyItem(container,position, object);
	}


	
	@Override
	public int getCount() {

		// Integer.MAX_VALUE pages means swiping practically never reaches an end.
		return Integer.MAX_VALUE;
	}


	@Override
	public Parcelable saveState() {
	    // Returning null means the adapter saves no fragment states.
	    return null;
	  }

}
