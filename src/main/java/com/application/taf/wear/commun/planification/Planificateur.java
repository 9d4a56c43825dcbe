package com.application.taf.wear.commun.planification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describe a planner
 *
 */
public class Planificateur {

    private final Logger LOGGER = LoggerFactory.getLogger(Planificateur.class);

    // Permet de pouvoir gérer une multitude d'occurence
    private List<Alerte> alertes = new ArrayList<Alerte>();

    // indique si on doit continuer l'execution
    private boolean bRunning;


    /**
     * Pairs an alert with its computed date; both are held as given, not copied.
     */
    public static class Occurence {
        private final Alerte alerte;
        private final Calendar occurence;

        public Occurence(Alerte alerte, Calendar occurence) {
            this.alerte = alerte;
            this.occurence = occurence;
        }

        public Alerte getAlerte() {
            return alerte;
        }

        public Calendar getDate() {
            return occurence;
        }
    };

    public Planificateur(  List<Alerte> alertes ,boolean bRunning ) {

        this.bRunning = bRunning;

        if (  alertes != null ) {
            // on ajoute la liste des alertes dans la liste des evenements
            Collections.sort(alertes);
            // The caller's list is sorted in place before being copied. A null list leaves the
            // planner empty.
            this.alertes.addAll(alertes);
        }

    }

    public boolean isRunning() {
        return bRunning;
    }
    /**
     * Permet d'ajouter une alerte dans la planification
     */
    public void AjouterEvt( Alerte alerte ) {
        alertes.add(alerte);
        Collections.sort(alertes);
    }

    /**
     * Permet de marquer une alerte comme à supprimer de la planification
     */
    public void SupprimerEvt( Alerte alerte ) {
        // Only flags the alert. It stays in the list and chercherOccurence still considers it.
        alerte.set_EstASupprimer(true);
    }

    public Occurence prochainEvenementADeclanche() {
        return chercherOccurence(null);
    }

    public String prochainDateADeclanche() {
        String sDate = "";
        Occurence occurence = chercherOccurence(null);
        if (  occurence != null )
        {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // Shows only hour and minute, so an occurrence several days ahead looks like one
            // today.
            sDate = sdf.format(occurence.getDate().getTimeInMillis());
        }

        return sDate;
    }


    public List<Alerte> getAlertes() {
        return alertes;
    }

    /**
     * A null align means now. On equal dates the alert met first wins, which is the earliest in
     * sorted order.
     */
    public Occurence chercherOccurence(Calendar align) {
        // ok on parcours tout les evenements
        Calendar dateRetour =  null;
        Alerte evtRetour = null;

        for ( Alerte alerte : alertes ) {

            // A fixed-date alert also needs at least one active weekday to be considered.
            if (alerte.is_EstActif() &&  alerte.ContientAuMoinsUnJourActif()) {

                // On cherche a recupere le prochain jour actif pour cette alerte
                Calendar calendrierTemp = alerte.prochaineOccurence(align);

                // On verifie que la date du jour est valide
                if (calendrierTemp == null)
                    continue;


                // on garde l'occurence la plus proche
                if (
                        (
                          dateRetour ==  null
                          ||  dateRetour.after( calendrierTemp )
                        ) ) {

                    dateRetour =   calendrierTemp;
                    evtRetour = alerte;
                }
            }

        }


        if ( dateRetour != null ) {
            return new Occurence( evtRetour , dateRetour);
        }

        return null;
    }

    public void Arreter() {
        bRunning = false;
    }


}
