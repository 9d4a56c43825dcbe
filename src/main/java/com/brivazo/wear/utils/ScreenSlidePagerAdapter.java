/*
 * Serves the three detail pages of one Sequence in a fixed order: general info, steps, then
 * alarms. Each page is created once and given the sequence code under IDSeq.
 */
package com.brivazo.wear.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.fragments.DetailSequenceAlarmes;
import com.brivazo.wear.fragments.DetailSequenceEtapes;
import com.brivazo.wear.fragments.DetailSequenceInfoGenerales;

public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
    /**
     * Must be non-null, because every request for pages 0 to 2 reads its code, even when the page
     * already exists.
     */
    private Sequence sequence;

    private MobileApplicationContext mCtxt;

    /**
     * Cached page instances, null until their position is first requested.
     */
    DetailSequenceInfoGenerales detailSequenceInfoGenerales;
    DetailSequenceEtapes detailSequenceEtapes;
    DetailSequenceAlarmes detailSequenceAlarmes;


    public ScreenSlidePagerAdapter(FragmentManager fm, MobileApplicationContext context,Sequence sequence) {
        super(fm);
        this.sequence = sequence;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:{
                // The bundle is built on every call but attached only when the fragment is first
                // created, so a later change to the sequence code never reaches an existing page.
                Bundle bundle = new Bundle();
                bundle.putInt("IDSeq", this.sequence.get_Code());
                if (detailSequenceInfoGenerales == null) {

                    detailSequenceInfoGenerales = new DetailSequenceInfoGenerales();
                    detailSequenceInfoGenerales.setArguments(bundle);
                }
                return detailSequenceInfoGenerales;
            }

            case 1:
            {
                Bundle bundle = new Bundle();
                bundle.putInt("IDSeq", this.sequence.get_Code());
                if (detailSequenceEtapes == null) {
                    detailSequenceEtapes = new DetailSequenceEtapes();
                    detailSequenceEtapes.setArguments(bundle);

                }
                return detailSequenceEtapes;
            }
            case 2:{
                Bundle bundle = new Bundle();
                bundle.putInt("IDSeq", this.sequence.get_Code());

                if (detailSequenceAlarmes == null) {
                    detailSequenceAlarmes = new DetailSequenceAlarmes();
                    detailSequenceAlarmes.setArguments(bundle);

                }
                return detailSequenceAlarmes;

            }
            // Positions beyond 2 get null; getCount returns 3, so the pager never asks for them.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
