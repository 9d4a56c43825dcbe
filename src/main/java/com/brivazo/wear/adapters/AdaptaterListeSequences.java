/*
 * Shows a list of Sequence items in a RecyclerView, one inflated row per item, with a title, a
 * detail text, an image loaded from a file path, a beacon block and a planned or unplanned label.
 * The constructor copies the given items into a list of its own. onBindViewHolder fills each
 * recycled row from that list and checks the scheduler's alerts for the row's sequence. A row tap
 * goes to the listener set through setOnClick, if there is one.
 */
package com.brivazo.wear.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdaptaterListeSequences extends RecyclerView.Adapter<AdaptaterListeSequences.ViewHolder> {

    /**
     * Layout resource id inflated for every row in onCreateViewHolder.
     */
    private int inflate;
    public ArrayList<Sequence> data;

    /**
     * Receives the tapped Sequence; while it is null, taps do nothing.
     */
    surRetourListener surRetourListener;

    public interface surRetourListener {
        void onClick(Sequence s);
    }
    public AdaptaterListeSequences(int inflate, List<Sequence> datas) {
        this.inflate = inflate;
        this.data = new ArrayList<>();
        // The items go into a new list, so later adds or removals on the caller's list do not
        // change what this adapter shows.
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
        final Sequence sequence  = data.get(position);
        holder.txtAlerte.setText(sequence.get_Titre());
        Picasso.get().load(new File(sequence.getFullCheminImage())).into(holder.imgAlerte);
        holder.txtInfo.setText(sequence.get_Detail());

        // The beacon block is shown only for a non-null, non-empty MAC address. Both branches set
        // visibility because rows are recycled and would otherwise keep the previous item's state.
        if (sequence.getMsAdresseMac() != null && sequence.getMsAdresseMac().length() > 0) {
            holder.rlBalise.setVisibility(View.VISIBLE);
        } else {
            holder.rlBalise.setVisibility(View.GONE);
        }
        // The label starts as the red unplanned text and switches to the black planned text when a
        // scheduler alert holds this sequence. The reset is needed because a recycled row may
        // still show the previous item's label.
        holder.lbPresenceAlerte.setText(MobileApplicationContext.getInstance().getString(R.string.NonPlannifie));
        holder.lbPresenceAlerte.setTextColor(Color.RED);

        if (MobileApplicationContext.getInstance().getPlanificateur() != null) {
            if (MobileApplicationContext.getInstance().getPlanificateur().getAlertes() != null) {
                for (Alerte a : MobileApplicationContext.getInstance().getPlanificateur().getAlertes()) {
                    // This compares references, so only an alert holding this very Sequence
                    // instance counts, not an equal copy; the loop stops at the first match.
                    if (a.getSequence() == sequence) {
                        holder.lbPresenceAlerte.setText(MobileApplicationContext.getInstance().getString(R.string.Plannifie));
                        holder.lbPresenceAlerte.setTextColor(Color.BLACK);
                        break;
                    }
                }
            }
        }
        holder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surRetourListener != null)
                    surRetourListener.onClick(sequence);
            }
        }));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAlerte;
        TextView txtAlerte;
        TextView txtInfo;
        ImageButton cmdSupprimer;
        RelativeLayout rlBalise;
        TextView lbPresenceAlerte;
        RelativeLayout conteneur;
        public ViewHolder(View itemView) {
            super(itemView);
            imgAlerte = itemView.findViewById(R.id.imgAlerte);
            txtAlerte = itemView.findViewById(R.id.txtAlerte);
            txtInfo = itemView.findViewById(R.id.txtInfo);
            cmdSupprimer = itemView.findViewById(R.id.cmdSupprimer);
            rlBalise = itemView.findViewById(R.id.rlBalise);
            lbPresenceAlerte = itemView.findViewById(R.id.lbPresenceAlerte);
            conteneur = itemView.findViewById(R.id.conteneur);
        }
    }
}
