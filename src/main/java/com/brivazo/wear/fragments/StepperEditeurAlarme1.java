/*
 * Builds the alarm page of the sequence wizard from the parent CreationSequence fragment, which
 * owns both the sequence shown in the header and the Alerte being edited. The switches and the
 * daily/weekly tabs write straight into that Alerte, and changerTab keeps the radio buttons,
 * selection markers, pager and occurrence type in step. Initialiser sets up the host MyActivity's
 * toolbar and announces the page on "com.brivazo.stepper.sequence" each time it becomes active,
 * and the validate button sends "validated" on the same channel.
 */
package com.brivazo.wear.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.StepperSequence.CreationSequence;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.alertePagerAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Étape alarme de l'assistant de séquence : édite l'alerte de CreationSequence (argument "FROM")
 * et rend compte par "com.brivazo.stepper.sequence".
 */
public class StepperEditeurAlarme1 extends StdFragment {
    private ViewPager mPager;
    private RadioButton rbJournalier;
    private RadioButton rbHebdo;
    private View selectJournalier;
    private View selectHebdo;

    /**
     * Reads the alert through the parent each time, so the page must sit inside a CreationSequence
     * and the lambdas below write to whatever alert the parent holds at that moment.
     */
    private Alerte getAlerte() {
        return ((CreationSequence) getParentFragment()).getAlerte();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail_alerte_modif, container, false);

        Sequence seq = ((CreationSequence) getParentFragment()).getSequence();
        ((TextView) v.findViewById(R.id.txbSeq)).setText(seq.get_Titre());
        ((TextView) v.findViewById(R.id.txbDescription)).setText(seq.get_Detail());
        // getFullCheminImage must not be null, since new File(null) throws NullPointerException.
        Picasso.get().load(new File(seq.getFullCheminImage())).into((ImageView) v.findViewById(R.id.imgSeq));

        Switch chkActif = (Switch) v.findViewById(R.id.chkActif);
        Switch chk24 = (Switch) v.findViewById(R.id.chk24);
        Switch chkson = (Switch) v.findViewById(R.id.chkson);
        chkActif.setChecked(getAlerte().is_EstActif());
        chk24.setChecked(getAlerte().getPresence24());
        chkson.setChecked(getAlerte().isSonActif());
        // Listeners are attached after the initial setChecked calls, so loading the values does
        // not write them back.
        chkActif.setOnCheckedChangeListener((compoundButton, b) -> getAlerte().set_EstActif(b));
        chk24.setOnCheckedChangeListener((compoundButton, b) -> getAlerte().setPresenceH24(b));
        chkson.setOnCheckedChangeListener((compoundButton, b) -> getAlerte().setSonActif(b));

        rbJournalier = (RadioButton) v.findViewById(R.id.rbJournalier);
        rbHebdo = (RadioButton) v.findViewById(R.id.rbHebdo);
        selectJournalier = v.findViewById(R.id.selectJournalier);
        selectHebdo = v.findViewById(R.id.selectHebdo);
        rbJournalier.setOnClickListener(view -> changerTab(0));
        rbHebdo.setOnClickListener(view -> changerTab(1));

        // Page 0 : journalier (SimpleDateScheduler), page 1 : hebdomadaire (WeekScheduler).
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(new alertePagerAdapter(getChildFragmentManager(), getAlerte()));
        // Swiping the pager goes through changerTab too, so the radio buttons and the stored type
        // follow the visible page.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                changerTab(position);
            }
        });
        // Any type other than "SimpleDateScheduler" opens the weekly page, and changerTab then
        // stores "WeekScheduler"; a null type throws here.
        changerTab(getAlerte().getTypeOccurence().equals("SimpleDateScheduler") ? 0 : 1);

        // The click filter drops taps within 500 ms of the last accepted one, and isAdded skips
        // the broadcast once the fragment is detached.
        v.findViewById(R.id.cmdValider).setOnClickListener(OneTimeClickEventFilter.with(view -> {
            if (isAdded()) {
                Intent intent = new Intent("com.brivazo.stepper.sequence");
                intent.putExtra("Fragment", StepperEditeurAlarme1.class.getSimpleName());
                intent.putExtra("Action", "validated");
                LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
            }
        }));
        return v;
    }

    /**
     * When this moves the pager, onPageSelected calls back with the same position; the second pass
     * sets the same state and setCurrentItem finds the page already current.
     */
    private void changerTab(int position) {
        rbJournalier.setChecked(position == 0);
        rbHebdo.setChecked(position == 1);
        selectJournalier.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        selectHebdo.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
        getAlerte().setTypeOccurence(position == 0 ? "SimpleDateScheduler" : "WeekScheduler");
        mPager.setCurrentItem(position);
    }

    /**
     * Needs the host activity to be MyActivity and the arguments to exist; the "FROM" argument is
     * passed on unchanged in the broadcast.
     */
    private void Initialiser() {
        MyActivity act = (MyActivity) getActivity();
        act.setTitle(MobileApplicationContext.getInstance().getString(R.string.CreerAlerte));
        act.toggleDrawerButton.setVisibility(View.GONE);
        act.backButton.setVisibility(View.VISIBLE);
        act.cmdAnnuler.setVisibility(View.VISIBLE);
        act.cmdSupprimer.setVisibility(View.GONE);

        Intent intent = new Intent("com.brivazo.stepper.sequence");
        intent.putExtra("Fragment", StepperEditeurAlarme1.class.getSimpleName());
        intent.putExtra("Action", "backButton");
        intent.putExtra("FROM", getArguments().getString("FROM"));
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        // Runs on both resume and reactivation so the toolbar and the back-button announcement are
        // restored whichever way the page comes back.
        Initialiser();
        super.onResume();
    }

    @Override
    public void onReactivate() {
        Initialiser();
        super.onReactivate();
    }
}
