package com.brivazo.wear;

import static com.brivazo.wear.Telephone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.synchronization.bluetooth2.BluetoothServiceServeur;
import com.brivazo.common.synchronization.bluetooth2.Constants;
import com.brivazo.common.synchronization.bluetooth2.DetectConnectionBluetoothManager;
import com.brivazo.common.synchronization.bluetooth2.DetectConnectionBluetoothReceiver;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * The phone's side of the Bluetooth sync; the radio is Robolectric's: the bonded watch's socket
 * records what the phone writes and holds what the watch answers. The first test leaves the
 * phone's stream in target/bluetooth for the watch's ReceptionBluetoothTest.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvoiBluetoothTest {
    static final File FLUX = new File("target/bluetooth/telephone-vers-montre.bin");
    private final MobileApplicationContext app = MobileApplicationContext.getInstance();
    private final ByteArrayOutputStream envoye = new ByteArrayOutputStream();
    private BluetoothDevice montre;

    /** Léa's profile paired with "Montre de Léa": a sequence with its step and alert, one with an image. */
    @Before
    public void profilEtMontre() throws Exception {
        Profil p = profil("Léa", true);
        p.setMontre("Montre de Léa");
        Profil.Enregistrer(app.getBddParam(), p);
        sequence(p, "Brossage");
        Files.write(new File(Singleton.GetApplicationPathSvg(), "habits.png").toPath(), new byte[]{1, 2, 3});
        Fixture.sequence("Habillage", "habits.png");
        app.Charger();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        montre = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = montre.createRfcommSocketToServiceRecord(Constants.MY_UUID_SECURE);
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) { envoye.write(b); }

            @Override
            public void write(byte[] b, int off, int len) { envoye.write(b, off, len); }
        });
        // the watch's answers, read by the phone after its media list: it wants the image, then bye
        DataOutputStream reponse = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        reponse.writeUTF("demande");
        reponse.writeInt("[\"habits.png\"]".length());
        reponse.writeBytes("[\"habits.png\"]");
        reponse.writeUTF("bye");
    }

    private void appairer(String nom) {
        shadowOf(montre).setName(nom);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(montre));
    }

    private static Intent lancerService() {
        Intent intent;
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(BluetoothServiceServeur.class.getName()));
        Robolectric.buildIntentService(BluetoothServiceServeur.class, intent).create().handleIntent();
        idle();
        return intent;
    }

    @Test
    public void synchroDepuisLeRaccourciAdministrateur() throws Exception {
        appairer("Montre de Léa");
        motifAdmin();
        MyActivity act = demarrer();
        administrer(act);
        act.findViewById(R.id.cmdSynchroniserTest).performClick();
        idle();
        Dialog progression = ShadowDialog.getLatestDialog();
        assertTrue(progression.isShowing());
        assertEquals("Montre de Léa", lancerService().getStringExtra("WatchName"));
        // the watch said bye: the dialog is closed
        assertFalse(progression.isShowing());
        byte[] flux = envoye.toByteArray();
        assertTrue(new String(flux, "UTF-8").contains("\"Nom\":\"Léa\""));
        // the image asked for, then bye
        assertArrayEquals(new byte[]{1, 2, 3, 0, 3, 'b', 'y', 'e'}, Arrays.copyOfRange(flux, flux.length - 8, flux.length));
        FLUX.getParentFile().mkdirs();
        Files.write(FLUX.toPath(), flux);
        // once closed, the dialog no longer follows a later sync
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.brivazo.synchronization.updatestatusbt")
                .putExtra("status", 777).putExtra("SyncFileBlue", 1).putExtra("Info", "suivante"));
        idle();
        assertNotEquals("suivante", ((TextView) progression.findViewById(R.id.txtInfo)).getText().toString());
    }

    @Test
    public void montreAbsentePuisMontreQuiSeConnecte() throws Exception {
        // the button with no bonded device of that name: the dialog says so, nothing is sent
        appairer("Montre de Tom");
        motifAdmin();
        MyActivity act = demarrer();
        administrer(act);
        act.findViewById(R.id.cmdSynchroniserTest).performClick();
        idle();
        lancerService();
        Dialog progression = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.AucuneMontreAssociee), ((TextView) progression.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(0, envoye.size());
        assertFalse(DetectConnectionBluetoothManager.isSynchronizing());

        // the watch connects: the detection's alarm finds it bonded, the service syncs, then the flag is cleared
        appairer("Montre de Léa");
        // Robolectric keeps the statics: the detection made by another test's Application is dropped
        Field instance = DetectConnectionBluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DetectConnectionBluetoothManager.initWith(app, DetectConnectionBluetoothReceiver.class, "Montre de Léa");
        DetectConnectionBluetoothManager.start();
        for (ShadowAlarmManager.ScheduledAlarm alarme : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName().equals(DetectConnectionBluetoothReceiver.class.getName()))
                alarme.operation.send();
        idle();
        assertTrue(DetectConnectionBluetoothManager.isSynchronizing());
        lancerService();
        assertFalse(DetectConnectionBluetoothManager.isSynchronizing());
        assertTrue(envoye.size() > 0);
    }
}
