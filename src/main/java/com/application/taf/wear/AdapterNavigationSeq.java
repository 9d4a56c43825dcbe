package com.application.taf.wear;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.NavSequences;
import com.brivazo.common.utils.OneTimeClickEventFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows navigation items with a layout chosen by the caller. That layout must contain views with
 * the ids img, text, info and conteneur.
 */
public class AdapterNavigationSeq extends RecyclerView.Adapter<AdapterNavigationSeq.ViewHolder>  {
    public ArrayList<NavSequences.NavItem> data;
    private int inflate;


    surRetourListener surRetourListener;
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView txt,info;
        ImageView img;
        LinearLayout conteneur;

        public ViewHolder(View v) {
            super(v);
            img = (ImageView) v.findViewById(R.id.img);
            txt = (TextView) v.findViewById(R.id.text);
            info = (TextView) v.findViewById(R.id.info);
            conteneur=(LinearLayout)v.findViewById(R.id.conteneur);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterNavigationSeq(int inflate,List<NavSequences.NavItem> items) {
        this.inflate=inflate;
        // Items are copied into a new list, so later changes to the caller's list are not shown.
        // To change what is displayed, edit data directly and notify.
        data = new ArrayList<NavSequences.NavItem>();
        data.addAll(0,items);
    }

    public void setOnClick(surRetourListener ret) {
        surRetourListener=ret;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(inflate, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final NavSequences.NavItem navItem = data.get(position);
        // A null or empty name or info hides its view. Both branches set visibility because
        // holders are recycled.
        if(navItem.getNom()!=null && navItem.getNom().length()>0) {
            holder.txt.setText(navItem.getNom());
            holder.txt.setVisibility(View.VISIBLE);
        }else{
            holder.txt.setVisibility(View.GONE);
        }
        if(navItem.getInfo()!=null && navItem.getInfo().length()>0) {
            holder.info.setText(navItem.getInfo());
            holder.info.setVisibility(View.VISIBLE);
        }else{
            holder.info.setVisibility(View.GONE);
        }
        navItem.loadImage(holder.img);
        // The listener is read at click time, so setOnClick may be called after binding. Without a
        // listener, clicks do nothing.
        holder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(surRetourListener!=null)
                    surRetourListener.onClick(navItem);

            }
        }));

    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return data.size();
    }
    public interface surRetourListener{
        void onClick(NavSequences.NavItem navItem);
    }
}
