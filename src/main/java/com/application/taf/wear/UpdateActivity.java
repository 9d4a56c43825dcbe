/*
 * Shows the update layout for three seconds, then finishes on its own.
 */
package com.application.taf.wear;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.brivazo.wear.ui.ActivityTools;

public class UpdateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // The Handler uses the main thread's looper because onCreate runs there, so finish is
        // called on that thread.
        new Handler().postDelayed(()-> {
            UpdateActivity.this.finish();
        },3000);

    }

}
