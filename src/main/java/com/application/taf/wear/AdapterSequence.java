/*
 * Shows a RecyclerView list of Sequence objects and reports the tapped Sequence to a listener set
 * with setOnClick. Each row has a title, an image loaded from a file by Picasso, and optional
 * detail text. The constructor copies the given list into its own ArrayList, so later adds or
 * removes in the caller's list do not change the adapter, while the Sequence objects themselves
 * are shared.
 */
package com.application.taf.wear;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Sequence;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AdapterSequence extends RecyclerView.Adapter<AdapterSequence.ViewHolder> {

    private final String TAG = "AdapterSequence";
    private int inflate;
    public ArrayList<Sequence> data;
    /**
     * Null until setOnClick; taps made before then are ignored.
     */
    surRetourListener surRetourListener;

    /**
     * dataSequences must be non-null, since ArrayList.addAll throws NullPointerException on null.
     */
    public AdapterSequence(  int layout , ArrayList<Sequence> dataSequences)
    {
        inflate = layout;
        data = new ArrayList<Sequence>();
        data.addAll(0,dataSequences);
    }

    public  void setOnClick(surRetourListener clic)
    { this.surRetourListener=clic; }

    @Override protected void finalize() throws Throwable {
        Log.d(TAG, "finalize: ");
        this.surRetourListener= null ;
        data.clear();
        data = null;
        super.finalize();
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup  viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(inflate, viewGroup, false);
        return new ViewHolder(view);
    }

    // Associer les informations a chaque item de la liste
    @Override
    public void onBindViewHolder( AdapterSequence.ViewHolder viewHolder, int i) {
        final Sequence sequence = data.get(i);
        viewHolder.txtAlerte.setText(sequence.get_Titre());

        // resize(100, 0) scales the image to 100 pixels wide, and the 0 height keeps the aspect
        // ratio. A missing or unreadable file shows the warn drawable instead.
        Picasso.get().load(new File( sequence.getFullCheminImage() )).error(R.drawable.warn).resize(100,0).into(viewHolder.imgAlerte);

        // Detail text counts only when it is non-null and not blank after trim, so a value of only
        // spaces hides the line just as null does.
        if (sequence.get_Detail()!=null && sequence.get_Detail().trim().length()>0)
        {
            viewHolder.txtInfo.setText(sequence.get_Detail());
            viewHolder.txtInfo.setVisibility(View.VISIBLE);
        }
        else
            viewHolder.txtInfo.setVisibility(View.GONE);

        // Rebuilt on each bind so a recycled row reports the Sequence it now shows.
        View.OnClickListener oclc= v -> {
            if (surRetourListener != null)
                surRetourListener.onClick(sequence);
        };
        viewHolder.conteneur.setOnClickListener(oclc);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        final ImageView imgAlerte;
        final TextView  txtAlerte;
        final TextView txtInfo;
        final RelativeLayout conteneur;

        public ViewHolder(View itemView) {
            super(itemView);
            imgAlerte = (ImageView) itemView.findViewById(R.id.imgAlerte);
            txtAlerte = (TextView) itemView.findViewById(R.id.txtAlerte);
            txtInfo = (TextView) itemView.findViewById(R.id.txtInfo);
            conteneur   = (RelativeLayout) itemView.findViewById(R.id.conteneur);
        }
    }

    public interface surRetourListener
    {
        void onClick(   Sequence sequence );
    }


}
