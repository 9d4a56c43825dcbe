/*
 * Shows the wake-up layout, asks the application to wake the screen through ReveillerEcran, and
 * closes itself after 3000 ms.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.brivazo.wear.ui.ActivityTools;

public class WakeUpActivity extends Activity {
    /**
     * Created along with the activity on the main thread, so its delayed finish runs on the main
     * looper.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wakeup);

        ContextApplicationWear.ReveillerEcran(this);
        handler.postDelayed(()-> finish(),3000);
    }
}
