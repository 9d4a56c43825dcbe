package com.brivazo.wear.utils;

import android.view.View;

/**
 * Factory building a holder object from a view.
 *
 * @param <T> The type of the holder
 */
public interface HolderFactory<T> {

    /**
     * Builds a holder for the given view.
     *
     * @param view The view to be used for the holder
     * @return The created holder
     */
    public T create(View view);

}
