/*
 * Wraps a click listener so a burst of taps reaches it once: the last accepted click is stamped
 * with elapsed realtime and clicks inside the window are dropped without moving it.
 */
package com.brivazo.common.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes on only the first click within the delay; the clicks that follow it inside the delay are dropped.
 */
public class OneTimeClickEventFilter implements View.OnClickListener {
    private static final long DELAI_DEFAUT = 500;

    private final long delai;
    private final View.OnClickListener listener;
    private long dernierClick;

    private OneTimeClickEventFilter(long delai, View.OnClickListener listener) {
        this.delai = delai;
        this.listener = listener;
    }

    public static OneTimeClickEventFilter with(View.OnClickListener listener) {
        return new OneTimeClickEventFilter(DELAI_DEFAUT, listener);
    }

    public static OneTimeClickEventFilter with(long delai, View.OnClickListener listener) {
        return new OneTimeClickEventFilter(delai, listener);
    }

    @Override
    public void onClick(View v) {
        long maintenant = SystemClock.elapsedRealtime();
        // A stamp of 0 means no click yet. With 500 ms, clicks at 1000, 1300 and 1600 ms pass,
        // drop, pass: 1300 is 300 ms after 1000, 1600 is 600 ms after.
        if (dernierClick != 0 && maintenant - dernierClick < delai) return;
        dernierClick = maintenant;
        listener.onClick(v);
    }
}
