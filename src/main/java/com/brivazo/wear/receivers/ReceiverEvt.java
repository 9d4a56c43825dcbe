/*
 * Broadcast receiver whose onReceive ignores every broadcast it gets.
 */
package com.brivazo.wear.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverEvt extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
