/*
 * Two-page fragment pager for one alert. The constructor flattens the Alerte into a Bundle holding
 * the id, the seven weekday flags, the start time, the delays and the fixed day. getItem creates a
 * day-detail fragment for page 0 and a week-detail fragment for page 1, and gives each that
 * Bundle. The public fields keep the most recently created fragment of each kind so callers can
 * reach it.
 */
package com.brivazo.wear.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.wear.fragments.DetailAlerteJour;
import com.brivazo.wear.fragments.DetailAlerteSemaine;

public class alertePagerAdapter extends FragmentPagerAdapter {
    public DetailAlerteJour detailAlerteJour;
    public DetailAlerteSemaine detailAlerteSemaine;
    Alerte alerte;
    Bundle args=new Bundle();

    public alertePagerAdapter(FragmentManager fm, Alerte alerte) {
        super(fm);
        this.alerte=alerte;

        // A missing id is stored as -1 because a Bundle int can't hold null, so readers must treat
        // -1 as no id.
        if(alerte.getId()==null)
            args.putInt("IDAlerte", -1);
        else
            args.putInt("IDAlerte", alerte.getId());
        args.putBoolean("EstActifLundi", alerte.is_EstActifLundi());
        args.putBoolean("EstActifMardi", alerte.is_EstActifMardi());
        args.putBoolean("EstActifMercredi", alerte.is_EstActifMercredi());
        args.putBoolean("EstActifJeudi", alerte.is_EstActifJeudi());
        args.putBoolean("EstActifVendredi", alerte.is_EstActifVendredi());
        args.putBoolean("EstActifSamedi", alerte.is_EstActifSamedi());
        args.putBoolean("EstActifDimanche", alerte.is_EstActifDimanche());
        // Times are stored as the millisecond values from getTimeInMillis, so the fragments
        // rebuild them from longs.
        args.putLong("Debut", alerte.getDebut().getTimeInMillis());
        args.putInt("Delai", alerte.getDelai());
        args.putLong("JourFixe", alerte.getDateJourFixe().getTimeInMillis());
        args.putInt("DelaiFixe", alerte.getDelaiJourFixe());
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                detailAlerteJour = new DetailAlerteJour();
                detailAlerteJour.setArguments(args);
                return detailAlerteJour;
            case 1:
                detailAlerteSemaine = new DetailAlerteSemaine();
                detailAlerteSemaine.setArguments(args);
                return detailAlerteSemaine;
            default:
                return null;
        }
    }
    @Override
    public int getCount() {
        // Must match the cases handled in getItem, so the pager only ever asks for positions 0 and
        // 1.
        return 2;
    }


}
