/*
 * Checks how the application reacts to system broadcasts. After a time change, the running planner
 * is replaced by a freshly loaded one that includes an alert saved after startup. After a locale
 * change, only the presence notification remains, reposted with the next alert's title. The static
 * alerte helper builds a "WeekScheduler" alert for a given sequence.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.Planificateur;
import com.brivazo.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RecepteursTest {

    @Test
    public void changementHeureEtDeLangue() {
        MobileApplicationContext app = Fixture.app();
        Profil p = Fixture.profil("Léa");
        app.setMode(MobileApplicationContext.eMode.ACCUEL);
        app.Charger();
        Planificateur avant = app.getPlanificateur();
        assertTrue(avant.isRunning());
        Sequence s = Fixture.sequence("Brossage des dents", "");
        // The alert is written straight to the database, so the current planner does not know it;
        // only a reload triggered by the broadcast can make it appear there.
        Alerte.Enregistrer(app.getBdd(), alerte(s), p);

        // L'heure du téléphone change : le planning est rechargé avec l'alerte ajoutée
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Fixture.idle();
        // A different planner instance shows the broadcast rebuilt the planner rather than
        // updating the old one, and the mode set before the broadcast must survive it.
        assertNotSame(avant, app.getPlanificateur());
        assertTrue(app.getPlanificateur().isRunning());
        assertEquals("Brossage des dents", app.getPlanificateur().getAlertes().get(0).getSequence().get_Titre());
        assertEquals(MobileApplicationContext.eMode.ACCUEL, app.getMode());

        // La langue change : la notification de présence est reposée, les autres sont retirées
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 stands for any other posted notification; after the locale broadcast it
        // must be gone, leaving only id -1.
        nm.notify(7, new Notification.Builder(app, "channel-01").setSmallIcon(R.drawable.mylogo).build());
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Fixture.idle();
        assertEquals(1, shadowOf(nm).getActiveNotifications().length);
        assertEquals(-1, shadowOf(nm).getActiveNotifications()[0].getId());
        Notification presence = shadowOf(nm).getNotification(-1);
        assertEquals(app.getString(R.string.ProchaineAlerte), presence.extras.getString(Notification.EXTRA_TITLE));
        // The presence text ends with " - " followed by the title of the sequence attached to the
        // saved alert.
        assertTrue(presence.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" - Brossage des dents"));
    }

    /**
     * Uses the current time for both calendar arguments and a random GUID, then attaches s so the
     * planner can report the sequence title.
     */
    static Alerte alerte(Sequence s) {
        Alerte a = new Alerte(null, Calendar.getInstance(), true, true, true, true, true, true, true, "", true, true, 60, 0,
                java.util.UUID.randomUUID().toString(), "WeekScheduler", Calendar.getInstance(), 0, true, 0);
        a.setSequence(s);
        return a;
    }
}
