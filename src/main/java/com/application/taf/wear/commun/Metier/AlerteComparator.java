/*
 * Orders Alerte objects by occurrence date, earliest first. For the WeekScheduler type the date is
 * computed relative to the Calendar given at construction; for every other type the fixed-day date
 * is used.
 */
package com.application.taf.wear.commun.Metier;

import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Alerte;

import java.util.Calendar;
import java.util.Comparator;

public class AlerteComparator implements Comparator<Alerte> {
    BddSqlite bddSqlite;
    Calendar calendar;

    public AlerteComparator(Calendar calendar, BddSqlite bddSqlite) {
        this.calendar = calendar;
        this.bddSqlite = bddSqlite;
    }

    @Override
    public int compare(Alerte alerte1, Alerte alerte2) {

        Calendar dateOccurence1 = null;
        Calendar dateOccurence2 = null;

        if (alerte1.getTypeOccurence().equals("WeekScheduler")) {

            dateOccurence1 = alerte1.getDate(alerte1.getDateOccParRapportAUnJour(calendar));

        } else {

            dateOccurence1 = alerte1.getDateJourFixe();

        }

        if (alerte2.getTypeOccurence().equals("WeekScheduler")) {

            dateOccurence2 = alerte2.getDate(alerte2.getDateOccParRapportAUnJour(calendar));

        } else {

            dateOccurence2 = alerte2.getDateJourFixe();

        }

        // Explicit comparison of the long millisecond values returns -1, 0 or 1 without narrowing
        // a long difference to int.
        if (dateOccurence1.getTimeInMillis() < dateOccurence2.getTimeInMillis())
            return -1;

        if (dateOccurence1.getTimeInMillis() > dateOccurence2.getTimeInMillis())
            return 1;

        return 0;

    }
}
