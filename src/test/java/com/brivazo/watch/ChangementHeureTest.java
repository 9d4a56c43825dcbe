/*
 * Checks that a time-zone change broadcast stops the current planner and builds a new one from the
 * database. The test first saves a second alert for tomorrow. After ACTION_TIMEZONE_CHANGED it
 * expects the old planner to be stopped, a different planner in place, and both alerts loaded.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;

import android.content.Intent;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.Planificateur;

import org.junit.Test;

import java.util.Calendar;

public class ChangementHeureTest extends MontreTest {
    @Test
    public void changementDHeureRechargeLePlanning() {
        Sequence sequence = profil();
        Planificateur avant = app.getPlanificateur();
        Calendar demain = Calendar.getInstance();
        demain.add(Calendar.DAY_OF_MONTH, 1);
        // Dated one day ahead and tied to the profile's sequence, then saved for the default
        // profile, so only a reload can pick it up.
        Alerte nouvelle = new Alerte(null, demain, true, true, true, true, true, true, true, "Rappel", true, false, 0, 1, "guid-alerte2",
                "SimpleDateScheduler", demain, 0, true, 0);
        nouvelle.setSequence(sequence);
        app.getBdd().EnregistrerAlerte(nouvelle, app.profilParDefault());

        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertFalse(avant.isRunning());
        assertNotSame(avant, app.getPlanificateur());
        // Two alerts: the one from the profile plus the one saved above.
        assertEquals(2, app.getPlanificateur().getAlertes().size());
    }
}
