/*
 * Wraps an item click listener so repeated taps on a list reach it at most once per 500 ms; the
 * window is fixed, with no delay parameter.
 */
package com.brivazo.common.utils;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Passes on only the first item click within the delay, as OneTimeClickEventFilter does for clicks.
 */
public class OneTimeItemClickEventFilter implements AdapterView.OnItemClickListener {
    private static final long DELAI = 500;

    private final AdapterView.OnItemClickListener listener;
    private long dernierClick;

    private OneTimeItemClickEventFilter(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public static OneTimeItemClickEventFilter with(AdapterView.OnItemClickListener listener) {
        return new OneTimeItemClickEventFilter(listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long maintenant = SystemClock.elapsedRealtime();
        // The window starts at the last click passed on, not the last one dropped, so taps every
        // 200 ms still get through every 600 ms.
        if (dernierClick != 0 && maintenant - dernierClick < DELAI) return;
        dernierClick = maintenant;
        listener.onItemClick(parent, view, position, id);
    }
}
