/*
 * Shows a list of Alerte objects in a RecyclerView for one reference day. Each row shows the
 * sequence title, the days text, the time, the sound state, the sequence image and a beacon icon.
 * Binding reads the app-wide mode from MobileApplicationContext to decide two things: whether rows
 * of inactive alerts are collapsed, and whether the state frame is shown. For "WeekScheduler"
 * alerts, an AOP entry for that day can override the alert's own active flag and start time. The
 * entry is found by the occurrence time in milliseconds. Reordonner sorts the shared list in place
 * and rebinds every row, and taps on a row are passed to the listener given to setOnClick.
 */
package com.brivazo.wear.adapters;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.AlerteComparator;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AdaptaterListeAlertes
        extends RecyclerView.Adapter<AdaptaterListeAlertes.ViewHolder>
{
    static final String TAG = "AdaptaterListeAlertes";

    /**
     * Receives the tapped alert; while it is null, taps on rows do nothing.
     */
    private surRetourListener surRetourListener;

    public  interface surRetourListener
    {
        public void onClick(Alerte param);
    }

    /**
     * The caller's list is kept as is, not copied, so Reordonner sorts the caller's own list; it
     * must not be null because getItemCount calls size() on it.
     */
    public List<Alerte> data= null;
    /**
     * Reference day used to pick the weekly occurrence, to build the time compared with now, and
     * as the sort key in Reordonner.
     */
    private Calendar date;




    public AdaptaterListeAlertes(Calendar dateTravail,List<Alerte> laListe) {
        data = laListe;
        date = dateTravail;
    }

    /**
     * Replaces any listener set before; passing null turns tap handling off.
     */
    public void setOnClick(surRetourListener item)
    {
        surRetourListener = item;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder,  final int position) {
        //Get each model object from arraylist
        boolean bListe = false;

        // bListe is true in every mode except the two home modes; in those two modes rows for
        // inactive alerts are collapsed at the end of binding.
        if ((MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.ACCUEL)
                 && MobileApplicationContext.getInstance().getMode() != MobileApplicationContext.eMode.ACCUEIL_VERROU_ADMIN)
        {
            bListe = true;
        }

        // Reads the item through the holder's current adapter position, not through the position
        // argument.
        final Alerte alerte = data.get(viewHolder.getAdapterPosition());

        Calendar heureDebut = null;

        // Pads to two digits, so hour 7 and minute 5 give "07:05".
        final DecimalFormat formatter = new DecimalFormat("00");

        viewHolder.lbTypeSequence.setText(alerte.getSequence().get_Titre());

        viewHolder.txtAlerte.setText(alerte.InfoJourValable(MobileApplicationContext.getInstance()));
        // The text is black only when at least one weekday is enabled and the alert is active;
        // with no weekday enabled, or with the alert inactive, it is red.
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

        // sHeure, bActif and cDateTest are set in every branch below; cDateTest is the moment
        // compared with the current time to decide whether the state frame is shown.
        String sHeure;
        boolean bActif;
        Calendar cDateTest;

        //Affichage du bon planning en fonction du jour
        if (alerte.getTypeOccurence().equals("WeekScheduler"))
        {

            // Occurrence of the weekly alert on the reference day; its millisecond value is the
            // key looked up in the alert's AOP map.
            Calendar cDate = alerte.getDateOccParRapportAUnJour(date);

            AOP aop = null;

            if (alerte.getAOPs().containsKey(cDate.getTimeInMillis()))
                aop = alerte.getAOPs().get(cDate.getTimeInMillis());

            // A per-day AOP entry takes priority: its active flag drives the disabled icon and its
            // modified date gives both the displayed time and the comparison time.
            if (aop != null)
            {
                bActif = aop.isActif();
                if (bActif)
                {
                    viewHolder.imgAlerteDesactivee.setVisibility(View.GONE);

                }
                else
                {
                    viewHolder.imgAlerteDesactivee.setVisibility(View.VISIBLE);
                }

                cDateTest = aop.getDateModifiee();

                sHeure = formatter.format(aop.getDateModifiee().get(Calendar.HOUR_OF_DAY)) + ":" + formatter.format(aop.getDateModifiee().get(Calendar.MINUTE));

            }
            else
            {
                // No entry for that day, so the alert's own active flag and start time are used.
                bActif = alerte.is_EstActif();

                if (bActif)
                {
                    viewHolder.imgAlerteDesactivee.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.imgAlerteDesactivee.setVisibility(View.VISIBLE);
                }

                heureDebut = alerte.getDebut();

                sHeure = formatter.format(heureDebut.get(Calendar.HOUR_OF_DAY)) + ":" + formatter.format(heureDebut.get(Calendar.MINUTE));
                // Cloned so that setting the date does not change the alert's own start Calendar;
                // a start of 08:30 becomes 08:30 on the reference day.
                cDateTest = (Calendar)heureDebut.clone();
                cDateTest.set(date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DATE));
            }
        }
        else
        {
            // Other occurrence types use the fixed date, both for the displayed time and, without
            // a copy, as the comparison time.
            sHeure = formatter.format(alerte.getDateJourFixe().get(Calendar.HOUR_OF_DAY)) + ":" + formatter.format(alerte.getDateJourFixe().get(Calendar.MINUTE));
            bActif = alerte.is_EstActif();

            if (bActif)
            {
                viewHolder.imgAlerteDesactivee.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.imgAlerteDesactivee.setVisibility(View.VISIBLE);
            }

            cDateTest = alerte.getDateJourFixe();

        }

        viewHolder.txtHeure.setText(sHeure);
        viewHolder.txtHeure.setVisibility(View.VISIBLE);

        //Affichage du logo balise si besoin
        if (alerte.getSequence().getMsAdresseMac() != null && alerte.getSequence().getMsAdresseMac().length() > 0)
        {
            // The beacon icon appears only when the sequence's address string is non-null and
            // non-empty.
            viewHolder.imgBalise.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.imgBalise.setVisibility(View.GONE);
        }

        // The click is wrapped by OneTimeClickEventFilter, and the listener field is read when the
        // click happens, so a listener set after binding still receives it.
        viewHolder.conteneur.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                 if (surRetourListener != null)
                {
                    surRetourListener.onClick(alerte);
                }
            }
        }));

        // In the edit, add-profile and detail modes the state frame is always hidden.
        if (MobileApplicationContext.getInstance().getMode().equals(MobileApplicationContext.eMode.ACCUEIL_MODIF) || MobileApplicationContext.getInstance().getMode().equals(MobileApplicationContext.eMode.AJOUTER_PROFIL) || MobileApplicationContext.getInstance().getMode().equals(MobileApplicationContext.eMode.DETAIL_ALERTE))
        {
            viewHolder.flEtat.setBackgroundColor(Color.WHITE);
            viewHolder.flEtat.setVisibility(View.GONE);

        }
        else
        {
            // In other modes the frame shows only when a default profile exists with planning
            // active and the comparison time is already in the past.
            if (MobileApplicationContext.getInstance().profilParDefault() != null && MobileApplicationContext.getInstance().profilParDefault().isPlanningActif() )
            {
                Calendar cNow = Calendar.getInstance();
                if(cNow.getTimeInMillis() > cDateTest.getTimeInMillis())
                    viewHolder.flEtat.setVisibility(View.VISIBLE);
                else
                    viewHolder.flEtat.setVisibility(View.GONE);
            }
            else
                viewHolder.flEtat.setVisibility(View.GONE);
        }

        // A null background shows no mute mark when sound is on; the voloffd drawable marks a
        // muted alert.
        boolean bSon = alerte.isSonActif();

        if (bSon)
            viewHolder.imgSound.setBackground(null);
        else
            viewHolder.imgSound.setBackgroundResource(R.drawable.voloffd);

        String cheminImage = alerte.getSequence().getFullCheminImage();
        File file = new File(cheminImage);

        // Picasso loads the sequence image from its file path into the row.
        Picasso.get().load(file).into(viewHolder.imgAlerte);

        // Both outcomes set layout params and visibility because rows are recycled, so a row
        // collapsed for one alert must be restored when it is bound to another.
        if (bListe)
        {
            viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            viewHolder.itemView.setVisibility(View.VISIBLE);
        }
        else
        if (bActif)
        {
            viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            viewHolder.itemView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Zero-size params together with GONE make the inactive row take no space in the list.
            viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            viewHolder.itemView.setVisibility(View.GONE);
        }
     }

    @NonNull
    @Override
    public AdaptaterListeAlertes.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        final View view = inflater.inflate(R.layout.item_alerte_accueil, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Sorts with an AlerteComparator built from the reference day and the app database, then
     * rebinds everything, since any row may have moved.
     */
    public void Reordonner()
    {
        Collections.sort(data,new AlerteComparator( this.date,MobileApplicationContext.getInstance().getBdd()));
        notifyDataSetChanged();

    }

    /**
     * Holds the row's child views, found by id once per inflated row, so binding does not look
     * them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageButton cmdSupprimer;
        ImageView imgAlerte;
        TextView txtAlerte = null;
        TextView lbTypeSequence = null;
        TextView txtHeure = null;
        RelativeLayout conteneur;
        RelativeLayout rlBalise;
        ImageView imgSound;
        ImageView imgAlerteDesactivee;
        ImageView imgBalise;
        FrameLayout flEtat;

        public ViewHolder(View vRow) {
            super(vRow);
            cmdSupprimer=(ImageButton) vRow.findViewById(R.id.cmdSupprimer);
            imgAlerte = vRow.findViewById(R.id.imgAlerte);
            txtAlerte = vRow.findViewById(R.id.txtAlerte);
            lbTypeSequence= vRow.findViewById(R.id.lbTypeSequence);
            conteneur = vRow.findViewById(R.id.conteneur);
            txtHeure= vRow.findViewById(R.id.txtHeure);
            rlBalise= vRow.findViewById(R.id.rlBalise);
            imgSound= vRow.findViewById(R.id.imgSound);
            imgAlerteDesactivee = vRow.findViewById(R.id.imgAlerteDesactivee);
            imgBalise= vRow.findViewById(R.id.imgBalise);
            flEtat = vRow.findViewById(R.id.flEtat);
        }
    }

}
