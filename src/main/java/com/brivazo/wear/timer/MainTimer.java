/*
 * Hosts the timer pages in a ViewPager fed by TimerAdapter, with an InkPageIndicator bound to the
 * pager, and marks the application's timer as starting on each creation. On restart it shows the
 * first page again. The back key is overridden to do nothing, so the activity ends only when code
 * finishes it, as fermer in FragmentTimer does for its hosting activity.
 */
package com.brivazo.wear.timer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.application.taf.wear.ContextApplicationWear;
import com.brivazo.demo.R;
import com.brivazo.wear.ui.ActivityTools;
import com.pixelcan.inkpageindicator.InkPageIndicator;

public class MainTimer extends Activity {

    private static final String TAG = "MainTimer";

    private Handler mHandler;
    private TimerAdapter timerAdapter;
    private ViewPager pager;
    private LinearLayout linearLayout;

    private ContextApplicationWear mCtxt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer2);

        mCtxt = (ContextApplicationWear) getApplicationContext();
        mCtxt.setTimerStarting(true);

        timerAdapter = new TimerAdapter(this, getFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(timerAdapter);

        InkPageIndicator inkPageIndicator = (InkPageIndicator) findViewById(R.id.indicator);
        inkPageIndicator.setViewPager(pager);

        ContextApplicationWear.ReveillerEcran(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        pager.setCurrentItem(0);
    }

    /**
     * Invalider
     */
    @Override
    public void onBackPressed() {}


}
