/*
 * Handles each alarm fired by SystemAlarmManager. When the intent carries sequence extras, it
 * relays them as a local broadcast flagged either as a due sequence or as a wake-up. It then asks
 * the application's Planificateur for the next occurrence after now and arms the next alarm, so
 * each alarm schedules its successor. The application context must implement InterfaceContext, and
 * SystemAlarmManager must already be initialised, because rescheduling goes through its static
 * start.
 */
package com.brivazo.common.systeme;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.Planificateur;
import com.application.taf.wear.commun.utils.DateUtils;
import com.brivazo.common.InterfaceContext;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemAlarmReceiver extends WakefulBroadcastReceiver {

    private final Logger LOGGER = LoggerFactory.getLogger(SystemAlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOGGER.trace("Enter onReceive");

        Calendar maintenant = Calendar.getInstance();
        long moment;
        int codeSequence;


        // Intents from startNow carry no extras, so this is false and only the rescheduling below
        // runs; the ending extra is not required and defaults to false.
        Boolean AvecSequence = (intent.hasExtra(SystemAlarmManager.KEY_WHEN)
                && intent.hasExtra(SystemAlarmManager.KEY_SEQUENCE_ID)
                && intent.hasExtra(SystemAlarmManager.KEY_ALERTE_ID)
                && intent.hasExtra(SystemAlarmManager.KEY_WAKEUP));
        if (AvecSequence) {
            moment=intent.getLongExtra(SystemAlarmManager.KEY_WHEN,0);
            codeSequence=intent.getIntExtra(SystemAlarmManager.KEY_SEQUENCE_ID,-1);;
            int alerteID = intent.getIntExtra(SystemAlarmManager.KEY_ALERTE_ID,-1);
            boolean wakeUp = intent.getBooleanExtra(SystemAlarmManager.KEY_WAKEUP,true);
            boolean ending = intent.getBooleanExtra(SystemAlarmManager.KEY_ENDING_DELAI, false);

            //Mise en alarme sur une sequence
            if (maintenant.getTimeInMillis() >= moment-5000 && !wakeUp) {
                // Taken for a non-wake-up alarm firing no earlier than 5000 ms before its moment;
                // for a moment of 12:00:00.000, any now from 11:59:55.000 on qualifies.
                Log.d("SystemAlarm","Planifier Pour Le "
                        + DateUtils.get().formatDateTime(moment) + ", CodeSequence " + codeSequence);
                LOGGER.trace("Planifier Pour Le {}, CodeSequence {}",
                        DateUtils.get().formatDateTime(moment), codeSequence);
                //Prevenir les services alerte et utilisation etc....
                Intent broadMsgIntent = new Intent("com.brivazo.systemalarmmanager.broadcast");
                broadMsgIntent.putExtra("sequenceId", codeSequence);
                broadMsgIntent.putExtra("scheduledOn", moment);
                broadMsgIntent.putExtra("alerteID", alerteID);
                broadMsgIntent.putExtra("wakeUp", false);
                broadMsgIntent.putExtra("ending", ending);
                LOGGER.trace("Broadcast " + broadMsgIntent.getAction());
                // LocalBroadcastManager delivers only to receivers registered inside this process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadMsgIntent);
            }
            else {
                // Wake-up alarms, and non-wake-up alarms firing more than 5 s early, are relayed
                // with wakeUp true, with no scheduledOn and no ending extras.
                LOGGER.trace("WAKE UP périperique");
                Intent broadMsgIntent = new Intent("com.brivazo.systemalarmmanager.broadcast");
                broadMsgIntent.putExtra("wakeUp", true);
                broadMsgIntent.putExtra("sequenceId", codeSequence);
                broadMsgIntent.putExtra("alerteID",alerteID);
                LOGGER.trace("Broadcast " + broadMsgIntent.getAction());
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadMsgIntent);
            }
        }
        // The cast throws ClassCastException if the application class does not implement
        // InterfaceContext.
        Planificateur planificateur = ((InterfaceContext)context.getApplicationContext()).getPlanificateur();
        if (planificateur != null) {
            // The search uses the time captured on entry, not a fresh clock reading.
            Planificateur.Occurence prochaineOccurence = planificateur.chercherOccurence(maintenant);
            if (prochaineOccurence != null) {
                LOGGER.warn("Next occurence {} " + prochaineOccurence.getAlerte().getSequence().get_Titre());
                //5 min en ms
                if (prochaineOccurence.getDate().getTimeInMillis()-300000>maintenant.getTimeInMillis()){
                    LOGGER.warn("Try to wake up 5 min before");
                    SystemAlarmManager.start(
                            prochaineOccurence.getDate().getTimeInMillis()-300000, prochaineOccurence.getAlerte().getSequence().get_Code(), prochaineOccurence.getAlerte().getId(), true, false);
                }
                else {
                    LOGGER.warn("Alarm will be programm with the good alarm to wake");
                    // endingDelai false uses the regular request code, so this replaces the
                    // pending wake-up alarm.
                    SystemAlarmManager.start(
                            prochaineOccurence.getDate().getTimeInMillis(), prochaineOccurence.getAlerte().getSequence().get_Code(), prochaineOccurence.getAlerte().getId(), false, false);
                    Alerte alerte=prochaineOccurence.getAlerte();
                    // Delays are seconds added to the occurrence in ms. With a delay of 120 s and
                    // an occurrence at 10:00, an ending alarm goes off at 10:02; endingDelai is
                    // true, so it uses the other request code and coexists with the 10:00 alarm.
                    if ((alerte.getDelai() >= 60 && alerte.getTypeOccurence().equals("WeekScheduler"))) {
                        SystemAlarmManager.start(
                                prochaineOccurence.getDate().getTimeInMillis() + (prochaineOccurence.getAlerte().getDelai() * 1000), prochaineOccurence.getAlerte().getSequence().get_Code(), prochaineOccurence.getAlerte().getId(), false, (prochaineOccurence.getAlerte().getDelai() > 0));
                    } else {
                        // The same ending alarm for SimpleDateScheduler alerts, using
                        // getDelaiJourFixe and again needing at least 60 s.
                        if ((alerte.getDelaiJourFixe()>=60) && alerte.getTypeOccurence().equals("SimpleDateScheduler")) {
                            SystemAlarmManager.start(
                                    prochaineOccurence.getDate().getTimeInMillis() + (prochaineOccurence.getAlerte().getDelaiJourFixe() * 1000), prochaineOccurence.getAlerte().getSequence().get_Code(), prochaineOccurence.getAlerte().getId(), false, (prochaineOccurence.getAlerte().getDelaiJourFixe() > 0));
                        }
                    }
                }
            } else {
                LOGGER.warn("No occurence founded");
            }
        }
        else {
            LOGGER.warn("Planificateur not instanced");
        }
        LOGGER.trace("Exit onReceive");
    }
}
