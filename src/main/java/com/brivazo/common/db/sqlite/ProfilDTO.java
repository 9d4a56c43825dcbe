/*
 * Data holder for one profile: identifiers, a name, on/off switches, five pairs of start and end
 * times for parts of the day, alert addresses, login values, and the lists of sequences and alerts
 * tied to the profile. Each field is reached only through a getter and setter pair that reads or
 * stores it directly, with no checks, copies or derived values. Fields start as null or false
 * unless given a value here: version starts at 0 and respecterDelaiEtape at true. SqliteProfil
 * builds instances from a cursor and fills only the local id.
 */
package com.brivazo.common.db.sqlite;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;

import java.util.Calendar;
import java.util.List;

/**
 * Mutable and without synchronisation: whoever holds an instance can change any field, so a shared
 * instance reflects every caller's writes.
 */
public class ProfilDTO
{
    /**
     * Identifiant de profil synchronisé.
     */
    private Integer IDProfilSynchro;

    /**
     * Version du profil.
     */
    private Integer version = 0;

    /**
     * Identifiant universel sans signification propre.
     */
    private String guid;

    /**
     * Identifiant locale (SQLite) du profil.
     */
    private Long miID;

    /**
     * Nom du profil.
     */
    private String msNom;

    /**
     * Profil par défaut?
     */
    private boolean mbDefault;

    /**
     * Planning actif?
     */
    private boolean mbPlanningActif;

    /**
     * Son activé?
     */
    private boolean mbSonActive;

    /**
     * Faut-il afficher la prochaine alerte dans le centre?
     */
    private boolean mbAfficherProchaineAlerteDansLeCentre;

    /**
     * Montre associée au profil.
     */
    private String montre;

    /**
     * Valeur du planning matin - left boundary.
     */
    private Calendar matinDebutHeure;

    /**
     * Valeur du planning matin - right boundary.
     */
    private Calendar matinFinHeure;

    /**
     * Valeur du planning midi - left boundary.
     */
    private Calendar midiDebutHeure;

    /**
     * Valeur du planning midi - right boundary.
     */
    private Calendar midiFinHeure;

    /**
     * Valeur du planning après-midi - left boundary.
     */
    private Calendar apresMidiDebutHeure;

    /**
     * Valeur du planning après-midi - right boundary.
     */
    private Calendar apresMidiFinHeure;

    /**
     * Valeur du planning soir - left boundary.
     */
    private Calendar soirDebutHeure;

    /**
     * Valeur du planning soir - right boundary.
     */
    private Calendar soirFinHeure;

    /**
     * Valeur du planning nuit - left boundary.
     */
    private Calendar nuitDebutHeure;

    /**
     * Valeur du planning nuit - right boundary.
     */
    private Calendar nuitFinHeure;

    /**
     * Rappel automatique des alertes.
     */
    private boolean rappelAutomatique = false;

    /**
     * Le délai des étapes doit-il être respecté?
     */
    private boolean respecterDelaiEtape = true;

    /**
     * Vibration à la fin du délai.
     */
    private boolean vibrationSurFinDelai;

    /**
     * Autorise l'annulation d'une séquence.
     */
    private boolean permettreAnnulationSequence = false;

    /**
     * Autorise la validation d'une séquence sans que les étapes soient effectuées.
     */
    private boolean validerSequenceSansEffectueEtapes = false;

    /**
     * Courriels d'alerte.
     */
    private String CourrielAlerte1;
    /**
     * Second alert address; like the other two it is null until set and its format is never
     * checked here.
     */
    private String CourrielAlerte2;
    /**
     * Third alert address, stored and returned exactly as given, including null or empty text.
     */
    private String CourrielAlerte3;

    /**
     * Identifiants de connexion.
     */
    private String Login;
    /**
     * Paired with Login under the connection-identifier comment above; held as a String and
     * returned unchanged by getMdp.
     */
    private String Mdp;

    /**
     * Liste des séquences associées au profil.
     */
    private List<Sequence> sequences;

    /**
     * Liste des alertes associées au profil.
     */
    private List<Alerte> alerts;

    /**
     * Returns the boxed value, so a caller that unboxes it to int gets a NullPointerException
     * until a number has been stored.
     */
    public Integer getIDProfilSynchro()
    {
        return IDProfilSynchro;
    }

    /**
     * Accepts null, which puts the value back in the unset state the field starts in.
     */
    public void setIDProfilSynchro(Integer IDProfilSynchro)
    {
        this.IDProfilSynchro = IDProfilSynchro;
    }

