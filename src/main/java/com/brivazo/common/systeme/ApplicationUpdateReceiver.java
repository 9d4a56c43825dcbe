/*
 * Alarm target that restarts ApplicationUpdateService, passing on the IDThread extra (or -1 when
 * absent), so each scheduled check keeps its id.
 */
package com.brivazo.common.systeme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ApplicationUpdateReceiver extends BroadcastReceiver {

    public ApplicationUpdateReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {

        Long idThread = intent.getLongExtra("IDThread", -1);
        ApplicationUpdateService.start(context, idThread);
    }
}
