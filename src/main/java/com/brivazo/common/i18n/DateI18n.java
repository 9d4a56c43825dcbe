package com.brivazo.common.i18n;

import android.content.Context;

import com.application.taf.wear.commun.R;

import java.util.Calendar;

/**
 * Classe qui contient des méthodes qui permette de traduire des date en string i18n
 */
public class DateI18n
{
	private static Context context;
	
	/**
	 * Must run before either lookup; otherwise the context is null and the lookup throws. The
	 * context is kept for the life of the process.
	 */
	public static void init(Context androidContext)
	{
		context = androidContext;
	}
	
	/**
	 * Permet de traduire un jour de la semaine Java en sa version long localisé i18n
	 */
	public static String getLongDayOfWeek(int jourSemaine)
	{
		String str = null;

		switch (jourSemaine)
		{
			case Calendar.MONDAY:
				str = DateI18n.context.getString(R.string.Lundi);
				break;
			case Calendar.TUESDAY:
				str = DateI18n.context.getString(R.string.Mardi);
				break;
			case Calendar.WEDNESDAY:
				str = DateI18n.context.getString(R.string.Mercredi);
				break;
			case Calendar.THURSDAY:
				str = DateI18n.context.getString(R.string.Jeudi);
				break;
			case Calendar.FRIDAY:
				str = DateI18n.context.getString(R.string.Vendredi);
				break;
			case Calendar.SATURDAY:
				str = DateI18n.context.getString(R.string.Samedi);
				break;
			case Calendar.SUNDAY:
				str = DateI18n.context.getString(R.string.Dimanche);
				break;
		}

		return str;
	}

	/**
	 * Permet de traduire un jour de la semaine Java en sa version short localisé i18n,
	 * ou renvoie def si le jour est inconnu
	 */
	public static String getShortDayOfWeek(int jourSemaine, String def)
	{
		String str = def;

		switch (jourSemaine)
		{
			case Calendar.MONDAY:
				str = DateI18n.context.getString(R.string.Lundi);
				break;
			case Calendar.TUESDAY:
				str = DateI18n.context.getString(R.string.Mardi);
				break;
			case Calendar.WEDNESDAY:
				str = DateI18n.context.getString(R.string.Mercredi);
				break;
			case Calendar.THURSDAY:
				str = DateI18n.context.getString(R.string.Jeudi);
				break;
			case Calendar.FRIDAY:
				str = DateI18n.context.getString(R.string.Vendredi);
				break;
			case Calendar.SATURDAY:
				str = DateI18n.context.getString(R.string.Samedi);
				break;
			case Calendar.SUNDAY:
				str = DateI18n.context.getString(R.string.Dimanche);
				break;
		}

		return str;
	}
}
