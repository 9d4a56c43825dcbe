/*
 * Tests the administration token kept on the fake server. Unlocking admin mode with the pattern
 * must claim the token for this device, fetch newer server data into SQLite, and locking again
 * must upload the changed image, send the data and release the token; a token already held by
 * another device must keep the app in its locked admin mode. administrer stores a known pattern
 * hash, builds the main screen, clears the request log and draws the pattern, so request
 * assertions see only calls made from the unlock onward.
 */
package com.brivazo.wear;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;
import com.brivazo.server.SyncServer;
import com.brivazo.wear.activities.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JetonAdministrationTest extends AvecServeur {

    /** Écran principal en mode utilisateur ; le bouton réglages puis le motif passent en administration. */
    private MyActivity administrer() throws Exception {
        List<PatternView.Cell> motif = new ArrayList<>();
        // Each MOTIF index maps to row i / 3 and column i % 3 of the 3x3 grid; for example 5
        // becomes cell (1, 2) and 7 becomes (2, 1).
        for (int i : MOTIF) motif.add(PatternView.Cell.of(i / 3, i % 3));
        // Storing this hash as the admin password is what lets dessiner with the same MOTIF unlock
        // the screen.
        app.getAppInfo().setMotDePasseAdmin(PatternUtils.hashPattern(motif, 3));
        MyActivity activite = Robolectric.buildActivity(MyActivity.class).setup().get();
        // An always-true condition, used only to let startup work settle before the request log is
        // cleared.
        attendre(() -> true);
        SyncServer.requetes.clear();
        activite.cmdSetting.performClick();
        shadowOf(getMainLooper()).idle();
        // The confirm dialog is looked up by its tag, and its pattern view receives the drawing.
        dessiner(((DialogFragment) activite.getFragmentManager().findFragmentByTag("LOCK_PATTERN_CONFIRM")).getView().findViewById(R.id.pl_pattern));
        return activite;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void leModeAdminPrendLeJetonTireLaNouvelleVersionEtLeVerrouillageEnvoieLesModifications() throws Exception {
        SyncServer.Profil web = compteLea();
        profilLie("lea", "secret");
        // The server copy gets a different sequence title, so the later SQL check shows the fetch
        // reached the database; single quotes are swapped for double quotes first.
        web.recevoir(PROFIL_WEB.replace('\'', '"').replace("Se brosser les dents", "Brosser ses dents"));
        MyActivity activite = administrer();
        // Both the two-line sync toast and the token call must have happened before the asserts
        // run.
        attendre(() -> ShadowToast.showedToast(app.getString(R.string.msgSynchro1) + "\n" + app.getString(R.string.msgSynchro2))
                && SyncServer.requetes.contains("SetToken.php"));
        assertEquals(MobileApplicationContext.eMode.ACCUEIL_MODIF, app.getMode());
        assertEquals("telephone-1", web.jeton);
        // The admin-mode request has to come before the data fetch, checked by position in the
        // log.
        assertEquals(Arrays.asList("GetAdminMode.php", "GetData.php"), SyncServer.requetes.subList(0, 2));
        assertEquals("Brosser ses dents", sql("SELECT EVT_TITRE FROM EVTTYPE WHERE EVT_GUID = 'seq-dents'"));

        // Nouvelle image de la séquence, enregistrée comme l'écran de la séquence le fait
        Sequence sequence = app.getSequences().values().iterator().next();
        // A three-byte file in the media folder, with its MD5 and the current version, makes the
        // sequence count as changed when the session is locked.
        File photo = new File(Singleton.GetApplicationPathSvg(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{7, 7, 7});
        }
        sequence.setCheminImage(photo.getName());
        sequence.setMD5img(Singleton.getMD5EncryptedString(photo.getAbsolutePath()));
        sequence.setVersion(app.getVersion());
        Sequence.Enregistrer(app.getBddParam(), app.profilParDefault(), sequence);
        SyncServer.requetes.clear();
        // Lets the one-second click delay pass so the second settings click, which locks, is not
        // ignored.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activite.cmdSetting.performClick();
        attendre(() -> web.jeton == null && app.getMode() == MobileApplicationContext.eMode.ACCUEL);
        // On locking, the order is: ask which files to upload, upload them, send the data, then
        // switch back to user mode.
        assertEquals(Arrays.asList("GetFilesToUpload.php", "upload2.php", "SendData.php", "GetUserMode.php"), SyncServer.requetes.subList(0, 4));
        assertEquals("photo.jpg", SyncServer.derniereUpload);
        assertArrayEquals(new byte[]{7, 7, 7}, SyncServer.medias.get("lea").get("photo.jpg"));
        assertEquals("photo.jpg", ((List<Map<String, Object>>) web.donnees.get("Sequences")).get(0).get("CheminImage"));
        assertEquals(6, web.version);
    }

    @Test
    public void unJetonTenuParUnAutreAppareilEstRefuse() throws Exception {
        SyncServer.Profil web = compteLea();
        profilLie("lea", "secret");
        // Another device's id already holds the token before the unlock attempt.
        web.jeton = "telephone-2";
        administrer();
        attendre(() -> ShadowToast.showedToast(app.getString(R.string.JetonDejaPris)));
        assertEquals("telephone-2", web.jeton);
        assertEquals(MobileApplicationContext.eMode.ACCUEIL_VERROU_ADMIN, app.getMode());
        // The refused token stops the flow before any data fetch is requested.
        assertFalse(SyncServer.requetes.contains("GetData.php"));
    }
}
