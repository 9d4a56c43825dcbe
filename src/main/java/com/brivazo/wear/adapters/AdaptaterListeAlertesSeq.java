/*
 * Shows Alerte objects in RecyclerView rows inflated from a layout chosen by the caller. Each row
 * shows the days text, the time or date, a week-parity label and the sound state. Weekly alerts
 * show their start time with the week type. Fixed-date alerts show the full date and time and hide
 * the week row. Taps on a row are passed to the listener set through setOnClick, whose field is
 * read at click time.
 */
package com.brivazo.wear.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class AdaptaterListeAlertesSeq
        extends RecyclerView.Adapter<AdaptaterListeAlertesSeq.ViewHolder>
{
     public  interface surRetourListener
    {
        public void onClick(Alerte param);
    }

    /**
     * Layout inflated for every row; it must contain every id that ViewHolder looks up.
     */
    int layoutResourceId;
    surRetourListener surRetourListener;
    /**
     * The caller's list is kept as is; it must not be null because getItemCount calls size() on
     * it.
     */
    public List<Alerte> data;


    public AdaptaterListeAlertesSeq(int layoutResourceId,List<Alerte> laListe) {
        this.layoutResourceId = layoutResourceId;
        this.data = laListe;

    }

    public void setOnClick( com.brivazo.wear.adapters.AdaptaterListeAlertesSeq.surRetourListener item)
    {
        surRetourListener = item;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        //Get each model object from arraylist
        final Alerte alerte = data.get(position);

        viewHolder.txtAlerte.setText(alerte.InfoJourValable(MobileApplicationContext.getInstance()));
        // Same colour rule as the home list: black only when some weekday is enabled and the alert
        // is active, red otherwise.
        if (alerte.is_EstActifLundi() || alerte.is_EstActifMardi() || alerte.is_EstActifMercredi() || alerte.is_EstActifJeudi() || alerte.is_EstActifVendredi() || alerte.is_EstActifSamedi() || alerte.is_EstActifDimanche())
        {
            if (!alerte.is_EstActif())
                viewHolder.txtAlerte.setTextColor(Color.RED);
            else
                viewHolder.txtAlerte.setTextColor(Color.BLACK);

        }
        else
        {
            viewHolder.txtAlerte.setTextColor(Color.RED);
        }

        // Pads hour and minute to two digits, e.g. 9 and 0 give "09:00".
        DecimalFormat formatter = new DecimalFormat("00");
        if (alerte.getTypeOccurence().equals("WeekScheduler"))
        {
            viewHolder.txtHeure.setText(formatter.format(alerte.getDebut().get(Calendar.HOUR_OF_DAY)) + ":" + formatter.format(alerte.getDebut().get(Calendar.MINUTE)));
            // Week type 0 means every week, 1 odd weeks and 2 even weeks; any other value sets no
            // text, so the label keeps whatever the recycled row last held.
            switch(alerte.getTypeSemaine())
            {
                case 0:
                {
                    viewHolder.txtTypeSemaine.setText(R.string.semaine_toute);
                    break;
                }
                case 1:
                {
                    viewHolder.txtTypeSemaine.setText(R.string.semaine_impaire);
                    break;
                }
                case 2:
                {
                    viewHolder.txtTypeSemaine.setText(R.string.semaine_paire);
                    break;
                }
            }
            viewHolder.llSemaine.setVisibility(View.VISIBLE);
        }
        else
        if (alerte.getTypeOccurence().equals("SimpleDateScheduler"))
        {
            // Pattern gives day/month/two-digit year followed by the 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");

            // The long millisecond value is boxed and formatted by DateFormat.format(Object),
            // which accepts a Number.
            viewHolder.txtHeure.setText(sdf.format(alerte.getDateJourFixe().getTimeInMillis()));
            viewHolder.llSemaine.setVisibility(View.GONE);
        }

        // When sound is off the background shows the voloffd drawable; when it is on the
        // background is cleared.
        boolean bSon = alerte.isSonActif();

        if (bSon)
        {
            viewHolder.imgSound.setBackground(null);
        }
        else
        {
            viewHolder.imgSound.setBackgroundResource(R.drawable.voloffd);
        }

        viewHolder.txtHeure.setVisibility(View.VISIBLE);

        // OneTimeClickEventFilter wraps the listener; if no listener is set, the tap is ignored.
        viewHolder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surRetourListener != null)
                {
                    surRetourListener.onClick(alerte);
                }
            }}));
    }

    @Override
    public AdaptaterListeAlertesSeq.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching, because RecyclerView adds the row to the parent itself.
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

        TextView txtAlerte = null;
        TextView txtHeure = null;
        LinearLayout conteneur;
        ImageView imgSound;
        TextView txtTypeSemaine=null;
        LinearLayout llSemaine =null;

        public ViewHolder(View vRow) {
            super(vRow);

            txtAlerte = vRow.findViewById(R.id.txtAlerte);
            txtHeure= vRow.findViewById(R.id.txtHeure);
            conteneur = vRow.findViewById(R.id.conteneur);
            imgSound= vRow.findViewById(R.id.imgSound);
            txtTypeSemaine = vRow.findViewById(R.id.txtTypeSemaine);
            llSemaine = vRow.findViewById(R.id.llSemaine);
        }
    }

}
