/*
 * Robolectric tests of the backup cycle. A backup is a folder under the external files dir, named
 * by its creation time, holding the database file and copies of the media. ObtenirListBackup lists
 * these folders, Restaurer restores one and SupprimerSauvegarde removes it. Each test starts from
 * a profile named Avant and a photo in the media folder, then checks that later changes are undone
 * by a restore. Every restore is preceded by fermerBdd.
 */
package com.application.taf.wear.commun.Metier;

import com.application.taf.wear.commun.bdd.BddSqlite;
import com.brivazo.common.ContexteAppli;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.application.taf.wear.commun.Metier.SingletonMediaTest.ecrire;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class SingletonSauvegardeTest {
    private ContexteAppli app;
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = ContexteAppli.get();
        // The single profile name Avant is what a successful restore must bring back.
        app.creerProfil("Avant", true);
        photo = ecrire(new File(Singleton.GetApplicationPathSvg(), "photo.png"), "photo");
    }

    private List<String> profils() {
        List<String> noms = new ArrayList<>();
        for (Profil p : app.getBdd().ChargerProfils()) noms.add(p.getNom());
        return noms;
    }

    private String sauvegarder() throws Exception {
        // The name must match the time taken either before or after Sauvegarder, so a backup that
        // crosses a second boundary still passes.
        String avant = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
        assertTrue(Singleton.Sauvegarder());
        List<String> liste = Singleton.ObtenirListBackup();
        // Exactly one backup may exist, so each test has to start with none.
        assertEquals(1, liste.size());
        assertTrue(liste.get(0).equals(avant) || liste.get(0).equals(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
        return liste.get(0);
    }

    @Test
    public void uneSauvegardeDateeGardeLaBaseEtLesMediasEtLesRestaure() throws Exception {
        String nom = sauvegarder();
        File dossier = new File(app.getExternalFilesDir(null), nom);
        assertTrue(new File(dossier, BddSqlite.NOM_BDD).isFile());
        // Equal hashes show that the photo was copied byte for byte into the backup.
        assertEquals(Singleton.getMD5EncryptedString(photo.getPath()), Singleton.getMD5EncryptedString(new File(dossier, "photo.png").getPath()));

        app.creerProfil("Après", false);
        assertTrue(photo.delete());
        app.fermerBdd();
        // The restore drops the profile Après and brings back the deleted photo.
        Singleton.Restaurer(app, nom);
        assertEquals(Arrays.asList("Avant"), profils());
        assertTrue(photo.exists());

        assertTrue(Singleton.SupprimerSauvegarde(nom));
        assertFalse(dossier.exists());
        assertTrue(Singleton.ObtenirListBackup().isEmpty());
    }

    @Test
    public void uneSauvegardeZippeeSeDecompressePuisSeRestaureCommeUnImport() throws Exception {
        String nom = sauvegarder();
        List<String> fichiers = new ArrayList<>();
        // Every file of the backup folder is fed to the zip by its absolute path.
        for (File f : new File(app.getExternalFilesDir(null), nom).listFiles()) fichiers.add(f.getAbsolutePath());
        File cache = new File(app.getExternalFilesDir(null), "cache");
        cache.mkdirs();
        String zip = new File(cache, "svg-Avant.ptk").getPath();
        Singleton.CreerFichierZip(zip, fichiers.toArray(new String[0]));
        // The dated folder is removed, so the only backup afterwards is the one unpacked from the
        // zip.
        assertTrue(Singleton.SupprimerSauvegarde(nom));
        app.creerProfil("Après", false);
        app.fermerBdd();

        // Unpacking into a folder named import makes it appear in the backup list like a dated
        // backup.
        Singleton.DecompresserZip(zip, new File(app.getExternalFilesDir(null), "import").getPath());
        assertEquals(Collections.singletonList("import"), Singleton.ObtenirListBackup());
        Singleton.Restaurer(app, "import");
        assertTrue(Singleton.SupprimerSauvegarde("import"));
        assertEquals(Arrays.asList("Avant"), profils());
        assertTrue(Singleton.ObtenirListBackup().isEmpty());
    }

    @Test
    public void restaurerOuSupprimerUneSauvegardeInconnueNeChangeRienEtLesJournauxPerimesSontEnleves() throws Exception {
        app.fermerBdd();
        // An unknown name changes nothing, and deleting it reports false.
        Singleton.Restaurer(app, "2000-01-01 00-00");
        assertEquals(Arrays.asList("Avant"), profils());
        assertFalse(Singleton.SupprimerSauvegarde("2000-01-01 00-00"));
        // A missing zip produces nothing that is listed as a backup.
        Singleton.DecompresserZip(new File(app.getCacheDir(), "absent.ptk").getPath(), new File(app.getExternalFilesDir(null), "x").getPath());
        assertTrue(Singleton.ObtenirListBackup().isEmpty());

        String nom = sauvegarder();
        app.fermerBdd();
        // A stale journal file placed in the media folder must be gone after the restore, and the
        // restored data must still read.
        File journal = ecrire(new File(Singleton.GetApplicationPathSvg(), BddSqlite.NOM_BDD + "-journal"), "périmé");
        Singleton.Restaurer(app, nom);
        assertFalse(journal.exists());
        assertEquals(Arrays.asList("Avant"), profils());
    }
}
