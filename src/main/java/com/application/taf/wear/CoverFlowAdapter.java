/*
 * Binds a list of AppDetail items to RecyclerView rows inflated from a layout the caller supplies,
 * showing each item's icon and label. A tap on a row's container is reported to an optional
 * listener as that row's position. The list is kept by reference, so the caller's later changes
 * appear only after the adapter is notified.
 */
package com.application.taf.wear;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.wear.launcher.AppDetail;

import java.util.List;

public class CoverFlowAdapter extends RecyclerView.Adapter<CoverFlowAdapter.ViewHolder> {

    private List<AppDetail> data;
    private int inflate;
    surRetourListener surRetourListener;

    public interface surRetourListener
    {
        void onClick(int index);
    }

    /**
     * Replaces any earlier listener; passing null turns tap reports off, since the click handler
     * checks for null.
     */
    public void setOnClick(final surRetourListener surRetourListener)
    {
        this.surRetourListener = surRetourListener;
    }


    public CoverFlowAdapter(int inflate, List<AppDetail> data) {
        this.inflate = inflate;
        this.data = data;

    }


    /**
     * The layout resource given to the constructor must contain the views image, name and
     * conteneur that ViewHolder looks up.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(inflate, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final AppDetail item = data.get(position);

        holder.icone.setImageDrawable(item.icon);
        holder.libelle.setText(item.label);
        // The listener reports the position captured at bind time; a row that is bound again gets
        // a new listener with its current position.
        holder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CoverFlowAdapter.this.surRetourListener!=null)
                    CoverFlowAdapter.this.surRetourListener.onClick(position);
            }
        }));

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Item ids are positions, so an id stays tied to one item only while the list order does not
     * change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView libelle;
        private ImageView icone;
        FrameLayout conteneur;
        public ViewHolder(View view) {
            super(view);
            this.icone = view.findViewById(R.id.image);
            this.libelle = view.findViewById(R.id.name);
            this.conteneur = view.findViewById(R.id.conteneur);
        }
    }
}
