package com.brivazo.common.synchronization.bluetooth2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.InterfaceContext;
import com.brivazo.common.codec.JsonAlerteCodec;
import com.brivazo.common.codec.JsonParamCodec;
import com.brivazo.common.codec.JsonProfileCodec;
import com.brivazo.common.codec.JsonSequenceCodec;
import com.brivazo.common.synchronization.bluetooth.common.codec.JsonMediaCodec;
import com.brivazo.common.synchronization.bluetooth.common.entity.Media;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reçoit le profil par défaut du téléphone (format décrit dans BluetoothServiceServeur) : écoute en
 * RFCOMM (NAME_SECURE, MY_UUID_SECURE) de "Action" "Start" à "Stop". Par connexion : "watchInfo",
 * "profil", "medias" ; répond "demande" (fichiers absents ou dont le MD5 diffère), reçoit les
 * "fichier" dans le dossier média, et à "bye" remplace le profil par défaut de la base puis répond
 * "bye". L'avancement part en local sur "com.brivazo.synchronization.updatestatusbt".
 */
public class BluetoothServiceClient extends Service {
    private BluetoothServerSocket serveur;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "Stop".equals(intent.getStringExtra("Action"))) {
            stopSelf();
        } else if (intent != null && "Start".equals(intent.getStringExtra("Action")) && serveur == null) {
            try {
                final BluetoothServerSocket ecoute = BluetoothAdapter.getDefaultAdapter()
                        .listenUsingRfcommWithServiceRecord(Constants.NAME_SECURE, Constants.MY_UUID_SECURE);
                serveur = ecoute;
                new Thread(() -> ecouter(ecoute)).start();
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (serveur != null)
                serveur.close();
        } catch (IOException e) {
        }
        serveur = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void ecouter(BluetoothServerSocket ecoute) {
        while (true) {
            BluetoothSocket socket;
            try {
                socket = ecoute.accept();
            } catch (IOException e) {
                if (serveur == ecoute)
                    serveur = null;
                return; // écoute fermée par onDestroy ou Bluetooth coupé
            }
            try {
                recevoir(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
            } catch (Exception e) {
                e.printStackTrace();
                informer(new Intent().putExtra("ByeBye", 0)); // lien perdu : l'écran de synchro se ferme
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    void recevoir(DataInputStream in, DataOutputStream out) throws Exception {
        informer(new Intent().putExtra("Hello", 0));
        JSONObject profil = null;
        long total = 0, recus = 0;
        String type;
        while (!"bye".equals(type = in.readUTF())) {
            if ("fichier".equals(type)) {
                String nom = new File(in.readUTF()).getName();
                long reste = in.readLong();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brivazo.synchronization.updatestatusbt")
                        .putExtra("status", 1212).putExtra("FileName", nom));
                try (FileOutputStream fichier = new FileOutputStream(new File(Singleton.GetApplicationPathSvg(), nom))) {
                    byte[] tampon = new byte[8192];
                    while (reste > 0) {
                        int lus = in.read(tampon, 0, (int) Math.min(tampon.length, reste));
                        if (lus < 0)
                            throw new EOFException();
                        fichier.write(tampon, 0, lus);
                        reste -= lus;
                        recus += lus;
                    }
                }
                informer(new Intent().putExtra("SyncFile", 0).putExtra("Max", total).putExtra("FileSize", recus));
                continue;
            }
            byte[] octets = new byte[in.readInt()];
            in.readFully(octets);
            String json = new String(octets, StandardCharsets.UTF_8);
            if ("profil".equals(type)) {
                profil = new JSONObject(json);
            } else if ("medias".equals(type)) {
                JSONArray medias = new JSONArray(json), demande = new JSONArray();
                for (int i = 0; i < medias.length(); i++) {
                    Media media = new JsonMediaCodec().decode(medias.getJSONObject(i));
                    File local = new File(Singleton.GetApplicationPathSvg(), media.file.getName());
                    if (!local.isFile() || !media.hash.equals(Singleton.getMD5EncryptedString(local.getPath()))) {
                        demande.put(media.file.getName());
                        total += media.size;
                    }
                }
                octets = demande.toString().getBytes(StandardCharsets.UTF_8);
                out.writeUTF("demande");
                out.writeInt(octets.length);
                out.write(octets);
                out.flush();
            }
        }
        if (profil != null)
            enregistrer(profil);
        out.writeUTF("bye");
        out.flush();
        informer(new Intent().putExtra("ByeBye", 0));
    }

    /**
     * Le profil reçu remplace le profil par défaut, avec ses paramètres, ses séquences, leurs étapes et
     * leurs alertes.
     */
    private void enregistrer(JSONObject json) throws Exception {
        InterfaceContext app = (InterfaceContext) getApplicationContext();
        BddSqlite bdd = app.getBdd();
        Profil ancien = app.profilParDefault();
        Profil profil = new JsonProfileCodec().decode(json);
        profil.setID(-1);
        profil.setDefault(true);
        profil.setMesParams(new Params().Charger(bdd, -1));
        bdd.Enregistrer(profil);
        JSONArray params = json.optJSONArray("Params");
        for (int i = 0; params != null && i < params.length(); i++)
            new JsonParamCodec().decode(params.getJSONObject(i)).enregistrer(bdd, profil.getID());
        JSONArray sequences = json.optJSONArray("Sequences");
        for (int i = 0; sequences != null && i < sequences.length(); i++) {
            Sequence sequence = new JsonSequenceCodec().decode(sequences.getJSONObject(i));
            sequence.set_Code(-1);
            bdd.EnregistrerSequence(profil, sequence);
            for (Etape etape : sequence.getEtapes())
                bdd.PictoCreer(sequence.get_Code(), etape.getLabel(), etape.getSoundPath(), etape.getImagePath(), etape.getDuration(), etape.getVersion(), sequence.Guid(), etape.Guid());
            JSONArray alertes = sequences.getJSONObject(i).getJSONArray("Alertes");
            for (int j = 0; j < alertes.length(); j++) {
                Alerte alerte = new JsonAlerteCodec().decode(alertes.getJSONObject(j));
                alerte.setId(null);
                alerte.setSequence(sequence);
                bdd.EnregistrerAlerte(alerte, profil);
            }
        }
        if (ancien != null)
            bdd.Supprimer(ancien);
    }

    private void informer(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.setAction("com.brivazo.synchronization.updatestatusbt").putExtra("status", 777));
    }
}
