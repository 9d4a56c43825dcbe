/*
 * Edits one alarm through a working copy kept in MobileApplicationContext.alerteSVG. On first
 * creation, onCreateView finds the planner alarm by id or builds a new weekly one, then clones its
 * fields into that shared copy. It binds the sequence preview, three switches, two occurrence
 * radio buttons and a two-page ViewPager to the copy, and the switch and radio handlers write
 * straight into it. InitialiserControles then sets up the host MyActivity toolbar, wires the
 * delete and cancel buttons, and loads the switches' checked state from the copy. Validation
 * encodes the copy as JSON and broadcasts it, while deletion removes the original alarm from the
 * planner and the database.
 */
package com.brivazo.wear.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonAlerteCodec;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.alertePagerAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Editor for one alarm's schedule, state and sound options, opened with the arguments IDAlerte,
 * IDSeq and TargetCode. Results are sent as "com.brivazo.editeur.alarme" local
 * broadcasts whose "Action" extra says what happened.
 */
public class StepperEditeurAlarme extends StdFragment {
    /**
     * The alarm being edited: the planner entry for an existing id, or a new default alarm. It
     * stays null when the view is recreated from saved state, because that branch reads only
     * alerteSVG.
     */
    private Alerte alerte = null;

    private Switch chkActif = null;
    private Switch chk24 = null;
    private Switch chkson = null;

    /**
     * Page 0 is the daily (SimpleDateScheduler) page and page 1 the weekly (WeekScheduler) page,
     * matching onPageSelected and changerTab.
     */
    private ViewPager mPager;

    private RadioButton rbJournalier;
    private RadioButton rbHebdo;

