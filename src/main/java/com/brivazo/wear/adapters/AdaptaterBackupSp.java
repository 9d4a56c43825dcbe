/*
 * Shows a list of strings in a RecyclerView, one row per string, each inflated from the layout id
 * given to the constructor. Tapping a row's container reports that row's index to the listener set
 * through setOnClick, after passing through OneTimeClickEventFilter.
 */
package com.brivazo.wear.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;

import java.util.List;

public class AdaptaterBackupSp extends RecyclerView.Adapter<AdaptaterBackupSp.ViewHolder>{

    public interface surRetourListener
    {
        public void onClick(int p_Valeur);
    }

    surRetourListener surRetourListener;

    public AdaptaterBackupSp(int layoutResourceId, List<String> data)
    {
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    int layoutResourceId;
    public List<String> data = null;

    /**
     * Taps made before this is called, or after it is given null, are ignored by the null check in
     * onBindViewHolder.
     */
    public void setOnClick(com.brivazo.wear.adapters.AdaptaterBackupSp.surRetourListener surRetourListener) {
        this.surRetourListener = surRetourListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId,parent,false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        holder.txtEvt.setText(data.get(position));
        // The handler captures the index at bind time, so the reported value is only current until
        // the list changes and the row is bound again.
        holder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(v -> {

            if(surRetourListener!=null)
                surRetourListener.onClick(position);

        }));


        // Records the bound index on the holder. The click handler does not read it.
        holder.position=position;
    }

    @Override
    public int getItemCount() {
        // Reads the list size on each call, so changes the caller makes to the list show up once
        // the adapter is notified.
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtEvt;
        RelativeLayout conteneur;
        int position;

        public ViewHolder(View itemView) {
            super(itemView);

            txtEvt = (TextView)itemView.findViewById(R.id.txtEvt);
            conteneur=(RelativeLayout)itemView.findViewById(R.id.conteneur);

        }

    }

}
