/*
 * One profile setting: its group (code, label, info text, panel state), its own code, ordering
 * number, label, value and value type, plus a database state and a conversion field. Params reads
 * the group fields to build GroupeParam objects, and GroupeParam sorts settings by noord. Only the
 * group code, the setting code and the value are written back to the database.
 */
package com.application.taf.wear.commun.Metier;

import com.application.taf.wear.commun.bdd.BddSqlite;

public class Param {

    private String codeRegroupement;
    private String libelleRegroupement;
    /**
     * Params treats the string "1" as a visible panel. Any other value, except null, means hidden.
     */
    private String panelEtat;
    private String groupInfo;
    private String code;
    /**
     * Ordering key inside a group. When null, GroupeParam treats the setting as equal to every
     * other.
     */
    private Integer noord;
    private String libelle;
    private String value;
    private String typeValue;
    private String stateDB;
    private String convertField;
    
    public void setCodeRegroupement(String codeRegroupement) {
        this.codeRegroupement = codeRegroupement;
    }
    public String getCodeRegroupement() {
        return codeRegroupement;
    }
    
    public void setLibelleRegroupement(String libelleRegroupement) {
        this.libelleRegroupement = libelleRegroupement;
    }
    public String getLibelleRegroupement() {
        return libelleRegroupement;
    }

    public void setPanelEtat(String panelEtat) {
        this.panelEtat = panelEtat;
    }
    public String getPanelEtat() {
        return panelEtat;
    }
    
    public void setGroupInfo(String groupInfo) {
        this.groupInfo = groupInfo;
    }
    public String getGroupInfo() {
        return groupInfo;
    }
    
    public void setCode(String code) {
        this.code = code;
    }
    public String getCode() {
        return code;
    }
    
    public void setNoord(Integer noord) {
        this.noord = noord;
    }
    public Integer getNoord() {
        return noord;
    }
    
    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }
    public String getLibelle() {
        return libelle;
    }

    public void setValue(String value) {

        this.value = value;
    }
    public String getValue() {
        return value;
    }
    
    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }
    public String getTypeValue() {
        return typeValue;
    }
    
    public void setStateDB(String stateDB) {
        this.stateDB = stateDB;
    }
    public String getStateDB() {
        return stateDB;
    }
    
    public void setConvertField(String convertField) {
        this.convertField = convertField;
    }
    public String getConvertField() {
        return convertField;
    }


    /**
     * Passes only the group code, profile id, setting code and value. The labels, type, noord and
     * other fields are not written.
     */
    public void enregistrer(BddSqlite _bdd, Integer idProfil){
        _bdd.enregistrerParam(codeRegroupement,idProfil,code,value);
    }
}
