/*
 * Schedules and cancels a repeating broadcast of the "AUTO_UPDATE" action every 10 seconds through
 * AlarmManager, using the context given at construction.
 */
package com.brivazo.wear.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmManagerBroadcastReceiver
{
    /**
     * 10 000 ms, used both as the delay before the first broadcast and as the repeat period.
     */
    private final int INTERVAL_MILLIS = 1000 * 10;
    private final int ALARM_ID = 777;
    private Context mContext;

    public AlarmManagerBroadcastReceiver(Context context)
    {
        mContext = context;
    }

    public void startAlarm()
    {
        Calendar calendar = Calendar.getInstance();
        // The first broadcast fires one interval after now, e.g. a call at 12:00:00.000 first
        // fires at 12:00:10.000.
        calendar.add(Calendar.MILLISECOND, INTERVAL_MILLIS);

        Intent intent = new Intent("AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC counts in wall-clock time and does not wake a sleeping device.
        alarms.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL_MILLIS, pendingIntent);
    }

    public void stopAlarm()
    {
        Intent intent = new Intent("AUTO_UPDATE");
        // Same action and ALARM_ID as in startAlarm, so this intent matches the scheduled one and
        // cancel removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pendingIntent);
    }

}
