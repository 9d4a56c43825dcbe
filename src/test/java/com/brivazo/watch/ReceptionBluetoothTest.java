/*
 * Replays on the watch a byte stream recorded by the phone-side tests, through Robolectric's
 * Bluetooth sockets, and checks what the watch stores and answers. A STATE_ON broadcast starts the
 * listening service, and its server socket is taken by reflection. Each connexion call feeds bytes
 * to a new client socket, waits for the sync screen to open and close, then returns the watch's
 * reply. The single test sends the full stream twice and then half of it, in that order, since
 * each step builds on the database left by the one before.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.application.taf.wear.ActivitySync;
import com.application.taf.wear.R;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.synchronization.bluetooth2.BluetoothServiceClient;
import com.brivazo.common.systeme.SystemAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The watch receives what the phone sent in com.brivazo.wear.EnvoiBluetoothTest (the phone's
 * tests run first and leave its stream in target/bluetooth); the radio is Robolectric's.
 */
public class ReceptionBluetoothTest extends MontreTest {
    /**
     * Written by the phone's tests; it is missing if they haven't run, which the test's first
     * assertion reports.
     */
    private static final File FLUX = new File("target/bluetooth/telephone-vers-montre.bin");
    private ActivitySync ecran;

    /**
     * Joins the first column of every row with commas, giving an empty string when no row matches.
     */
    private String sql(String requete) {
        try (Cursor c = app.getBdd().getReadableDatabase().rawQuery(requete, null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext())
                sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
            return sb.toString();
        }
    }

    /**
     * True when some scheduled alarm's PendingIntent targets SystemAlarmReceiver.
     */
    private boolean alarmeArmee() {
        for (ShadowAlarmManager.ScheduledAlarm alarme : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName().equals(SystemAlarmReceiver.class.getName()))
                return true;
        return false;
    }

    /** The phone connects and sends its stream, or its first bytes before the link breaks; returns what the watch answered. */
    private DataInputStream connexion(BluetoothServerSocket ecoute, int octets) throws Exception {
        BluetoothSocket socket = shadowOf(ecoute).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        Intent[] ouverture = new Intent[1];
        // jusqua runs the services the connection started until ActivitySync has been launched;
        // the array lets the lambda hand the intent out.
        jusqua(() -> (ouverture[0] = demarree(ActivitySync.class)) != null);
        ecran = Robolectric.buildActivity(ActivitySync.class, ouverture[0]).setup().get();
        byte[] flux = Files.readAllBytes(FLUX.toPath());
        // Math.min caps the count at the stream's size, so Integer.MAX_VALUE sends it all.
        shadowOf(socket).getInputStreamFeeder().write(flux, 0, Math.min(octets, flux.length));
        if (octets < flux.length)
            shadowOf(socket).getInputStreamFeeder().close();
        jusqua(ecran::isFinishing);
        return new DataInputStream(shadowOf(socket).getOutputStreamSink());
    }

    private DataInputStream connexion(BluetoothServerSocket ecoute) throws Exception {
        DataInputStream reponse = connexion(ecoute, Integer.MAX_VALUE);
        assertEquals("habits.png", ((TextView) ecran.findViewById(R.id.txtInfo)).getText().toString());
        return reponse;
    }

    @Test
    public void receptionDuProfilEtDesMedias() throws Exception {
        assertTrue("flux du téléphone absent : lancer d'abord EnvoiBluetoothTest", FLUX.isFile());
        assertNull(app.profilParDefault());
        assertFalse(alarmeArmee());
        // Bluetooth comes on: the watch listens
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        // The STATE_ON broadcast only sent an intent to BluetoothServiceClient; the service is
        // built and started from that intent here.
        BluetoothServiceClient client = Robolectric.buildService(BluetoothServiceClient.class, service(BluetoothServiceClient.class)).create().startCommand(0, 1).get();
        Field serveur = BluetoothServiceClient.class.getDeclaredField("serveur");
        serveur.setAccessible(true);
        BluetoothServerSocket ecoute = (BluetoothServerSocket) serveur.get(client);

        DataInputStream reponse = connexion(ecoute);
        // The reply is a UTF tag, then a length-prefixed JSON list of the media the watch still
        // needs, then a closing tag.
        assertEquals("demande", reponse.readUTF());
        byte[] demande = new byte[reponse.readInt()];
        reponse.readFully(demande);
        assertEquals("[\"habits.png\"]", new String(demande, "UTF-8"));
        assertEquals("bye", reponse.readUTF());
        assertEquals(100, ((ProgressBar) ecran.findViewById(R.id.progressBarSync)).getProgress());
        assertEquals("Léa", sql("SELECT UTL_NOM FROM UTILISATEUR"));
        assertEquals("Brossage,Habillage", sql("SELECT EVT_TITRE FROM EVTTYPE ORDER BY EVT_TITRE"));
        assertEquals("Prendre la brosse", sql("SELECT EVS_TXT FROM EVTSEQ"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(Singleton.GetApplicationPathSvg(), "habits.png").toPath()));
        assertEquals("Profil Léa", ShadowToast.getTextOfLatestToast());
        assertEquals("Léa", app.profilParDefault().getNom());
        assertTrue(alarmeArmee());

        // the same stream again (it still carries the image): the image is there with the same hash, so not
        // asked for; the profile is replaced, not added
        reponse = connexion(ecoute);
        assertEquals("demande", reponse.readUTF());
        // Two bytes, the size of an empty JSON list, since the image is already there.
        assertEquals(2, reponse.readInt());
        reponse.readFully(new byte[2]);
        assertEquals("bye", reponse.readUTF());
        assertEquals("Léa", sql("SELECT UTL_NOM FROM UTILISATEUR"));
        assertEquals("Brossage,Habillage", sql("SELECT EVT_TITRE FROM EVTTYPE ORDER BY EVT_TITRE"));

        // the link is lost half way: the sync screen closes all the same, the profile stays as it was
        connexion(ecoute, (int) FLUX.length() / 2);
        assertEquals("Brossage,Habillage", sql("SELECT EVT_TITRE FROM EVTTYPE ORDER BY EVT_TITRE"));
        assertEquals("Léa", app.profilParDefault().getNom());
    }
}
