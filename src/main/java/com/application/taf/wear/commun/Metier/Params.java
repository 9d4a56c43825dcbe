/*
 * Loads a profile's settings, keyed by string, from BddSqlite, then splits them into GroupeParam
 * objects for a requested set of group codes. Charger must run before getByGroup, which reads the
 * loaded map.
 */
package com.application.taf.wear.commun.Metier;

import com.application.taf.wear.commun.bdd.BddSqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Params {
    HashMap<String, Param> params;

    /**
     * Replaces any previously loaded map and returns this so that loading and querying can be
     * chained.
     */
    public Params Charger(BddSqlite _bdd, Integer idProfil) {
        params = _bdd.ChargerParamsDuProfil(idProfil);
        return this;
    }

    public HashMap<String,Param> getParams() {
        return params;
    }

    /**
     * Group codes are compared case-insensitively, but groups are keyed by the exact code of each
     * Param. Label, info and panel visibility come from the first Param met in each group. A code
     * listed twice in groupes adds matching settings twice. Result order follows the HashMap and
     * is unspecified.
     */
    public List<GroupeParam> getByGroup (String[] groupes){

        HashMap<String, GroupeParam> hParam = new HashMap<>();
        for (Param p : params.values()) {
            for (int i = 0; i < groupes.length; i++) {
                if (groupes[i].toLowerCase().equals(p.getCodeRegroupement().toLowerCase())) {
                    GroupeParam g;

                    if (hParam.containsKey(p.getCodeRegroupement())) {
                        g = hParam.get(p.getCodeRegroupement());
                    } else {
                        g = new GroupeParam();
                        g.setCode(p.getCodeRegroupement());
                        g.setLibelle(p.getLibelleRegroupement());
                        g.setInfo(p.getGroupInfo());
                        g.setPanelVisibility(p.getPanelEtat().equals("1"));
                        hParam.put(p.getCodeRegroupement(), g);
                    }
                    g.addParam(p);
                }
            }

        }
        return new ArrayList<>(hParam.values());
    }
}
