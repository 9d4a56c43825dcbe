/*
 * Adapter that shows an array of FileInfo entries as label-and-icon rows. Recycled rows are reused
 * through a ViewHolder kept in each row's tag. Parent-link entries display ".." instead of their
 * name.
 */
package com.brivazo.wear.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

public class AdaptaterFichier extends ArrayAdapter<FileInfo> {

    MobileApplicationContext mCtxt  = null;
    int layoutResourceId = 0;
    /**
     * Same array handed to the superclass; getView indexes it directly by position, so it must
     * match the adapter's count.
     */
    FileInfo data[] = null;

    public AdaptaterFichier(MobileApplicationContext context, int layoutResourceId,
                            FileInfo[] data) {

        super(context, layoutResourceId, data);

        mCtxt = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // A new row is inflated without attaching it to the parent, because the list attaches it,
        // and its child views are looked up only once; recycled rows get them back from the tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResourceId, parent, false);

            holder      = new ViewHolder();

            holder.drawerItemLabel  = (TextView) convertView.findViewById(R.id.drawerItemLabel);
            holder.drawerItemIcon   = (ImageView) convertView.findViewById(R.id.drawerItemIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        if (data[position].type == FileInfo.typeFichier.up) {
            holder.drawerItemLabel.setText("..");
        } else {
            holder.drawerItemLabel.setText(data[position].file);
        }
        // The icon field is used as a drawable resource id.
        holder.drawerItemIcon.setImageResource(data[position].icon);
        return convertView;
    }

    class ViewHolder {
        TextView    drawerItemLabel;
        ImageView   drawerItemIcon;
        int         position;
    }
}
