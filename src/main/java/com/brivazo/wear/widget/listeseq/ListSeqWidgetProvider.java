package com.brivazo.wear.widget.listeseq;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.EvenementVisuel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ListSeqWidgetProvider extends AppWidgetProvider
{
    public static final String TOAST_ACTION = "com.example.android.stackwidget.TOAST_ACTION";
    public static final String EXTRA_ITEM = "com.example.android.stackwidget.EXTRA_ITEM";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            // Intent for the service that provides the list items
            Intent intent = new Intent(context, ListSeqWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent equality ignores extras; putting the full URI in the data keeps each widget's
            // adapter intent distinct, so widgets do not share one factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Get the layout for the App Widget
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setRemoteAdapter(appWidgetId, R.id.stack_view, intent);
            // The empty view is displayed when the collection has no items.
            // It should be a sibling of the collection view.
            rv.setEmptyView(R.id.stack_view, R.id.empty_view);

            // This section makes it possible for items to have individualized behavior.
            // It does this by setting up a pending intent template. Individuals items of a collection
            // cannot set up their own pending intents. Instead, the collection as a whole sets
            // up a pending intent template, and the individual items set a fillInIntent
            // to create unique behavior on an item-by-item basis.
            Intent toastIntent = new Intent(context, ListSeqWidgetProvider.class);
            // Set the action for the intent.
            // When the user touches a particular view, it will have the effect of
            // broadcasting TOAST_ACTION.
            toastIntent.setAction(ListSeqWidgetProvider.TOAST_ACTION);
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Every widget uses request code 0, so FLAG_UPDATE_CURRENT keeps one shared
            // PendingIntent whose widget id extra is the last one written.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Items set only fill-in intents; this template supplies the TOAST_ACTION broadcast
            // they are merged into.
            rv.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super .onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context)
    {
// This will get called when the first instance of the widget is added
        super .onEnabled(context);
    }

    @Override
    public void onDisabled(Context context)
    {
// This will get called when the last instance of the widget is deleted
        super .onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
// This will get called when a widget is deleted
        super .onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Handles a touch on a list item forwarded through the pending intent template.
        if (intent.getAction().equals(TOAST_ACTION))
        {
            // Holds the sequence code put in by the fill-in intent, not a list position; 0 if
            // absent.
            int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);

            int IndexNotif = MobileApplicationContext.getInstance().generateNotificationId();

            Calendar calendrier = Calendar.getInstance();
            DateFormat y = new SimpleDateFormat("HH:mm");
            // Start time as "HH:mm", e.g. 09:05, passed on to the activity.
            String TimeDebut = y.format(new Date(calendrier.getTimeInMillis())).toString();
            // The sequences map is keyed by the code's decimal string, e.g. 12 is looked up as
            // "12".
            Sequence sequence = MobileApplicationContext.getInstance().getSequences().get(Integer.toString(viewIndex));
            if (sequence != null)
            {
                Intent voirAlerte = new Intent(MobileApplicationContext.getInstance(), EvenementVisuel.class);
                // Required because the activity is started from the application context, outside
                // any task.
                voirAlerte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                voirAlerte.putExtra("TypeEvt", sequence.get_Code());
                voirAlerte.putExtra("NumNotification", IndexNotif);
                voirAlerte.putExtra("poDateDemarrage", TimeDebut);
                voirAlerte.putExtra("RetourSurAppli", "Oui");
                voirAlerte.putExtra("SonActif", MobileApplicationContext.getInstance().profilParDefault().isSonActive());
                MobileApplicationContext.getInstance().startActivity(voirAlerte);
            }
        }
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        {
            // Only an explicit "Refresh" extra set to true (capital R) rebuilds the layouts here.
            if (intent.getExtras() != null && intent.getExtras().containsKey("Refresh") && intent.getExtras().getBoolean("Refresh"))
            {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisWidget = new ComponentName(context.getPackageName(), ListSeqWidgetProvider.class.getName());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                for (int i = 0; i < appWidgetIds.length; ++i)
                {
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                    // Clears each widget first so the fresh layout replaces it rather than being
                    // merged into the old one.
                    appWidgetManager.updateAppWidget(appWidgetIds[i], null);
                    appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
                }
            }
        }
        // Still called for every action, so a plain update broadcast reaches onUpdate through the
        // base class.
        super .onReceive(context, intent);
    }
}
