/*
 * Keeps WidgetPictoTimex4 current once a minute. On each alarm it schedules its next alarm for the
 * start of the following minute. It then sends ACTION_APPWIDGET_UPDATE with the ids of every
 * placed WidgetPictoTimex4 instance; unlike WidgetTimeAlarmReceiver, it sends no tick broadcast.
 */
package com.brivazo.common.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class WidgetTimex4AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WidgetTimex4AlarmRecei", "onReceive");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
       	PendingIntent pi;
       	Intent i = new Intent(context, WidgetTimex4AlarmReceiver.class);
       	// Matches the PendingIntent built in WidgetPictoTimex4.onEnabled and onDisabled, so this
       	// replaces the pending alarm.
       	pi = PendingIntent.getBroadcast(context, 0, i, 0);
       	Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.SECOND, 0);
       	// Truncates the time to the whole minute, then adds one minute: an alarm firing at
       	// 09:03:07.450 schedules 09:04:00.000.
       	alarmManager.setExact(AlarmManager.RTC, now.getTimeInMillis() + 60*1000, pi);

    	// An explicit update to WidgetPictoTimex4, which its base class turns into an onUpdate
    	// call.
    	Intent intentUpdate = new Intent(context.getApplicationContext(), WidgetPictoTimex4.class);
        intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetId = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetPictoTimex4.class));
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId);
        context.sendBroadcast(intentUpdate);
    }   
}
