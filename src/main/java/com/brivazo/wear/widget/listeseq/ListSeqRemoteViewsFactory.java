/*
 * Supplies the rows of a collection widget, one per Sequence from the application context, each
 * showing its image, title and optional detail and carrying its code in a click fill-in intent.
 * onCreate registers a local broadcast receiver and builds a title-sorted snapshot; a broadcast
 * with a true "refresh" extra rebuilds it, and onDestroy unregisters the receiver. The snapshot is
 * swapped whole through a volatile field, so readers take one reference before indexing.
 */
package com.brivazo.wear.widget.listeseq;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

class ListSeqRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{

    private Context mContext;
    private int mAppWidgetId;
    private SynchronizationReceiver synchronizationReceiver = new SynchronizationReceiver();

    /**
     * Never changed after being published; volatile so the thread serving getViewAt sees a list
     * replaced from the receiver.
     */
    private volatile ArrayList<Sequence> Sequences;

    public ListSeqRemoteViewsFactory(Context context, Intent intent)
    {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override
    public void onCreate()
    {
        // Uses the same manager and receiver instance as the unregister in onDestroy; the filter
        // only lets this one action through.
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).registerReceiver(synchronizationReceiver, new IntentFilter("com.brivazo.widget.listeseq"));
        Initialiser();
        try{
            Thread.sleep(3000);
        }catch (InterruptedException e)
        {
            e.printStackTrace();
        }

    }

    private void Initialiser()
    {
        ArrayList<Sequence> liste = new ArrayList<Sequence>();
        // Copied into a new list so sorting leaves the application's own collection order
        // untouched.
        liste.addAll(0, MobileApplicationContext.getInstance().Sequences());

        // Sort by title, ignoring case and accents
        Collections.sort(liste, new Comparator<Sequence>() {
            @Override
            public int compare(Sequence lhs, Sequence rhs) {
                Collator collator = Collator.getInstance(Locale.FRENCH);
                // PRIMARY strength ignores case and accents, so "Été" and "ete" compare equal;
                // null titles count as empty strings and so sort first.
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(lhs.get_Titre() != null ? lhs.get_Titre() : "", rhs.get_Titre() != null ? rhs.get_Titre() : "");
            }
        }
        );
        Sequences = liste;

    }

    @Override
    public void onDataSetChanged()
    {
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).unregisterReceiver(synchronizationReceiver);
    }

    @Override
    public int getCount()
    {
        return Sequences.size();
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item);
        // The field is read once so the size check and the get use the same list even if a refresh
        // swaps it in between.
        ArrayList<Sequence> liste = Sequences;
        // A position past the current size, e.g. 5 after a refresh shrank the list to 3, gives a
        // blank row rather than an exception.
        Sequence seq = position < liste.size() ? liste.get(position) : null;
        if (seq != null)
        {
            Bitmap imgseq = Singleton.loadFromFile(seq.getFullCheminImage());
            rv.setImageViewBitmap(R.id.imgAlerte, imgseq);
            final String dateText = seq.get_Titre();

            if (seq.get_Detail()!=null)
                rv.setTextViewText(R.id.textView50,seq.get_Detail());
            rv.setTextViewText(R.id.textView48, dateText);

            Bundle extras = new Bundle();
            // The code is merged into the provider's pending intent template, whose onReceive
            // looks the sequence up by its string form; both the row and the image carry it.
            extras.putInt(ListSeqWidgetProvider.EXTRA_ITEM, seq.get_Code());
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.llItem, fillInIntent);
            rv.setOnClickFillInIntent(R.id.imgAlerte, fillInIntent);
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public long getItemId(int position)
    {
        return (long) position;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are positions, and a refresh can reorder the list, so they are not stable.
        return false;
    }

    private class SynchronizationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.hasExtra("refresh") && intent.getBooleanExtra("refresh", false))
                Initialiser();
        }
    }
}
