/*
 * Drives an alarm from end to end. A broadcast to SystemAlarmReceiver for the profile's sequence
 * posts a notification and starts EvenementVisuel, whose picture taps walk through the steps.
 * Choosing done records history state 1. Choosing later records state 0 and, with automatic
 * reminders on, queues a reminder that reopens the screen at the same step. A sequence whose image
 * file is missing must still notify. alarme() sends the due-alarm intent for the planner's first
 * alert and idles, so the receiver and what it starts have run before the checks.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.application.taf.wear.Evenement.EvenementVisuel;
import com.application.taf.wear.R;
import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.common.systeme.SystemAlarmManager;
import com.brivazo.common.systeme.SystemAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Calendar;

public class AlarmeTest extends MontreTest {

    /**
     * No delay-end extra is set and wake-up is false, so this is a plain due alarm for the first
     * alert.
     */
    private void alarme(Sequence sequence) {
        app.sendBroadcast(new Intent(app, SystemAlarmReceiver.class)
                .putExtra(SystemAlarmManager.KEY_WHEN, Calendar.getInstance().getTimeInMillis())
                .putExtra(SystemAlarmManager.KEY_SEQUENCE_ID, sequence.get_Code())
                .putExtra(SystemAlarmManager.KEY_ALERTE_ID, app.getPlanificateur().getAlertes().get(0).getId())
                .putExtra(SystemAlarmManager.KEY_WAKEUP, false));
        idle();
    }

    private static String texte(EvenementVisuel ecran, int id) {
        return ((TextView) ecran.findViewById(id)).getText().toString();
    }

    private static void toucher(EvenementVisuel ecran, int id) {
        ecran.findViewById(id).performClick();
    }

    /**
     * Counts history rows for the sequence with GUID "guid-sequence" in the given state;
     * try-with-resources closes the cursor.
     */
    private int historique(int etat) {
        try (Cursor c = app.getBdd().getReadableDatabase().rawQuery("SELECT 1 FROM HISTOALERTE WHERE SEQ_GUID = ? AND HAL_ETAT = ?",
                new String[]{"guid-sequence", Integer.toString(etat)})) {
            return c.getCount();
        }
    }

    @Test
    public void alarmeEtapesRecommencerTerminer() {
        Sequence sequence = profil();
        alarme(sequence);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Intent intent = demarree(EvenementVisuel.class);
        // The screen is told which sequence rang through its TypeEvt extra.
        assertEquals(sequence.get_Code(), intent.getIntExtra("TypeEvt", -1));

        ActivityController<EvenementVisuel> controleur = Robolectric.buildActivity(EvenementVisuel.class, intent).setup();
        // Lets a second of delayed work run before the screen's text is read.
        attendre(1000);
        EvenementVisuel ecran = controleur.get();
        assertTrue(app.isEvenementVisuelStatus());
        assertEquals("Brosser les dents", texte(ecran, R.id.txtInfoCompl));
        // The done button stays hidden until the last step is reached.
        assertEquals(View.GONE, ecran.findViewById(R.id.cmdOui).getVisibility());

        // an alarm while the screen is up only adds a notification
        alarme(sequence);
        // A second alarm while the screen is up starts no new screen and only adds a second
        // notification.
        assertNull(demarree(EvenementVisuel.class));
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        // the picture goes through the steps; the last one offers done and restart
        for (String etape : new String[]{"Ouvrir le tube", "Prendre la brosse", "Brosser"}) {
            // Each tap on the picture moves one step forward and shows that step's text.
            toucher(ecran, R.id.imgViewSequence);
            assertEquals(etape, texte(ecran, R.id.txtInfoCompl));
        }
        assertEquals(View.VISIBLE, ecran.findViewById(R.id.cmdOui).getVisibility());
        toucher(ecran, R.id.cmdRecommencer);
        // Restart goes back to the sequence title, so three more taps are needed to reach the last
        // step again.
        assertEquals("Brosser les dents", texte(ecran, R.id.txtInfoCompl));
        for (int i = 0; i < 3; i++)
            toucher(ecran, R.id.imgViewSequence);
        toucher(ecran, R.id.cmdOui);
        assertTrue(ecran.isFinishing());
        // Done finishes the screen and writes exactly one history row in state 1.
        assertEquals(1, historique(1));
        controleur.pause().stop().destroy();
        idle();
        assertFalse(app.isEvenementVisuelStatus());
        // Destroying the screen clears its status and removes one of the two notifications.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void uneSequenceSansSonImageSonneQuandMeme() {
        Sequence sequence = profil();
        // assertTrue makes sure the image file existed before the alarm rings without it.
        assertTrue(new File(sequence.getFullCheminImage()).delete());
        alarme(sequence);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void plusTardPuisRappelALEtape() {
        Sequence sequence = profil();
        // the first step deleted: the steps left keep their ids (1, 2) at positions 0 and 1
        app.getBdd().PictoSupprimer(sequence.get_Code(), 0);
        // Reloads so the sequence fetched below, keyed by its code as a string, no longer has the
        // deleted step.
        app.Charger();
        app.profilParDefault().setRappelAutomatique(true);
        alarme(app.getSequences().get(Integer.toString(sequence.get_Code())));
        ActivityController<EvenementVisuel> controleur = Robolectric.buildActivity(EvenementVisuel.class, demarree(EvenementVisuel.class)).setup();
        attendre(1000);
        EvenementVisuel ecran = controleur.get();
        toucher(ecran, R.id.imgViewSequence);
        toucher(ecran, R.id.imgViewSequence);
        // Two taps reach "Brosser", which is now at position 1 with id 2.
        assertEquals("Brosser", texte(ecran, R.id.txtInfoCompl));
        toucher(ecran, R.id.cmdNon);
        assertTrue(ecran.isFinishing());
        // Later finishes the screen with one history row in state 0 and one queued reminder.
        assertEquals(1, historique(0));
        controleur.pause().stop().destroy();
        assertEquals(1, app.getRappel().size());

        // five minutes later the reminder reopens the screen at that step
        app.getRappel().elements().nextElement().heureProchaineEnMilliseconde = 0;
        attendre(1000);
        assertTrue(app.getRappel().isEmpty());
        Intent rappel = demarree(EvenementVisuel.class);
        // The reminder screen is flagged Rappel, reopens at the "Brosser" step and shows the
        // reminder icon.
        assertTrue(rappel.getBooleanExtra("Rappel", false));
        EvenementVisuel ecranRappel = Robolectric.buildActivity(EvenementVisuel.class, rappel).setup().get();
        attendre(1000);
        assertEquals("Brosser", texte(ecranRappel, R.id.txtInfoCompl));
        assertEquals(View.VISIBLE, ecranRappel.findViewById(R.id.imgRappel).getVisibility());
    }
}
