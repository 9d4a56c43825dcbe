/*
 * Runnable that, when run, has the given activity show its wait cursor with the "please wait" and
 * "retrieving data" strings from the application context.
 */
package com.brivazo.wear.activities;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

class ShowWaitCursorRunnable implements Runnable {
    ShowWaitCursorRunnable(MyActivity activity) {

        this.activity = activity;
    }
    final MyActivity activity;
    @Override
    public void run() {
        activity.showWaitCursor(
                MobileApplicationContext.getInstance().getString(R.string.Patientez),
                MobileApplicationContext.getInstance().getString(R.string.infoRecuperationDonnees));
    }
}
