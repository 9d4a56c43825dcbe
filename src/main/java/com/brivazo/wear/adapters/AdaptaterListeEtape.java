/*
 * Shows Etape steps in RecyclerView rows inflated from a layout chosen by the caller. Each row
 * shows the step image loaded from its file, its ordinal number, its label and its duration as
 * minutes and seconds. Taps on a row are passed to the listener set through setOnClick, and a null
 * listener means taps are ignored.
 */
package com.brivazo.wear.adapters;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Etape;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class AdaptaterListeEtape
        extends RecyclerView.Adapter<AdaptaterListeEtape.ViewHolder>
{

     public  interface surRetourListener
    {
        public void onClick(Etape param);
    }

    /**
     * The caller's list is kept as is; it must not be null because getItemCount calls size() on
     * it.
     */
    public List<Etape> data= null;
    /**
     * Layout inflated for every row; it must contain the ids read by ViewHolder.
     */
    int layoutResourceId;

    surRetourListener surRetourListener;

    MediaPlayer mp;

    private int  inflate;

    public AdaptaterListeEtape(int layoutResourceId,List<Etape> laListe)
    {
        this.layoutResourceId = layoutResourceId;
        this.data = laListe;
    }

    /**
     * Replaces any listener set before; passing null turns tap handling off.
     */
    public void setOnClick(surRetourListener item)
    {
        surRetourListener = item;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        //Get each model object from arraylist
        final Etape etape = data.get(position);

        // Picasso loads the image from the step's full file path.
        Picasso.get().load(new File(etape.getFullCheminImage())).into(viewHolder.imgAlerte);
        // The ordinal is shown as its plain decimal text.
        viewHolder.txtAlerte.setText(Integer.toString(etape.get_Noord()));

        viewHolder.txtInfoComplementaire.setText(etape.getLabel());

        // Duration in seconds, split by integer division: 125 gives 0 hours, 2 minutes and 5
        // seconds.
        int iTimer= etape.getDuration();

        int iHours = iTimer / 3600; 					//get the hours
        int iMinutes = (iTimer % 3600) / 60; 			//get the minutes
        int iSeconds = iTimer % 60;        				//get the seconds

        // The text holds only the minutes and seconds left after whole hours, so 125 shows "02:05"
        // and 3725 also shows "02:05".
        String sValeur = String.format("%02d",iMinutes) + ":" + String.format("%02d",iSeconds);
        viewHolder.txtDelai.setText(sValeur);

        // The click is wrapped by OneTimeClickEventFilter, and the listener field is read when the
        // click happens.
        viewHolder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surRetourListener != null)
                {
                    surRetourListener.onClick(etape);
                }
            }}));
    }

    @Override
    public AdaptaterListeEtape.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(layoutResourceId, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the child views of one row, found by id once when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {

        TextView txtInfoComplementaire = null;
        TextView txtAlerte;
        ImageView imgAlerte;
        TextView txtDelai = null;
        LinearLayout conteneur;

        public ViewHolder(View vRow) {
            super(vRow);
            txtInfoComplementaire = vRow.findViewById(R.id.txtInfoComplementaire);
            txtAlerte=vRow.findViewById(R.id.txtAlerte);
            imgAlerte= vRow.findViewById(R.id.imgAlerte);
            txtDelai =vRow.findViewById(R.id.txtDelai);
            conteneur=vRow.findViewById(R.id.conteneur);
        }
    }

}
