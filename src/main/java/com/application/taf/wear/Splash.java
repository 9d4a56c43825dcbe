/*
 * Shows the splash layout for 3000 ms and then closes itself, taking no input and returning no
 * result.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.brivazo.wear.ui.ActivityTools;

public class Splash extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        new Handler().postDelayed(()-> {
            Splash.this.finish();
        },3000);
    }
}
