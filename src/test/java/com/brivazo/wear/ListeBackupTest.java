/*
 * Runs the backup list end to end in one test. The drawer entry only shows the demo gate toast, so
 * the ListeBackup fragment is added directly, then used to create a backup, mail it through a
 * local GreenMail SMTPS server, restore it, delete it and import archives placed at the storage
 * root. The helpers follow one pattern: wait out the click delay, click, idle, find the
 * DialogFragment by tag, check a radio option and press Valider. AsyncTask work runs inline and
 * the default SSL context is replaced before the try; finally restores that context and stops the
 * mail server.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.ListeBackup;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Sans Conscrypt, le serveur SMTPS de test garde les suites du JDK. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ListeBackupTest {

    @Test
    public void sauvegarderListerEnvoyerRestaurerSupprimerImporter() throws Exception {
        MobileApplicationContext app = Fixture.app();
        // A dynamic port avoids clashes; the actual port is read back and written to the app's
        // preferences below.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        smtp.start();
        smtp.setUser("sauvegarde@brivazo.test", "sauvegarde@brivazo.test", "secret");
        // Points the app's SMTP settings at the local server; commit writes synchronously, so the
        // values are in place before any mail is sent.
        app.getSharedPreferences("MyPref", 0).edit().putString("SmtpHote", "127.0.0.1")
                .putString("SmtpPort", Integer.toString(smtp.getSmtps().getPort()))
                .putString("SmtpCompte", "sauvegarde@brivazo.test").putString("SmtpMotDePasse", "secret").commit();
        // SSLContext.setDefault is JVM-wide, so the previous default is kept to put back in
        // finally.
        SSLContext defaut = SSLContext.getDefault();
        SSLContext.setDefault(confianceCertificatDeTest());
        // Running AsyncTask bodies on the calling thread means one idle is enough for backup, mail
        // and restore work to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            Profil p = Fixture.profil("Léa");
            MyActivity a = Fixture.ecranPrincipal();
            // Le tiroir garde la porte de la version démo
            Fixture.choisir(a.findViewById(R.id.left_drawer), MyActivity.DRAWER_RESTAURER);
            // The drawer entry shows the demo toast instead of opening the list, hence the direct
            // ouvrir below.
            assertEquals(app.getString(R.string.DemoAccesSauvegarde), ShadowToast.getTextOfLatestToast());

            // Derrière la porte : sauvegarder, puis la liste la montre
            ListeBackup ecran = ouvrir(a);
            // Choosing Sauvegarder shows a confirmation alert, confirmed on the next line.
            choixSauvegarde(a, ecran, R.id.rbSauvegarder);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Fixture.idle();
            RecyclerView liste = ecran.getView().findViewById(R.id.lvBackup);
            assertEquals(1, liste.getAdapter().getItemCount());
            // The first row's label is the backup folder name under the external files directory,
            // and that folder must contain taf.db.
            String nom = Fixture.texte(liste.getChildAt(0), R.id.txtEvt);
            assertTrue(new File(app.getExternalFilesDir(null), nom + "/taf.db").exists());

            // Envoyer la sauvegarde par courriel au serveur SMTP local
            DialogFragment choix = choixRestauration(a, liste, R.id.rbEnvoyerVersServeur);
            ((EditText) choix.getView().findViewById(R.id.txtCourriel)).setText("parent@mail.example");
            // Valider on the mail option sends the backup to the address typed just above.
            valider(choix);
            // Waits up to ten seconds for exactly one incoming message.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage recu = smtp.getReceivedMessages()[0];
            assertEquals("parent@mail.example", recu.getAllRecipients()[0].toString());
            assertEquals("sauvegarde@brivazo.test", recu.getFrom()[0].toString());
            // Body part 1 is the attachment, named from the profile name with a .ptk extension.
            assertEquals("svg-Léa.ptk", ((MimeMultipart) recu.getContent()).getBodyPart(1).getFileName());

            // Restaurer : le nom changé depuis revient à celui de la sauvegarde
            renommer(p, "Autre");
            // The profile is renamed after the backup, so getting the old name back proves the
            // data came from the backup.
            valider(choixRestauration(a, liste, R.id.rbRestaurer));
            assertEquals("Léa", app.profilParDefault().getNom());

            // Supprimer
            ecran = ouvrir(a);
            // A fresh fragment is opened so the list is rebuilt from the current backups.
            liste = ecran.getView().findViewById(R.id.lvBackup);
            valider(choixRestauration(a, liste, R.id.rbSupprimer));
            assertEquals(0, liste.getAdapter().getItemCount());
            // Deletion removes the whole backup folder, not only taf.db.
            assertFalse(new File(app.getExternalFilesDir(null), nom).exists());

            // Importer le .ptk reçu, déposé à la racine du stockage, dans la minute d'une sauvegarde qui reste
            choixSauvegarde(a, ecran, R.id.rbSauvegarder);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Fixture.idle();
            // A new backup is made first so one stays in the list; comparing the list at the end
            // shows importing adds no entry.
            java.util.List<String> sauvegardes = Singleton.ObtenirListBackup();
            assertEquals(1, sauvegardes.size());
            // The mailed .ptk is copied to the storage root next to a .zip and a .pdf, which test
            // which files the picker offers.
            File ptk = new File(Environment.getExternalStorageDirectory(), "svg-Léa.ptk");
            Files.copy(((MimeMultipart) recu.getContent()).getBodyPart(1).getInputStream(), ptk.toPath());
            new File(ptk.getParentFile(), "ancienne.zip").createNewFile();
            new File(ptk.getParentFile(), "notes.pdf").createNewFile();
            renommer(app.profilParDefault(), "Autre");
            // Une archive coupée au milieu de la base n'est pas restaurée
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The zip holds a full copy of taf.db from the remaining backup, then only its first
            // half is written; a 10000-byte zip would give a 5000-byte file that breaks off inside
            // the entry.
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry("taf.db"));
                z.write(Files.readAllBytes(new File(app.getExternalFilesDir(null), sauvegardes.get(0) + "/taf.db").toPath()));
            }
            Files.write(new File(ptk.getParentFile(), "coupee.ptk").toPath(), Arrays.copyOf(zip.toByteArray(), zip.size() / 2));
            importer(a, ouvrir(a), "coupee.ptk");
            // The name is still the renamed one, so the cut archive left the database as it was.
            assertEquals("Autre", app.profilParDefault().getNom());
            // The real archive is imported now; its restored name is checked below.
            java.util.List<String> proposes = importer(a, ouvrir(a), ptk.getName());
            // Seules les archives (.ptk, .zip) et les dossiers sont proposés
            assertTrue(proposes.contains("ancienne.zip"));
            assertFalse(proposes.contains("notes.pdf"));
            assertEquals("Léa", app.profilParDefault().getNom());
            assertEquals(sauvegardes, Singleton.ObtenirListBackup());
        } finally {
            SSLContext.setDefault(defaut);
            smtp.stop();
        }
    }

    private static ListeBackup ouvrir(MyActivity a) {
        // The fragment is added with its tag and a back stack entry, which skips the drawer's demo
        // gate.
        ListeBackup ecran = new ListeBackup();
        a.getFragmentManager().beginTransaction().add(R.id.content_frame, ecran, "BACKUP_LISTE").addToBackStack(null).commit();
        Fixture.idle();
        return ecran;
    }

    private static void choixSauvegarde(MyActivity a, ListeBackup ecran, int option) {
        // Waits out the one-second click delay, since a second click inside it is ignored.
        Fixture.attendre();
        // This button opens the CHOIX_SVG dialog that the next lines look up.
        ecran.getView().findViewById(R.id.cmdQuitter).performClick();
        Fixture.idle();
        DialogFragment choix = (DialogFragment) a.getFragmentManager().findFragmentByTag("CHOIX_SVG");
        ((RadioButton) choix.getView().findViewById(option)).setChecked(true);
        valider(choix);
    }

    /** Importe le fichier nommé de la racine du stockage et rend les noms proposés. */
    private static java.util.List<String> importer(MyActivity a, ListeBackup ecran, String nom) {
        choixSauvegarde(a, ecran, R.id.rbImporter);
        DialogFragment explorer = (DialogFragment) a.getFragmentManager().findFragmentByTag("EXPLORE");
        ListView fichiers = explorer.getView().findViewById(R.id.lvFichiers);
        java.util.List<String> proposes = new java.util.ArrayList<>();
        // Every row is built and its label recorded; the matching row is clicked but the loop goes
        // on, so all offered names are returned.
        for (int i = 0; i < fichiers.getAdapter().getCount(); i++) {
            View ligne = fichiers.getAdapter().getView(i, null, fichiers);
            proposes.add(Fixture.texte(ligne, R.id.drawerItemLabel));
            if (proposes.get(i).equals(nom)) fichiers.performItemClick(ligne, i, i);
        }
        // Valider is pressed even when no row matched, so a missing file just leaves nothing
        // selected.
        valider(explorer);
        return proposes;
    }

    private static DialogFragment choixRestauration(MyActivity a, RecyclerView liste, int option) {
        Fixture.attendre();
        // Only the first row is used, because the test keeps a single backup in the list at each
        // step.
        liste.getChildAt(0).findViewById(R.id.conteneur).performClick();
        Fixture.idle();
        DialogFragment choix = (DialogFragment) a.getFragmentManager().findFragmentByTag("BACKUP");
        ((RadioButton) choix.getView().findViewById(option)).setChecked(true);
        return choix;
    }

    private static void valider(DialogFragment dialogue) {
        dialogue.getView().findViewById(R.id.cmdValider).performClick();
        Fixture.idle();
    }

    private static void renommer(Profil p, String nom) {
        p.setNom(nom);
        // Writes straight to the database without reloading the application's cached profiles.
        Profil.Enregistrer(Fixture.app().getBdd(), p);
    }

    /** Le serveur SMTPS de test présente un certificat auto-signé. */
    private static SSLContext confianceCertificatDeTest() throws Exception {
        // Both check methods are empty, so any certificate chain passes and the handshake with the
        // self-signed test certificate completes; it is the JVM default only inside the try.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) {}
            public void checkServerTrusted(X509Certificate[] c, String t) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return ctx;
    }
}
