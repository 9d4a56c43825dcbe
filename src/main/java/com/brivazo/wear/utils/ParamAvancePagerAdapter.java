/*
 * Serves three settings pages in a fixed order: profile, alerts, then watch. Each fragment is
 * created on first request and the same instance is returned afterwards. Positions outside 0 to 2
 * get null, and getCount keeps the pager within that range.
 */
package com.brivazo.wear.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.brivazo.wear.fragments.ParamProfil.ParamAlerte;
import com.brivazo.wear.fragments.ParamProfil.ParamMontre;
import com.brivazo.wear.fragments.ParamProfil.ParamProfil;

public class ParamAvancePagerAdapter extends FragmentPagerAdapter {

    /**
     * The field order differs from the page order: paramAlerte1 is page 1 and paramMontre is page
     * 2.
     */
    ParamProfil paramProfil1;
    ParamMontre paramMontre;
    ParamAlerte paramAlerte1;

    public ParamAvancePagerAdapter(FragmentManager fm) {
        super(fm);

    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:{
                if(paramProfil1==null) {
                    paramProfil1 = new ParamProfil();
                }
                return paramProfil1;
            }

            case 1:{
                if(paramAlerte1==null) {
                    paramAlerte1 = new ParamAlerte();
                }
                return paramAlerte1;
            }
            case 2:{
                if(paramMontre==null) {
                    paramMontre = new ParamMontre();
                }
                return paramMontre;
            }
            default: return null;

        }
    }

    @Override
    public int getCount() {
        return 3;
    }


}
