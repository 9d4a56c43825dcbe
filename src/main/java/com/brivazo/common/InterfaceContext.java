/*
 * Declares the application-wide services that shared code reaches through one object: database,
 * default profile, planner and its next occurrence, media manager, the WebSiteSynchro value, and
 * opening the main activity.
 */
package com.brivazo.common;

import android.content.Context;
import android.support.annotation.NonNull;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Planificateur;
import com.brivazo.common.media.MediaManager;

public interface InterfaceContext {

    boolean isAfficherProchaineAlerte();
    Planificateur.Occurence get_ProchainEvt();
    BddSqlite getBdd();
    Profil profilParDefault();
    void setWebSiteSynchro( String sValue);
    String getWebSiteSynchro();
    Planificateur getPlanificateur();
    void OuvrirActivitePrincipale(@NonNull Context context);
    MediaManager getMediaManager();
}
