/*
 * Shows a final card whose layout depends on the screen shape: a round layout for round screens
 * and another for the rest. Its single quit button closes the hosting activity, and Refresh leaves
 * the card unchanged.
 */
package com.application.taf.wear.Menu;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.application.taf.wear.ContextApplicationWear;
import com.application.taf.wear.R;

import java.util.Objects;

public class MenuRevenirMontre extends Fragment implements iCardRefresh {

    public MenuRevenirMontre() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =null;

        // Both layouts must contain a cmdQuitter button, because the code below looks it up
        // whichever layout was inflated.
        if(!ContextApplicationWear.getInstance().isRound()) {
            rootView = inflater.inflate(
                    R.layout.menu_etape_4, container, false);
        }
        else
        {
            rootView = inflater.inflate(
                    R.layout.round_menu_etape_4, container, false);
        }

        // Le bouton Quitter ferme l'activité.
        ImageButton cmdQuitter = (ImageButton) rootView.findViewById(R.id.cmdQuitter);
        // requireNonNull throws NullPointerException if the click arrives after the fragment is
        // detached from its activity.
        cmdQuitter.setOnClickListener(v -> Objects.requireNonNull(getActivity()).finish());

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }



    @Override
    public void Refresh() {

    }
}
