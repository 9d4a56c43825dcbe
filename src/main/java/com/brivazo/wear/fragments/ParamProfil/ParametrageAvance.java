/*
 * Hosts a three-page ViewPager under a header with three tappable areas for profile, alarm and
 * watch. Tapping an area scrolls the pager to page 0, 1 or 2. Each page change updates the header:
 * the matching selection marker becomes visible and its icon switches drawable, while the other
 * two markers and icons are reset. The pages come from ParamAvancePagerAdapter on the child
 * fragment manager.
 */
package com.brivazo.wear.fragments.ParamProfil;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.ParamAvancePagerAdapter;

public class ParametrageAvance extends StdFragment
{
    private MobileApplicationContext mCtxt() {return MobileApplicationContext.getInstance();}

    private FragmentPagerAdapter mPagerAdapter;
    private Handler mHandler;

    private ImageView imgProfil;
    private ImageView imgWatch;
    private ImageView imgAlarme;

    private View selectWatch;
    private View selectAlarm;
    private View selectProfil;

    private LinearLayout llProfil;
    private LinearLayout llAlarme;
    private LinearLayout llWatch;
    private ViewPager mPager;

    public ParametrageAvance(){

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.param_avance, container, false);
        mHandler = new Handler();

        ((MyActivity)getActivity()).backButton.setOnClickListener(v -> {
            if (getActivity()!=null)
                getActivity().onBackPressed();
        });

        mCtxt().setMode(MobileApplicationContext.eMode.PARAM_AVANCE);
        ((MyActivity) getActivity()).setTitle(getString(R.string.Profil));

        selectProfil = rootView.findViewById(R.id.selectProfil);
        selectAlarm = rootView.findViewById(R.id.selectAlarm);
        selectWatch = rootView.findViewById(R.id.selectWatch);
        imgProfil = (ImageView)rootView.findViewById(R.id.imgProfil);
        imgAlarme = (ImageView)rootView.findViewById(R.id.imgAlarme);
        imgWatch = (ImageView)rootView.findViewById(R.id.imgWatch);
        llProfil = (LinearLayout)rootView.findViewById(R.id.llProfil);
        llAlarme = (LinearLayout)rootView.findViewById(R.id.llAlarme);
        llWatch = (LinearLayout)rootView.findViewById(R.id.llWatch);

        // These lambdas read mPager only when clicked, so assigning it a few lines below is
        // enough.
        llProfil.setOnClickListener(v -> mPager.setCurrentItem(0,true));
        llAlarme.setOnClickListener(v -> mPager.setCurrentItem(1,true));
        llWatch.setOnClickListener(v -> mPager.setCurrentItem(2,true));

        mPager = (ViewPager) rootView.findViewById(R.id.pager);

        // The child fragment manager nests the page fragments inside this fragment's lifecycle.
        mPagerAdapter = new ParamAvancePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions match the header taps: 0 is profile, 1 is alarm and 2 is watch.
                // Markers are hidden with INVISIBLE, which keeps their space so the header does
                // not shift. Any other position changes nothing.
                switch (position)
                {
                    case 0:
                        selectProfil.setVisibility(View.VISIBLE);
                        selectWatch.setVisibility(View.INVISIBLE);
                        selectAlarm.setVisibility(View.INVISIBLE);

                        imgProfil.setImageResource(R.drawable.user128b);
                        imgAlarme.setImageResource(R.drawable.alarm128bt);
                        imgWatch.setImageResource(R.drawable.watchbt);
                        break;
                    case 1:
                        selectProfil.setVisibility(View.INVISIBLE);
                        selectWatch.setVisibility(View.INVISIBLE);
                        selectAlarm.setVisibility(View.VISIBLE);

                        imgProfil.setImageResource(R.drawable.user128bt);
                        imgAlarme.setImageResource(R.drawable.alarm128b);
                        imgWatch.setImageResource(R.drawable.watchbt);

                        break;
                    case 2:
                        selectProfil.setVisibility(View.INVISIBLE);
                        selectWatch.setVisibility(View.VISIBLE);
                        selectAlarm.setVisibility(View.INVISIBLE);

                        imgProfil.setImageResource(R.drawable.user128bt);
                        imgAlarme.setImageResource(R.drawable.alarm128bt);
                        imgWatch.setImageResource(R.drawable.watchb);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