    /**
     * Starts at 0 from the field initializer, so a new profile reports 0 rather than null.
     */
    public Integer getVersion()
    {
        return version;
    }

    /**
     * Accepts null, after which getVersion returns null and the 0 default is gone.
     */
    public void setVersion(Integer version)
    {
        this.version = version;
    }

    /**
     * Null until set; nothing in this class generates or validates the value.
     */
    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    /**
     * Null means no local row id is known; SqliteProfil also stores null here when the id column
     * holds SQL NULL.
     */
    public Long getMiID() {
        return miID;
    }

    /**
     * Takes a boxed Long so that the null state can be kept.
     */
    public void setMiID(Long miID) {
        this.miID = miID;
    }

    public String getMsNom()
    {
        return msNom;
    }

    public void setMsNom(String msNom)
    {
        this.msNom = msNom;
    }

    /**
     * False until set, since the field has no initializer.
     */
    public boolean isMbDefault()
    {
        return mbDefault;
    }

    public void setMbDefault(boolean mbDefault)
    {
        this.mbDefault = mbDefault;
    }

    /**
     * False until set; nothing here links it to the period times below.
     */
    public boolean isMbPlanningActif()
    {
        return mbPlanningActif;
    }

    public void setMbPlanningActif(boolean mbPlanningActif)
    {
        this.mbPlanningActif = mbPlanningActif;
    }

    /**
     * False until set, like every boolean field here except respecterDelaiEtape.
     */
    public boolean isMbSonActive()
    {
        return mbSonActive;
    }

    public void setMbSonActive(boolean mbSonActive)
    {
        this.mbSonActive = mbSonActive;
    }

    public boolean isMbAfficherProchaineAlerteDansLeCentre()
    {
        return mbAfficherProchaineAlerteDansLeCentre;
    }

    public void setMbAfficherProchaineAlerteDansLeCentre(boolean mbAfficherProchaineAlerteDansLeCentre)
    {
        this.mbAfficherProchaineAlerteDansLeCentre = mbAfficherProchaineAlerteDansLeCentre;
    }

    /**
     * Null until set; the text is stored and returned as given.
     */
    public String getMontre()
    {
        return montre;
    }

    public void setMontre(String montre)
    {
        this.montre = montre;
    }

    /**
     * Returns the stored Calendar itself, so changing its fields through the result also changes
     * this profile's morning start.
     */
    public Calendar getMatinDebutHeure() {
        return matinDebutHeure;
    }

    /**
     * Keeps the caller's Calendar object, so later changes the caller makes to it show up here
     * too; nothing orders it against matinFinHeure.
     */
    public void setMatinDebutHeure(Calendar matinDebutHeure) {
        this.matinDebutHeure = matinDebutHeure;
    }

    public Calendar getMatinFinHeure() {
        return matinFinHeure;
    }

    /**
     * Stored independently of matinDebutHeure, so the end may come before the start if a caller
     * sets it that way.
     */
    public void setMatinFinHeure(Calendar matinFinHeure) {
        this.matinFinHeure = matinFinHeure;
    }

    public Calendar getMidiDebutHeure() {
        return midiDebutHeure;
    }

    /**
     * Keeps the given reference; null clears the midday start.
     */
    public void setMidiDebutHeure(Calendar midiDebutHeure) {
        this.midiDebutHeure = midiDebutHeure;
    }

    public Calendar getMidiFinHeure() {
        return midiFinHeure;
    }

    public void setMidiFinHeure(Calendar midiFinHeure) {
        this.midiFinHeure = midiFinHeure;
    }

    public Calendar getApresMidiDebutHeure() {
        return apresMidiDebutHeure;
    }

    /**
     * Keeps the given reference, so the caller and the profile then share one Calendar.
     */
    public void setApresMidiDebutHeure(Calendar apresMidiDebutHeure) {
        this.apresMidiDebutHeure = apresMidiDebutHeure;
    }

    public Calendar getApresMidiFinHeure() {
        return apresMidiFinHeure;
    }

    public void setApresMidiFinHeure(Calendar apresMidiFinHeure) {
        this.apresMidiFinHeure = apresMidiFinHeure;
    }

    public Calendar getSoirDebutHeure() {
        return soirDebutHeure;
    }

