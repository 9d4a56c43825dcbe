/*
 * Groups related Param objects under one code, label, info text and panel-visibility flag, and
 * hands them back ordered by their noord.
 */
package com.application.taf.wear.commun.Metier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupeParam {
    private String code;
    private String libelle;
    private String info;
    private boolean panelVisibility;
    private List<Param> params = new ArrayList<Param>();

    public void setCode(String code) {
        this.code = code;
    }
    public String getCode() {
        return code;
    }

    public void setInfo(String info) {
        this.info = info;
    }
    public String getInfo() {
        return info;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }
    public String getLibelle() {
        return libelle;
    }

    public void setPanelVisibility(boolean panelVisibility) {
        this.panelVisibility = panelVisibility;
    }
    public boolean getPanelVisibility() {
        return panelVisibility;
    }

    /**
     * Sorts the shared list in place on every call, so the caller receives the stored list itself.
     * Ascending noord: noords 3 and 1 give 3 - 1 = 2, which puts 1 first. If either noord is null,
     * the pair compares as equal.
     */
    public List<Param> getParams() {
        Collections.sort(params, (param1, param2) -> {
            if (param1.getNoord() != null && param2.getNoord() != null) {
                int x = param1.getNoord() - param2.getNoord();
                return x;
            }
            return 0;
        });
        return params;
    }
    public void addParam(Param aParam) {
        params.add(aParam);
    }
}
