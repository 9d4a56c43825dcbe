/*
 * Pairs a place name with a MAC address.
 */
package com.application.taf.wear.commun.Metier;

public class Lieu {
    private String msLibelle, msAdresseMac;

    public Lieu(String nomLieu, String adresseMac){
        this.msLibelle = nomLieu;
        this.msAdresseMac = adresseMac;
    }

    public String getMsLibelle() {
        return msLibelle;
    }
    public void setLibelle(String msLibelle) {
        this.msLibelle = msLibelle;
    }

    public String getAdresseMac() {
        return msAdresseMac;
    }
    public void setAdresseMac(String msAdresseMac) {
        this.msAdresseMac = msAdresseMac;
    }
}
