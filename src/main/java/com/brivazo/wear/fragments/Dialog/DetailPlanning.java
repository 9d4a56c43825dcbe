/*
 * Read-only dialog that shows one Sequence from the application's list: its title, detail text,
 * image file, and the "Heure" argument string. The caller passes the sequence code as int "IDSeq"
 * and the text as "Heure" in the arguments. onCreateView finds the matching Sequence, fills the
 * labels and loads the image with Picasso. The only button dismisses the dialog, and the window
 * gets a rounded background and a fixed dp size.
 */
package com.brivazo.wear.fragments.Dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DetailPlanning extends DialogFragment {

    /**
     * Dialog size in dp, converted to pixels by setSizeWindow.
     */
    int width = 320;
    int height = 300;
    private MobileApplicationContext mCtxt(){
        return MobileApplicationContext.getInstance();
    }

    private Sequence sequence = null;
    private TextView lbSequence;
    private TextView lbHeure;
    private TextView lbDetail;
    private ImageView imgSequence;
    private ImageButton cmdValider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the view is returned detached and the dialog adds it itself.
        View view = inflater.inflate(R.layout.detail_alerte_acceuil, container, false);
        TextView lbtitle=  (TextView) view.findViewById(R.id.txtTitle);

        lbtitle.setText(MobileApplicationContext.getInstance().getString(R.string.activityDetailAlerte));

        cmdValider = (ImageButton) view.findViewById(R.id.cmdValider);

        lbSequence = (TextView) view.findViewById(R.id.lbSequence);
        lbHeure = (TextView) view.findViewById(R.id.lbHeure);
        lbDetail = (TextView) view.findViewById(R.id.lbDetail);
        imgSequence = (ImageView) view.findViewById(R.id.imgSequence);
        cmdValider = (ImageButton) view.findViewById(R.id.cmdValider);

        // There is no break: when several sequences share the code, the last match is kept;
        // sequence stays null if none matches.
        for (Sequence s : mCtxt().Sequences())
        {
            if (s.get_Code() == this.getArguments().getInt("IDSeq"))
            {
                sequence = s;
            }
        }

        lbSequence.setText(sequence.get_Titre());
        lbDetail.setText(sequence.get_Detail());
        lbHeure.setText(this.getArguments().getString("Heure"));

        // Picasso decodes the file off the main thread and sets the ImageView once loading
        // finishes.
        Picasso.get().load(new File(sequence.getFullCheminImage())).into(imgSequence);

        cmdValider.setOnClickListener((v) -> {
            dismiss();
        });

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Replaces the default window background so the shape of the rounded drawable shows.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_bg);
        setSizeWindow();

        return view;
    }


    @Override
    public void onResume() {
        setSizeWindow();
        super.onResume();
    }

    /**
     * Permet de changer la taille de la fenetre
     */
    private void setSizeWindow(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // At density 2.0 this gives 640 by 600 px.
        getDialog().getWindow().setLayout((int) (this.width * metrics.density),(int) (this.height * metrics.density));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
