/*
 * Screen shown while an update runs. Between onStart and onStop it is registered with
 * MobileApplicationContext as an update listener. When updateEnd arrives, it hands off to
 * MyActivity and then finishes itself. Its IntentBuilder starts it from another activity and
 * finishes that caller, and back is ignored.
 */
package com.brivazo.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UpdateActivity.
 * Activité que lance lorsqu'une MAJ est demandé.
 *
 * @see Activity
 */
public class UpdateActivity extends AppCompatActivity implements MobileApplicationContext.UpdateListener {
    /**
     * logger.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(UpdateActivity.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_update);
    }

    /**
     * Démarage de l'activité.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Registration follows the visible lifecycle, so update events sent while the activity is
        // stopped do not reach it.
        MobileApplicationContext.getInstance().registerUpdateListener(UpdateActivity.this);
    }

    /**
     * Arret de l'activité.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with onStart, so the shared context does not keep calling a
        // stopped activity.
        MobileApplicationContext.getInstance().unregisterUpdateListener(UpdateActivity.this);
    }

    /**
     * Only updateEnd acts; the other update events are ignored here.
     */
    @Override
    public void updatePending(int updateStatusPending) {

    }

    @Override
    public void updateStart() {

    }

    @Override
    public void updateProgress() {

    }

    @Override
    public void updateEnd(int updateResultCode) {
        LOGGER.trace("Enter updateEnd");
        // Starts the next screen through MyActivity.IntentBuilder before this activity closes.
        MyActivity.IntentBuilder.from(UpdateActivity.this).start();

        // finish is posted, so it runs after this callback returns rather than inside it.
        new Handler().post(() -> {
            LOGGER.trace("FINSIH UpdateActivity");
            finish();
        });
    }

    /**
     * IntentBuilder.
     */
    public static class IntentBuilder {

        private Context context;

        private IntentBuilder(Context context) {
            this.context = context;
        }

        public static IntentBuilder from(Activity activity) {
            return new IntentBuilder(activity);
        }

        /**
         * Starts UpdateActivity and finishes the caller when it is an Activity. from only accepts
         * an Activity, so the caller always finishes.
         */
        public void start() {

            Intent i = new Intent(this.context,
                    UpdateActivity.class);
            this.context.startActivity(i);

            if (context instanceof Activity)
                ((Activity) context).finish();
        }

    }


    /**
     * BackPressed.
     */
    @Override
    public void onBackPressed() {
    }
}
