/*
 * Stands in for the host application in Robolectric tests. It supplies through InterfaceContext
 * and Singleton.context what the library expects from an app. onCreate publishes the instance in
 * Singleton.context. The database and media manager are opened lazily on first request, and
 * fermerBdd lets a test force a new connection. Most other interface methods return fixed values.
 * creerProfil and creerSequence save through the database as the creation screens do. The static
 * alerte builds an unsaved weekly alert.
 */
package com.brivazo.common;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Alerte;
import com.application.taf.wear.commun.planification.AlerteBuilder;
import com.application.taf.wear.commun.planification.Planificateur;
import com.brivazo.common.media.MediaManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

/**
 * Application des tests de la bibliothèque : ce que chaque appli lui fournit par InterfaceContext et Singleton.context
 * (base taf.db, planificateur, médias dans le dossier de la base), plus la création d'un profil et d'une séquence
 * comme les écrans de création les font.
 */
public class ContexteAppli extends Application implements InterfaceContext {
    /**
     * Public so tests can assign it; getPlanificateur returns null until they do.
     */
    public Planificateur planificateur;
    private BddSqlite bdd;
    private MediaManager mediaManager;

    public static ContexteAppli get() {
        // Only valid while Robolectric runs this class as the application; otherwise the cast
        // fails.
        return (ContexteAppli) RuntimeEnvironment.getApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any library code reads Singleton.context.
        Singleton.context = this;
    }

    @Override
    public BddSqlite getBdd() {
        // One BddSqlite is reused until fermerBdd discards it.
        if (bdd == null) bdd = new BddSqlite(this);
        return bdd;
    }

    public void fermerBdd() {
        if (bdd != null) bdd.close();
        // Clearing the field makes the next getBdd open a fresh connection instead of returning a
        // closed one.
        bdd = null;
    }

    @Override
    public MediaManager getMediaManager() {
        // The media folder is read from Singleton.GetApplicationPathSvg on first use and stays
        // fixed for this instance after that.
        if (mediaManager == null) mediaManager = new MediaManager(this, new File(Singleton.GetApplicationPathSvg()));
        return mediaManager;
    }

    @Override
    public Planificateur getPlanificateur() { return planificateur; }

    @Override
    public boolean isAfficherProchaineAlerte() { return false; }

    @Override
    public Planificateur.Occurence get_ProchainEvt() { return null; }

    @Override
    public Profil profilParDefault() { return Profil.getProfilParDefault(getBdd().ChargerProfils()); }

    @Override
    public void setWebSiteSynchro(String sValue) { }

    @Override
    public String getWebSiteSynchro() { return null; }

    @Override
    public void OuvrirActivitePrincipale(Context context) { }

    public Profil creerProfil(String nom, boolean parDefaut) {
        // A random GUID keeps several profiles created in one test distinct.
        Profil p = new Profil(-1, nom, parDefaut, true, true, true, null, null, null, null, null, null, null, null, null, null,
                false, true, false, false, "Montre 1", true, "lea@exemple.fr", null, null, "lea", "secret", 7, 3,
                UUID.randomUUID().toString(), true, Profil.paramDefaultH24, Color.BLUE, "Bonjour");
        // Parameters are loaded for the ID the profile holds before Enregistrer runs.
        p.setMesParams(new Params().Charger(getBdd(), p.getID()));
        Profil.Enregistrer(getBdd(), p);
        return p;
    }

    public Sequence creerSequence(Profil p, String titre, String image) {
        Sequence s = new Sequence(-1, titre, "Détail " + titre, null, image, null, null, null, 2,
                UUID.randomUUID().toString(), "NFC-1", 1, "Maison", 1);
        Sequence.Enregistrer(getBdd(), p, s);
        return s;
    }

    /** Alerte hebdomadaire à h:m, active tous les jours. */
    public static Alerte alerte(Sequence s, int h, int m, int delai) throws Exception {
        // Starts from the current instant, so the date, seconds and milliseconds of now are kept;
        // only the hour and minute are replaced.
        Calendar debut = Calendar.getInstance();
        debut.set(Calendar.HOUR_OF_DAY, h);
        debut.set(Calendar.MINUTE, m);
        return new AlerteBuilder().debut(debut).sequence(s).Message("Alerte " + h + "h" + m).Delai(delai).version(1)
                .Guid(UUID.randomUUID().toString()).typeOccurence("WeekScheduler").dateFixe(Calendar.getInstance())
                .delaiFixe(0).SonActif(true).PresenceDansSynopte(true).construire();
    }
}