    /**
     * Stored without any check against soirFinHeure or the other periods.
     */
    public void setSoirDebutHeure(Calendar soirDebutHeure) {
        this.soirDebutHeure = soirDebutHeure;
    }

    public Calendar getSoirFinHeure() {
        return soirFinHeure;
    }

    public void setSoirFinHeure(Calendar soirFinHeure) {
        this.soirFinHeure = soirFinHeure;
    }

    public Calendar getNuitDebutHeure() {
        return nuitDebutHeure;
    }

    /**
     * Stored independently of nuitFinHeure; the two are never compared here, so a night span that
     * wraps past midnight is held as given.
     */
    public void setNuitDebutHeure(Calendar nuitDebutHeure) {
        this.nuitDebutHeure = nuitDebutHeure;
    }

    public Calendar getNuitFinHeure() {
        return nuitFinHeure;
    }

    public void setNuitFinHeure(Calendar nuitFinHeure) {
        this.nuitFinHeure = nuitFinHeure;
    }

    /**
     * False unless set, matching the explicit initializer on the field.
     */
    public boolean isRappelAutomatique()
    {
        return rappelAutomatique;
    }

    public void setRappelAutomatique(boolean rappelAutomatique)
    {
        this.rappelAutomatique = rappelAutomatique;
    }

    /**
     * True unless set; this is the only boolean field whose initial value is true.
     */
    public boolean isRespecterDelaiEtape()
    {
        return respecterDelaiEtape;
    }

    public void setRespecterDelaiEtape(boolean respecterDelaiEtape)
    {
        this.respecterDelaiEtape = respecterDelaiEtape;
    }

    public boolean isPermettreAnnulationSequence()
    {
        return permettreAnnulationSequence;
    }

    public void setPermettreAnnulationSequence(boolean permettreAnnulationSequence)
    {
        this.permettreAnnulationSequence = permettreAnnulationSequence;
    }

    /**
     * False unless set, from the explicit initializer on the field.
     */
    public boolean isValiderSequenceSansEffectueEtapes()
    {
        return validerSequenceSansEffectueEtapes;
    }

    public void setValiderSequenceSansEffectueEtapes(boolean validerSequenceSansEffectueEtapes)
    {
        this.validerSequenceSansEffectueEtapes = validerSequenceSansEffectueEtapes;
    }

    /**
     * False until set, since the field has no initializer.
     */
    public boolean isVibrationSurFinDelai()
    {
        return vibrationSurFinDelai;
    }

    public void setVibrationSurFinDelai(boolean vibrationSurFinDelai)
    {
        this.vibrationSurFinDelai = vibrationSurFinDelai;
    }

    /**
     * Returns null until an address has been set.
     */
    public String getCourrielAlerte1()
    {
        return CourrielAlerte1;
    }

    /**
     * The parameter differs from the field only in the case of its first letter, so the
     * unqualified assignment writes the field.
     */
    public void setCourrielAlerte1(String courrielAlerte1)
    {
        CourrielAlerte1 = courrielAlerte1;
    }

    public String getCourrielAlerte2()
    {
        return CourrielAlerte2;
    }

    public void setCourrielAlerte2(String courrielAlerte2)
    {
        CourrielAlerte2 = courrielAlerte2;
    }

    public String getCourrielAlerte3()
    {
        return CourrielAlerte3;
    }

    public void setCourrielAlerte3(String courrielAlerte3)
    {
        CourrielAlerte3 = courrielAlerte3;
    }

    /**
     * Null until setLogin is called.
     */
    public String getLogin()
    {
        return Login;
    }

    /**
     * As with the address setters, the lowercase parameter lets the plain assignment reach the
     * capitalised field.
     */
    public void setLogin(String login)
    {
        Login = login;
    }

    public String getMdp()
    {
        return Mdp;
    }

    public void setMdp(String mdp)
    {
        Mdp = mdp;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing through it changes the
     * profile's sequences; null until set.
     */
    public List<Sequence> getSequences()
    {
        return sequences;
    }

    /**
     * Stores the caller's list reference; the caller and the profile then share one list.
     */
    public void setSequences(List<Sequence> sequences)
    {
        this.sequences = sequences;
    }

    /**
     * Returns the stored list itself, so changes through it affect this profile; null until set.
     */
    public List<Alerte> getAlerts()
    {
        return alerts;
    }

    /**
     * Keeps the caller's list reference rather than copying it.
     */
    public void setAlerts(List<Alerte> alerts)
    {
        this.alerts = alerts;
    }
}