    /**
     * Indicators under the two radio buttons; changerTab and onPageSelected always show one and
     * hide the other.
     */
    private View selectJournalier;
    private View selectHebdo;
    /**
     * Kept in a field so the delete confirmation handler can drop it after the alarm is removed.
     */
    private OneTimeClickEventFilter oneTimeClickEventFilter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail_alerte_modif, container, false);
        ImageView imgCopy = (ImageView) v.findViewById(R.id.imgSeq);
        TextView txbSeqCopy = (TextView) v.findViewById(R.id.txbSeq);
        TextView txbDetailCopy = (TextView) v.findViewById(R.id.txbDescription);

        // A non-null savedInstanceState means alerteSVG already holds the copy from the first
        // creation, so it is reused as is and earlier edits survive recreation.
        if(savedInstanceState == null){
            // An IDAlerte of -1 means a new alarm built around the sequence given by IDSeq.
            // Any other value edits the planner alarm with that id.
            if(getArguments().getInt("IDAlerte") != -1){
                // If several alarms share the id, the loop keeps the last one. The try below logs
                // any exception raised while filling the sequence title, detail and image.
                for(Alerte a : MobileApplicationContext.getInstance().getPlanificateur().getAlertes()){
                    if(a.getId() == getArguments().getInt("IDAlerte")){
                        this.alerte = a;
                    }
                }
                try{
                    txbSeqCopy.setText(this.alerte.getSequence().get_Titre());
                    txbDetailCopy.setText(this.alerte.getSequence().get_Detail());

                    // Picasso loads the image file from the sequence's full path into the preview
                    // without blocking this method.
                    Picasso.get().load(new File(this.alerte.getSequence().getFullCheminImage())).into(imgCopy);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }else{
                Sequence seq = null;
                // Keeps the last sequence whose code equals IDSeq.
                for(Sequence s : MobileApplicationContext.getInstance().Sequences()){
                    if(s.get_Code() == getArguments().getInt("IDSeq")){
                        seq = s;
                    }
                }
                if(seq != null){
                    txbSeqCopy.setText(seq.get_Titre());
                    txbDetailCopy.setText(seq.get_Detail());
                    Picasso.get().load(new File(seq.getFullCheminImage())).into(imgCopy);
                }else{
                    // No sequence matched, so a default Sequence supplies the preview text and
                    // image, but the new alarm's sequence is still set to the null seq below.
                    Sequence seqDefaut = new Sequence();
                    txbSeqCopy.setText(seqDefaut.get_Titre());
                    txbDetailCopy.setText(seqDefaut.get_Detail());
                    Picasso.get().load(new File(seqDefaut.getFullCheminImage())).into(imgCopy);
                }

                // New alarm defaults: all seven days on, active, 24h and sound on, weekly type,
                // both delays zero, both dates set to now, a random GUID, the current app version
                // and a null id.
                this.alerte = new Alerte(
                        null,
                        Calendar.getInstance(),//Heure
                        true,//Lundi
                        true,//Mardi
                        true,//Mecredi
                        true,//Jeudi
                        true,//Vendredi
                        true,//Samedi
                        true,//Dimanche
                        null,//Message
                        true,//Actif
                        true,//24h
                        0,//Delai
                        MobileApplicationContext.getInstance().getVersion(),//Version
                        UUID.randomUUID().toString(),//GUID
                        "WeekScheduler",//TypeOccurence
                        Calendar.getInstance(),//Date JourFixe
                        0,//Delai JourFixe
                        true,//Actif le son
                        0);//TypeSemaine
                this.alerte.setSequence(seq);
            }

            // The working copy that every control edits. Both Calendar fields are cloned, so
            // changing the copy's times does not alter the original alarm's Calendar objects.
            MobileApplicationContext.getInstance().alerteSVG = new Alerte(
                    this.alerte.getId(),
                    (Calendar)this.alerte.getDebut().clone(),//Heure
                    this.alerte.is_EstActifLundi(),//Lundi
                    this.alerte.is_EstActifMardi(),//Mardi
                    this.alerte.is_EstActifMercredi(),//Mecredi
                    this.alerte.is_EstActifJeudi(),//Jeudi
                    this.alerte.is_EstActifVendredi(),//Vendredi
                    this.alerte.is_EstActifSamedi(),//Samedi
                    this.alerte.is_EstActifDimanche(),//Dimanche
                    this.alerte.getMessage(),//Message
                    this.alerte.is_EstActif(),//Actif
                    this.alerte.getPresence24(),//24h
                    this.alerte.getDelai(),//Delai
                    this.alerte.getVersion(),//Version
                    this.alerte.Guid(), //Guid
                    this.alerte.getTypeOccurence(),
                    (Calendar)this.alerte.getDateJourFixe().clone(),
                    this.alerte.getDelaiJourFixe(),
                    this.alerte.isSonActif(),
                    this.alerte.getTypeSemaine());
            // The sequence object is shared by reference between the original and the copy.
            MobileApplicationContext.getInstance().alerteSVG.setSequence(this.alerte.getSequence());
        }else{
            // On recreation, a null sequence is replaced by a default one only for display; the
            // copy keeps its null sequence.
            Sequence seq = MobileApplicationContext.getInstance().alerteSVG.getSequence();
            if(seq == null){
                seq = new Sequence();
            }
            txbSeqCopy.setText(seq.get_Titre());
            txbDetailCopy.setText(seq.get_Detail());

            Picasso.get().load(new File(seq.getFullCheminImage())).into(imgCopy);
        }

        chkActif = (Switch)v.findViewById(R.id.chkActif);
        chk24 = (Switch)v.findViewById(R.id.chk24);
        chkson = (Switch)v.findViewById(R.id.chkson);

        ImageButton btnValidate = (ImageButton) v.findViewById(R.id.cmdValider);

        rbJournalier = (RadioButton)v.findViewById(R.id.rbJournalier);
        rbHebdo = (RadioButton)v.findViewById(R.id.rbHebdo);

        selectHebdo = v.findViewById(R.id.selectHebdo);
        selectJournalier = v.findViewById(R.id.selectJournalier);

        // Any other occurrence type leaves both radios unchecked, and changerTab then moves
        // neither the indicators nor the pager.
        if(MobileApplicationContext.getInstance().alerteSVG.getTypeOccurence().equals("WeekScheduler")) {
            rbJournalier.setChecked(false);
            rbHebdo.setChecked(true);
        }else if(MobileApplicationContext.getInstance().alerteSVG.getTypeOccurence().equals("SimpleDateScheduler")){
            rbJournalier.setChecked(true);
            rbHebdo.setChecked(false);
        }

        // A radio click records the type and moves the pager through changerTab. The resulting
        // onPageSelected then writes the same type and radio state a second time.
        rbJournalier.setOnClickListener(view -> {
            rbJournalier.setChecked(true);
            rbHebdo.setChecked(false);
            MobileApplicationContext.getInstance().alerteSVG.setTypeOccurence("SimpleDateScheduler");
            changerTab();
        });

        rbHebdo.setOnClickListener(view -> {
            rbJournalier.setChecked(false);
            rbHebdo.setChecked(true);
            MobileApplicationContext.getInstance().alerteSVG.setTypeOccurence("WeekScheduler");
            changerTab();
        });

        // Shows the wait cursor, pops this fragment, then sends the copy as the "validated"
        // result. A new alarm (IDAlerte -1) pops two fragments, while an existing one restores the
        // back button and hides cancel.
        btnValidate.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            MyActivity act = (MyActivity) getActivity();
            act.showWaitCursor(MobileApplicationContext.getInstance().getText(R.string.Patientez).toString(), "");

            popFragment();

            if(getArguments().getInt("IDAlerte") == -1) {
                popFragment();
            }else{
                act.backButton.setVisibility(View.VISIBLE);
                act.cmdAnnuler.setVisibility(View.GONE);
            }

            try{
                JsonAlerteCodec codec = new JsonAlerteCodec();
                Alerte altmp = MobileApplicationContext.getInstance().alerteSVG;
                // The version is refreshed on the copy just before encoding. If encoding throws,
                // the error is only logged, no broadcast is sent, and the wait cursor is still
                // hidden below.
                altmp.setVersion(MobileApplicationContext.getInstance().getVersion());
                JSONObject jsonAlerte = codec.encode(altmp);
                Intent intent = new Intent("com.brivazo.editeur.alarme");
                // The caller's TargetCode is echoed so the receiver can match this result to its
                // request.
                intent.putExtra("TargetCode", getArguments().getInt("TargetCode"));
                intent.putExtra("Action", "validated");
                intent.putExtra("Alerte", jsonAlerte.toString());
                LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            act.hideWaitCursor();
        }));


        // These listeners are attached before InitialiserControles calls setChecked. Any state
        // change that call makes fires them and writes the same value back into the copy.
        chkActif.setOnCheckedChangeListener((compoundButton, b) -> MobileApplicationContext.getInstance().alerteSVG.set_EstActif(b));

        chk24.setOnCheckedChangeListener((compoundButton, b) -> MobileApplicationContext.getInstance().alerteSVG.setPresenceH24(b));

        chkson.setOnCheckedChangeListener((compoundButton, b) -> MobileApplicationContext.getInstance().alerteSVG.setSonActif(b));

        mPager = (ViewPager)v.findViewById(R.id.pager);

        // The adapter gets the same alerteSVG instance, so its pages edit the copy that validation
        // encodes.
        alertePagerAdapter adapter = new alertePagerAdapter(getChildFragmentManager(), MobileApplicationContext.getInstance().alerteSVG);

        // On recreation the pager is detached from any adapter before the new one, built on the
        // restored copy, is attached.
        if(savedInstanceState != null){
            mPager.setAdapter(null);
        }
        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping keeps radios, indicators and occurrence type in step: position 0 selects
                // daily, position 1 weekly, and any other position is ignored.
                switch (position) {
                    case 0: {
                        rbJournalier.setChecked(true);
                        rbHebdo.setChecked(false);
                        selectJournalier.setVisibility(View.VISIBLE);
                        selectHebdo.setVisibility(View.INVISIBLE);
                        MobileApplicationContext.getInstance().alerteSVG.setTypeOccurence("SimpleDateScheduler");
                        break;
                    }
                    case 1: {
                        rbJournalier.setChecked(false);
                        rbHebdo.setChecked(true);
                        selectJournalier.setVisibility(View.INVISIBLE);
                        selectHebdo.setVisibility(View.VISIBLE);
                        MobileApplicationContext.getInstance().alerteSVG.setTypeOccurence("WeekScheduler");
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // changerTab runs last so the pager page follows the radio state set from the copy's type.
        // For example, a "WeekScheduler" copy checks rbHebdo, so the pager moves to page 1.
        InitialiserControles();
        changerTab();
        return v;
    }

    /**
     * Reads whichever radio is checked, shows its indicator and moves the pager to its page. If
     * neither is checked, nothing changes.
     */
    private void changerTab(){
        if(rbJournalier.isChecked()){
            selectJournalier.setVisibility(View.VISIBLE);
            selectHebdo.setVisibility(View.INVISIBLE);
            mPager.setCurrentItem(0);
        }else if(rbHebdo.isChecked()) {
            selectJournalier.setVisibility(View.INVISIBLE);
            selectHebdo.setVisibility(View.VISIBLE);
            rbJournalier.setChecked(false);
            mPager.setCurrentItem(1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Hides the shortcuts and drawer toggle, locks the drawer closed, and shows back and cancel.
     * Delete is shown only when editing an existing alarm.
     */
    private void InitialiserControles() {
        MyActivity act = (MyActivity) getActivity();
        act.setTitle(getString(R.string.activityDetailAlerte));
        act.rlRaccourcis.setVisibility(View.GONE);
        act.toggleDrawerButton.setVisibility(View.GONE);
        act.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        act.backButton.setVisibility(View.VISIBLE);
        act.cmdAnnuler.setVisibility(View.VISIBLE);
        act.cmdSupprimer.setVisibility(View.GONE);

        if(getArguments().getInt("IDAlerte") != -1) {
            act.cmdSupprimer.setVisibility(View.VISIBLE);
            // The click only opens a non-cancelable confirmation dialog; the alarm is deleted only
            // through the "Yes" handler below.
            oneTimeClickEventFilter = OneTimeClickEventFilter.with(view -> {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(act);
                dlgAlert.setCancelable(false);
                dlgAlert.setTitle(MobileApplicationContext.getInstance().getString(R.string.Confirmer));
                dlgAlert.setMessage(MobileApplicationContext.getInstance().getString(R.string.questionSuppresionAlerte));
                dlgAlert.setNegativeButton(MobileApplicationContext.getInstance().getString(R.string.txt_Non),
                        (dialog, which) -> {
                            // "No" puts the application back in DETAIL_ALERTE mode and closes the
                            // dialog without deleting anything.
                            MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_ALERTE);
                            dialog.dismiss();
                        });

                dlgAlert.setPositiveButton(MobileApplicationContext.getInstance().getString(R.string.txt_Oui),
                        (dialog, which) -> {
                            // Looks the alarm up again by IDAlerte, keeping the last match, then
                            // stamps the current version. It removes the alarm from the planner's
                            // events and from the parameter database.
                            for(Alerte a : MobileApplicationContext.getInstance().getPlanificateur().getAlertes()){
                                if(a.getId() == getArguments().getInt("IDAlerte")){
                                    alerte = a;
                                }
                            }
                            alerte.setVersion(MobileApplicationContext.getInstance().getVersion());
                            MobileApplicationContext.getInstance().getPlanificateur().SupprimerEvt(alerte);
                            Alerte.Supprimer(MobileApplicationContext.getInstance().getBddParam(), alerte);
                            dialog.dismiss();
                            // Drops the delete listener so the button does nothing until
                            // InitialiserControles wires it again.
                            oneTimeClickEventFilter = null;
                            act.cmdSupprimer.setOnClickListener(null);
                            JSONObject json = null;
                            JsonAlerteCodec codec = new JsonAlerteCodec();
                            try{
                                // The broadcast carries the working copy, not the deleted
                                // original. If encoding fails, the "Alerte" extra is simply left
                                // out.
                                json = codec.encode(MobileApplicationContext.getInstance().alerteSVG);
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                            Intent intent = new Intent("com.brivazo.editeur.alarme");
                            intent.putExtra("Action", "onSuppressionAlerte");
                            // RequestCode and TargetCode both carry the caller's TargetCode.
                            intent.putExtra("RequestCode", getArguments().getInt("TargetCode"));
                            intent.putExtra("TargetCode", getArguments().getInt("TargetCode"));
                            if(json != null) {
                                intent.putExtra("Alerte", json.toString());
                            }
                            LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
                            popFragment();
                            Toast.makeText(MobileApplicationContext.getInstance(), MobileApplicationContext.getInstance().getString(R.string.suppressionTerminee), Toast.LENGTH_SHORT).show();
                        });
                AlertDialog dialog = dlgAlert.create();
                dialog.show();
            });
            act.cmdSupprimer.setOnClickListener(oneTimeClickEventFilter);
        } else {
            act.backButton.setVisibility(View.VISIBLE);
            act.cmdSupprimer.setVisibility(View.GONE);
        }

        // Cancel does nothing once the fragment is detached, and it writes nothing back to the
        // planner. For an existing alarm it restores the toolbar and broadcasts "canceled" before
        // popping.
        act.cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(view -> {
            if(StepperEditeurAlarme.this.isAdded()){
                if(getArguments().getInt("IDAlerte") != -1) {
                    act.backButton.setVisibility(View.VISIBLE);
                    act.cmdAnnuler.setVisibility(View.GONE);
                    act.cmdSupprimer.setVisibility(View.VISIBLE);

                    Intent intent = new Intent("com.brivazo.editeur.alarme");
                    intent.putExtra("TargetCode", getArguments().getInt("TargetCode"));
                    intent.putExtra("Action", "canceled");
                    LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
                } else {
                    act.cmdSupprimer.setVisibility(View.GONE);
                }

                // A failed pop is only logged, so the "canceled" broadcast is still sent.
                try{
                    StepperEditeurAlarme.this.popFragment();
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // For a new alarm, the "canceled" broadcast is sent only after the pop.
                if(getArguments().getInt("IDAlerte") == -1) {
                    Intent intent = new Intent("com.brivazo.editeur.alarme");
                    intent.putExtra("TargetCode", getArguments().getInt("TargetCode"));
                    intent.putExtra("Action", "canceled");
                    LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);
                }
            }
        }));

        // Sets each switch from the copy. The null checks skip any switch whose view was not
        // found.
        if(chkActif!=null){
            chkActif.setChecked(MobileApplicationContext.getInstance().alerteSVG.is_EstActif());
            chkActif.invalidate();
        }

        if(chk24 != null) {
            chk24.setChecked(MobileApplicationContext.getInstance().alerteSVG.getPresence24());
            chk24.invalidate();
        }

        if(chkson != null) {
            chkson.setChecked(MobileApplicationContext.getInstance().alerteSVG.isSonActif());
            chkson.invalidate();
        }
    }

    /**
     * Notifies the caller with "onFinishEditDialog", then sets the toolbar. An existing alarm gets
     * back and delete with cancel hidden; a new one gets cancel without delete. The result comes
     * from the superclass.
     */
    @Override
    public boolean onCloseRequest() {
        MyActivity act = (MyActivity) getActivity();

        Intent intent = new Intent("com.brivazo.editeur.alarme");
        intent.putExtra("RequestCode", getArguments().getInt("TargetCode"));
        intent.putExtra("TargetCode", getArguments().getInt("TargetCode"));
        intent.putExtra("Action", "onFinishEditDialog");
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).sendBroadcast(intent);

        act.cmdAnnuler.setVisibility(View.GONE);
        if(getArguments().getInt("IDAlerte") != -1) {
            act.backButton.setVisibility(View.VISIBLE);
            act.cmdSupprimer.setVisibility(View.VISIBLE);
        }else{
            act.cmdAnnuler.setVisibility(View.VISIBLE);
            act.cmdSupprimer.setVisibility(View.GONE);
        }

        return super.onCloseRequest();
    }

    /**
     * When this editor becomes active again, back is hidden, cancel is shown and delete is hidden,
     * whether the alarm is new or existing.
     */
    @Override
    public void onReactivate() {
        MyActivity act = (MyActivity) getActivity();
        act.setTitle(getString(R.string.activityDetailAlerte));
        act.backButton.setVisibility(View.GONE);
        act.cmdAnnuler.setVisibility(View.VISIBLE);
        act.cmdSupprimer.setVisibility(View.GONE);
        super.onReactivate();
    }
}
