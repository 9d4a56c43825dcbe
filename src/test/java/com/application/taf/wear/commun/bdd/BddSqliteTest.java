/*
 * Robolectric tests of the SQLite layer through the app's shared BddSqlite. The tests build
 * profiles, sequences, steps and alerts with helpers of the test application and save them through
 * the business classes. They read the data back through both the load methods and the user table.
 * They pin the schema version, a single default profile, parameter upsert, gap-free step
 * numbering, alert rewrite under one id, and cascading deletes.
 */
package com.application.taf.wear.commun.bdd;

import android.database.DatabaseUtils;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.ContexteAppli;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class BddSqliteTest {
    private ContexteAppli app;
    private BddSqlite bdd;

    @Before
    public void setUp() {
        app = ContexteAppli.get();
        // Every test uses this same instance, so writes made through the business classes are
        // visible to direct row counts.
        bdd = app.getBdd();
    }

    @Test
    public void unProfilEnregistreSeRelitAvecSequencesEtapesAlertesEtParametres() throws Exception {
        assertTrue(app.getDatabasePath(BddSqlite.NOM_BDD).isFile());
        // The schema version is pinned; raising the database version means updating this value.
        assertEquals(58, bdd.getReadableDatabase().getVersion());
        // The test sets none of the watch, e-mail, password, sync id 7, greeting, night start or
        // active planning values checked below, so they come from creerProfil.
        Profil p = app.creerProfil("Léa", true);
        Param couleur = p.getMesParams().getParams().get("COULEUR");
        couleur.setValue("#00FF00");
        // Only this parameter is saved. It reads back as timer colour 0xFF00FF00, meaning #00FF00
        // with full alpha.
        couleur.enregistrer(bdd, p.getID());
        File image = new File(Singleton.GetApplicationPathSvg(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) { out.write("image".getBytes()); }
        Sequence s = app.creerSequence(p, "Matin", image.getAbsolutePath());
        // The step keeps only the file name of its image plus a hash of its contents, as the
        // checks below show. The second step accepts null text and a null image.
        Etape.Creer(bdd, s, "Se laver", "", image.getAbsolutePath(), 1, null, null, 30);
        Etape.Creer(bdd, s, "S'habiller", null, null, 1, null, null, 60);
        // Alert at 7:30 with delay 120 and Sunday switched off; Monday stays active.
        Alerte a = ContexteAppli.alerte(s, 7, 30, 120);
        a.set_EstActifDimanche(false);
        assertTrue(Alerte.Enregistrer(bdd, a, p));
        // The override moves the next occurrence by 45 minutes; when loaded, it is keyed by the
        // original time in milliseconds.
        Calendar ori = a.prochaineOccurence(null);
        Calendar deplacee = (Calendar) ori.clone();
        deplacee.add(Calendar.MINUTE, 45);
        AOP aop = new AOP();
        aop.setDateOccurence(ori);
        aop.setDateModifiee(deplacee);
        assertTrue(aop.Enregistrer(bdd, p, s, a, 1));

        Profil lu = Profil.getProfilParDefault(Profil.ChargerProfils(bdd));
        assertEquals("Léa", lu.getNom());
        assertEquals(p.Guid(), lu.Guid());
        assertEquals("Montre 1", lu.getMontre());
        assertEquals("lea@exemple.fr", lu.getCourrielAlerte1());
        assertEquals("secret", lu.getMdp());
        assertEquals(7, (int) lu.getIDProfilSynchro());
        assertEquals(Profil.paramDefaultH24, lu.getJsonH24String());
        assertEquals("Bonjour", lu.getMessageUser());
        assertEquals(21, lu.getNuitDebutHeure().get(Calendar.HOUR_OF_DAY));
        assertEquals(0xFF00FF00, (int) lu.getColorTimer());
        assertTrue(lu.isPlanningActif());

        HashMap<String, Sequence> sequences = bdd.ChargerSequences(lu);
        // Loaded sequences are keyed by their code written as a decimal string.
        Sequence sl = sequences.get(Integer.toString(s.get_Code()));
        assertEquals("Matin", sl.get_Titre());
        assertEquals(s.Guid(), sl.Guid());
        assertEquals(image.getAbsolutePath(), sl.getFullCheminImage());
        assertEquals("NFC-1", sl.getNFC());
        assertTrue(sl.isTransitionAuto());
        assertEquals(Arrays.asList("Se laver", "S'habiller"), libelles(sl.getEtapes()));
        assertEquals(60, sl.getEtapes().get(1).getDuration());
        assertEquals("photo.png", sl.getEtapes().get(0).getImagePath());
        assertEquals(Singleton.getMD5EncryptedString(image.getAbsolutePath()), sl.getEtapes().get(0).getImageFileHash());

        Alerte al = bdd.chargerPlanningAlerte(sequences, lu.getID()).get(0);
        // The loaded alert points at the very Sequence object from the map, not a copy.
        assertSame(sl, al.getSequence());
        assertEquals(a.Guid(), al.Guid());
        assertEquals("7:30", al.getDebut().get(Calendar.HOUR_OF_DAY) + ":" + al.getDebut().get(Calendar.MINUTE));
        assertFalse(al.is_EstActifDimanche());
        assertTrue(al.is_EstActifLundi());
        assertEquals(120, al.getDelai());
        // The override map looks up the original occurrence millis and yields the moved date.
        assertEquals(deplacee.getTimeInMillis(), al.getAOPs().get(ori.getTimeInMillis()).getDateModifiee().getTimeInMillis());
    }

    @Test
    public void unSeulProfilParDefautEtLaMiseAJourGardeLeMemeProfil() throws Exception {
        // Creating B as default removes A's default flag, and the ids are consecutive.
        Profil a = app.creerProfil("A", true);
        Profil b = app.creerProfil("B", true);
        assertEquals(a.getID() + 1, b.getID());
        assertFalse(bdd.getTableUtilisateur().fetchById(a.getID()).isDefault());
        a.setNom("A bis");
        a.setDefault(false);
        // Saving A updates its existing row rather than inserting, as the count of two profiles
        // confirms.
        Profil.Enregistrer(bdd, a);

        List<Profil> profils = Profil.ChargerProfils(bdd);
        assertEquals(2, profils.size());
        assertEquals("B", Profil.getProfilParDefault(profils).getNom());
        assertEquals("B", bdd.getTableUtilisateur().getCurrentProfile().getNom());
        assertEquals("A bis", bdd.getTableUtilisateur().fetchById(a.getID()).getNom());
        // Chaque profil a sa copie des paramètres ; enregistrer deux fois un paramètre le met à jour
        Param son = a.getMesParams().getParams().get("SONACTIF");
        son.setValue("0");
        son.enregistrer(bdd, a.getID());
        son.enregistrer(bdd, a.getID());
        assertEquals(1, DatabaseUtils.queryNumEntries(bdd.getReadableDatabase(), "utilparam", "UTL_ID=? AND PRD_CODE='SONACTIF'", new String[]{"" + a.getID()}));
        assertFalse(Profil.ChargerProfils(bdd).get(0).isSonActive());
        // Parameters loaded for an existing profile are in state upd, while those loaded for id -1
        // are in state ins.
        assertEquals("upd", bdd.ChargerParamsDuProfil(b.getID()).get("SONACTIF").getStateDB());
        assertEquals("ins", bdd.ChargerParamsDuProfil(-1).get("SONACTIF").getStateDB());
    }

    @Test
    public void lesEtapesSeModifientEtRestentNumeroteesSansTrou() throws Exception {
        Profil p = app.creerProfil("P", true);
        Sequence s = app.creerSequence(p, "Soir", null);
        Etape.Creer(bdd, s, "A", "", null, 1, null, null, 10);
        Etape b = Etape.Creer(bdd, s, "B", "", null, 1, null, null, 10);
        Etape.Creer(bdd, s, "C", "", null, 1, null, null, 10);
        // Numbering starts at 0, so the second step has position 1.
        assertEquals(1, b.get_Noord());
        // After B is deleted, C moves up to position 1, leaving no gap.
        assertTrue(b.Supprimer(bdd, s));
        List<Etape> etapes = bdd.ChargerSequences(p).get("" + s.get_Code()).getEtapes();
        assertEquals(Arrays.asList("A", "C"), libelles(etapes));
        assertEquals(1, etapes.get(1).get_Noord());

        Etape eA = etapes.get(0), eC = etapes.get(1);
        // Swapping takes one ModifierPosition call per step; the label and the duration are saved
        // by two separate methods.
        eA.set_Noord(1);
        eC.set_Noord(0);
        assertTrue(eA.ModifierPosition(bdd, s) && eC.ModifierPosition(bdd, s));
        eA.setLabel("Boire de l'eau");
        eA.setDureeEtape(90);
        assertTrue(eA.EnregistrerInfoComplementaire(bdd, s) && eA.EnregistrerDuree(bdd, s));
        // Reloaded steps follow the stored positions, so C now comes first.
        etapes = bdd.ChargerSequences(p).get("" + s.get_Code()).getEtapes();
        assertEquals(Arrays.asList("C", "Boire de l'eau"), libelles(etapes));
        assertEquals(90, etapes.get(1).getDuration());
    }

    @Test
    public void lesAlertesSeRecriventSousLeurIdEtUneAlerteSansSequenceEstRefusee() throws Exception {
        Profil p = app.creerProfil("P", true);
        Sequence s = app.creerSequence(p, "Midi", null);
        Alerte a = ContexteAppli.alerte(s, 12, 0, 0);
        assertTrue(Alerte.Enregistrer(bdd, a, p));
        Calendar h = Calendar.getInstance();
        h.set(Calendar.HOUR_OF_DAY, 9);
        h.set(Calendar.MINUTE, 15);
        a.setDebut(h);
        a.set_EstActif(false);
        a.setMessage("C'est l'heure");
        // A second save of the same alert rewrites its row instead of adding one, as the single
        // loaded alert shows.
        assertTrue(Alerte.Enregistrer(bdd, a, p));

        List<Alerte> alertes = bdd.chargerPlanningAlerte(bdd.ChargerSequences(p), p.getID());
        assertEquals(1, alertes.size());
        assertEquals(a.getId(), alertes.get(0).getId());
        assertEquals(9, alertes.get(0).getDebut().get(Calendar.HOUR_OF_DAY));
        assertEquals("C'est l'heure", alertes.get(0).getMessage());
        assertFalse(alertes.get(0).is_EstActif());

        Alerte sansSequence = ContexteAppli.alerte(null, 8, 0, 0);
        // An alert without a sequence is refused, gets no id and adds no EVENEMENT row.
        assertFalse(Alerte.Enregistrer(bdd, sansSequence, p));
        assertNull(sansSequence.getId());
        assertEquals(1, DatabaseUtils.queryNumEntries(bdd.getReadableDatabase(), "EVENEMENT"));
        // Loading sequences for a null profile, or alerts for a profile that has none, returns
        // null rather than an empty collection.
        assertNull(bdd.ChargerSequences(null));
        assertNull(bdd.chargerPlanningAlerte(new HashMap<>(), app.creerProfil("Vide", false).getID()));
    }

    @Test
    public void laTableUtilisateurRelitLeProfilAvecSesParametresSequencesEtAlertes() throws Exception {
        Profil p = app.creerProfil("Sync", true);
        Sequence s = app.creerSequence(p, "Matin", null);
        Etape.Creer(bdd, s, "Étape", "", null, 1, null, null, 5);
        Alerte a = ContexteAppli.alerte(s, 6, 45, 0);
        Alerte.Enregistrer(bdd, a, p);

        // A single call fills the sequences with their steps and the alerts. Each step carries its
        // sequence's GUID, and each alert carries its sequence id and the profile's GUID.
        Profil lu = bdd.getTableUtilisateur().fetchByIdWithSequenceAndAlerte(p.getID());
        assertEquals("Sync", lu.getNom());
        assertTrue(lu.isRespecterDelaiEtape());
        assertEquals("Matin", lu.getSequences().get(0).get_Titre());
        assertEquals("Étape", lu.getSequences().get(0).getEtapes().get(0).getLabel());
        assertEquals(s.Guid(), lu.getSequences().get(0).getEtapes().get(0).getSequenceUUID());
        Alerte al = lu.getAlertes().get(0);
        assertEquals(a.Guid(), al.Guid());
        assertEquals(s.get_Code(), (int) al.getSequenceId());
        assertEquals(p.Guid(), al.getProfilUUID());
        // An unknown id returns null.
        assertNull(bdd.getTableUtilisateur().fetchById(99));
    }

    @Test
    public void supprimerUneSequencePuisLeProfilEnleveCeQuiEnDepend() throws Exception {
        Profil p = app.creerProfil("P", true);
        Sequence s1 = app.creerSequence(p, "Un", null);
        Sequence s2 = app.creerSequence(p, "Deux", null);
        Etape.Creer(bdd, s1, "x", "", null, 1, null, null, 1);
        Etape.Creer(bdd, s2, "y", "", null, 1, null, null, 1);
        Alerte.Enregistrer(bdd, ContexteAppli.alerte(s1, 8, 0, 0), p);

        // Deleting a sequence removes its code but keeps its event link, so it still counts as
        // attached and one EVTSEQ row remains.
        assertTrue(Sequence.Supprimer(bdd, s1));
        assertFalse(Sequence.CodeDejaExistant(bdd, s1.get_Code()));
        assertTrue(Sequence.EstRattacheAUnEvenement(bdd, s1.get_Code()));
        assertEquals(1, compter("EVTSEQ"));
        // Deleting the profile then empties UTILISATEUR, EVTTYPE, EVTSEQ and EVENEMENT.
        assertTrue(Profil.Supprimer(bdd, p));
        for (String table : new String[]{"UTILISATEUR", "EVTTYPE", "EVTSEQ", "EVENEMENT"})
            assertEquals(table, 0, compter(table));
    }

    private long compter(String table) {
        // Counts every row of the given table, with no filter.
        return DatabaseUtils.queryNumEntries(bdd.getReadableDatabase(), table);
    }

    /**
     * Labels in list order, so whole orderings can be compared in one assertion.
     */
    private static List<String> libelles(List<Etape> etapes) {
        List<String> l = new ArrayList<>();
        for (Etape e : etapes) l.add(e.getLabel());
        return l;
    }
}
