/*
 * Exposes stored app settings, namely the account address, admin password, last date to process,
 * token and authorisation flag, as getters and setters over BddSqlite's app-info table. Every
 * getter reads from the table on each call, and the setters write straight through, so the fields
 * assigned here are never consulted by the getters.
 */
package com.application.taf.wear.commun.Metier;

import com.application.taf.wear.commun.bdd.BddSqlite;

import java.util.Calendar;

public class AppInfo {
    private String adresseCompte = null;
    private char[] motDePasseAdmin;
    BddSqlite bddSqlite;

    public AppInfo(BddSqlite bddSqlite) {
        this.bddSqlite = bddSqlite;
    }


    public char[] getMotDePasseAdmin() {
        return bddSqlite.getTableAppInfo().ObtenirMotDepasse();
    }

    /**
     * The array is kept by reference in the field as well as passed to the table.
     */
    public void setMotDePasseAdmin(char[] motDePasseAdmin) {
        this.motDePasseAdmin = motDePasseAdmin;
        bddSqlite.getTableAppInfo().EnregistrerMotDepasse(motDePasseAdmin);
    }

    public String getAdresseDuCompte() {
        return bddSqlite.getTableAppInfo().ObtenirAdresseCompte();
    }

    public void setAdresseDuCompte(String adresseDuCompte) {
        this.adresseCompte = adresseDuCompte;
        bddSqlite.getTableAppInfo().EnregistrerAdresseCompte(adresseCompte);
    }

    public Calendar getDerniereATraiter() { return bddSqlite.getTableAppInfo().DernierDateAlerte();}

    public void setDerniereDateATraiter(Calendar calendar){ bddSqlite.getTableAppInfo().EnregistrerDerniereDateATraiter(calendar); }

    public String getToken() { return bddSqlite.getTableAppInfo().lireToken(); }

    public void setToken(String token) { bddSqlite.getTableAppInfo().EnregistrerToken(token); }

    public boolean getAuthorisation() { return bddSqlite.getTableAppInfo().lireAuthorisation(); }

    public void setAuthorisation(boolean bAutorisation) { bddSqlite.getTableAppInfo().EnregistrerAuthorisation(bAutorisation); }
}
