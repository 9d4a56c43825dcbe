/*
 * Tests how SystemAlarmReceiver and SystemAlarmManager arm AlarmManager alarms for the planner's
 * next alert and relay due alarms as local broadcasts. setUp clears the manager singleton,
 * initializes it again with this receiver, and records every relayed intent. Tests call onReceive
 * directly, often with the intent read back from an armed PendingIntent. They then idle the main
 * looper, where local broadcasts are delivered, before checking what was relayed.
 */
package com.brivazo.common.systeme;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.Planificateur;
import com.brivazo.common.ContexteAppli;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class SystemAlarmReceiverTest {
    private ContexteAppli app;
    private ShadowAlarmManager alarmes;
    private final List<Intent> relayes = new ArrayList<>();
    private final SystemAlarmReceiver recepteur = new SystemAlarmReceiver();

    @Before
    public void setUp() {
        app = ContexteAppli.get();
        alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Clears the instance left by an earlier test so initWith binds to this test's
        // application.
        ReflectionHelpers.setStaticField(SystemAlarmManager.class, "instance", null);
        SystemAlarmManager.initWith(app, SystemAlarmReceiver.class);
        // Collects every intent sent on the manager's local broadcast action, in the order
        // delivered.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { relayes.add(intent); }
        }, new IntentFilter("com.brivazo.systemalarmmanager.broadcast"));
    }

    /** Planifie une alerte quotidienne (séquence 12, alerte 5) dans minutes, avec ce délai en secondes. */
    private long planifierDans(int minutes, int delai) throws Exception {
        // The alert keeps only hour and minute, and the time may roll over to the next day, so the
        // expected instant is taken from the planner, not from this calendar.
        Calendar heure = Calendar.getInstance();
        heure.add(Calendar.MINUTE, minutes);
        Sequence s = new Sequence(12, "Matin", "", null, null, null, null, null, 1, "g", null, 1, "", 0);
        Alerte a = ContexteAppli.alerte(s, heure.get(Calendar.HOUR_OF_DAY), heure.get(Calendar.MINUTE), delai);
        a.setId(5);
        // The planner holds this single alert, so it is always the next event.
        app.planificateur = new Planificateur(new ArrayList<>(Arrays.asList(a)), true);
        return app.planificateur.prochainEvenementADeclanche().getDate().getTimeInMillis();
    }

    /**
     * Reads back the intent stored in an armed PendingIntent, so it can be delivered by hand.
     */
    private Intent intentArme(ShadowAlarmManager.ScheduledAlarm alarme) {
        return shadowOf(alarme.operation).getSavedIntent();
    }

    /**
     * A due-alarm intent for sequence 12 and alert 5, stamped now, that is neither a wake-up nor
     * the end of a delay.
     */
    private Intent echeance() {
        return new Intent().putExtra(SystemAlarmManager.KEY_WHEN, System.currentTimeMillis())
                .putExtra(SystemAlarmManager.KEY_SEQUENCE_ID, 12).putExtra(SystemAlarmManager.KEY_ALERTE_ID, 5)
                .putExtra(SystemAlarmManager.KEY_WAKEUP, false).putExtra(SystemAlarmManager.KEY_ENDING_DELAI, false);
    }

    @Test
    public void laProchaineAlerteEstArmeeEtSonAlarmeRelayeeAvecSequenceEtAlerte() throws Exception {
        // Three hours ahead is well past the five-minute lead, so a separate wake-up is expected.
        long occurrence = planifierDans(180, 0);
        SystemAlarmManager.startNow();
        recepteur.onReceive(app, intentArme(alarmes.getNextScheduledAlarm()));
        shadowOf(getMainLooper()).idle();
        // The first armed alarm is not relayed; delivering it only arms the next alarm.
        assertTrue(relayes.isEmpty());

        ShadowAlarmManager.ScheduledAlarm reveil = alarmes.getNextScheduledAlarm();
        // The wake-up is armed 300000 ms (5 min) early; for an occurrence at 15:00 it fires at
        // 14:55.
        assertEquals(occurrence - 300000, reveil.getTriggerAtMs());
        Intent i = intentArme(reveil);
        assertTrue(i.getBooleanExtra(SystemAlarmManager.KEY_WAKEUP, false));
        recepteur.onReceive(app, i);
        recepteur.onReceive(app, echeance());
        shadowOf(getMainLooper()).idle();

        // Two relays, in order: the wake-up and then the due alarm.
        assertEquals(2, relayes.size());
        assertTrue(relayes.get(0).getBooleanExtra("wakeUp", false));
        for (Intent r : relayes) {
            assertEquals(12, r.getIntExtra("sequenceId", -1));
            assertEquals(5, r.getIntExtra("alerteID", -1));
        }
        assertFalse(relayes.get(1).getBooleanExtra("wakeUp", true));
        // Only the due alarm carries the scheduled time; both keep sequence 12 and alert 5.
        assertTrue(relayes.get(1).hasExtra("scheduledOn"));
    }

    @Test
    public void aMoinsDe5MinutesLAlarmeEstArmeeALHeureAvecLaFinDuDelai() throws Exception {
        // Two minutes ahead is inside the five-minute lead, with a 120 s delay.
        long occurrence = planifierDans(2, 120);
        // Even an intent with no extras makes the receiver arm alarms from the planner.
        recepteur.onReceive(app, new Intent());

        List<ShadowAlarmManager.ScheduledAlarm> armees = alarmes.getScheduledAlarms();
        assertEquals(2, armees.size());
        for (ShadowAlarmManager.ScheduledAlarm alarme : armees) {
            Intent i = intentArme(alarme);
            boolean fin = i.getBooleanExtra(SystemAlarmManager.KEY_ENDING_DELAI, false);
            // The delay-end alarm fires 120 s × 1000 = 120000 ms after the occurrence; the other
            // fires at the occurrence itself, with no earlier wake-up.
            assertEquals(occurrence + (fin ? 120000 : 0), alarme.getTriggerAtMs());
            // Each alarm uses its own fixed request code, so the second PendingIntent does not
            // replace the first.
            assertEquals(fin ? 0x127 : 0xB55, shadowOf(alarme.operation).getRequestCode());
            assertFalse(i.getBooleanExtra(SystemAlarmManager.KEY_WAKEUP, true));
        }
        assertNotEquals(armees.get(0).operation, armees.get(1).operation);

        // stop enlève les deux
        SystemAlarmManager.stop();
        // stop() cancels both alarms, not just the last one armed.
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }

    @Test
    public void sansPlanificateurRienNEstArmeEtUneAlarmeIncompleteNEstPasRelayee() {
        app.planificateur = null;
        Intent incomplete = echeance();
        incomplete.removeExtra(SystemAlarmManager.KEY_ALERTE_ID);
        // Without the alert id the alarm is dropped, even though every other extra is present.
        recepteur.onReceive(app, incomplete);
        shadowOf(getMainLooper()).idle();
        assertTrue(relayes.isEmpty());

        recepteur.onReceive(app, echeance());
        shadowOf(getMainLooper()).idle();
        // A complete alarm is relayed even when there is no planner, but nothing new gets armed.
        assertEquals(1, relayes.size());
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }
}
