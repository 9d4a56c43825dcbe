/*
 * Tests the planning's web sync and the app update check against a local SyncServer started before
 * each test on a free port. The setup registers a web account with a profile and two media. It
 * then links the watch's test profile to that account with login, password and web profile id, so
 * every sync the tests trigger talks to it. Each test starts a sync through the menu, the alarm
 * receiver or the service directly, runs it with jusqua, and checks the requests the server
 * logged, the database, the files and the status broadcasts.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.application.taf.wear.ActivitySyncWeb;
import com.application.taf.wear.ActivityUpdate;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.synchronization.web.AlarmWebSynchronizationReceiver;
import com.brivazo.common.synchronization.web.WebSynchronizationService;
import com.brivazo.server.SyncServer;
import com.brivazo.wear.launcher.Home;
import com.brivazo.wear.system.ApplicationUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The planning's web sync against the sync server stand-in (stubs/server) on 127.0.0.1.
 */
public class SynchroWebTest extends MontreTest {
    /**
     * Single quotes are swapped for double quotes before the server gets this text, so it needs no
     * escaping here.
     */
    private static final String PROFIL_WEB = "{'Nom':'Léa','version':4,'Sequences':[{'Guid':'seq-dents','Titre':'Se brosser les dents',"
            + "'CheminImage':'dents.png','CheminSon':'','visiblePourUtl':1,'transAuto':0,'categorie':'','Etapes':[{'Noord':'0',"
            + "'InfoComplementaire':'Prendre la brosse','CheminImage':'brosse.png','CheminSon':'','piDureeEtape':0,'Guid':'eta-brosse'}],"
            + "'Alertes':[{'Guid':'alt-dents','Debut':'2020/01/06 08:00:00','ValableLundi':true,'ValableMardi':true,'ValableMercredi':true,"
            + "'ValableJeudi':true,'ValableVendredi':true,'ValableSamedi':true,'ValableDimanche':true,'Message':'Les dents !','Actif':true,"
            + "'PresenceSynopte':false,'Delai':0,'TypeOccurence':'WeekScheduler','DelaiFixe':0,'SonActif':true,'AOPs':[]}]}]}";
    private SyncServer.Profil web;

