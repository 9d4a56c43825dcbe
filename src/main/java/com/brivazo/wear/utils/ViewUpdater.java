package com.brivazo.wear.utils;

/**
 * Copies one item's data into a row's holder. The adapter calls it on every getView, including for
 * recycled rows.
 */
public interface ViewUpdater<H, T>{

    /**
     * Should cast the item in order to update the view
     * @param holder The holder item used in this adapter
     * @param item the item of the collection
     */
    void updateView(H holder, T item);
}
