/*
 * Process-wide holder that schedules and cancels broadcasts to a receiver class through
 * AlarmManager. initWith must run before start, stop or startNow, since those dereference the
 * static instance. Each Schedule becomes an intent with its fields as extras, wrapped in a
 * PendingIntent under one of two request codes chosen by endingDelai. An ending-delay alarm and a
 * regular alarm can therefore be pending together, while a new alarm of the same kind replaces the
 * previous one; stop cancels both.
 */
package com.brivazo.common.systeme;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.application.taf.wear.commun.utils.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemAlarmManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemAlarmManager.class);

    public static final String KEY_ALERTE_ID = "alerteID";
    public static final String KEY_SEQUENCE_ID = "sequenceId";
    public static final String KEY_WHEN = "when";
    public static final String ACTION_ENDING_DELAI ="systemAlarmManager.endingdelay";
    public static final String KEY_WAKEUP="wakeUp";
    public static final String KEY_ENDING_DELAI="ending";

    /**
     * Null until initWith runs; start, stop and startNow depend on it being set.
     */
    private static SystemAlarmManager instance = null;
    private final Context context;
    private final AlarmManager alarmManager;
    private final Class receiverClass;

    private SystemAlarmManager(Context context, Class receiverClass) {
        this.context = context;
        this.receiverClass= receiverClass;
        alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Later calls are ignored with a warning, so the first context and receiver class stay in use.
     */
    public static void initWith(Context context,Class receiverClass) {
        if (instance == null) {
            instance = new SystemAlarmManager(context, receiverClass);
            LOGGER.trace("init instance");
        }
        else {
            LOGGER.warn("instance already initialized");
        }
    }

    public static void start(long when, int sequenceId,int alerteId, boolean wakeUp, boolean endingDelai) {
        LOGGER.trace("start when {} with sequenceId {}",
                DateUtils.get().formatDateTime(when), sequenceId);
        instance.schedule(new Schedule(when,sequenceId,alerteId,wakeUp,endingDelai));
    }

    public static void stop() {
        LOGGER.trace("stop");
        instance.cancel();
    }


    public static void startNow() {
        LOGGER.trace("startNow");
        // sequenceId -1 makes schedule add no extras, so the receiver skips its relay branch and
        // only plans the next occurrence.
        instance.schedule(new Schedule(System.currentTimeMillis(),-1,-1,true,false));
    }

    private void cancel() {
        Intent i = new Intent(context, receiverClass);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled; intent matching ignores extras, so this bare intent finds alarms
        // built with extras.
        for (int codeDemande : new int[]{0x127, 0xB55}) {
            PendingIntent pIntent = PendingIntent.getBroadcast
                    (context, codeDemande, i,PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_UPDATE_CURRENT);
            if (pIntent != null) {
                pIntent.cancel();
                alarmManager.cancel(pIntent);
            }
        }
    }


    @SuppressLint("WrongConstant")
    private void schedule(Schedule mode) {
        Intent i = new Intent(context, receiverClass);
        // -1 marks a schedule without a sequence, whose intent then carries no extras.
        if (mode.sequenceId !=-1) {
            i.putExtra(KEY_WHEN, mode.when);
            i.putExtra(KEY_SEQUENCE_ID, mode.sequenceId);
            i.putExtra(KEY_ALERTE_ID, mode.alerteId);
            i.putExtra(KEY_WAKEUP,mode.wakeUp);
            i.putExtra(KEY_ENDING_DELAI,mode.endingDelai);
        }
        // With FLAG_UPDATE_CURRENT, the same request code and an equal intent reuse the pending
        // intent and replace its extras, so at most one alarm per code is pending; two start calls
        // with endingDelai false leave only the second.
        int codeDemande =(mode.endingDelai ? 0x127 : 0xB55 );
        PendingIntent pIntent = PendingIntent.getBroadcast
                (context, codeDemande, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= 23) {
            // Packages whose name contains "watch" get setExactAndAllowWhileIdle, which fires
            // during Doze; the others get setAlarmClock.
            if (context.getApplicationContext().getPackageName().contains("watch")) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        mode.when, pIntent);
            }
            else {
                AlarmManager.AlarmClockInfo ac=
                        new AlarmManager.AlarmClockInfo(mode.when, pIntent);
                alarmManager.setAlarmClock(ac, pIntent);
            }
        }
        else if (Build.VERSION.SDK_INT >= 21) {
            AlarmManager.AlarmClockInfo ac=
                    new AlarmManager.AlarmClockInfo(mode.when, pIntent);
            alarmManager.setAlarmClock(ac, pIntent);
        }
        else if (Build.VERSION.SDK_INT >= 19) {
            // From API 19 plain set may be deferred and batched, so setExact keeps the exact time;
            // below 19, set is exact.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, mode.when, pIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, mode.when, pIntent);
        }
    }

}
