/*
 * Shows groups of parameters as collapsible sections. Each row has a title button and a nested
 * RecyclerView that lists the group's Param items through AdaptaterParams. Tapping the title shows
 * or hides the nested list and flips its arrow. The color-choice listener set here is passed to
 * each nested adapter when its row binds, so it should be set before the list is shown.
 */
package com.brivazo.wear.adapters;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.application.taf.wear.commun.Metier.GroupeParam;
import com.application.taf.wear.commun.Metier.Param;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.util.List;

public class AdaptaterGroupParams extends RecyclerView.Adapter<AdaptaterGroupParams.ViewHolder> {

    public interface surRetourListener
    {
        void onClick(int p_Valeur);
    }
    public interface ChoisirCouleurDialogListener {
        void surChoixCouleur(Param parametreCourant);
    }

    /**
     * Handed to each nested adapter at bind time; setting it later only reaches rows that are
     * bound afterwards.
     */
    ChoisirCouleurDialogListener OnChoiseColor;
    public void setOnChoiseColor(ChoisirCouleurDialogListener onChoiserCouleur) {
        this.OnChoiseColor = onChoiserCouleur;
    }

    public AdaptaterGroupParams(int layoutResourceId, List<GroupeParam> data)
    {
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    int layoutResourceId;
    public List<GroupeParam> data = null;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId,parent,false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final GroupeParam currentGroupeParam = data.get(position);

        // Looks up a string resource named after the trimmed, lower-cased label plus "_group", so
        // the label "Sound " looks for "sound_group". getIdentifier returns 0 when there is no
        // such resource, and the raw label is then shown with a trailing "*".
        int id = MobileApplicationContext.getInstance().getResources().getIdentifier(currentGroupeParam.getLibelle().toLowerCase().trim() + "_group", "string", MobileApplicationContext.getInstance().getPackageName());
        if(id==0)
            holder.cmdGroup.setText(currentGroupeParam.getLibelle() + "*");
        else
            holder.cmdGroup.setText(MobileApplicationContext.getInstance().getString(id));
        // The toggle reads the list's current visibility, with the down arrow shown when open and
        // the up arrow when closed. It does not write back to the group, so a rebind restores the
        // state from getPanelVisibility.
        holder.cmdGroup.setOnClickListener( v -> {

            if (holder.rcvGroupParams.getVisibility()==View.GONE) {
                holder.cmdGroup.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down32w, 0);
                holder.rcvGroupParams.setVisibility(View.VISIBLE);
            } else {
                holder.cmdGroup.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.up32w, 0);
                holder.rcvGroupParams.setVisibility(View.GONE);
            }

        });

        // The initial open or closed state comes from the group on every bind, which overrides
        // whatever state a recycled holder had.
        if(currentGroupeParam.getPanelVisibility())
        {
            holder.cmdGroup.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.down32w,0);
            holder.rcvGroupParams.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.cmdGroup.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.up32w,0);
            holder.rcvGroupParams.setVisibility(View.GONE);
        }

        // A new layout manager and nested adapter are made on each bind, because a recycled holder
        // may now show a different group's parameters.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MobileApplicationContext.getInstance());
        holder.rcvGroupParams.setLayoutManager(layoutManager);
        holder.rcvGroupParams.setItemAnimator(new DefaultItemAnimator());

        AdaptaterParams adaptaterGroupParams = new AdaptaterParams(R.layout.group_param_item,currentGroupeParam.getParams());
        adaptaterGroupParams.setOnChoiseColor(OnChoiseColor);
        holder.rcvGroupParams.setAdapter(adaptaterGroupParams);

    }


    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Holds the title button and the nested list, looked up once when the holder is created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        Button cmdGroup;
        RecyclerView rcvGroupParams;

        public ViewHolder(View itemView) {
            super(itemView);

            cmdGroup = (Button)itemView.findViewById(R.id.cmdGroup);
            rcvGroupParams = (RecyclerView)itemView.findViewById(R.id.rcvParams);
        }

    }

}
