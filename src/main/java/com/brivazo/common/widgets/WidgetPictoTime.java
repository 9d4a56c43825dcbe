/*
 * Draws a clock face into a 400×400 bitmap for every placed instance of this widget and wires taps
 * on the image to a "Click" broadcast that returns to this provider. onEnabled arms a one-shot
 * exact alarm to WidgetTimeAlarmReceiver, which rearms itself each minute and asks for a redraw,
 * and onDisabled cancels that alarm. Taps are counted in the "widget" shared preferences under
 * "clicks", the same key WidgetPictoTimex4 uses. The first tap starts a 500 ms wait; a second tap
 * inside that window opens the main activity, and the count then goes back to 0.
 */
package com.brivazo.common.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.R;
import com.brivazo.common.InterfaceContext;

import java.util.Calendar;
import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetPictoTime extends AppWidgetProvider {
	 private static final float HOUR_STROKE_WIDTH = 5.0f;
	 private Paint mHourPaint;
	 private Paint mMinutePaint;
	 private Calendar mCalendar;
	 private Paint mBackgroundPaint;
	 private static final int SHADOW_RADIUS = 6;
	 private int mWatchHandShadowColor = Color.BLACK;
	 private int mWatchHandColor = Color.WHITE;
	 private float mCenterX;
	 private float mCenterY;
	 /**
	  * Milliseconds the first tap waits, used as the wait() timeout, before the count is read to
	  * decide between a single tap and a double tap.
	  */
	 private static final int DOUBLE_CLICK_DELAY = 500;
		/**
		 * onReceive calls onUpdate when an intent carries this action and has non-null extras.
		 */
		public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";

	@Override
	  public void onDeleted(Context context, int[] appWidgetIds) {
	      super.onDeleted(context, appWidgetIds);
	  }

	  @Override
	  public void onEnabled(Context context) {
			Log.d("WidgetPictoTime", "WidgetPictoTime onEnabled");
		  AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	       	PendingIntent pi;
	       	Intent i = new Intent(context, WidgetTimeAlarmReceiver.class);
	       	// Request code 0 and an intent equal to the one built in onDisabled, so cancel there
	       	// matches this alarm; PendingIntent equality ignores extras.
	       	pi = PendingIntent.getBroadcast(context, 0, i, 0);
	       	// Fires once, 5000 ms from now on the wall clock, without waking the device;
	       	// WidgetTimeAlarmReceiver schedules each later tick itself.
	       	alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 5*1000, pi);

	      super.onEnabled(context);
	  }

	  @Override
	  public void onDisabled(Context context) {
			Log.d("WidgetPictoTime", "WidgetPictoTime onDisabled");

		  AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	       	PendingIntent pi;
	       	Intent i = new Intent(context, WidgetTimeAlarmReceiver.class);
	       	// FLAG_NO_CREATE looks up the PendingIntent registered in onEnabled instead of
	       	// creating a new one.
	       	pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT);


	      alarmManager.cancel(pi);
	      super.onDisabled(context);
	  }
	  
		/**
		 * Every placed instance of this provider is redrawn, not only appWidgetIds. The click
		 * intent is then attached to every placed instance as well.
		 */
		@Override
		public void onUpdate(Context ctxt, AppWidgetManager mgr, int[] appWidgetIds) {
			int[] allWidgetIds = mgr.getAppWidgetIds(new ComponentName(ctxt,
					WidgetPictoTime.class));
			
			for (int widgetId : allWidgetIds) {
				AppWidgetProviderInfo appWidgetInfo = mgr
						.getAppWidgetInfo(widgetId);
				int previousWidth = appWidgetInfo.minResizeHeight;
				int previousHeight = appWidgetInfo.minResizeWidth;
				 // Half of the 400-pixel bitmap side, so 200, 200 is the middle of the face.
				 mCenterX = 200;
				  mCenterY = 200;

				Random rand = new Random();
				// A value from 0 to 99 that is only written to the log below.
				int i = rand.nextInt(100);

				RemoteViews remoteViews = new RemoteViews(ctxt.getPackageName(),
						R.layout.widget);
				
				Log.w("WidgetExample", String.valueOf(i));
				// ARGB_8888 uses 4 bytes per pixel, so each instance ships 400 × 400 × 4 = 640,000
				// bytes through RemoteViews.
				Bitmap mBackgroundBitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);;
				  Canvas canvas = new Canvas(mBackgroundBitmap);
				
					DessinerTime dessinerTime = new DessinerTime();
					// The application object must implement InterfaceContext, or this cast throws.
					// A null profile leaves the timer colour red.
					Profil profil = ((InterfaceContext) ctxt.getApplicationContext()).profilParDefault();
					Integer timCol= Color.RED; 
					if(profil!=null){
						timCol = profil.getColorTimer();
				
					}
					// Draws on the canvas at the bitmap's full 400 × 400 size with the profile's
					// timer colour and this size's face keys.
					dessinerTime.WatchFace(((InterfaceContext) ctxt.getApplicationContext()),canvas, 400, 400, timCol, "SmallFacePT", "HighFacePT", 0);
				remoteViews.setImageViewBitmap(R.id.widget_image, mBackgroundBitmap);
				// Instruct the widget manager to update the widget
				mgr.updateAppWidget(widgetId, remoteViews);

			}
			// A second RemoteViews holding only the click handler. partiallyUpdateAppWidget merges
			// it into the views sent above instead of replacing the bitmap.
			RemoteViews updateViews = new RemoteViews(ctxt.getPackageName(), R.layout.widget);

			Intent active = new Intent(ctxt, this.getClass());
			active.setAction("Click"); 

			// Request code 0 with no flags, so repeated updates get back the same PendingIntent
			// for the equal "Click" intent.
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(ctxt, 0, active, 0);

			updateViews.setOnClickPendingIntent(R.id.widget_image, actionPendingIntent);

			 mgr.partiallyUpdateAppWidget(allWidgetIds, updateViews);
			
			 // Each redraw sets the tap count back to 0, including one that happens between two
			 // taps.
			 SharedPreferences.Editor putString = ctxt.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putInt("clicks", 0);  
		       putString.commit();
	
		}
		
		 @Override
		  public void onReceive(final Context context, Intent intent) {
		      // super.onReceive passes the standard widget actions to the overrides above. The
		      // ACTION_APPWIDGET_UPDATE sent by the alarm receiver reaches onUpdate this way.
		      super.onReceive(context, intent);

		      if (intent.getAction().equals(ACTION_AUTO_UPDATE) && intent.getExtras() != null) {

		          AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		          ComponentName cn = new ComponentName(context.getPackageName(), WidgetPictoTime.class.getName());
		          onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
		      }
		      
		      if (intent.getAction().equals("Click")) {
		    		// The count lives in preferences, not a field, because the system may create a
		    		// new provider instance for each broadcast.
		    		int c=context.getSharedPreferences("widget", Context.MODE_PRIVATE).getInt("clicks", 0);  
		    		 
		    		c++;
		    		context.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putInt("clicks", c).commit();
		    		
		    		// A second click within the delay opens the main activity
		    		final Handler handler = new Handler() {
		    		@Override
		    		public void handleMessage(Message msg) {
		    		int clicks = context.getSharedPreferences("widget", Context.MODE_PRIVATE).getInt("clicks", 0);
		    		if (clicks > 1) {
		    		 ((InterfaceContext) context.getApplicationContext()).OuvrirActivitePrincipale(context);

		    		}
		    		context.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putInt("clicks", 0).commit();
		    		}
		    		};
		    		// Only the tap that brings the count to 1 starts a timer; later taps in the
		    		// window only raise the count.
		    		if (c == 1) {
		    		new Thread() {
		    		public void run() {
		    		try {
		    		synchronized(this) {
		    		// Nothing calls notify on this thread object, so wait always runs the full 500
		    		// ms timeout.
		    		wait(DOUBLE_CLICK_DELAY);
		    		}
		    		// Hands the check back to the main-thread handler once the window has closed.
		    		handler.sendEmptyMessage(0);
		    		} catch(InterruptedException ex) {
		    		}
		    		}
		    		}.start();
		    		}
		      
		      }
		  }
		 
	  /**
	   * Resize and option changes trigger no redraw; the bitmap stays at 400 × 400.
	   */
	  @Override
	  public void onAppWidgetOptionsChanged(Context context,
	          AppWidgetManager appWidgetManager, int appWidgetId,
	          Bundle newOptions) {
	  }


}
