/*
 * Checks the two mail paths against the fake sync server provided by AvecServeur. Declining a
 * visual event must produce a cancellation mail and a history record for the sequence, and the
 * error screen's send button must deliver a crash report. Each test drives the UI, polls with
 * attendre until the server-side lists fill, then asserts on their first entries, so a run that
 * sends extra items still passes as long as the first ones match.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.demo.R;
import com.brivazo.server.SyncServer;
import com.brivazo.wear.activities.ActivityError;
import com.brivazo.wear.activities.EvenementVisuel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HistoriqueEtCourrielsTest extends AvecServeur {

    @Test
    @SuppressWarnings("unchecked")
    public void unReportEnvoieLeCourrielDAnnulationPuisLHistoriqueALaFinDeLaSequence() throws Exception {
        SyncServer.Profil web = compteLea();
        profilLie("lea", "secret");
        Sequence sequence = app.getSequences().values().iterator().next();
        // Opening the event only starts an activity intent; the next started intent is replayed
        // into a real EvenementVisuel controller so its buttons can be clicked.
        app.OuvrirEvenementVisuel(1, "08:00", sequence, null, null, false, false, true);
        ActivityController<EvenementVisuel> ecran = Robolectric.buildActivity(EvenementVisuel.class, shadowOf(app).getNextStartedActivity()).setup();
        ecran.get().findViewById(R.id.cmdNon).performClick();
        assertTrue(ecran.get().isFinishing());
        // The screen is taken through pause and stop, as a closing screen would be, before the
        // wait for server results.
        ecran.pause().stop();
        attendre(() -> !web.historiques.isEmpty() && !SyncServer.courriels.isEmpty());
        Map<String, Object> historique = (Map<String, Object>) web.historiques.get(0);
        assertEquals("seq-dents", historique.get("GuidSequence"));
        assertEquals("telephone-1", historique.get("IDMateriel"));
        assertEquals(0L, historique.get("Etat"));
        Map<String, String> courriel = SyncServer.courriels.get(0);
        assertEquals("parent@mail.example", courriel.get("email"));
        assertEquals("Se brosser les dents", courriel.get("TitreSequence"));
        assertEquals("Léa", courriel.get("Profil"));
        // Beyond the server receiving data, the local HISTOALERTE table must reach zero rows.
        attendre(() -> sql("SELECT count(*) FROM HISTOALERTE").equals("0"));
    }

    @Test
    public void leRapportDePlantageArriveAuServeur() throws Exception {
        // The activity is built directly from an intent carrying the subject, body and recipient
        // extras, then its send button is clicked with no looper idling.
        Robolectric.buildActivity(ActivityError.class, new Intent(app, ActivityError.class).putExtra("Objet", "Erreur")
                .putExtra("Corps", "java.lang.IllegalStateException: panne").putExtra("Courriel", "erreur@mail.example")).setup()
                .get().findViewById(R.id.cmdEnvoyer).performClick();
        attendre(() -> !SyncServer.courriels.isEmpty());
        Map<String, String> courriel = SyncServer.courriels.get(0);
        assertEquals("erreur@mail.example", courriel.get("email"));
        assertEquals("Erreur", courriel.get("Objet"));
        // Only the end of Corps is checked, so any text the app puts before the error line is
        // accepted.
        assertTrue(courriel.get("Corps").endsWith("java.lang.IllegalStateException: panne"));
    }
}
