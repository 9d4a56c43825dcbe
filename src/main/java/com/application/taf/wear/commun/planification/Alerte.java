/*
 * Models one alarm that either repeats weekly or fires once on a fixed date. A weekly alarm has a
 * time of day, seven day flags indexed Sunday=0 through Saturday=6, an optional week-parity rule
 * and a map of per-occurrence overrides (AOP) keyed by epoch millis. prochaineOccurence walks
 * forward day by day from a start point, applying overrides, day flags and parity, and returns the
 * first candidate strictly after the current clock. A fixed-date alert returns its stored date
 * instead. compareTo orders alerts by time of day. Several setters call notifyChange, persistence
 * goes through BddSqlite, and toJson combines JsonAlerteCodec output with each AOP's own JSON.
 */
package com.application.taf.wear.commun.planification;

import android.content.Context;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.R;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.brivazo.common.codec.JsonAlerteCodec;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alerte implements Comparable<Alerte> {


    /**
     * Callback with no arguments, run by notifyChange, so a listener must read back from the alert
     * whatever it needs.
     */
    public interface NotificationListener {
        public void propertyChange();
    }

    /**
     * notifyChange walks this list in insertion order, on the caller's thread.
     */
    private final ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();

    private Integer id;
    /**
     * heure and minute cache the time of day of debut. prochaineOccurence reads these rather than
     * debut, so setDebut must keep them in step.
     */
    private int heure;
    private int minute;
    private boolean _EstASupprimer = false;
    private Calendar debut;
    /**
     * Index is Calendar.DAY_OF_WEEK minus one: Sunday=0 through Saturday=6, matching the constants
     * below and getJourActif.
     */
    private boolean[] jourActif = new boolean[7];
    /**
     * Same Sunday-first order as jourActif.
     */
    private static final String[] nomJour = new String[]{"Dim", "Lun", "Mar", "Mer", "Jeu", "Ven", "Sam"};


    private String message;
    private static final int DIMANCHE = 0;
    private static final int LUNDI = 1;
    private static final int MARDI = 2;
    private static final int MERCREDI = 3;
    private static final int JEUDI = 4;
    private static final int VENDREDI = 5;
    private static final int SAMEDI = 6;
    private boolean _EstActif = true;


    // Représente la séquence associée à l'alerte
    private com.application.taf.wear.commun.Metier.Sequence sequence;
    // Représente l'identifiant de la séquence associée à l'alerte
    private Integer sequenceId;
    // Représente l'identifiant de la séquence associée à l'alerte
    private String sequenceUUID;

    // représente l'identifiant du profil rattaché à la séquence
    private Integer profilId;
    // représente l'identifiant du profil rattaché à la séquence
    private String profilUUID;


    // est-ce qu'il faut faire apparaitre la nouvelle alerte dans la liste des alertes du jour
    private boolean presenceH24 = true;

    // indique le délai avant de déclencher l'alerte
    private int delai = 0;

    private Integer version;

    // Identifiant unique de l'alerte
    private String guid;

    // indique le type d'occurence (hebdomadaire ou date fixe)
    private String typeOccurence = "WeekScheduler";

    // date d'occurence fixe
    private Calendar dateJourFixe;

    private int delaiJourFixe;

    private boolean sonActif;

    /**
     * 0 means every week, 1 means odd WEEK_OF_YEAR only, and 2 means even weeks only. Any other
     * value makes prochaineOccurence reject every weekly candidate.
     */
    private int typeSemaine = 0;

    // dates modifiees des occurences de cette alerte (si elles existent)
    private HashMap<Long,AOP> aops;



    /**
     * Static delegate; the boolean returned comes straight from BddSqlite.EnregistrerAlerte.
     */
    public static boolean Enregistrer(BddSqlite bdd, Alerte alerte, Profil profil) {
        return bdd.EnregistrerAlerte(alerte, profil);
    }

    public static boolean Supprimer(BddSqlite bdd, Alerte alerte) {
        return bdd.SupprimerAlerte(alerte);
    }


    /**
     * The caller's debut Calendar is modified in place and kept by reference: its date becomes
     * today and its seconds are zeroed, while milliseconds are left as they were. Day flags are
     * stored by index, not in parameter order.
     */
    public Alerte(Integer id, Calendar debut, boolean bLundi, boolean bMardi
            , boolean bMercredi, boolean bJeudi, boolean bVendredi, boolean bSamedi, boolean bDimanche
            , String sMessage, boolean bActif, boolean b24Presence, int delai, Integer version, String guid,
                  String typeOccurence, Calendar dateJourFixe, int delaiJourFixe, boolean sonActif, int typeSemaine) {
        super();

        // debut is required because the time of day is read from it immediately below.
        if (debut == null)
            throw new InvalidParameterException("debut ne peut pas être null");

        this.id = id;
        heure = debut.get(Calendar.HOUR_OF_DAY);
        minute = debut.get(Calendar.MINUTE);
        Calendar now = Calendar.getInstance();
        // Moving debut to today's date gives _date and compareTo a current day to work with,
        // whatever date the caller passed.
        debut.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        debut.set(Calendar.SECOND, 0);
        this.debut = debut;
        _EstActif = bActif;
        this.presenceH24 = b24Presence;
        this.jourActif[LUNDI] = bLundi;
        this.jourActif[MARDI] = bMardi;
        this.jourActif[MERCREDI] = bMercredi;
        this.jourActif[JEUDI] = bJeudi;
        this.jourActif[VENDREDI] = bVendredi;
        this.jourActif[SAMEDI] = bSamedi;
        this.jourActif[DIMANCHE] = bDimanche;
        this.message = sMessage;
        setPresenceH24(presenceH24);
        this.delai = delai;
        this.version = version;
        this.guid = guid;
        this.typeOccurence = typeOccurence;
        this.dateJourFixe = dateJourFixe;
        this.delaiJourFixe = delaiJourFixe;
        this.sonActif = sonActif;
        this.typeSemaine = typeSemaine;
        // prochaineOccurence and toJson call methods on this map without a null check, so it must
        // stay non-null, including after setAOPs.
        this.aops = new HashMap<Long, AOP>();
    }

    public Calendar getDateJourFixe() {
        return dateJourFixe;
    }

    public void setDateJourFixe(Calendar dateJourFixe) {
        this.dateJourFixe = dateJourFixe;
    }

    public int getDelaiJourFixe() {
        return delaiJourFixe;
    }

    public void setDelaiJourFixe(int delaiJourFixe) {
        this.delaiJourFixe = delaiJourFixe;
    }

    /**
     * A null or blank type is treated as weekly. prochaineOccurence reads the raw field and treats
     * only null or the empty string that way.
     */
    public String getTypeOccurence() {

        if (this.typeOccurence == null || this.typeOccurence.trim().length() == 0)
            return "WeekScheduler";

        return this.typeOccurence;
    }

    public void setTypeOccurence(String typeOccurence) {
        this.typeOccurence = typeOccurence;
    }

    /**
     * Permet de comparer une occurence par rapport à une autre
     */
    @Override
    public int compareTo(Alerte s) {
        // Weekly alerts compare by debut and other types by dateJourFixe, which must then be
        // non-null. Clones keep the originals unchanged.
        Calendar dateA = null;
        if (s.getTypeOccurence().equals("WeekScheduler"))
            dateA = (Calendar) s.getDebut().clone();
        else
            dateA = (Calendar) s.dateJourFixe.clone();

        // Setting year, month and day to the same values on both sides leaves only the time of day
        // to decide the order.
        dateA.set(0, 0, 0);

        Calendar dateB = null;
        if (this.getTypeOccurence().equals("WeekScheduler"))
            dateB = (Calendar) this.getDebut().clone();
        else
            dateB = (Calendar) this.dateJourFixe.clone();

        dateB.set(0, 0, 0);

        // on compare la période de validité
        if (dateA.getTimeInMillis() > dateB.getTimeInMillis())
            return -1;

        // Ascending by time of day: with this at 08:00 and s at 09:30, dateA is greater, so the
        // method returns -1 and this sorts first.
        if (dateA.getTimeInMillis() < dateB.getTimeInMillis())
            return 1;

        return 0;
    }


    /**
     * Takes the 0..6 Sunday-first index, unlike isOn, which takes Calendar constants 1..7.
     */
    public boolean getJourActif(int i) {
        return this.jourActif[i];
    }

    public boolean getPresence24() {
        return presenceH24;
    }

    public boolean isSonActif() {
        return sonActif;
    }

    public void setSonActif(boolean sonActif) {
        this.sonActif = sonActif;
    }

    /**
     * The Boolean is auto-unboxed, so passing null throws NullPointerException.
     */
    public void setPresenceH24(Boolean b24Presence) {
        this.presenceH24 = b24Presence;
    }

    public int getDelai() {
        return delai;
    }

    public void setDelai(int delai) {
        this.delai = delai;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String Guid() {
        return guid;
    }

    public HashMap<Long, AOP> getAOPs() {
        return aops;
    }

    public void setAOPs(HashMap<Long, AOP> aops) {
        this.aops = aops;
    }


    /**
     * Listeners run synchronously, one after another. An exception thrown by one stops the rest.
     */
    private void notifyChange() {
        for (NotificationListener l : listeners) {
            l.propertyChange();
        }
    }


    public boolean is_EstASupprimer() {
        return _EstASupprimer;
    }

    /**
     * Notifies even when the value is unchanged, unlike the day and activity setters.
     */
    public void set_EstASupprimer(boolean b) {
        _EstASupprimer = b;
        notifyChange();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Calendar getDebut() {
        return debut;
    }

    /**
     * The change test compares full millis, so the same hour and minute on another date still
     * counts as a change. Only hour and minute are copied; debut keeps its own date. A null time
     * throws.
     */
    public void setDebut(Calendar time) {
        if (this.debut.getTimeInMillis() != time.getTimeInMillis()) {
            this.debut.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            this.debut.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            this.heure = this.debut.get(Calendar.HOUR_OF_DAY);
            this.minute = this.debut.get(Calendar.MINUTE);
            notifyChange();
        }
    }

    public boolean is_EstActifLundi() {
        return jourActif[LUNDI];
    }

    public void set_EstActifLundi(boolean b) {
        // Each day setter notifies only on an actual change.
        if (jourActif[LUNDI] != b) {
            jourActif[LUNDI] = b;
            notifyChange();
        }
    }

    public boolean is_EstActifMardi() {
        return jourActif[MARDI];
    }

    public void set_EstActifMardi(boolean b) {
        if (jourActif[MARDI] != b) {
            jourActif[MARDI] = b;
            notifyChange();
        }
    }

    public boolean is_EstActifMercredi() {
        return jourActif[MERCREDI];
    }

    public void set_EstActifMercredi(boolean b) {
        if (jourActif[MERCREDI] != b) {
            jourActif[MERCREDI] = b;
            notifyChange();
        }
    }

    public boolean is_EstActifJeudi() {
        return jourActif[JEUDI];
    }

    public void set_EstActifJeudi(boolean b) {
        if (jourActif[JEUDI] != b) {
            jourActif[JEUDI] = b;
            notifyChange();
        }
    }

    public boolean is_EstActifVendredi() {
        return jourActif[VENDREDI];
    }

    public void set_EstActifVendredi(boolean b) {
        if (jourActif[VENDREDI] != b) {
            jourActif[VENDREDI] = b;
            notifyChange();
        }
    }

    public boolean is_EstActifSamedi() {
        return jourActif[SAMEDI];
    }

    public void set_EstActifSamedi(boolean b) {
        if (jourActif[SAMEDI] != b) {
            jourActif[SAMEDI] = b;
            notifyChange();
        }
    }

    public boolean is_EstActifDimanche() {
        return jourActif[DIMANCHE];
    }

    public void set_EstActifDimanche(boolean b) {
        if (jourActif[DIMANCHE] != b) {
            jourActif[DIMANCHE] = b;
            notifyChange();
        }
    }

    public boolean is_EstActif() {
        return _EstActif;
    }

    public void set_EstActif(boolean b) {
        if (_EstActif != b) {
            _EstActif = b;
            notifyChange();
        }
    }

    public void setTypeSemaine(int semaineType) {
        this.typeSemaine = semaineType;
    }

    public int getTypeSemaine() {
        return this.typeSemaine;
    }

    /**
     * Never returns null; a missing message becomes the empty string.
     */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        return "";
    }

    public void setMessage(String msg) {
        message = msg;
    }

    /**
     * Uses the default locale and time zone. The date part is the day of construction.
     */
    public String _date() {

        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(debut.getTime());
    }

    /**
     * Returns false only when all seven flags are false. Planificateur skips such alerts even when
     * they are fixed-date ones.
     */
    public boolean ContientAuMoinsUnJourActif() {
        boolean bRetour = false;

        for (int i = 0; i < 7; i++) {
            if (jourActif[i]) {
                bRetour = true;
                break;
            }
        }

        return bRetour;
    }

    /**
     * Permet de retourner la prochaine occurence de l'alerte par rapport a un point de départ
     */
    public Calendar prochaineOccurence(Calendar calendar) {
        Calendar dateRetour = null;


        // A null start means now.
        if (calendar == null)
            calendar = Calendar.getInstance();

        // Null, empty or "WeekScheduler" selects the weekly search. The loop covers days 0..7 (8
        // candidates), or 0..14 (15 candidates) when a parity rule is set.
        if (typeOccurence == null || typeOccurence.equals("WeekScheduler") || typeOccurence.equals("")) {

            // on va itere jusqu'au même jour la semaine suivante, ou deux semaines plus tard pour
            // les semaines paires ou impaires
            for (int i = 0; i <= (getTypeSemaine() == 0 ? 7 : 14); i++) {

                // Each candidate starts again from a fresh clone of the start, so an AOP
                // replacement in one iteration never carries into the next.
                Calendar currentDate = (Calendar) calendar.clone();

                // on prend l'occurence du jour, j+1, j+2, etc
                currentDate.add(Calendar.DAY_OF_MONTH, i);

                // on force l'heure
                currentDate.set(Calendar.HOUR_OF_DAY, heure);
                // Zeroing seconds and milliseconds makes the candidate's millis equal to the AOP
                // key format. Example: an alert at 07:30 gives key d 07:30:00.000 in local time.
                currentDate.set(Calendar.MINUTE, minute);
                currentDate.set(Calendar.SECOND, 0);
                currentDate.set(Calendar.MILLISECOND, 0);


                // On verifie si l'occurence a une date modifiee
                AOP aop = null;
                if (this.getAOPs().containsKey(currentDate.getTimeInMillis())) {
                    // on recupere l'aop associe a la date en cours d'itération
                    aop = this.getAOPs().get(currentDate.getTimeInMillis());

                    // A key mapped to null is treated as no override. The AOP's own Calendar is
                    // only read below; the returned value is a clone.
                    if (aop != null) {
                        // si un aop existe alors on modifie la date selon la date définie dans l'AOP
                        currentDate = aop.getDateModifiee();
                    }

                }
                // regarde le jour en cours d'itération
                int dayInt = currentDate.get(Calendar.DAY_OF_WEEK);

                // The week of the possibly moved date. WEEK_OF_YEAR numbering follows the default
                // locale's week rules.
                int celalndarWeek = currentDate.get(Calendar.WEEK_OF_YEAR);

                // on verifie si un aop existe sur cette date
                boolean essaiDePrendreProchainJour = false;
                // (dayInt - 1) % 7 maps Sunday=1 to 0 and Saturday=7 to 6. With an override, the
                // flag is that of the moved date's weekday, and the AOP must also be active.
                if (aop == null) {
                    // on regarde si l'alerte est declanche ce jour ci
                    essaiDePrendreProchainJour = !(jourActif[(dayInt - 1) % 7]);
                } else {
                    // On regarde si l'aop ou l'alerte doivent être déclanchée
                    // Cela signifie que si jour declanche pour l'Alerte et que l'aop actif il faut declancher
                    essaiDePrendreProchainJour = !(jourActif[(dayInt - 1) % 7] && aop.isActif());
                }

                if (essaiDePrendreProchainJour) {
                    continue;
                }

                // On verifie la parité de la semaine selon le type de semaine
                if (getTypeSemaine() != 0) {
                    // Example: week 13 with typeSemaine 2 gives 13 % 2 = 1, so the day is skipped.
                    if (getTypeSemaine() == 1) {
                        // On regarde si la semaine est impaire
                        if (celalndarWeek % 2 != 1) {
                            continue;
                        }
                    } else if (getTypeSemaine() == 2) {
                        // On regarde si la semaine est paire
                        if (celalndarWeek % 2 != 0) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                // l'occurence doit être dans le futur, sinon on regarde le jour suivant
                if (!(currentDate.after(Calendar.getInstance()))) {
                    // The check is against the real clock, not the start argument. Example: start
                    // today 06:00, alert 07:00, clock at 08:00: day 0 is skipped and tomorrow
                    // 07:00 is returned. A start more than the window before now yields null.
                    continue;
                }

                dateRetour = (Calendar) currentDate.clone();

                // si l'occurence à une date modifiée, alors on modifie la date
                if (aop != null) {
                    // Re-applies the override's hour and minute and zeroes seconds and
                    // milliseconds, which can differ from the AOP's stored Calendar.
                    dateRetour.set(Calendar.HOUR_OF_DAY, aop.getDateModifiee().get(Calendar.HOUR_OF_DAY));
                    dateRetour.set(Calendar.MINUTE, aop.getDateModifiee().get(Calendar.MINUTE));
                    dateRetour.set(Calendar.SECOND, 0);
                    dateRetour.set(Calendar.MILLISECOND, 0);
                } else {
                    // l'occurence n'a pas de date modifiée, on utilise l'heure et la minute de l'alerte
                    dateRetour.set(Calendar.HOUR_OF_DAY, heure);
                    dateRetour.set(Calendar.MINUTE, minute);
                    dateRetour.set(Calendar.SECOND, 0);
                    dateRetour.set(Calendar.MILLISECOND, 0);
                }



                // The earliest qualifying day wins, because i increases.
                return dateRetour;
            }
        } else {
            // The fixed date is compared with the start argument, not the clock. The stored
            // Calendar itself is returned, not a copy. Any other type string yields null.
            if (typeOccurence.equals("SimpleDateScheduler")) {

                // regarde si la date de déclanchement fixe n'est pas dépassé
                if (calendar.before(this.getDateJourFixe())) {
                    // retourne la date fixe d'occurence
                    dateRetour = this.getDateJourFixe();
                }

            }
        }


        return dateRetour;
    }


    public Sequence getSequence() {
        return sequence;
    }

    public void setSequence(Sequence sequence) {
        this.sequence = sequence;
        // Always notifies, even when the same sequence is set again.
        notifyChange();
    }


    /**
     * Returns a display label. An inactive alert gets the disabled text; a weekly alert gets the
     * whole-week text, the undefined text or a list of day names. A fixed-date alert gets the
     * empty string.
     */
    public String InfoJourValable(Context context) {
        String sRetour = "";

        if (is_EstActif()) {

            if (this.getTypeOccurence().equals("WeekScheduler")) {

                if (
                        is_EstActifLundi()
                                && is_EstActifMardi()
                                && is_EstActifMercredi()
                                && is_EstActifJeudi()
                                && is_EstActifVendredi()
                                && is_EstActifSamedi()
                                && is_EstActifDimanche()
                ) {
                    sRetour = context.getString(R.string.TouteLaSemaine);//"Toute la semaine";
                } else {

                    // Days are listed Monday first, each followed by a comma. Example: Monday and
                    // Friday give Monday's short name, a comma, then Friday's short name.
                    if (is_EstActifLundi())
                        sRetour = context.getString(R.string.LundiRaccourci) + ",";

                    if (is_EstActifMardi())
                        sRetour += context.getString(R.string.MardiRaccourci) + ",";

                    if (is_EstActifMercredi())
                        sRetour += context.getString(R.string.MercrediRaccourci) + ",";

                    if (is_EstActifJeudi())
                        sRetour += context.getString(R.string.JeudiRaccourci) + ",";

                    if (is_EstActifVendredi())
                        sRetour += context.getString(R.string.VendrediRaccourci) + ",";

                    if (is_EstActifSamedi())
                        sRetour += context.getString(R.string.SamediRaccourci) + ",";

                    if (is_EstActifDimanche())
                        sRetour += context.getString(R.string.DimancheRaccourci) + ",";

                    if (sRetour.length() > 0) {
                        // Removes the single trailing comma left by the last listed day.
                        int i = sRetour.length() - 1;
                        sRetour = sRetour.substring(0, i);
                    } else {
                        sRetour = context.getString(R.string.PeriodiciteNonDefinie); //"Aucun périodicité définie";
                    }

                }

            } else if (this.getTypeOccurence().equals("SimpleDateScheduler")) {


            }
        } else {
            sRetour = context.getString(R.string.AlerteDesactivee);//"Alerte désactivée";
        }


        return sRetour;
    }


    public Integer getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(Integer sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getSequenceUUID() {
        return sequenceUUID;
    }

    public void setSequenceUUID(String sequenceUUID) {
        this.sequenceUUID = sequenceUUID;
    }

    public Integer getProfilId() {
        return profilId;
    }

    public void setProfilId(Integer profilId) {
        this.profilId = profilId;
    }

    public String getProfilUUID() {
        return profilUUID;
    }

    public void setProfilUUID(String profilUUID) {
        this.profilUUID = profilUUID;
    }


    /**
     * Permet d'avoir une calendrier spécifique pour une journée donnée ( date et jouren l'année)
     * par rapport à la date initiale de l'alerte (peut été modifée)
     */
    public Calendar getDateOccParRapportAUnJour(Calendar calendar) {

        // Keeps the argument's date and takes the time from debut, zeroing seconds and
        // milliseconds. AOPs are not consulted. The result can serve as a key for getDate.
        Calendar currentDate = (Calendar) calendar.clone();

        currentDate.set(Calendar.HOUR_OF_DAY, getDebut().get(Calendar.HOUR_OF_DAY));
        currentDate.set(Calendar.MINUTE, getDebut().get(Calendar.MINUTE));
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);

        return currentDate;
    }


    /**
     * An override is found only when now equals a key exactly, that is, at the alert's time with
     * zero seconds and milliseconds. A clone is returned either way, and a null map is tolerated
     * here.
     */
    public Calendar getDate(Calendar now) {
        Calendar calendar = null;

        // On regarde s'il existe une date modifiee pour cette date
        if (this.getAOPs() != null) {
            if (this.getAOPs().containsKey(now.getTimeInMillis())) {
                AOP aop = this.getAOPs().get(now.getTimeInMillis());
                calendar = (Calendar) aop.getDateModifiee().clone();
            }
        }
        if (calendar == null)
            calendar = (Calendar) now.clone();


        return calendar;
    }

    public JSONObject toJson() {

        JSONObject jsonAlerteParente = new JSONObject();
        try {

            // The codec encodes the alert's own fields, and the AOP array is added afterwards
            // under "AOPs".
            JsonAlerteCodec jsonAlerteCodec = new JsonAlerteCodec();
            jsonAlerteParente = jsonAlerteCodec.encode(this);

            JSONArray jsonAops = new JSONArray();
            // Elements follow HashMap iteration order, which has no defined order.
            for (com.application.taf.wear.commun.Metier.AOP aop : this.getAOPs().values()) {
                JSONObject jsonAop = aop.toJson();
                jsonAops.put(jsonAop);
            }

            jsonAlerteParente.put("AOPs", jsonAops);

        } catch (Exception ex) {
            // Any failure is printed and swallowed. The caller then gets an empty object, or the
            // codec output without "AOPs".
            ex.printStackTrace();
        }

        return jsonAlerteParente;
    }


    /**
     * Takes Calendar.SUNDAY through Calendar.SATURDAY (1..7); any other value throws
     * RuntimeException.
     */
    public boolean isOn(int day) {
        switch (day) {
            case java.util.Calendar.SUNDAY:
                return this.is_EstActifDimanche();
            case java.util.Calendar.MONDAY:
                return this.is_EstActifLundi();
            case java.util.Calendar.TUESDAY:
                return this.is_EstActifMardi();
            case java.util.Calendar.WEDNESDAY:
                return this.is_EstActifMercredi();
            case java.util.Calendar.THURSDAY:
                return this.is_EstActifJeudi();
            case java.util.Calendar.FRIDAY:
                return this.is_EstActifVendredi();
            case java.util.Calendar.SATURDAY:
                return this.is_EstActifSamedi();
        }

        throw new RuntimeException("Alerte.isOn " + day + " is not valid day");

    }
}
