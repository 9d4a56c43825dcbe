/*
 * Checks that the JSON codecs carry a complete profile with its sequences, steps, alerts, AOPs and
 * parameters. allerRetour encodes with the BrivazoCodecContext encoder for a class, turns the JSON
 * into text and parses it back, then decodes with the matching decoder. setUp builds a fully
 * populated profile before each test. The tests then check field values after a round trip, how
 * absent optional fields come back, the date format and the stripping of folders from media paths.
 */
package com.brivazo.common.codec;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.ContexteAppli;
import com.brivazo.common.synchronization.bluetooth.common.codec.BrivazoCodecContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class JsonProfileCodecTest {
    private final BrivazoCodecContext codecs = new BrivazoCodecContext();
    /**
     * Ten slot times on the fixed day, where heures[i] is hour 6+i and minute i; for example,
     * heures[3] is 9:03.
     */
    private final Calendar[] heures = new Calendar[10];
    private Profil profil;
    private Sequence sequence;
    private Alerte alerte;

    private static Calendar le(int jour, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2099, Calendar.MARCH, jour, h, m, 0);
        return c;
    }

    @SuppressWarnings("unchecked")
    private Object allerRetour(Class<?> classe, Object entite) throws Exception {
        JSONObject json = (JSONObject) codecs.getEncoder(classe).encode(entite);
        // Reparsing from text means the decoder sees only what survives serialisation, not object
        // references shared with the encoded entity.
        return codecs.getDecoder(classe).decode(new JSONObject(json.toString()));
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 10; i++) heures[i] = le(10, 6 + i, i);
        profil = new Profil(2, "Léa", true, true, true, true, heures[0], heures[1], heures[2], heures[3], heures[4], heures[5],
                heures[6], heures[7], heures[8], heures[9], false, true, false, false, "Montre 1", true, "a@x.fr", "b@x.fr", "c@x.fr",
                "lea", "secret", 31, 4, "guid-profil", false, Profil.paramDefaultH24, 0, "Bonjour");
        profil.setMesParams(new Params().Charger(ContexteAppli.get().getBdd(), -1));
        // The assertions expect the decoded *old flags to follow these values: RAPPELALERTE "1"
        // reads back true, while SONACTIF, RESPECTDELAI and VIBRFINDELAI "0" read back false.
        profil.getMesParams().getParams().get("RAPPELALERTE").setValue("1");
        profil.getMesParams().getParams().get("SONACTIF").setValue("0");
        profil.getMesParams().getParams().get("RESPECTDELAI").setValue("0");
        profil.getMesParams().getParams().get("VIBRFINDELAI").setValue("0");

        // Paths include a folder, but after a round trip only the file names are expected.
        sequence = new Sequence(3, "Matin", "Se préparer", "/media/son.mp3", "/media/img.png", "AA:BB", "md5i", "md5s", 4,
                "guid-seq", "NFC-1", 0, "Maison", 1);
        sequence.setProfilId(2);
        sequence.setProfilUUID("guid-profil");
        Etape e = new Etape(1, 0, "Se laver", "/media/eau.mp3", "/media/lavabo.png", 30, "md5e", "md5f", 4, "guid-etape");
        e.setSequenceId(3);
        e.setSequenceUUID("guid-seq");
        // The second step has null paths and hashes, to check that absent values decode as null.
        sequence.setEtapes(Arrays.asList(e, new Etape(2, 1, "S'habiller", null, null, 60, null, null, 4, "guid-etape2")));

        alerte = ContexteAppli.alerte(sequence, 7, 30, 120);
        alerte.setId(9);
        // With getJourActif index 0 as Sunday, switching off Sunday and Wednesday gives false at
        // indexes 0 and 3 in the expected array.
        alerte.set_EstActifDimanche(false);
        alerte.set_EstActifMercredi(false);
        alerte.setPresenceH24(false);
        alerte.setTypeSemaine(2);
        alerte.setDateJourFixe(le(12, 10, 0));
        alerte.setDelaiJourFixe(60);
        alerte.setProfilId(2);
        alerte.setProfilUUID("guid-profil");
        alerte.setSequenceId(3);
        alerte.setSequenceUUID("guid-seq");
        AOP aop = new AOP();
        aop.setDateOccurence(le(11, 7, 30));
        aop.setDateModifiee(le(11, 8, 15));
        aop.setActif(false);
        // An inactive AOP moving 7:30 to 8:15 on the 11th, keyed by the original occurrence time
        // in milliseconds.
        alerte.getAOPs().put(le(11, 7, 30).getTimeInMillis(), aop);
        profil.setSequences(Arrays.asList(sequence));
        profil.setAlertes(Arrays.asList(alerte));
    }

    @Test
    public void unProfilEncodeEnJsonSeDecodeAvecSesSequencesEtapesAlertesEtAOPs() throws Exception {
        Profil p = (Profil) allerRetour(Profil.class, profil);
        assertEquals(2, p.getID());
        assertEquals("Léa", p.getNom());
        assertTrue(p.isDefault());
        assertTrue(p.isPlanningActifOld());
        assertFalse(p.isSonActiveold());
        assertTrue(p.isRappelAutomatiqueold());
        assertFalse(p.isRespecterDelaiEtapeold());
        assertTrue(p.isPermettreAnnulationSequenceold());
        assertFalse(p.isValiderSequenceSansEffectueEtapesold());
        assertFalse(p.isVibrationSurFinDelaiold());
        assertTrue(p.getSynopteAfficherProchaineAlerteold());
        Calendar[] lues = {p.getMatinDebutHeure(), p.getMatinFinHeure(), p.getMidiDebutHeure(), p.getMidiFinHeure(),
                p.getApresMidiDebutHeure(), p.getApresMidiFinHeure(), p.getSoirDebutHeure(), p.getSoirFinHeure(),
                p.getNuitDebutHeure(), p.getNuitFinHeure()};
        for (int i = 0; i < 10; i++) assertEquals(heures[i].getTimeInMillis(), lues[i].getTimeInMillis());
        // Strings are grouped into one list so a single assertion shows every mismatch at once.
        assertEquals(Arrays.asList("Montre 1", "a@x.fr", "b@x.fr", "c@x.fr", "lea", "secret", "guid-profil", Profil.paramDefaultH24, "Bonjour"),
                Arrays.asList(p.getMontre(), p.getCourrielAlerte1(), p.getCourrielAlerte2(), p.getCourrielAlerte3(), p.getLogin(),
                        p.getMdp(), p.Guid(), p.getJsonH24String(), p.getMessageUser()));
        assertEquals(31, (int) p.getIDProfilSynchro());
        assertEquals(4, (int) p.getVersion());
        assertFalse(p.isSequencesAccessiblesSurMontre());

        Sequence s = p.getSequences().get(0);
        assertEquals(Arrays.asList("3", "Matin", "Se préparer", "son.mp3", "img.png", "AA:BB", "md5i", "md5s", "4", "guid-seq", "NFC-1", "Maison", "2", "guid-profil"),
                Arrays.asList("" + s.get_Code(), s.get_Titre(), s.get_Detail(), s.getCheminSon(), s.getCheminImage(), s.getMsAdresseMac(),
                        s.getMD5img(), s.getMD5son(), "" + s.getVersion(), s.Guid(), s.getNFC(), s.getCategorie(), "" + s.getProfilId(), s.getProfilUUID()));
        assertFalse(s.isVisiblePourUtilisateur());
        assertTrue(s.isTransitionAuto());
        Etape e = s.getEtapes().get(0);
        assertEquals(Arrays.asList("1", "0", "Se laver", "eau.mp3", "lavabo.png", "30", "md5e", "md5f", "4", "guid-etape", "3", "guid-seq"),
                Arrays.asList("" + e.getID(), "" + e.get_Noord(), e.getLabel(), e.getSoundPath(), e.getImagePath(), "" + e.getDuration(),
                        e.getImageFileHash(), e.getSoundFileHash(), "" + e.getVersion(), e.Guid(), "" + e.getSequenceId(), e.getSequenceUUID()));
        assertEquals("S'habiller", s.getEtapes().get(1).getLabel());
        assertNull(s.getEtapes().get(1).getSoundPath());

        Alerte a = p.getAlertes().get(0);
        assertEquals(9, (int) a.getId());
        // Only hour and minute are compared, because debut carries the current date from
        // ContexteAppli.alerte.
        assertEquals("7:30", a.getDebut().get(Calendar.HOUR_OF_DAY) + ":" + a.getDebut().get(Calendar.MINUTE));
        boolean[] jours = new boolean[7];
        for (int j = 0; j < 7; j++) jours[j] = a.getJourActif(j);
        assertArrayEquals(new boolean[]{false, true, true, false, true, true, true}, jours);
        assertEquals(alerte.getMessage(), a.getMessage());
        assertTrue(a.is_EstActif());
        assertFalse(a.getPresence24());
        assertTrue(a.isSonActif());
        // Version 1 comes from ContexteAppli.alerte; the 60 and type 2 come from setUp.
        assertEquals(Arrays.asList(120, 1, 60, 2, 2, 3), Arrays.asList(a.getDelai(), a.getVersion(), a.getDelaiJourFixe(),
                a.getTypeSemaine(), a.getProfilId(), a.getSequenceId()));
        assertEquals(Arrays.asList(alerte.Guid(), "WeekScheduler", "guid-profil", "guid-seq"),
                Arrays.asList(a.Guid(), a.getTypeOccurence(), a.getProfilUUID(), a.getSequenceUUID()));
        assertEquals(le(12, 10, 0).getTimeInMillis(), a.getDateJourFixe().getTimeInMillis());
        AOP aop = a.getAOPs().get(le(11, 7, 30).getTimeInMillis());
        assertEquals(le(11, 8, 15).getTimeInMillis(), aop.getDateModifiee().getTimeInMillis());
        assertFalse(aop.isActif());
    }

    @Test
    public void lesParametresPartentAvecLeProfilEtSeRelisentUnParUn() throws Exception {
        JSONArray params = new JsonProfileCodec().encode(profil).getJSONArray("Params");
        // One JSON entry per parameter in the profile's map.
        assertEquals(profil.getMesParams().getParams().size(), params.length());
        Param rappel = null;
        for (int i = 0; i < params.length(); i++) {
            Param lu = new JsonParamCodec().decode(params.getJSONObject(i));
            if (lu.getCode().equals("RAPPELALERTE")) rappel = lu;
        }
        // The grouping code is not set by the test; it comes from the parameters loaded from the
        // database.
        assertEquals("CALT", rappel.getCodeRegroupement());
        assertEquals("1", rappel.getValue());
        // Both encoders map a null entity to null rather than an empty object.
        assertNull(new JsonParamCodec().encode(null));
        assertNull(new JsonProfileCodec().encode(null));
    }

    @Test
    public void lesChampsFacultatifsAbsentsSeRelisentVidesOuNuls() throws Exception {
        profil.setIDProfilSynchro(null);
        profil.setSequences(null);
        profil.setAlertes(null);
        Profil p = (Profil) allerRetour(Profil.class, profil);
        assertNull(p.getIDProfilSynchro());
        // A null profile list comes back null, not empty.
        assertNull(p.getSequences());
        assertNull(p.getAlertes());

        Sequence s = new Sequence(5, "Soir", null, null, null, null, null, null, 1, null, null, 1, null, 0);
        Sequence sl = (Sequence) allerRetour(Sequence.class, s);
        assertNull(sl.getNFC());
        assertNull(sl.getProfilId());
        // For a sequence, though, a null category decodes as an empty string and missing steps as
        // an empty list.
        assertEquals("", sl.getCategorie());
        assertTrue(sl.getEtapes().isEmpty());

        alerte.setId(null);
        alerte.getAOPs().clear();
        JSONObject json = new JsonAlerteCodec().encode(alerte);
        // A null ID and an empty AOP map are left out of the JSON entirely; decoding restores a
        // null ID and an empty map.
        assertFalse(json.has("ID") || json.has("AOPs"));
        Alerte a = new JsonAlerteCodec().decode(json);
        assertNull(a.getId());
        assertTrue(a.getAOPs().isEmpty());
    }

    @Test
    public void lesDatesVoyagentALaSecondeEtLesCheminsSansLeurDossier() throws Exception {
        JSONObject aop = new JsonAOPCodec().encode(alerte.getAOPs().values().iterator().next());
        // Dates are written as year/month/day hours:minutes:seconds, without milliseconds, and the
        // inactive flag as 0.
        assertEquals("2099/03/11 07:30:00", aop.getString("dateOri"));
        assertEquals(0, aop.getInt("actif"));
        // A path naming only a folder leaves no file name, so the key is omitted.
        sequence.setCheminImage("/media/dossier/");
        JSONObject seq = new JsonSequenceCodec().encode(sequence);
        assertFalse(seq.has("CheminImage"));
        assertEquals("eau.mp3", seq.getJSONArray("Etapes").getJSONObject(0).getString("CheminSon"));
        // The second step's null sound path produces no key.
        assertFalse(seq.getJSONArray("Etapes").getJSONObject(1).has("CheminSon"));
    }
}
