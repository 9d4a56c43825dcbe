/*
 * Treats a SIM as present unless TelephonyManager reports it absent or unknown, so locked states
 * such as PIN required count as present.
 */
package com.brivazo.common.systeme;

import android.content.Context;
import android.telephony.TelephonyManager;

public class myTelephony {


    public static boolean isContainASim(Context context) {
        TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager.getSimState()!=TelephonyManager.SIM_STATE_ABSENT && telephonyManager.getSimState()!=TelephonyManager.SIM_STATE_UNKNOWN);
    }
}
