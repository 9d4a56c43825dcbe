/*
 * Shows NavSequences.NavItem entries in a RecyclerView from the adapter's own copy of the given
 * list. Each row has an optional name, an optional info text and an image that the item loads
 * itself. A tap on the row container goes to the listener set through setOnClick, if one is set.
 */
package com.brivazo.wear.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.NavSequences;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterNavigationSeq extends RecyclerView.Adapter<AdapterNavigationSeq.ViewHolder> {

    private int inflate;
    public ArrayList<NavSequences.NavItem> data;

    surRetourListener surRetourListener;

    public interface surRetourListener {
        void onClick(NavSequences.NavItem nav);
    }
    public AdapterNavigationSeq(int inflate, List<NavSequences.NavItem> datas) {
        this.inflate = inflate;
        this.data = new ArrayList<>();
        // The items are copied into a new list, so changes to the caller's list are not seen here.
        this.data.addAll(0, datas);
    }
    public void setOnClick(surRetourListener onClick) {
        this.surRetourListener = onClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(this.inflate, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final NavSequences.NavItem nav  = data.get(position);
        // Name and info are hidden when null or empty and shown otherwise. Both branches are
        // needed because recycled rows keep the last item's visibility.
        if (nav.getNom() != null && nav.getNom().length() > 0) {
            holder.txt.setText(nav.getNom());
            holder.txt.setVisibility(View.VISIBLE);
        }
        else holder.txt.setVisibility(View.GONE);
        if (nav.getInfo() != null && nav.getInfo().length() > 0) {
            holder.info.setText(nav.getInfo());
            holder.info.setVisibility(View.VISIBLE);
        }
        else holder.info.setVisibility(View.GONE);
        // Image loading is left to the item, which is given the row's ImageView.
        nav.loadImage(holder.img);



        holder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (surRetourListener != null)
                    surRetourListener.onClick(nav);
            }
        }));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    /**
     * Finds the row's views once at creation; the text and info ids come from
     * android.support.v4.R, not the app's R.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView txt;
        TextView info;
        LinearLayout conteneur;
        public ViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img);
            txt = itemView.findViewById(android.support.v4.R.id.text);
            info = itemView.findViewById(android.support.v4.R.id.info);
            conteneur = itemView.findViewById(R.id.conteneur);
        }
    }
}
