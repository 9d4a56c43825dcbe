/*
 * Edits the steps (Etape) of one Sequence in a RecyclerView: each row shows the step's image,
 * order number, label, duration and sound controls. Its buttons reorder, delete, relabel or give a
 * sound to a step, and each change is written straight to storage through the Etape and Sequence
 * save methods, stamped with the application's current version. Choosing an image, a sound or a
 * duration is handed to the ChoisirImageDialogListener, which calls myPosition to learn which row
 * asked. One MediaPlayer and one TextToSpeech engine are shared by all rows, and Liberer releases
 * them.
 */
package com.brivazo.wear.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.ui.StdFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AdaptaterEtapes extends RecyclerView.Adapter<AdaptaterEtapes.ViewHolder> {

    /**
     * The single player shared by every row; starting a sound stops and releases the one already
     * playing.
     */
    private MediaPlayer mp ;
    public List<Etape> data =null;
    private Sequence moSequence = null;

    private Context context = null;
    private int layoutResourceId;

    private boolean checkManual=false;

    public interface ChoisirImageDialogListener {
        void surChoixImage(Etape item);
        void surEditionTexte();
        void surChoixSon(Etape item);
        void surDemandeEditionDureeEtape();
    }
    /**
     * Called by the image, sound-search and duration handlers without a null check, so it must be
     * set before those buttons can be tapped.
     */
    ChoisirImageDialogListener onDialogResultListener;
    public void setOnDialogResultListener(ChoisirImageDialogListener onDialogResultListener) {
        this.onDialogResultListener = onDialogResultListener;
    }

    private StdFragment fragmentEtapes;
    public AdaptaterEtapes(StdFragment fragment,Context context,int layoutResourceId,Sequence root) {

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        data = root.getEtapes();
        moSequence = root;
        fragmentEtapes =fragment;

        // The engine starts asynchronously from the application context. The callback sets the
        // device's default language and shows a toast when that language is not available or when
        // initialisation fails.
        textToSpeech = new TextToSpeech(MobileApplicationContext.getInstance(), status -> {
            if(status == TextToSpeech.SUCCESS){
                int result=textToSpeech.setLanguage(Locale.getDefault());
                if(result!=TextToSpeech.LANG_AVAILABLE &&
                        result!=TextToSpeech.LANG_COUNTRY_AVAILABLE &&
                        result!=TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE){
                    Toast.makeText(MobileApplicationContext.getInstance(),"dont support current language", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(MobileApplicationContext.getInstance(),"Cannot initialize", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private TextToSpeech textToSpeech;

    /**
     * Index of the row whose image, duration, sound-search or play button was tapped last. It is
     * set before the listener is called, so the listener can read it back through myPosition.
     */
    private int mPosition;
    public int myPosition()
    {
        return  mPosition;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResourceId,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Every handler below captures this bind-time position. notifyDataSetChanged and
        // notifyItemRangeChanged rebind the rows after a move or delete, which keeps those
        // captured positions in step with the list.
        final Etape objetMetierCourant = data.get(position);

        // Hiding the down arrow on the last row and the up arrow on the first row keeps the swaps
        // below inside the list's bounds; with 3 rows, row 2 has no down arrow and row 0 has no up
        // arrow.
        if(position==data.size()-1)
            holder.cmdDescendre.setVisibility(View.INVISIBLE);
        else
            holder.cmdDescendre.setVisibility(View.VISIBLE);

        if(position==0)
            holder.cmdMonter.setVisibility(View.INVISIBLE);
        else
            holder.cmdMonter.setVisibility(View.VISIBLE);

        checkManual=true;
        // Play and stop are shown only when the step has a non-empty sound path.
        if(objetMetierCourant.getFullCheminSon()!=null && objetMetierCourant.getFullCheminSon().length()>0) {
            holder.cmdJouerSon.setVisibility(View.VISIBLE);
            holder.cmdStopperSon.setVisibility(View.VISIBLE);
        }
        else {
            holder.cmdJouerSon.setVisibility(View.INVISIBLE);
            holder.cmdStopperSon.setVisibility(View.INVISIBLE);
        }

        checkManual=false;

        Picasso.get()
                .load(new File(objetMetierCourant.getFullCheminImage()))
                .into(holder.imgAlerte);

        // Displays the stored order number _Noord, not the adapter position.
        holder.txtAlerte.setText(Integer.toString(objetMetierCourant.get_Noord()));

        // A null label is shown as empty. Calling setText only when the text differs keeps
        // rebinding from firing text watchers, which would write the label to storage again.
        String labelCourant = objetMetierCourant.getLabel()!=null ? objetMetierCourant.getLabel() : "";
        if (!labelCourant.equals(holder.txtInfoComplementaire.getText().toString()))
            holder.txtInfoComplementaire.setText(labelCourant);
        // Each keystroke saves the label of the step at the holder's current adapter position, not
        // the bind-time one, so it still targets the right step after rows move.
        holder.txtInfoComplementaire.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                final int position2 = holder.getAdapterPosition();

                Etape objetMetier = data.get(position2);
                objetMetier.setLabel(s.toString());
                objetMetier.setVersion(MobileApplicationContext.getInstance().getVersion());
                objetMetier.EnregistrerInfoComplementaire(MobileApplicationContext.getInstance().getBddParam(),moSequence);
            }
        });


        // Moves the step up one place. With position 2, e1 is data[2] and e0 is data[1]; both are
        // removed, e0 is inserted at 1, then e1 is inserted at 1, which pushes e0 to 2. _Noord is
        // then set to the new indexes 1 and 2, and both steps and the sequence are saved.
        holder.cmdMonter.setOnClickListener(OneTimeClickEventFilter.with(v ->{

            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_ETAPE_MONTER_ETAPE);

            Etape e1 = data.get(position);
            Etape e0 = data.get(position - 1);
            data.remove(e0);
            data.remove(e1);
            data.add(position - 1, e0);
            data.add(position - 1, e1);

            e1.set_Noord(data.indexOf(e1));
            e0.set_Noord(data.indexOf(e0));

            // Rebinding every row refreshes the arrow visibility and the positions captured by the
            // handlers.
            notifyDataSetChanged();
            e1.setVersion(MobileApplicationContext.getInstance().getVersion());
            e1.ModifierPosition(MobileApplicationContext.getInstance().getBddParam(),moSequence);
            e0.setVersion(MobileApplicationContext.getInstance().getVersion());
            e0.ModifierPosition(MobileApplicationContext.getInstance().getBddParam(),moSequence);
            moSequence.setVersion(MobileApplicationContext.getInstance().getVersion());
            Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), MobileApplicationContext.getInstance().profilParDefault(), moSequence);
        }));

        // Deleting asks for confirmation first in a non-cancelable dialog; answering No only
        // restores the LISTE_ETAPE mode.
        holder.cmdSupprimer.setOnClickListener(OneTimeClickEventFilter.with( v ->{

            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_ETAPE_SUPPRIMER_ETAPE);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(MobileApplicationContext.getInstance().getString(R.string.Confirmer));
            builder.setMessage(MobileApplicationContext.getInstance().getString(R.string.questionSuppressionPicto));

            builder.setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.txt_Non), (dialog, which) -> {

                MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.LISTE_ETAPE);

                dialog.dismiss();

            });

            builder.setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.txt_Oui), (dialog, which) -> {

                Etape p1;

                p1 = data.get(position);

                data.remove(p1);

                // notifyItemRemoved animates the removal, and notifyItemRangeChanged rebinds the
                // rows that follow so their handlers capture the shifted positions.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, data.size());

                moSequence.setVersion(MobileApplicationContext.getInstance().getVersion());
                Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), MobileApplicationContext.getInstance().profilParDefault(), moSequence);

                p1.Supprimer(MobileApplicationContext.getInstance().getBddParam(),moSequence);

                // Renumbers only the steps after the removed one. For example, deleting index 1 of
                // 4 leaves 3 steps, and the loop runs for i = 1 and 2, setting _Noord to 1 and 2
                // and saving each.
                for (int i = position; i <= data.size()-1; i++) {

                    data.get(i).set_Noord(i);
                    data.get(i).setVersion(MobileApplicationContext.getInstance().getVersion());
                    data.get(i).ModifierPosition(MobileApplicationContext.getInstance().getBddParam(),moSequence);
                }


                dialog.dismiss();

            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }));

        // Mirror of the move up. With position 1, e1 is data[1] and e0 is data[2]; e1 is inserted
        // at 1, then e0 is inserted at 1, leaving e0 at 1 and e1 at 2 before both are renumbered
        // and saved.
        holder.cmdDescendre.setOnClickListener(OneTimeClickEventFilter.with(v -> {

            Etape e1 = data.get(position);
            Etape e0 = data.get(position + 1);
            data.remove(e0);
            data.remove(e1);

            data.add(position,e1);
            data.add(position,e0);

            notifyDataSetChanged();

            e1.set_Noord(data.indexOf(e1));
            e0.set_Noord(data.indexOf(e0));


            e1.setVersion(MobileApplicationContext.getInstance().getVersion());
            e1.ModifierPosition(MobileApplicationContext.getInstance().getBddParam(),moSequence);
            e0.setVersion(MobileApplicationContext.getInstance().getVersion());
            e0.ModifierPosition(MobileApplicationContext.getInstance().getBddParam(),moSequence);
            moSequence.setVersion(MobileApplicationContext.getInstance().getVersion());
            Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), MobileApplicationContext.getInstance().profilParDefault(), moSequence);

        }));



        // Unlike most buttons, this one is not wrapped in OneTimeClickEventFilter.
        holder.imgAlerte.setOnClickListener(v -> {


            Etape e1 = data.get(position);
            mPosition=position;

            onDialogResultListener.surChoixImage(e1);


        });


        // The value is treated as seconds and hours are dropped: 3725 gives a remainder of 125, so
        // 2 minutes and 5 seconds, shown as "02:05".
        int duree = objetMetierCourant.getDuration();
        int remainder = duree % 3600;
        int minutes = remainder / 60;
        int secondes = duree % 60;

        // ORs the underline flag into the existing paint flags so the other flags are kept.
        holder.cmdModifierDuree.setPaintFlags(holder.cmdModifierDuree.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        holder.cmdModifierDuree.setText(String.format("%02d", minutes) + ":" + String.format("%02d", secondes));
        holder.cmdModifierDuree.setOnClickListener(OneTimeClickEventFilter.with( v ->
        {
            // Only the position is recorded; the listener has to read the step from myPosition.
            mPosition=position;
            onDialogResultListener.surDemandeEditionDureeEtape();
        }));

        holder.cmdRechercherSon.setOnClickListener(OneTimeClickEventFilter.with( v ->
        {
            Etape e1 = data.get(position);
            mPosition=position;
            onDialogResultListener.surChoixSon(e1);
        }));


        // Clears the sound by setting an empty path and a null MD5, saves the step, and hides this
        // row's play and stop buttons.
        holder.cmdSupprimerSon.setOnClickListener(OneTimeClickEventFilter.with( v -> {

            objetMetierCourant.setCheminSon("");
            objetMetierCourant.setMD5son(null);
            objetMetierCourant.setVersion(MobileApplicationContext.getInstance().getVersion());
            objetMetierCourant.PictoEnregistrerSon(MobileApplicationContext.getInstance().getBddParam(),moSequence);
            holder.cmdJouerSon.setVisibility(View.INVISIBLE);
            holder.cmdStopperSon.setVisibility(View.INVISIBLE);

        }));

        holder.cmdJouerSon.setOnClickListener(OneTimeClickEventFilter.with( v -> {

            final Etape e1 = data.get(position);
            mPosition=position;

            if (e1.getFullCheminSon() != null && e1.getFullCheminSon().length() > 0) {


                    try
                    {
                        // Releases the previous player before creating a new one, so only one
                        // sound plays at a time. Any exception while creating or starting the
                        // player is printed and the tap is otherwise dropped.
                        if(mp!=null) {
                            mp.stop();
                            mp.release();
                        }

                        mp = MediaPlayer.create(MobileApplicationContext.getInstance(), Uri.parse(e1.getFullCheminSon()));
                        mp.start();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }


        }));


        holder.cmdStopperSon.setOnClickListener(v->{

            // Setting the field to null after release lets the next play start fresh and keeps
            // Liberer from releasing the player again.
            if(mp!=null)
            {
                mp.stop();
                mp.release();
                mp = null;
            }
        });

        // The four-argument speak and synthesizeToFile calls used below exist from API 21, so the
        // button is removed on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ // API 21
            holder.cmdSpeech.setVisibility(View.VISIBLE);
        }
        else{
            holder.cmdSpeech.setVisibility(View.GONE);
        }


        holder.cmdSpeech.setOnClickListener(v ->
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ // API 21

                if(textToSpeech!=null) {


                    final Etape e1 = data.get(position);
                    String texte = "";
                    if (e1.getLabel() != null && e1.getLabel().trim().length() > 0)
                        texte = e1.getLabel();


                    // A null label, an empty label or a whitespace-only label does nothing.
                    if (texte.trim().length() > 0) {

                        // A random UUID gives each synthesized clip its own .mp3 file name in the
                        // application's path.
                        String cheminFichierSon = UUID.randomUUID().toString() + ".mp3";
                        File mySdCardLocation = new File(Singleton.GetApplicationPathSvg(), cheminFichierSon);

                        // QUEUE_FLUSH drops any speech still queued. The text is spoken aloud and
                        // also synthesized into the file.
                        textToSpeech.speak(texte, TextToSpeech.QUEUE_FLUSH, null, "tts");
                        textToSpeech.synthesizeToFile(texte, null, mySdCardLocation, "tts");

                        // Only the file name is stored as the sound path. The MD5 value is
                        // computed by Singleton from the absolute path.
                        e1.setCheminSon(mySdCardLocation.getName());
                        e1.setMD5son(Singleton.getMD5EncryptedString(mySdCardLocation.getAbsolutePath()));
                        e1.setVersion(MobileApplicationContext.getInstance().getVersion());
                        e1.PictoEnregistrerSon(MobileApplicationContext.getInstance().getBddParam(), moSequence);
                        holder.cmdJouerSon.setVisibility(View.VISIBLE);
                        holder.cmdStopperSon.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Shuts the speech engine down and releases the player, once the list is no longer shown. */
    public void Liberer() {
        textToSpeech.shutdown();
        // The null check covers the cases where nothing was played or the stop button already
        // released the player.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * Looks up all the row's views once, when the holder is created, so binding only sets their
     * content and listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        EditText txtInfoComplementaire;
        TextView txtAlerte;
        ImageButton cmdMonter;
        ImageButton cmdDescendre;
        ImageButton cmdSupprimer;
        ImageButton imgAlerte;
        ImageButton cmdRechercherSon;
        ImageButton cmdSupprimerSon;
        ImageButton cmdJouerSon;
        ImageButton cmdStopperSon;
        Button cmdModifierDuree;
        ImageButton cmdSpeech;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtInfoComplementaire = itemView.findViewById(R.id.txtInfoComplementaire);
            txtAlerte=itemView.findViewById(R.id.txtAlerte);
            cmdMonter=itemView.findViewById(R.id.cmdMonter);
            cmdDescendre=itemView.findViewById(R.id.cmdDescendre);
            cmdSupprimer=itemView.findViewById(R.id.cmdSupprimer);
            imgAlerte=itemView.findViewById(R.id.imgAlerte);
            cmdRechercherSon=itemView.findViewById(R.id.cmdRechercherSon);
            cmdSupprimerSon=itemView.findViewById(R.id.cmdSupprimerSon);
            cmdJouerSon=itemView.findViewById(R.id.cmdJouerSon);
            cmdStopperSon=itemView.findViewById(R.id.cmdStopperSon);
            cmdModifierDuree=itemView.findViewById(R.id.cmdModifierDuree);
            cmdSpeech= itemView.findViewById(R.id.cmdSpeech);

        }
    }
}
