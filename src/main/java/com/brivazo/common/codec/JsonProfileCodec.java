/*
 * Converts a Profil to and from a JSONObject. Nested sequences go to JsonSequenceCodec, alerts to
 * JsonAlerteCodec, alert occurrences to JsonAOPCodec and parameters to JsonParamCodec. decode
 * reads the scalar fields and ten time-slot timestamps, builds the Profil, then attaches the
 * decoded sequence and alert lists. encode writes the same keys plus a Params array. Both
 * directions share the static formatter, so timestamps travel as text in the JVM default time
 * zone, and some numeric keys travel as strings read back with Integer.decode.
 */
package com.brivazo.common.codec;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.codec.AbstractJsonCodec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonProfileCodec extends AbstractJsonCodec implements IJsonDecoder<Profil>, IJsonEncoder<Profil> {

    /**
     * Key for the profile version. It is optional on decode, where its absence gives a null
     * version.
     */
    public static final String KEY_VERSION = "version";


    /**
     * The pattern keeps a full date with seconds, so each hour value also carries a calendar date.
     * Parsing text such as "08:30" fails with a ParseException instead of giving a time.
     */
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Rebuilds a Profil from the keys written by encode. Any required key that is missing, or a
     * timestamp that does not match the formatter, throws before a Profil is returned.
     */
    @Override
    public Profil decode(JSONObject dataAsJsonObject) throws Exception {
        // Each slot gets a fresh Calendar from Calendar.getInstance, so it carries the default
        // time zone and locale before setTime fills in the parsed instant.
        Calendar matinDebutDate = Calendar.getInstance();
        matinDebutDate.setTime(formatter.parse(dataAsJsonObject.getString("matinDebutHeure")));
        Calendar matinFinDate = Calendar.getInstance();
        matinFinDate.setTime(formatter.parse(dataAsJsonObject.getString("matinFinHeure")));
        Calendar midiDebutDate = Calendar.getInstance();
        midiDebutDate.setTime(formatter.parse(dataAsJsonObject.getString("midiDebutHeure")));
        Calendar midiFinDate = Calendar.getInstance();
        midiFinDate.setTime(formatter.parse(dataAsJsonObject.getString("midiFinHeure")));
        Calendar apresMidiDebutDate = Calendar.getInstance();
        apresMidiDebutDate.setTime(formatter.parse(dataAsJsonObject.getString("apresMidiDebutHeure")));
        Calendar apresMidiFinDate = Calendar.getInstance();
        apresMidiFinDate.setTime(formatter.parse(dataAsJsonObject.getString("apresMidiFinHeure")));
        Calendar soirDebutDate = Calendar.getInstance();
        soirDebutDate.setTime(formatter.parse(dataAsJsonObject.getString("soirDebutHeure")));
        Calendar soirFinDate = Calendar.getInstance();
        soirFinDate.setTime(formatter.parse(dataAsJsonObject.getString("soirFinHeure")));
        Calendar nuitDebutDate = Calendar.getInstance();
        nuitDebutDate.setTime(formatter.parse(dataAsJsonObject.getString("nuitDebutHeure")));
        Calendar nuitFinDate = Calendar.getInstance();
        nuitFinDate.setTime(formatter.parse(dataAsJsonObject.getString("nuitFinHeure")));
        // Arguments are positional and must follow the Profil constructor order. IDSynchro and
        // version use Integer.decode, so "010" gives 8 and "0x10" gives 16. A missing H24 gives
        // null, and a missing infoAlert gives an empty string. CouleurTimer is parsed as a long
        // and then cast, which keeps the low 32 bits: "4294901760" becomes -65536.
        Profil p = new Profil(
                dataAsJsonObject.getInt("ID"),
                dataAsJsonObject.getString("Nom"),
                dataAsJsonObject.getBoolean("Default"),
                dataAsJsonObject.getBoolean("PlanningActif"),
                dataAsJsonObject.getBoolean("SonActif"),
                dataAsJsonObject.getBoolean("AfficherProchaineAlerteDansLeCentre"),
                matinDebutDate,
                matinFinDate,
                midiDebutDate,
                midiFinDate,
                apresMidiDebutDate,
                apresMidiFinDate,
                soirDebutDate,
                soirFinDate,
                nuitDebutDate,
                nuitFinDate,
                dataAsJsonObject.getBoolean("rappelAutomatique"),
                dataAsJsonObject.getBoolean("respecterDelaiEtape"),
                dataAsJsonObject.getBoolean("permettreAnnulationSequence"),
                dataAsJsonObject.getBoolean("validerSequenceSansEffectueEtapes"),
                dataAsJsonObject.getString("montre"),
                dataAsJsonObject.getBoolean("vibrationSurFinDelai"),
                dataAsJsonObject.getString("courrielAlerte1"),
                dataAsJsonObject.getString("courrielAlerte2"),
                dataAsJsonObject.getString("courrielAlerte3"),
                dataAsJsonObject.getString("login"),
                dataAsJsonObject.getString("pass"),
                dataAsJsonObject.has("IDSynchro") ? Integer.decode(dataAsJsonObject.getString("IDSynchro")) : null,
                dataAsJsonObject.has(KEY_VERSION) ?  Integer.decode(dataAsJsonObject.getString(KEY_VERSION)) : null,
                dataAsJsonObject.getString("Guid"),
                dataAsJsonObject.getBoolean("SequencesActivesMontre"),
                dataAsJsonObject.has("H24") ? dataAsJsonObject.getString("H24") : null,
                (int) Long.parseLong(dataAsJsonObject.getString("CouleurTimer")),
                dataAsJsonObject.has("infoAlert") ?dataAsJsonObject.getString("infoAlert") : ""
        );
        //Liste sequence
        JSONArray listSeq = dataAsJsonObject.getJSONArray("sequences");
        // An empty "sequences" array leaves the list null rather than empty. The key itself must
        // be present, because getJSONArray throws when it is absent.
        List<Sequence> listeSeq = null;
        if(listSeq != null && listSeq.length() > 0){
            listeSeq = new ArrayList<Sequence>();
            // One codec instance is reused for every element, and the list keeps the array order.
            JsonSequenceCodec codecSequence = new JsonSequenceCodec();
            for(int i = 0; i < listSeq.length(); i++){
                Sequence s = codecSequence.decode(listSeq.getJSONObject(i));
                listeSeq.add(s);
            }
        }
        p.setSequences(listeSeq);
        //Liste des alertes
        JSONArray listAlerte = dataAsJsonObject.getJSONArray("alertes");
        List<Alerte> listeAlertes = null;
        if(listAlerte != null && listAlerte.length() > 0){
            listeAlertes = new ArrayList<Alerte>();
            JsonAlerteCodec codecAlerte = new JsonAlerteCodec();
            JsonAOPCodec codecAOP = new JsonAOPCodec();
            for(int i = 0; i < listAlerte.length(); i++){
                Alerte a = codecAlerte.decode(listAlerte.getJSONObject(i));
                listeAlertes.add(a);
                // Occurrences are read from the raw alert object, not from the decoded Alerte,
                // because they are attached separately after the Alerte is built.
                if(listAlerte.getJSONObject(i).has("AOPs")){
                    JSONArray listeAOPs = listAlerte.getJSONObject(i).getJSONArray("AOPs");
                    HashMap<Long, AOP> listeAOP = new HashMap<Long, AOP>();
                    if(listeAOPs != null && listeAOPs.length() > 0){
                        for(int j = 0; j < listeAOPs.length(); j++){
                            AOP aOp = codecAOP.decode(listeAOPs.getJSONObject(j));
                            // The map is keyed by occurrence time in milliseconds. Two AOPs at the
                            // same instant keep only the one that comes later in the array.
                            listeAOP.put(aOp.getDateOccurence().getTimeInMillis(), aOp);
                        }
                        // setAOPs runs only for a non-empty array. An alert with no AOPs key, or
                        // an empty one, keeps whatever its own decoder gave it.
                        a.setAOPs(listeAOP);
                    }
                }
            }
        }
        p.setAlertes(listeAlertes);
        return p;
    }

    /**
     * Writes the keys that decode reads, plus Params. A null profile returns null instead of an
     * object.
     */
    @Override
    public JSONObject encode(Profil p) throws Exception {
        if( p == null){
            return null;
        }
        JSONObject object = new JSONObject();
        // IDSynchro is written as a string only when set. This matches decode, which checks for
        // the key and parses it with Integer.decode.
        if(p.getIDProfilSynchro() != null){
            object.put("IDSynchro", Integer.toString(p.getIDProfilSynchro()));
        }
        object.put("ID","" + Integer.toString(p.getID()));
        object.put("Nom", p.getNom());
        object.put("Default", p.isDefault());
        object.put("PlanningActif", p.isPlanningActif());
        object.put("SonActif", p.isSonActive());
        object.put("AfficherProchaineAlerteDansLeCentre", p.isAfficherProchaineAlerte());
        // Every time slot must be non-null, or getTime throws a NullPointerException before the
        // object is complete.
        object.put("matinDebutHeure", formatter.format(p.getMatinDebutHeure().getTime()));
        object.put("matinFinHeure", formatter.format(p.getMatinFinHeure().getTime()));
        object.put("midiDebutHeure", formatter.format(p.getMidiDebutHeure().getTime()));
        object.put("midiFinHeure", formatter.format(p.getMidiFinHeure().getTime()));
        object.put("apresMidiDebutHeure", formatter.format(p.getApresMidiDebutHeure().getTime()));
        object.put("apresMidiFinHeure", formatter.format(p.getApresMidiFinHeure().getTime()));
        object.put("soirDebutHeure", formatter.format(p.getSoirDebutHeure().getTime()));
        object.put("soirFinHeure", formatter.format(p.getSoirFinHeure().getTime()));
        object.put("nuitDebutHeure", formatter.format(p.getNuitDebutHeure().getTime()));
        object.put("nuitFinHeure", formatter.format(p.getNuitFinHeure().getTime()));
        object.put("rappelAutomatique", p.isRappelAutomatique());
        object.put("respecterDelaiEtape", p.isRespecterDelaiEtape());
        object.put("permettreAnnulationSequence", p.isPermettreAnnulationSequence());
        object.put("validerSequenceSansEffectueEtapes", p.isValiderSequenceSansEffectueEtapes());
        object.put("montre", p.getMontre());
        object.put("vibrationSurFinDelai", p.isVibrationSurFinDelai());
        object.put("courrielAlerte1", p.getCourrielAlerte1());
        object.put("courrielAlerte2", p.getCourrielAlerte2());
        object.put("courrielAlerte3", p.getCourrielAlerte3());
        object.put("login", p.getLogin());
        object.put("pass", p.getMdp());
        object.put(KEY_VERSION, p.getVersion());
        object.put("Guid", p.Guid());
        object.put("SequencesActivesMontre", p.isSequencesAccessiblesSurMontre());
        object.put("H24", p.getJsonH24String());
        object.put("CouleurTimer", p.getColorTimer());
        object.put("infoAlert", p.getMessageUser());
        //Array params
        JSONArray listeP = new JSONArray();
        // getMesParams() itself must not be null. Entries follow the iteration order of the params
        // map's values.
        if(p.getMesParams().getParams() != null && p.getMesParams().getParams().size() > 0){
            JsonParamCodec codecParam = new JsonParamCodec();
            for (Param param : p.getMesParams().getParams().values()) {
                listeP.put(codecParam.encode(param));
            }
        }
        // The Params key is always written, as an empty array when there are no parameters.
        object.put("Params", listeP);
        JSONArray listeS = new JSONArray();
        // A null sequence list is written as an empty array, which decode turns back into a null
        // list.
        List<Sequence> seqs = p.getSequences();
        if(seqs != null){
            JsonSequenceCodec codecSequence = new JsonSequenceCodec();
            for (Sequence sequence : seqs) {
                listeS.put(codecSequence.encode(sequence));
            }
        }
        object.put("sequences",listeS);
        // Each Alerte is written by JsonAlerteCodec alone, and a null alert list is written as an
        // empty array.
        JSONArray listeA = new JSONArray();
        List<Alerte> alertes = p.getAlertes();
        if(alertes != null){
            JsonAlerteCodec codecAlerteCodec = new JsonAlerteCodec();
            for (Alerte alerte : alertes) {
                listeA.put(codecAlerteCodec.encode(alerte));
            }
        }
        object.put("alertes",listeA);
        return object;
    }
}
