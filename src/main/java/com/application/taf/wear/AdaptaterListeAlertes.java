/*
 * Binds a list of Alerte entries to rows showing sequence title, day info, time, sound state and
 * image, all measured against a reference day given to the constructor. Each alert's occurrence is
 * computed from that day. A WeekScheduler alert uses its occurrence for the day, replaced in rows
 * by a matching AOP entry when one exists, and other alerts use their fixed date. While the
 * default profile's planning is active, rows already past are shaded, and getNexAlertPosition
 * returns the first alert in list order not yet past. Inactive alerts stay in the list but
 * collapse to zero size, and row clicks go to the listener set by setOnClick.
 */
package com.application.taf.wear;

import android.app.ActionBar;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class AdaptaterListeAlertes extends RecyclerView.Adapter<AdaptaterListeAlertes.ViewHolder> {
    private final String TAG="AdaptaterListeAlertes";
    /**
     * Reference day for every occurrence computation, shared with the caller's Calendar object.
     */
    private Calendar date;
    public List<Alerte> data;
    surRetourListener surRetourListener;

    /**
     * Walks data in list order and stops at the first alert whose occurrence is now or later, so
     * it returns the first match by position, not the earliest time. It returns -1 when nothing is
     * upcoming, the list is empty, or there is no default profile with active planning. Unlike
     * onBindViewHolder, it does not consult AOP entries.
     */
    public int getNexAlertPosition(){
        int nextAlertPosition=-1;
        if(ContextApplicationWear.getInstance().profilParDefault()!=null && ContextApplicationWear.getInstance().profilParDefault().isPlanningActif()){
            for (Alerte alt : data) {
                Calendar altdateValable;
                if(alt.getTypeOccurence().equals("WeekScheduler")){
                    altdateValable=alt.getDateOccParRapportAUnJour(date);
                }else{
                    altdateValable=alt.getDateJourFixe();
                }
                // Equal times count as upcoming, so an alert due this exact millisecond is still
                // chosen.
                if(Calendar.getInstance().getTimeInMillis()<=altdateValable.getTimeInMillis()){
                    nextAlertPosition=data.indexOf(alt);
                    break;
                }


            }
        }
        return nextAlertPosition;
    }
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgAlerte;
        final TextView txtAlerte;
        final TextView lbTypeSequence;
        final RelativeLayout conteneur;
        final TextView txtHeure;
        final RelativeLayout rlBalise;
        final FrameLayout flayout;
        final ImageView imgSound;

        public ViewHolder(View v) {
            super(v);
            imgAlerte = (ImageView) v.findViewById(R.id.imgAlerte);
            txtAlerte = (TextView) v.findViewById(R.id.txtAlerte);
            lbTypeSequence = (TextView) v.findViewById(R.id.lbTypeSequence);
            conteneur = (RelativeLayout) v.findViewById(R.id.conteneur);
            txtHeure = (TextView) v.findViewById(R.id.txtHeure);
            rlBalise = (RelativeLayout) v.findViewById(R.id.rlBalise);
            imgSound = (ImageView) v.findViewById(R.id.imgSound);
            flayout = (FrameLayout) v.findViewById(R.id.flayout);
        }
    }
    // Provide a suitable constructor (depends on the kind of dataset)
    public AdaptaterListeAlertes(Calendar datepar, List<Alerte> items) {
        // The caller's list is kept, not copied. Changes to it show up here after a notify call.
        data = items;
        date=datepar;
    }
    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG,"finalize: ");
        surRetourListener=null;
        data=null;
        super.finalize();
    }
    /**
     * The listener field is read at click time, so a listener set after rows are bound still takes
     * effect.
     */
    public void setOnClick(surRetourListener ret) {
        surRetourListener =ret;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alerte_accueil, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }
    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // - replace the contents of the view with that element
        final Alerte alerte = data.get(holder.getAdapterPosition());
        // aop, time, actif and altdateValable are filled by one of the three branches below and
        // used for the rest of the row.
        AOP aop=null;
        String time="";
        boolean actif=false;
        Calendar altdateValable = null;
        // Two-digit fields, so 7:05 is shown as 07:05.
        DecimalFormat decimalFormat=new DecimalFormat("00");
        holder.lbTypeSequence.setText(alerte.getSequence().get_Titre());
        holder.txtAlerte.setText(alerte.InfoJourValable(ContextApplicationWear.getInstance()));

        // The day text turns red for an alert with no active weekday or one switched off. The two
        // tests give the same color.
        if (!(alerte.is_EstActifLundi() || alerte.is_EstActifMardi() || alerte.is_EstActifMercredi() || alerte.is_EstActifJeudi() || alerte.is_EstActifVendredi() || alerte.is_EstActifSamedi() || alerte.is_EstActifDimanche())) {
            holder.txtAlerte.setTextColor(Color.RED);
        }else if(!alerte.is_EstActif()){
            holder.txtAlerte.setTextColor(Color.RED);
        } else {
           holder.txtAlerte.setTextColor(Color.BLACK);
        }
        if(alerte.getTypeOccurence().equals("WeekScheduler")){
            Calendar dateReference2 = alerte.getDateOccParRapportAUnJour(date);
            // AOP entries are keyed by the occurrence time in milliseconds, so a match needs
            // exactly the instant that getDateOccParRapportAUnJour returns.
            if(alerte.getAOPs().containsKey(dateReference2.getTimeInMillis())){
                aop = alerte.getAOPs().get(dateReference2.getTimeInMillis());
            }

            if (aop != null) {
                actif = aop.isActif();
                altdateValable=aop.getDateModifiee();
                time = decimalFormat.format(aop.getDateModifiee().get(Calendar.HOUR_OF_DAY)) + ":" +decimalFormat.format(aop.getDateModifiee().get(Calendar.MINUTE));
                                        }else{
                actif = alerte.is_EstActif();
                time = decimalFormat.format(alerte.getDebut().get(Calendar.HOUR_OF_DAY)) + ":" + decimalFormat.format(alerte.getDebut().get(Calendar.MINUTE));
                // Cloned before set() so the alert's own start Calendar is not changed. Only the
                // reference date's year, month and day are copied in, keeping the start's hour and
                // minute.
                altdateValable=(Calendar)alerte.getDebut().clone();
                altdateValable.set(date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DAY_OF_MONTH));
            }
        }else{
            time = decimalFormat.format(alerte.getDateJourFixe().get(Calendar.HOUR_OF_DAY)) + ":" + decimalFormat.format(alerte.getDateJourFixe().get(Calendar.MINUTE));
            actif = alerte.is_EstActif();
            altdateValable = alerte.getDateJourFixe();
            }
        holder.txtHeure.setText(time);
        holder.txtHeure.setVisibility(View.VISIBLE);
        holder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(surRetourListener!=null)
                    surRetourListener.onClick(alerte);
            }
        }));
        final int iconThinColor=ContextApplicationWear.getInstance().getResources().getColor(R.color.iconThin);
        // Past rows are shaded only while the default profile's planning is active. Every other
        // row gets a clear background, so a recycled row never keeps an old shade.
        if(ContextApplicationWear.getInstance().profilParDefault()!=null && ContextApplicationWear.getInstance().profilParDefault().isPlanningActif()){
            if (Calendar.getInstance().getTimeInMillis() > altdateValable.getTimeInMillis()) {
                // Subtracting 0x56000000 lowers only the alpha byte, as long as the color's alpha
                // is at least 0x56. For example, an opaque 0xFF336699 becomes 0xA9336699. Rows not
                // yet due get 0, a fully transparent background.
                holder.flayout.setBackgroundColor(iconThinColor-0x56000000);
                    }else{
            holder.flayout.setBackgroundColor(0);
            }
        }else{
            holder.flayout.setBackgroundColor(0);
        }
        // A recycled row may still show the mute icon, so the image is cleared explicitly when
        // sound is on.
        if (alerte.isSonActif()) {
            holder.imgSound.setImageBitmap(null);
        } else {
            holder.imgSound.setImageResource(R.drawable.voloff);
        }

        String cheminImage = alerte.getSequence().getFullCheminImage();
        // resize(100, 0) scales the image to 100 pixels wide, keeping its aspect ratio. A missing
        // or unreadable file shows R.drawable.warn.
        Picasso.get()
                .load(new File(cheminImage))
                .error(R.drawable.warn)
                .resize(100, 0)
                .into(holder.imgAlerte);
        // Inactive alerts stay in data and in getItemCount but take no space, through zero-size
        // params plus GONE. Active rows reset to full-width params, since a recycled view may
        // still hold the zero-size ones.
        if (actif) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            holder.itemView.setVisibility(View.VISIBLE);
        }else{
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0,0));
            holder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        Log.d(TAG,"onViewDetachedFromWindow: ");
        // The listener is set on every bind and kept on detach, because a cached view can be
        // reattached without a new bind.
        super.onViewDetachedFromWindow(holder);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts every alert, including the collapsed inactive ones.
        return data.size();
    }


    /**
     * Callback receiving the Alerte of the clicked row.
     */
    public interface surRetourListener{
        void onClick(Alerte alt);
    }
}
