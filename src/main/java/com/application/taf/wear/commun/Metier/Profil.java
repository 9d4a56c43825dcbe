/*
 * Holds one profile's settings in two layers. Most on/off options are kept as "1"/"0" strings in
 * the Params object held in mesParams. Plain fields read by the *old accessors keep a separate
 * copy that only some setters update. The ten day-period boundaries are Calendars created on first
 * read. The 24-hour sector layout is kept as a JSON string, with paramDefaultH24 as a ready-made
 * value in the same format. Static helpers hand profiles to BddSqlite for loading, saving and
 * deleting, and toJson serialises the profile together with its sequences and their alerts.
 */
package com.application.taf.wear.commun.Metier;

import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonProfileCodec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profil {

    /**
     * Reads the COULEUR param, removes any '#', puts "FF" in front and parses the result as hex.
     * It goes through Long because a value at or above 0x80000000 would overflow Integer.parseInt;
     * the cast then keeps the sign bit. For example, "#123456" becomes FF123456, which is
     * -15584170 as an int. The constant is used only when the entry or its value is missing. A
     * value with non-hex characters throws NumberFormatException.
     */
    public Integer getColorTimer() {
        int mm=0xFF0000FF;//bleu

        if (mesParams.getParams().get("COULEUR") != null && mesParams.getParams().get("COULEUR").getValue() != null) {
            mm = (int)Long.parseLong( "FF"+  mesParams.getParams().get("COULEUR").getValue().replace("#", ""), 16);
        }
        return mm;
    }

    public void setColorTimer(Integer colorTimer) {
        ColorTimer = colorTimer;
    }

    /**
     * Sector layout in the format Secteur24h.getList reads: five sectors under "Secteurs", colours
     * as quoted integers and times as unpadded H:M. The last sector runs from 21:0 to 8:0,
     * wrapping past midnight. Its boundaries match the hours used by the lazily created Calendar
     * getters below.
     */
    public static String paramDefaultH24  ="{"+
            "\"Secteurs\":"+
            "["+
            "{"+
            "\"Couleur\":\"-16711936\","+
            "\"HeureDeDebut\":\"8:0\","+
            "\"HeureDeFin\":\"12:0\""+
            "},"+
            "{"+
            "\"Couleur\":\"-256\","+
            "\"HeureDeDebut\":\"12:0\","+
            "\"HeureDeFin\":\"14:0\""+
            "},"+
            "{"+
            "\"Couleur\":\"-49152\","+
            "\"HeureDeDebut\":\"14:0\","+
            "\"HeureDeFin\":\"18:0\""+
            "},"+
            "{"+
            "\"Couleur\":\"-52276\","+
            "\"HeureDeDebut\":\"18:0\","+
            "\"HeureDeFin\":\"21:0\""+
            "},"+
            "{"+
            "\"Couleur\":\"-16776961\","+
            "\"HeureDeDebut\":\"21:0\","+
            "\"HeureDeFin\":\"8:0\""+
            "}"+
            "]"+
            "}";

    /**
     * Each flag accessor looks its key up here on every call, so a change made directly through
     * Params shows up at once.
     */
    private Params mesParams;

    public Params getMesParams() {
        return mesParams;
    }

    public void setMesParams(Params mesParams) {
        this.mesParams = mesParams;
    }

    /**
     * The lookup result is dereferenced without a check, so mesParams must be set and must hold a
     * PLANNINGACTIF entry. The same holds for every flag below except TIMERTRIGO. Any value other
     * than exactly "1" reads as false.
     */
    public boolean isPlanningActif() {
        return mesParams.params.get("PLANNINGACTIF").getValue().equals("1");
    }
    /**
     * Writes "1"/"0" into Params and mirrors the value into mbPlanningActif, so isPlanningActifOld
     * agrees. The setters for SONACTIF, RAPPELALERTE, SEQANNULABLE and VIBRFINDELAI mirror the
     * same way. SPEECH, NEXTALTDLAY, RESPECTDELAI and SEQVALIDABLE only touch Params.
     */
    public void setPlanningActif(boolean planningActif) {
        mesParams.params.get("PLANNINGACTIF").setValue(planningActif ?"1":"0");
        mbPlanningActif = planningActif;
    }

    public boolean isSonActive() {
        return mesParams.params.get("SONACTIF").getValue().equals("1");
    }
    public void setSonActive(boolean sonActive) {

        mesParams.params.get("SONACTIF").setValue(sonActive?"1":"0");
        mbSonActive = sonActive;
    }
    public void setSpeechEnable(boolean sonActive) {mesParams.params.get("SPEECH"
    ).setValue(sonActive?"1":"0");}
    public boolean isSpeechEnable() {
        return mesParams.params.get("SPEECH").getValue().equals("1");
    }

    public void setShowNextAlertOnAlertWithDelay(boolean shwDelay) {
        mesParams.params.get("NEXTALTDLAY").setValue(shwDelay?"1":"0");

    }
    public boolean isShowNextAlertOnAlertWithDelay() {
        return mesParams.params.get("NEXTALTDLAY").getValue().equals("1");
    }
    public boolean isRappelAutomatique() {
        return mesParams.params.get("RAPPELALERTE").getValue().equals("1");
    }
    public void setRappelAutomatique(boolean planningActif) {
        mesParams.params.get("RAPPELALERTE").setValue(planningActif?"1":"0");
        rappelAutomatique = planningActif;
    }

    public boolean isPermettreAnnulationSequence() {
        return mesParams.params.get("SEQANNULABLE").getValue().equals("1");
    }
    public void setPermettreAnnulationSequence(boolean planningActif) {
        mesParams.params.get("SEQANNULABLE").setValue(planningActif?"1":"0");
        permettreAnnulationSequence = planningActif;
    }

    public boolean isRespecterDelaiEtape() {
        return mesParams.params.get("RESPECTDELAI").getValue().equals("1");
    }
    public void setRespecterDelaiEtape(boolean planningActif) {
        mesParams.params.get("RESPECTDELAI").setValue(  planningActif?"1":"0");

    }
    public boolean  isVibrationSurFinDelai() {
        return mesParams.params.get("VIBRFINDELAI").getValue().equals("1");
    }
    public void setVibrationSurFinDelai(boolean planningActif) {
        mesParams.params.get("VIBRFINDELAI").setValue(planningActif?"1":"0");
        vibrationSurFinDelai = planningActif;
    }
    public boolean  isValiderSequenceSansEffectueEtapes() {
       return mesParams.params.get("SEQVALIDABLE").getValue().equals("1");
    }
    public void setValiderSequenceSansEffectueEtapes(boolean planningActif) {
        mesParams.params.get("SEQVALIDABLE").setValue(planningActif?"1":"0");

    }
    /**
     * This class has no setter for AFFALERT. The field mbAfficherProchaineAlerteDansLeCentre is a
     * separate copy that this getter never reads.
     */
    public boolean isAfficherProchaineAlerte() {
        return mesParams.params.get("AFFALERT").getValue().equals("1");
    }

    /**
     * Unlike the other flags, a missing TIMERTRIGO entry counts as on, so Params without the key
     * gives true.
     */
    public boolean isTimerTrigonometric() {
        if (mesParams.params.get("TIMERTRIGO")!=null)
        {
            return mesParams.params.get("TIMERTRIGO").getValue().equals("1");  }
        else {
            return true;
        }
    }

    private boolean synchronizedIt =false;

    public  boolean isSynchronizedIt() {
        return  this.synchronizedIt;
    }
    public void setSynchronizedIt(boolean synchronizedIt) {
        this.synchronizedIt = synchronizedIt;
    }

    /**
     * Stored as given, with no validation. A malformed string only shows up when getJSONH24
     * returns null.
     */
    private String jsonH24;
    public String getJsonH24String() {
        return jsonH24;
    }
    public void setJsonH24String(String json24h) {jsonH24 = json24h ; }

    /**
     * Parses a new JSONObject on every call and turns any parse failure into null. Passing that
     * null on to Secteur24h.getList yields an empty list.
     */
    public JSONObject getJSONH24() {

        try{
            return  new JSONObject(jsonH24);
        }
        catch(Exception e )
        {
            return null;
        }
    }

    /**
     * Starts as true, but the argument constructor always overwrites it with the value passed in.
     */
    private boolean sequencesAccessiblesSurMontre =true;

    public  boolean isSequencesAccessiblesSurMontre() {
        return  this.sequencesAccessiblesSurMontre;
    }
    public void setSequencesAccessiblesSurMontre(boolean sequencesAccessiblesSurMontre) {
        this.sequencesAccessiblesSurMontre = sequencesAccessiblesSurMontre;
    }

  /**
   * This helper and the static helpers below only delegate to BddSqlite, adding no logic of their
   * own.
   */
  public static List<Profil> ChargerProfils(BddSqlite bddSqlite)
    {
      return   bddSqlite.ChargerProfils();
    }

    /**
     * Returns the first non-null profile flagged default, in list order. If several are flagged,
     * the earliest wins. A null list, an empty list or a list with no default gives null.
     */
    public static Profil getProfilParDefault(List<Profil> mlProfils){

        Profil lProfil=null;
        if(mlProfils!=null){
        for(Profil profil:mlProfils){

            if(profil!=null && profil.isDefault()){
                lProfil=profil;
                break;
            }


        }}

        return lProfil;
    }

    public static boolean Enregistrer(BddSqlite bddSqlite,Profil profil)
    {
        return bddSqlite.Enregistrer(profil);

    }

    /**
     * Discards the boolean from Enregistrer and returns the same instance it was given. Callers
     * that need to know whether the save succeeded should call Enregistrer.
     */
    public static Profil Creer(BddSqlite bddSqlite,Profil profil)
    {
        bddSqlite.Enregistrer(profil);
        return profil;
    }

    public static boolean Supprimer(BddSqlite bddSqlite,Profil profil)
    {
        return bddSqlite.Supprimer(profil);
    }

    /**
     * Returns nothing, so any reload can only be seen through the profil passed in.
     */
    public static void Recharger(BddSqlite bddSqlite,Profil profil)
    {
        bddSqlite.ChargerProfil(profil);
    }




    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getIDProfilSynchro() {
        return IDProfilSynchro;
    }

    public void setIDProfilSynchro(Integer IDProfilSynchro) {
        this.IDProfilSynchro = IDProfilSynchro;
    }

    public String Guid(){
        return guid;
    }

    public void setGuid(String guid){
        this.guid = guid;
    }

    private Integer version = 0;
    private String  montre  = "SmartWatch 3 957F";//nom de la montre
    /**
     * Maps a stored null to "". The argument constructor assigns montre directly and can store
     * null, whereas setMontre stores "" in that case.
     */
    public String getMontre() {
        if (montre!=null){return montre;} else {return "";}

    }
    public void setMontre(String montre) {
        if (montre!=null){this.montre = montre;} else {this.montre="";}

    }
    public int getID() {
        return miID;
    }
    public void setID(int id) {
        miID = id;
    }

    /**
     * Removes every newline, not only trailing ones, and then trims: " A\nB " becomes "AB". Throws
     * if msNom was never set, which is the case after the no-argument constructor.
     */
    public String getNom() {
        return msNom.replace("\n","").trim();
    }

    public void setNom(String nom) {
        msNom = nom;
    }

    public boolean isDefault() {
        return mbDefault;
    }

    public void setDefault(boolean _default) {
        mbDefault = _default;
    }

    /**
     * The *old accessors read and write only the plain fields, never Params. They can disagree
     * with the Params-backed getters when a Params value changes without going through the
     * matching setter.
     */
    public boolean isPlanningActifOld() {
        return mbPlanningActif;
    }
    public void setPlanningActifold(boolean planningActif) {
        mbPlanningActif = planningActif;
    }

    public boolean isSonActiveold() {
        return mbSonActive;
    }
    public void setSonActiveold(boolean sonActive) {
        mbSonActive = sonActive;
    }

    public boolean isRappelAutomatiqueold() {
        return rappelAutomatique;
    }
    public void setRappelAutomatiqueold(boolean planningActif) {
        rappelAutomatique = planningActif;
    }

    public boolean isRespecterDelaiEtapeold() {
        return respecterDelaiEtape;
    }
    public void setRespecterDelaiEtapeold(boolean planningActif) {
        respecterDelaiEtape = planningActif;
    }

    public boolean isPermettreAnnulationSequenceold() {
        return permettreAnnulationSequence;
    }
    public void setPermettreAnnulationSequenceold(boolean planningActif) {
        permettreAnnulationSequence = planningActif;
    }



    public boolean isValiderSequenceSansEffectueEtapesold() {
        return validerSequenceSansEffectueEtapes;
    }
    public void setValiderSequenceSansEffectueEtapesold(boolean validerSequenceSansEffectueEtapes) {
       this.validerSequenceSansEffectueEtapes = validerSequenceSansEffectueEtapes;
    }



    /**
     * Created on first read as today's date at 08:00:00, with milliseconds left over from the
     * current time. The same Calendar is then cached and returned, so a caller that mutates it
     * changes the profile. The other nine getters follow this pattern with hours 12, 12, 14, 14,
     * 18, 18, 21, 21 and 8.
     */
    public Calendar getMatinDebutHeure() {
    if (matinDebutHeure==null)
    {
        matinDebutHeure = Calendar.getInstance();
        matinDebutHeure.set(Calendar.HOUR_OF_DAY, 8);
        matinDebutHeure.set(Calendar.MINUTE, 0);
        matinDebutHeure.set(Calendar.SECOND, 0);
    }
    return matinDebutHeure;
     }
    public void setMatinDebutHeure(Calendar matinDebutHeure) {
        this.matinDebutHeure = matinDebutHeure;
    }

    public Calendar getMatinFinHeure() {
    if (matinFinHeure==null)
    {
        matinFinHeure = Calendar.getInstance();
        matinFinHeure.set(Calendar.HOUR_OF_DAY, 12);
        matinFinHeure.set(Calendar.MINUTE, 0);
        matinFinHeure.set(Calendar.SECOND, 0);
    }
    return matinFinHeure;
     }
    public void setMatinFinHeure(Calendar matinFinHeure) {
        this.matinFinHeure = matinFinHeure;
    }

    public Calendar getMidiDebutHeure() {
    if (midiDebutHeure==null)
    {
        midiDebutHeure = Calendar.getInstance();
        midiDebutHeure.set(Calendar.HOUR_OF_DAY, 12);
        midiDebutHeure.set(Calendar.MINUTE, 0);
        midiDebutHeure.set(Calendar.SECOND, 0);
    }
    return midiDebutHeure;
     }
    public void setMidiDebutHeure(Calendar midiDebutHeure) {
        this.midiDebutHeure = midiDebutHeure;
    }

    public Calendar getMidiFinHeure() {
    if (midiFinHeure==null)
    {
        midiFinHeure = Calendar.getInstance();
        midiFinHeure.set(Calendar.HOUR_OF_DAY, 14);
        midiFinHeure.set(Calendar.MINUTE, 0);
        midiFinHeure.set(Calendar.SECOND, 0);
    }
    return midiFinHeure;
     }
    public void setMidiFinHeure(Calendar midiFinHeure) {
        this.midiFinHeure = midiFinHeure;
    }

    public Calendar getApresMidiDebutHeure() {
    if (apresMidiDebutHeure==null)
    {
        apresMidiDebutHeure = Calendar.getInstance();
        apresMidiDebutHeure.set(Calendar.HOUR_OF_DAY, 14);
        apresMidiDebutHeure.set(Calendar.MINUTE, 0);
        apresMidiDebutHeure.set(Calendar.SECOND, 0);
    }
    return apresMidiDebutHeure;
     }
    public void setApresMidiDebutHeure(Calendar apresMidiDebutHeure) {
        this.apresMidiDebutHeure = apresMidiDebutHeure;
    }

    public Calendar getApresMidiFinHeure() {
    if (apresMidiFinHeure==null)
    {
        apresMidiFinHeure = Calendar.getInstance();
        apresMidiFinHeure.set(Calendar.HOUR_OF_DAY, 18);
        apresMidiFinHeure.set(Calendar.MINUTE, 0);
        apresMidiFinHeure.set(Calendar.SECOND, 0);
    }
    return apresMidiFinHeure;
     }
    public void setApresMidiFinHeure(Calendar apresMidiFinHeure) {
        this.apresMidiFinHeure = apresMidiFinHeure;
    }

    public Calendar getSoirDebutHeure() {
if (soirDebutHeure==null)
{
    soirDebutHeure = Calendar.getInstance();
    soirDebutHeure.set(Calendar.HOUR_OF_DAY, 18);
    soirDebutHeure.set(Calendar.MINUTE, 0);
    soirDebutHeure.set(Calendar.SECOND, 0);


}

        return soirDebutHeure;
     }
    public void setSoirDebutHeure(Calendar soirDebutHeure) {
        this.soirDebutHeure = soirDebutHeure;


    }

    public Calendar getSoirFinHeure() {
if (soirFinHeure==null)
{
    soirFinHeure = Calendar.getInstance();
    soirFinHeure.set(Calendar.HOUR_OF_DAY, 21);
    soirFinHeure.set(Calendar.MINUTE, 0);
    soirFinHeure.set(Calendar.SECOND, 0);
}

        return soirFinHeure;
     }
    public void setSoirFinHeure(Calendar soirFinHeure) {
        this.soirFinHeure = soirFinHeure;
    }

    public Calendar getNuitDebutHeure() {
        if (nuitDebutHeure==null)
        {
            nuitDebutHeure = Calendar.getInstance();
            nuitDebutHeure.set(Calendar.HOUR_OF_DAY, 21);
            nuitDebutHeure.set(Calendar.MINUTE, 0);
            nuitDebutHeure.set(Calendar.SECOND, 0);
        }
        return nuitDebutHeure;
     }
    public void setNuitDebutHeure(Calendar nuitDebutHeure) {
        this.nuitDebutHeure = nuitDebutHeure;
    }

    /**
     * Set to 8 o'clock on the same calendar day as the 21 o'clock night start, so this end comes
     * before its start. Code comparing the two must handle the wrap past midnight.
     */
    public Calendar getNuitFinHeure() {
if (nuitFinHeure==null)
{
    nuitFinHeure = Calendar.getInstance();
    nuitFinHeure.set(Calendar.HOUR_OF_DAY, 8);
    nuitFinHeure.set(Calendar.MINUTE, 0);
    nuitFinHeure.set(Calendar.SECOND, 0);
}

        return nuitFinHeure;
     }
    public void setNuitFinHeure(Calendar nuitFinHeure) {
        this.nuitFinHeure = nuitFinHeure;
    }

    public boolean isVibrationSurFinDelaiold() {
        return vibrationSurFinDelai;
    }
    public void setVibrationSurFinDelaiold(boolean vibrationSurFinDelai) {
       this.vibrationSurFinDelai = vibrationSurFinDelai;
    }

    /**
     * Returns "" for null. isSynchronizable reads the raw fields instead of this getter.
     */
    public String getLogin() {
        if (Login!=null){return Login;} else {return "";}
    }
    public void setLogin(String login) {
        Login = login;
    }

    public String getMdp() {
        if (Mdp!=null){return Mdp;} else {return "";}
    }
    public void setMdp(String mdp) {
        Mdp = mdp;
    }

    /**
     * Checks the raw fields and needs more than one character in each. For example, login "ab"
     * with Mdp "x" gives false, and a null in either field also gives false.
     */
    public boolean isSynchronizable() {
        return (Login!=null && Mdp!=null && Login.length()>1 && Mdp.length()>1);
    }


    /**
     * Trims only when reading; the stored value keeps any surrounding spaces. The other two
     * address getters behave the same way.
     */
    public String getCourrielAlerte1() {
        if (CourrielAlerte1!=null){return CourrielAlerte1.trim();} else {return "";}

    }
    public void setCourrielAlerte1(String courrielAlerte) {
        CourrielAlerte1 = courrielAlerte;
    }

    public String getCourrielAlerte2() {
        if (CourrielAlerte2!=null){return CourrielAlerte2.trim();} else {return "";}

    }
    public void setCourrielAlerte2(String courrielAlerte) {
        CourrielAlerte2 = courrielAlerte;
    }

    public String getCourrielAlerte3() {
        if (CourrielAlerte3!=null){return CourrielAlerte3.trim();} else {return "";}

    }
    public void setCourrielAlerte3(String courrielAlerte) {
        CourrielAlerte3 = courrielAlerte;
    }

    public boolean getSynopteAfficherProchaineAlerteold() {
        return mbAfficherProchaineAlerteDansLeCentre;
    }
    public void setSynopteAfficherProchaineAlerteold(boolean synopteAfficherProchaineAlerte) {
        mbAfficherProchaineAlerteDansLeCentre = synopteAfficherProchaineAlerte;
    }

    /**
     * Starts from the codec's encoding of this profile and adds "Sequences" only when the
     * sequences argument is non-null. It uses the arguments, not the sequences and alertes fields.
     */
    public JSONObject toJson(List<Sequence> sequences, List<Alerte> alertes)
    {
        JSONObject res=null;

        try {
            res= new JsonProfileCodec().encode(this);
            JSONArray jsonArray = new JSONArray();
            List<Alerte> lalertes;
            if(sequences!=null) {
                for (Sequence sequence : sequences) {
                    // A fresh list for each sequence, so every sequence gets only its own alerts.
                    // The full alert list is scanned once per sequence, so the cost is sequences ×
                    // alertes. Alerts that match no sequence are left out.
                    lalertes = new ArrayList<>();
                    if(alertes!=null) {
                        for (Alerte alerte : alertes) {
                            // An alert whose getSequence() is null throws here. The catch then
                            // returns res without a "Sequences" entry.
                            if (alerte.getSequence().get_Code() == sequence.get_Code()) {
                                lalertes.add(alerte);
                            }
                        }
                    }

                    jsonArray.put(sequence.toJson(lalertes));
                }

                res.put("Sequences", jsonArray);
            }
        }
        catch(Exception ex){
            //il serait préferable de remonter l'exception
        }

        // Every exception is swallowed. res is null if encoding failed, or holds whatever was
        // built before a later step threw.
        return res;
    }


    /**
     * Copies read only by the *old accessors. With the no-argument constructor,
     * respecterDelaiEtape starts true and the other flags start false.
     */
    private int    miID;
    private String msNom;
    private boolean mbDefault;
    private boolean mbPlanningActif;
    private boolean mbSonActive;
    private boolean mbAfficherProchaineAlerteDansLeCentre;
    private boolean rappelAutomatique =false;
    private boolean respecterDelaiEtape =true;
    private boolean permettreAnnulationSequence =false;
    private boolean vibrationSurFinDelai;
    private boolean validerSequenceSansEffectueEtapes=false;



    private Calendar matinDebutHeure ;
    private Calendar matinFinHeure ;
    private Calendar midiDebutHeure ;
    private Calendar midiFinHeure ;
    private Calendar apresMidiDebutHeure ;
    private Calendar apresMidiFinHeure ;
    private Calendar soirDebutHeure ;
    private Calendar soirFinHeure ;
    private Calendar nuitDebutHeure ;
    private Calendar nuitFinHeure ;

    private String CourrielAlerte1;
    private String CourrielAlerte2;
    private String CourrielAlerte3;
    private String Login;
    private String Mdp;
    private Integer IDProfilSynchro;
    private String guid;
    private Integer ColorTimer;

    /**
     * Kept for callers through the getters below; toJson works from its arguments instead.
     */
    private List<Sequence> sequences = null;
    private List<Alerte> alertes = null;

    /**
     * Stores each argument as given, nulls included. A Calendar boundary passed as null is filled
     * in later by its getter. mesParams is not set here, so setMesParams is still needed before
     * any flag accessor.
     */
    public Profil(int id,
                  String msNom,
                  boolean mbDefault,
                  boolean mbPlanningActif,
                  boolean mbSonActive,
                  boolean mbAfficherProchaineAlerteDansLeCentre,
                  Calendar matinDebutHeure,
                  Calendar matinFinHeure,
                  Calendar midiDebutHeure,
                  Calendar midiFinHeure,
                  Calendar apresMidiDebutHeure,
                  Calendar apresMidiFinHeure,
                  Calendar soirDebutHeure,
                  Calendar soirFinHeure,
                  Calendar nuitDebutHeure,
                  Calendar nuitFinHeure,
                   boolean rappelAutomatique,
                   boolean respecterDelaiEtape,
                   boolean permettreAnnulationSequence,
                   boolean validerSequenceSansEffectueEtapes,
                   String montre,
                   boolean vibrationSurFinDelai,
                  String courrielAlerte1,
                  String courrielAlerte2,
                  String courrielAlerte3,
                  String login,
                  String mdp,
                  Integer iDProfilSynchro,
                  Integer version,
                  String guid,
                  boolean sequencesAccessiblesSurMontre,
                  String json,
                  Integer color,
                  String messageUser
                  ){

        miID = id;

        this.msNom=msNom;
        this.mbDefault=mbDefault;

        this.mbPlanningActif=mbPlanningActif;
        this.mbSonActive=mbSonActive;
        this.mbAfficherProchaineAlerteDansLeCentre=mbAfficherProchaineAlerteDansLeCentre;

        this.matinDebutHeure=matinDebutHeure;
        this.matinFinHeure=matinFinHeure;
        this.midiDebutHeure=midiDebutHeure;
        this.midiFinHeure=midiFinHeure;
        this.apresMidiDebutHeure=apresMidiDebutHeure;
        this.apresMidiFinHeure=apresMidiFinHeure;
        this.soirDebutHeure=soirDebutHeure;
        this.soirFinHeure=soirFinHeure;
        this.nuitDebutHeure=nuitDebutHeure;
        this.nuitFinHeure=nuitFinHeure;
        this.rappelAutomatique=rappelAutomatique;
       this.respecterDelaiEtape=respecterDelaiEtape;
        this.permettreAnnulationSequence=permettreAnnulationSequence;
        this.validerSequenceSansEffectueEtapes = validerSequenceSansEffectueEtapes;
        this.montre = montre;
        this.vibrationSurFinDelai = vibrationSurFinDelai;

        this.CourrielAlerte1=courrielAlerte1;
        this.CourrielAlerte2=courrielAlerte2;
        this.CourrielAlerte3=courrielAlerte3;
        this.Login=login;
        this.Mdp=mdp;

        this.IDProfilSynchro = iDProfilSynchro;
        this.version = version;
        this.guid = guid;
        this.sequencesAccessiblesSurMontre = sequencesAccessiblesSurMontre;
        this.jsonH24 = json;
        this.ColorTimer =color;

        this.messageUser = messageUser;

    }

    public interface ProfileSynchroObserver{
        public void message(String message);
    }

    /**
     * Leaves mesParams, msNom and jsonH24 null. Set them before calling the flag accessors or
     * getNom, and before expecting a non-null result from getJSONH24.
     */
    public Profil(){


    }

    public List<Sequence> getSequences() {
        return sequences;
    }

    public void setSequences(List<Sequence> sequences) {
        this.sequences = sequences;
    }

    public List<Alerte> getAlertes() {
        return alertes;
    }

    public void setAlertes(List<Alerte> alertes) {
        this.alertes = alertes;
    }


    /**
     * Package-private, unlike the other fields, so classes in this package can read or write it
     * directly.
     */
    String messageUser;
    public String getMessageUser() {
        return messageUser;
    }
    public void setMessageUser(String messageUser) {
        this.messageUser = messageUser;
    }

}
