/*
 * Generic ArrayAdapter that inflates one layout per row and builds a caller-supplied holder once
 * for each new row view, keeping it in the view's tag. It then hands that holder and the row's
 * item to a ViewUpdater to fill in. Row ids come from each model's getId, which getItemWithId also
 * searches by.
 */
package com.brivazo.wear.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivazo.wear.models.BaseModel;

public class StdArrayAdapter<T extends BaseModel, H> extends ArrayAdapter<T> {

    private HolderFactory<H> holderFactory;
    private ViewUpdater<H, T> viewUpdater;
    private int itemLayoutResId;

    public StdArrayAdapter(Context context, int resource, T[] objects, ViewUpdater<H, T> viewUpdater, HolderFactory<H> holderFactory) {
        super(context, resource, objects);
        itemLayoutResId = resource;
        this.holderFactory = holderFactory;
        this.viewUpdater = viewUpdater;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no recycled row. Inflate without attaching, since the
        // list attaches the row itself, and create the holder only here so recycled rows reuse
        // theirs.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    itemLayoutResId, parent, false);
            H holder = holderFactory.create(convertView);
            convertView.setTag(holder);
        }

        // Unchecked cast; it holds because each row view this adapter builds gets its H holder as
        // its tag above.
        H holder = (H) convertView.getTag();
        T item = getItem(position);

        viewUpdater.updateView(holder, item);

        return convertView;
    }

    /**
     * Linear scan over all positions; it returns the first item whose id matches, or null when
     * none does.
     */
    public T getItemWithId(long id) {
        for (int i = 0; i < getCount(); ++i) {
            T item = getItem(i);
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

}