    @Before
    public void serveur() throws Exception {
        // Port 0 lets the server pick a free port, and the watch is then pointed at the port
        // returned.
        app.setWebSiteSynchro("localhost:" + SyncServer.start(0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "montre-1");
        web = SyncServer.ajouterCompte("lea", "secret");
        web.guid = "guid-profil";
        web.recevoir(PROFIL_WEB.replace('\'', '"'));
        SyncServer.ajouterMedia("lea", "dents.png", new byte[]{1, 2, 3});
        SyncServer.ajouterMedia("lea", "brosse.png", new byte[]{4, 5});
        profil();
        // the watch's profile linked to the web one, as the phone's sync leaves it
        Profil profil = app.profilParDefault();
        profil.setLogin("lea");
        profil.setMdp("secret");
        profil.setIDProfilSynchro(web.id);
        Profil.Enregistrer(app.getBdd(), profil);
        // Charger reloads the profiles so the Application sees the saved login and web id.
        app.Charger();
        // Runs the sync's AsyncTasks inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void arreterServeur() {
        SyncServer.stop();
    }

    private String sql(String requete) {
        try (Cursor c = app.getBdd().getReadableDatabase().rawQuery(requete, null)) {
            // Returns the first column of the first row, or null when the query returns nothing.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void miseAJourDuPlanningDepuisLeMenu() throws Exception {
        Home home = home();
        choisir(home, "Brivazo");
        choisir(home, "Mettre à jour le planning");
        ActivitySyncWeb ecran = Robolectric.buildActivity(ActivitySyncWeb.class, demarree(ActivitySyncWeb.class)).setup().get();
        // Waits until GetData.php has been requested and the sequence's title has changed to the
        // web one, the sign that the downloaded profile is loaded.
        jusqua(() -> SyncServer.requetes.contains("GetData.php") && "Se brosser les dents".equals(app.getSequences().values().iterator().next().get_Titre()));
        // Requests are logged in arrival order, so the id check must have been made before the
        // data was fetched.
        assertTrue(SyncServer.requetes.indexOf("GetIDSynchro.php") < SyncServer.requetes.indexOf("GetData.php"));
        assertEquals("4", sql("SELECT UTL_VER FROM UTILISATEUR"));
        assertEquals("Prendre la brosse", sql("SELECT EVS_TXT FROM EVTSEQ"));
        assertTrue(new File(Singleton.GetApplicationPathSvg(), "dents.png").isFile());
        // The sync screen closes after a delay, so each round also advances the looper by 2 s.
        jusqua(() -> { attendre(2000); return ecran.isFinishing(); });
    }

    @Test
    public void verificationPeriodiqueDejaAJour() throws Exception {
        // Both sides now hold the same version, so the periodic check should not fetch the data.
        web.version = app.profilParDefault().getVersion();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        ActivityUpdate ecran = Robolectric.buildActivity(ActivityUpdate.class).setup().get();
        // While ActivityUpdate is shown the brightness is set to 1; it must come back to 200 once
        // the screen closes.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // An explicit broadcast to the receiver acts as the periodic alarm firing.
        app.sendBroadcast(new Intent(app, AlarmWebSynchronizationReceiver.class));
        jusqua(ecran::isFinishing);
        assertTrue(SyncServer.requetes.contains("GetIDSynchro.php"));
        assertFalse(SyncServer.requetes.contains("GetData.php"));
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /** Les statuts que la synchronisation diffuse, dans l'ordre. */
    private List<Integer> statuts() {
        // Registered on the LocalBroadcastManager singleton, which MontreTest clears after each
        // test, so receivers don't carry over.
        List<Integer> statuts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuts.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter("com.brivazo.synchronization.updatestatus"));
        return statuts;
    }

    @Test
    public void unCompteRefuseGardeLHistorique() throws Exception {
        List<Integer> statuts = statuts();
        // One alert history row that a failed sync must not drop.
        app.getBdd().getTableHistoAlerte().Inserer("1", "guid-profil", "seq-dents", "alt-dents", Calendar.getInstance(), 1, 0);
        Profil profil = app.profilParDefault();
        profil.setMdp("faux");
        Profil.Enregistrer(app.getBdd(), profil);
        app.Charger();
        app.sendBroadcast(new Intent(app, AlarmWebSynchronizationReceiver.class));
        // A status of -1 is what both failure tests wait for.
        jusqua(() -> statuts.contains(-1));
        assertEquals("1", sql("SELECT count(*) FROM HISTOALERTE"));
    }

    @Test
    public void unServeurQuiNeRepondPasFinitEnErreur() throws Exception {
        List<Integer> statuts = statuts();
        // The socket is bound but never read from, so the request gets no answer.
        try (ServerSocket muet = new ServerSocket(0)) {
            app.setWebSiteSynchro("localhost:" + muet.getLocalPort());
            // handleIntent runs the service on this thread, so the statuses are all in before the
            // assertion.
            Robolectric.buildIntentService(WebSynchronizationService.class, WebSynchronizationService.IntentBuilder.toCheck(app).build()).create().handleIntent();
            assertTrue(statuts.contains(-1));
        }
    }

    @Test
    public void miseAJourDeLApplication() throws Exception {
        List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(((ApplicationUpdateService.UpdateProgressData) intent.getSerializableExtra("progressData")).getMessage());
            }
        }, new IntentFilter(ApplicationUpdateService.PROGRESS_BROADCAST_RECEIVER));
        byte[] apk = {1, 2, 3, 4};
        StringBuilder sha1 = new StringBuilder();
        // Hex SHA-1 of the APK bytes, two lowercase digits per byte, in the form the manifest's
        // apkSha1 holds.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(apk))
            sha1.append(String.format("%02x", b));
        SyncServer.apkMontre = apk;
        SyncServer.manifesteMontre = "{\"versionCode\":256,\"apkFileUrl\":\"https://" + app.getWebSiteSynchro() + "/montre.apk\",\"apkSha1\":\"" + sha1 + "\"}";
        // the check the Application asked for at start: a newer version is downloaded and verified
        jusqua(() -> messages.contains("Mettre à jour l'application"));
        // The Application stores the downloaded file's path under "apk" in its "application"
        // preferences.
        File telechargee = new File(app.getSharedPreferences("application", 0).getString("apk", null));
        assertArrayEquals(apk, Files.readAllBytes(telechargee.toPath()));
        // kept where no other app can swap it before installation
        assertEquals(app.getFilesDir(), telechargee.getParentFile());

        // Lowering versionCode from 256 to 255 makes the same check end with "Application à jour".
        SyncServer.manifesteMontre = SyncServer.manifesteMontre.replace("256", "255");
        ApplicationUpdateService.start(app);
        jusqua(() -> messages.contains("Application à jour"));
        // The exact list shows two manifest requests and one download, and that no sync request
        // was logged.
        assertEquals(Arrays.asList("watch_update.manifest", "montre.apk", "watch_update.manifest"), SyncServer.requetes);
    }
}
