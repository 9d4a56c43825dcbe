/*
 * Runs on the IntentService worker thread and, for an intent whose Action extra is "Start", pushes
 * the default profile to a bonded Bluetooth device found by name. onHandleIntent drives the whole
 * exchange over one RFCOMM socket: envoyer frames each JSON message, ajouter gathers the media
 * files of sequences and steps into a map keyed by file name, and the watch's request list is
 * answered from that map. informer turns each stage into a local broadcast on
 * "com.brivazo.synchronization.updatestatusbt". The DetectConnectionBluetoothManager synchronizing
 * flag is raised before the work and lowered in the finally block, on success, error or early
 * return.
 */
package com.brivazo.common.synchronization.bluetooth2;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.R;
import com.brivazo.common.InterfaceContext;
import com.brivazo.common.synchronization.bluetooth.common.codec.JsonMediaCodec;
import com.brivazo.common.synchronization.bluetooth.common.codec.JsonWatchInfoCodec;
import com.brivazo.common.synchronization.bluetooth.common.entity.Media;
import com.brivazo.common.synchronization.bluetooth.common.entity.WatchInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Envoie le profil par défaut à la montre appairée nommée "WatchName" (RFCOMM, MY_UUID_SECURE).
 * Format (DataOutputStream) : messages writeUTF(type), writeInt(n), n octets de JSON UTF-8 ;
 * "watchInfo", "profil", "medias" (tableau JsonMediaCodec, noms seuls), la montre répond "demande"
 * (tableau des noms voulus), puis pour chacun writeUTF("fichier"), writeUTF(nom), writeLong(taille),
 * octets ; enfin writeUTF("bye") et la montre répond writeUTF("bye").
 */
public class BluetoothServiceServeur extends IntentService {

