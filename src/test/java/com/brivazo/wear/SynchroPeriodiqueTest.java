/*
 * Drives the web synchronisation against a SyncServer whose request log, SyncServer.requetes, is
 * cleared before each trigger so assertions see only that round. The first test puts a newer
 * profile on the web side and fires the alarm receiver. It waits for the version-5 notice and the
 * token upload, then checks the request order, the local database, the loaded sequences and the
 * planning delay. A second alarm with nothing new must cause a single version check. The second
 * test sends push-style intents to the messaging service, one that asks for a sync and one that
 * reports a simulated GPS position.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.brivazo.common.synchronization.web.AlarmWebSynchronizationReceiver;
import com.brivazo.demo.R;
import com.brivazo.server.SyncServer;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.services.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SynchroPeriodiqueTest extends AvecServeur {

    /**
     * Matches the exact EXTRA_TEXT of every notification ever posted; String.valueOf turns a
     * notification without text into "null" rather than throwing.
     */
    private boolean notifie(String texte) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (texte.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        return false;
    }

    /**
     * The receiver is called directly, without AlarmManager, and the log is cleared first so each
     * round's requests can be compared as a whole.
     */
    private void alarme() {
        SyncServer.requetes.clear();
        new AlarmWebSynchronizationReceiver().onReceive(app, new Intent(app, AlarmWebSynchronizationReceiver.class));
    }

    @Test
    public void laVerificationTireUneVersionPlusRecenteEtLaisseUnProfilAJour() throws Exception {
        SyncServer.Profil web = compteLea();
        profilLie("lea", "secret");
        Robolectric.buildActivity(MyActivity.class).setup();
        // The quote swap and the new title make the web copy differ from the local one, so the
        // sync has something to pull.
        web.recevoir(PROFIL_WEB.replace('\'', '"').replace("Se brosser les dents", "Brosser ses dents"));
        alarme();
        // Waiting for both the notice and SetToken.php lets the whole chain finish before the log
        // is read.
        attendre(() -> notifie(app.getString(R.string.msgSynchro2) + " (5)") && SyncServer.requetes.contains("SetToken.php"));
        // Only the first three requests are pinned: two version checks, then one data download.
        assertEquals(Arrays.asList("GetIDSynchro.php", "GetIDSynchro.php", "GetData.php"), SyncServer.requetes.subList(0, 3));
        assertEquals("5", sql("SELECT UTL_VER FROM UTILISATEUR"));
        assertEquals("Brosser ses dents", sql("SELECT EVT_TITRE FROM EVTTYPE WHERE EVT_GUID = 'seq-dents'"));
        attendre(() -> "Brosser ses dents".equals(app.getSequences().values().iterator().next().get_Titre()));
        assertEquals(60000, app.getSharedPreferences("Picto", 0).getLong("TpsMajPlanning", 0));

        // The local version now equals the web one, so singletonList asserts that the whole log is
        // one version check and no download.
        alarme();
        attendre(() -> SyncServer.requetes.contains("GetIDSynchro.php"));
        assertEquals(Collections.singletonList("GetIDSynchro.php"), SyncServer.requetes);
        assertEquals("5", sql("SELECT UTL_VER FROM UTILISATEUR"));
    }

    @Test
    public void lesMessagesPushLancentLaVerificationEtEnvoientLaPosition() throws Exception {
        SyncServer.Profil web = compteLea();
        profilLie("lea", "secret");
        // The token must exist before Charger so that loading can send it to the server.
        String jeton = app.getAppInfo().getToken();
        assertNotNull(jeton);
        app.Charger();
        attendre(() -> SyncServer.jetonsFcm.containsKey("lea/telephone-1"));
        assertEquals(jeton, SyncServer.jetonsFcm.get("lea/telephone-1"));

        SyncServer.requetes.clear();
        // The repository version given here, 4, reappears in the notification text checked below.
        app.startService(new Intent(app, FirebaseMessagingService.class).putExtra("typeNotif", "MajProfil")
                .putExtra("IDProfil", "" + web.id).putExtra("repositoryVersion", "4"));
        attendre(() -> SyncServer.requetes.contains("GetIDSynchro.php"));
        assertTrue(notifie("Demande de Synchro (4)"));

        // Permission, an enabled provider and a simulated fix are all set before the push, so the
        // service can read a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(-15.79);
        position.setLongitude(2.35);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(position);
        app.startService(new Intent(app, FirebaseMessagingService.class).putExtra("typeNotif", "MajGPS").putExtra("IDProfil", "" + web.id));
        attendre(() -> !web.positions.isEmpty());
        // Each recorded position holds the device name, latitude and longitude as strings.
        assertArrayEquals(new String[]{"telephone-1", "-15.79", "2.35"}, web.positions.get(0));
        assertEquals("-15.79", app.getSharedPreferences("Picto", 0).getString("Latitude", null));
    }
}
