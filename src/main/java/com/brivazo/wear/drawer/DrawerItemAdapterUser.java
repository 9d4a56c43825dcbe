/*
 * Same binding as DrawerItemAdapter, but backed by a List of DrawerItem and inflating
 * view_drawer_item_user for each row. getView reuses recycled rows through the tagged ViewHolder
 * and sets the label, icon and spacer from the item. getItemId returns the item's own id, or -1
 * when there is no item.
 */
package com.brivazo.wear.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.brivazo.demo.R;

import java.util.List;

public class DrawerItemAdapterUser extends ArrayAdapter<DrawerItem> {

    public DrawerItemAdapterUser(Context context, List<DrawerItem> items) {
        super(context, R.layout.view_drawer_item_user, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and tagged with a new holder; otherwise the holder saved on
        // the recycled row is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_drawer_item_user, parent, false);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.drawerItemLabel);
            holder.icon = (ImageView) convertView.findViewById(R.id.drawerItemIcon);
            holder.space = (Space) convertView.findViewById(R.id.drawerItemSpace);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DrawerItem item = getItem(position);
        if (item != null) {
            // Views absent from the layout come back null from findViewById and are simply
            // skipped.
            if (holder.label != null) {
                holder.label.setText(item.getLabel());
            }
            if (holder.icon != null) {
                holder.icon.setImageResource(item.getIconResourceId());
            }
            if (holder.space != null) {
                // Visibility is reset in both cases, since the row may have been recycled from an
                // item with the opposite flag.
                if (item.isDecallage()) {
                    holder.space.setVisibility(View.VISIBLE);
                } else {
                    holder.space.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        DrawerItem item = getItem(position);
        if (item != null) {
            return item.getId();
        }
        return -1;
    }

    /**
     * Per-row cache of the three child views, stored as the row's tag.
     */
    private static class ViewHolder {
        TextView label;
        ImageView icon;
        Space space;
    }
}