    public BluetoothServiceServeur() {
        super("BluetoothServiceServeur");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent without Action "Start" is dropped before the synchronizing flag is raised, so
        // nothing needs undoing for it.
        if (intent == null || !"Start".equals(intent.getStringExtra("Action")))
            return;
        DetectConnectionBluetoothManager.setSynchronizing(true);
        BluetoothAdapter adaptateur = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice montre = null;
        try {
            if (adaptateur != null) {
                // When several bonded devices carry the WatchName extra's name, the loop keeps the
                // last one; devices with no name never match, and a missing adapter leaves montre
                // null.
                for (BluetoothDevice device : adaptateur.getBondedDevices()) {
                    if (device.getName() != null && device.getName().equals(intent.getStringExtra("WatchName")))
                        montre = device;
                }
            }
            // This return still passes through the finally block, which lowers the synchronizing
            // flag.
            if (montre == null) {
                informer(0, 1, getString(R.string.AucuneMontreAssociee));
                return;
            }
            // Discovery is stopped before connecting because an active scan slows a Bluetooth
            // connection.
            adaptateur.cancelDiscovery();
            // Try-with-resources closes the socket before the outer catch runs, whether the
            // exchange succeeds or fails.
            try (BluetoothSocket socket = montre.createRfcommSocketToServiceRecord(Constants.MY_UUID_SECURE)) {
                socket.connect();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                informer(0, 1, getString(R.string.TransmissionDonnees));

                // The application object must implement InterfaceContext; otherwise the cast fails
                // and the catch reports a transmission error.
                InterfaceContext app = (InterfaceContext) getApplicationContext();
                Profil profil = app.profilParDefault();
                HashMap<String, Sequence> sequences = app.getBdd().ChargerSequences(profil);
                PackageInfo paquet = getPackageManager().getPackageInfo(getPackageName(), 0);
                DisplayMetrics ecran = getResources().getDisplayMetrics();
                envoyer(out, "watchInfo", new JsonWatchInfoCodec().encode(new WatchInfo.WatchInfoBuilder()
                        .versionCode(paquet.versionCode).versionName(paquet.versionName)
                        .model(Build.MODEL).brand(Build.BRAND).manufacturer(Build.MANUFACTURER)
                        .androidVersionName(Build.VERSION.RELEASE).androidApiLevel(Build.VERSION.SDK_INT)
                        .screenWidth(ecran.widthPixels).screenHeight(ecran.heightPixels).screenDpi(ecran.densityDpi).build()).toString());
                envoyer(out, "profil", profil.toJson(new ArrayList<>(sequences.values()), app.getBdd().chargerPlanningAlerte(sequences, profil.getID())).toString());

                // Files are keyed by bare file name in the order first met; a later file with the
                // same name replaces the earlier one but keeps its place, and the watch's request
                // names these keys.
                Map<String, File> fichiers = new LinkedHashMap<>();
                for (Sequence sequence : sequences.values()) {
                    ajouter(fichiers, sequence.getFullCheminImage());
                    ajouter(fichiers, sequence.getFullCheminSon());
                    if (sequence.getEtapes() != null) {
                        for (Etape etape : sequence.getEtapes()) {
                            ajouter(fichiers, etape.getFullCheminImage());
                            ajouter(fichiers, etape.getFullCheminSon());
                        }
                    }
                }
                JSONArray medias = new JSONArray();
                // Each entry carries only the name, an MD5 of the full local path, the size and
                // the modification time.
                for (File f : fichiers.values())
                    medias.put(new JsonMediaCodec().encode(new Media(new File(f.getName()), Singleton.getMD5EncryptedString(f.getPath()), f.length(), f.lastModified(), false)));
                envoyer(out, "medias", medias.toString());

                // The reply's type tag is read and not checked; its length-prefixed JSON body is
                // the array of requested names.
                in.readUTF();
                byte[] octets = new byte[in.readInt()];
                in.readFully(octets);
                JSONArray demande = new JSONArray(new String(octets, StandardCharsets.UTF_8));
                // Names absent from the map are skipped, yet progress counts over the whole
                // request: with three names the broadcasts go 0/3, 1/3, 2/3 and, once done, 3/3.
                for (int i = 0; i < demande.length(); i++) {
                    File f = fichiers.get(demande.getString(i));
                    if (f == null)
                        continue;
                    informer(i, demande.length(), getString(R.string.TransfertDuFichier) + "\n" + f.getName());
                    // The size goes before the bytes so the reader knows how many to take;
                    // writeUTF throws when a name exceeds 65535 encoded bytes, which ends in the
                    // catch.
                    out.writeUTF("fichier");
                    out.writeUTF(f.getName());
                    out.writeLong(f.length());
                    try (FileInputStream fis = new FileInputStream(f)) {
                        byte[] tampon = new byte[8192];
                        int lus;
                        while ((lus = fis.read(tampon)) > 0)
                            out.write(tampon, 0, lus);
                    }
                }
                out.writeUTF("bye");
                out.flush();
                // Waits for the watch's closing reply, so the success message and the ByeBye
                // broadcast only follow a complete exchange.
                in.readUTF();
                informer(demande.length(), demande.length(), getString(R.string.SynchronisationTerminee));
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brivazo.synchronization.updatestatusbt")
                        .putExtra("status", 777).putExtra("ByeBye", 0));
            }
        } catch (Exception e) {
            // Any failure, whether connection, I/O, JSON or package lookup, ends here and is
            // reported as one error message.
            e.printStackTrace();
            informer(0, 1, getString(R.string.ErreurTransmission));
        } finally {
            DetectConnectionBluetoothManager.setSynchronizing(false);
        }
    }

    /**
     * Keeps only paths naming an existing regular file, so null paths, missing files and
     * directories are left out.
     */
    private void ajouter(Map<String, File> fichiers, String chemin) {
        if (chemin != null && new File(chemin).isFile())
            fichiers.put(new File(chemin).getName(), new File(chemin));
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters: the text é is one character but gives
     * writeInt(2). Each message is flushed at once.
     */
    private void envoyer(DataOutputStream out, String type, String json) throws IOException {
        byte[] octets = json.getBytes(StandardCharsets.UTF_8);
        out.writeUTF(type);
        out.writeInt(octets.length);
        out.write(octets);
        out.flush();
    }

    /**
     * Counts travel as long extras, so receivers must read NumFile and NumMaxFile as longs;
     * SyncFileBlue 1 sets these apart from the final broadcast, which carries ByeBye instead.
     */
    private void informer(long numFile, long numMaxFile, String info) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brivazo.synchronization.updatestatusbt")
                .putExtra("status", 777).putExtra("SyncFileBlue", 1)
                .putExtra("NumFile", numFile).putExtra("NumMaxFile", numMaxFile).putExtra("Info", info));
    }
}
