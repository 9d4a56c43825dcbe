/*
 * Dialog button listener that sets the application mode back to the one captured when it was
 * built, then dismisses the dialog.
 */
package com.brivazo.wear.activities;

import android.content.DialogInterface;

import com.brivazo.wear.MobileApplicationContext;

class RestoreModeClickListener implements  DialogInterface.OnClickListener {
    RestoreModeClickListener(MyActivity activity, MobileApplicationContext.eMode mode) {
        this.activity = activity;
        this.previousMode = mode;
    }
    final MyActivity activity;
    final MobileApplicationContext.eMode previousMode;
    @Override
    public void onClick(DialogInterface dialog, int which) {

        MobileApplicationContext.getInstance().setMode(previousMode);

        dialog.dismiss();


    }
}
