/*
 * Shows the alarms attached to one sequence as a sorted list, and lets the user add an alarm or
 * open one in the editor fragment. onCreateView finds the sequence from the "IDSeq" argument,
 * takes its alarms from the application context's scheduler and binds them to the adapter. Adding
 * or clicking an alarm pushes StepperEditeurAlarme with a TargetCode. The editor's answers come
 * back as local broadcasts that EditionAlerteReceiver handles: it copies back edited fields,
 * deletes alarms, saves changes and restores the activity's buttons. The receiver is registered
 * only between onStart and onStop, and MettreAJour re-sorts and refreshes the list after each
 * change.
 */
package com.brivazo.wear.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonAlerteCodec;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterListeAlertesSeq;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailSequenceAlarmes extends StdFragment
{
	/**
	 * Request code placed in the editor's arguments as "TargetCode" when an existing alarm is
	 * opened; the receiver compares the broadcast's "TargetCode" extra against it to pick the edit
	 * branch.
	 */
	private static int EDIT_ALARME = 111;
	/**
	 * Request code sent as "TargetCode" when a newly created alarm is opened in the editor,
	 * selecting the add branch of the receiver.
	 */
	private static int AJOUTER_ALARME= 222;

	/**
	 * One receiver instance per fragment, so the object unregistered in onStop is the same one
	 * registered in onStart.
	 */
	private EditionAlerteReceiver editionAlerteReceiver = new EditionAlerteReceiver();
	/**
	 * Backs the RecyclerView; its data list is sorted in place, added to and removed from directly
	 * by this class, and the adapter is then told to refresh.
	 */
	private AdaptaterListeAlertesSeq listAdapterAlertes;
	private RecyclerView listviewPlannifie = null;
	/**
	 * Sequence matched from the "IDSeq" argument in onCreateView; it stays null if no sequence has
	 * that code.
	 */
	private Sequence sequence = null;
	private ImageButton cmdAjouterAlerte  = null;
    /**
     * Shared application context holding the mode, the scheduler, the database handle and the
     * version; onCreateView sets it from the singleton.
     */
    private MobileApplicationContext mCtxt = null;

    public MobileApplicationContext getmCtxt() {
        return mCtxt;
    }

    public void setmCtxt(MobileApplicationContext mCtxt) {
        this.mCtxt = mCtxt;
    }
	//=========================================================================
	public DetailSequenceAlarmes()
	{
	}
	/**
	 * Handles the editor's broadcasts, dispatching first on the "TargetCode" extra and then on the
	 * "Action" string.
	 */
	private class EditionAlerteReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing "TargetCode" reads as -1, which matches neither request code, so the
			// broadcast is ignored.
			if(intent.getIntExtra("TargetCode", -1)==EDIT_ALARME)
			{
				// The four handled actions are "validated", "onFinishEditDialog",
				// "onSuppressionAlerte" and "canceled"; any other value falls through with no
				// effect.
				if(intent.getStringExtra("Action").equals("validated"))
				{
					((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
					((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
					// Sets the mode to DETAIL_SEQUENCE and then LISTE_ALERTE, in that order.
					mCtxt.setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
			        mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ALERTE);

					String alerteJson=intent.getStringExtra("Alerte");
					try {
						Alerte al=null;
						Alerte mAlBis=null;
						// The "Alerte" extra carries the edited alarm as JSON, turned back into an
						// Alerte by JsonAlerteCodec.
						JSONObject demarreJson= new JSONObject(alerteJson);
						JsonAlerteCodec codec = new JsonAlerteCodec();
						 al = codec.decode(demarreJson);
						// Linear search of the displayed list by id, stopping at the first match.
						for(Alerte a : listAdapterAlertes.data){
							if (al!=null && al.getId().equals(a.getId())){
								mAlBis=a;
								break;
							}
						}
						
						// Fields are copied onto the instance already in the list instead of
						// replacing it. The list was filled with the scheduler's own objects, so
						// the scheduler's entry changes too.
						mAlBis.setSonActif(al.isSonActif());
						
							mAlBis.set_EstActif(al.is_EstActif());
							mAlBis.set_EstActifLundi(al.is_EstActifLundi());
							mAlBis.set_EstActifMardi(al.is_EstActifMardi());
							mAlBis.set_EstActifMercredi(al.is_EstActifMercredi());
							mAlBis.set_EstActifJeudi(al.is_EstActifJeudi());
							mAlBis.set_EstActifVendredi(al.is_EstActifVendredi());
							mAlBis.set_EstActifSamedi(al.is_EstActifSamedi());
							mAlBis.set_EstActifDimanche(al.is_EstActifDimanche());
							mAlBis.setDebut(al.getDebut());
							mAlBis.setDelai(al.getDelai());
							mAlBis.setDateJourFixe(al.getDateJourFixe());
							mAlBis.setDelaiJourFixe(al.getDelaiJourFixe());
							mAlBis.setPresenceH24(al.getPresence24());
							mAlBis.setVersion(al.getVersion());

							mAlBis.setTypeOccurence(al.getTypeOccurence());
							mAlBis.setTypeSemaine(al.getTypeSemaine());
						// Saves the updated alarm with the default profile taken from the
						// singleton context.
						Alerte.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), mAlBis, MobileApplicationContext.getInstance().profilParDefault());
					} catch (JSONException e)
					{
						// Parse and decode failures are only printed; the refresh below still
						// runs.
						e.printStackTrace();
					}catch (Exception ex){
                        ex.printStackTrace();
                    }
					// Re-sorts the list, since a changed start time or date can move the alarm,
					// and refreshes the view.
					MettreAJour();
				}
				else if (intent.getStringExtra("Action").equals("onFinishEditDialog"))
				{
					// Editor closed without a result; the list is refreshed before the buttons are
					// restored.
					MettreAJour();
					((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
					((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
					mCtxt.setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
			        mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ALERTE);
				}
				else if (intent.getStringExtra("Action").equals("onSuppressionAlerte"))
				{
					Alerte al = null;
					try
					{
						JSONObject demarreJson = new JSONObject(intent.getStringExtra("Alerte"));
						JsonAlerteCodec codec = new JsonAlerteCodec();
						al = codec.decode(demarreJson);
						// The decoded alarm is saved before it is taken off the displayed list and
						// the scheduler.
						Alerte.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), al, MobileApplicationContext.getInstance().profilParDefault());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}catch (Exception ex){
						ex.printStackTrace();
					}
					
					// al stays null when decoding failed, and then nothing is removed.
					if(al!=null)
					{
						Alerte a=null;
						for (Alerte alerte : listAdapterAlertes.data)
						{
							// Matches by id, because the decoded object is a different instance
							// from the one in the list.
							if(al.getId().equals(alerte.getId()))
							{
								a=alerte;
								break;
							}
						}
						if(a!=null)
						{
							// The same instance is removed from the adapter's data and from the
							// scheduler's list, and the adapter is notified directly here instead
							// of through MettreAJour.
							listAdapterAlertes.data.remove(a);
							listAdapterAlertes.notifyDataSetChanged();
							mCtxt.getPlanificateur().getAlertes().remove(a);
						}
					}
					// The sequence gets the context's current version and is saved, whether or not
					// an alarm was removed.
					sequence.setVersion(mCtxt.getVersion());
					Sequence.Enregistrer(mCtxt.getBddParam(), Profil.getProfilParDefault(mCtxt.ListeDesProfils), sequence);

					((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
					((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);

					mCtxt.setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
					mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ALERTE);

					((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
					((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).setTitle(getString(R.string.activityDetailTypeAlertes));
				}
				else if (intent.getStringExtra("Action").equals("canceled"))
				{
					((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
					((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
					mCtxt.setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
			        mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ALERTE);
				}
			}
			else if(intent.getIntExtra("TargetCode", -1)==AJOUTER_ALARME)
			{
				// Add flow: the alarm was already created and saved before the editor opened, so
				// "validated" also updates an existing list entry.
				if(intent.getStringExtra("Action").equals("validated"))
				{
					((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
					((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);

					String alerteJson=intent.getStringExtra("Alerte");
					try {
						Alerte al=null;
						Alerte mAlBis=null;
						JSONObject demarreJson= new JSONObject(alerteJson);
						JsonAlerteCodec codec = new JsonAlerteCodec();
						al = codec.decode(demarreJson);
						for(Alerte a : listAdapterAlertes.data){
							if (al!=null && al.getId().equals(a.getId())){
								mAlBis=a;
								break;
							}
						}
						
						// Same field-by-field copy as the edit branch, onto the instance added to
						// the list when the alarm was created.
						mAlBis.setSonActif(al.isSonActif());
						mAlBis.set_EstActif(al.is_EstActif());
						mAlBis.set_EstActifLundi(al.is_EstActifLundi());
						mAlBis.set_EstActifMardi(al.is_EstActifMardi());
						mAlBis.set_EstActifMercredi(al.is_EstActifMercredi());
						mAlBis.set_EstActifJeudi(al.is_EstActifJeudi());
						mAlBis.set_EstActifVendredi(al.is_EstActifVendredi());
						mAlBis.set_EstActifSamedi(al.is_EstActifSamedi());
						mAlBis.set_EstActifDimanche(al.is_EstActifDimanche());
						mAlBis.setDebut(al.getDebut());
						mAlBis.setDelai(al.getDelai());
						mAlBis.setDateJourFixe(al.getDateJourFixe());
						mAlBis.setDelaiJourFixe(al.getDelaiJourFixe());
						mAlBis.setPresenceH24(al.getPresence24());
						mAlBis.setTypeOccurence(al.getTypeOccurence());
						mAlBis.setTypeSemaine(al.getTypeSemaine());
						mAlBis.setVersion(al.getVersion());
						// The context's current version replaces the version just copied from the
						// decoded alarm.
						mAlBis.setVersion(mCtxt.getVersion());
						// Unlike the edit branch, this save takes the default profile from the
						// context's profile list.
						Alerte.Enregistrer(mCtxt.getBddParam(), mAlBis, Profil.getProfilParDefault(mCtxt.ListeDesProfils));
					} catch (JSONException e)
					{
						e.printStackTrace();
					}catch (Exception ex){
						ex.printStackTrace();
					}
					// Refreshes and re-sorts the list after the save, even when the copy failed.
					MettreAJour();
				}
				else if (intent.getStringExtra("Action").equals("onFinishEditDialog"))
				{
					((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
					((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
					
					// The editor was closed; the list, which already holds the new alarm, is
					// re-sorted and redrawn.
					MettreAJour();
				}
				else if (intent.getStringExtra("Action").equals("onSuppressionAlerte"))
				{
					Alerte al = null;
					try
					{
						JSONObject demarreJson = new JSONObject(intent.getStringExtra("Alerte"));
						JsonAlerteCodec codec = new JsonAlerteCodec();
						al = codec.decode(demarreJson);
						// Saves the decoded alarm before it is removed from the lists below.
						Alerte.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), al, MobileApplicationContext.getInstance().profilParDefault());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}catch (Exception ex){
						ex.printStackTrace();
					}
					if(al!=null)
					{
						Alerte a=null;
						for (Alerte alerte : listAdapterAlertes.data)
						{
							if(al.getId().equals(alerte.getId()))
							{
								a=alerte;
								break;
							}
						}
						if(a!=null)
						{
							// Removal from the adapter's data and from the scheduler; the view is
							// refreshed by MettreAJour below.
							listAdapterAlertes.data.remove(a);
							mCtxt.getPlanificateur().getAlertes().remove(a);
						}
					}
					// The sequence takes the current version and is saved, then the list is
					// refreshed.
					sequence.setVersion(mCtxt.getVersion());
					Sequence.Enregistrer(mCtxt.getBddParam(), Profil.getProfilParDefault(mCtxt.ListeDesProfils), sequence);
					MettreAJour();
				}
				else if (intent.getStringExtra("Action").equals("canceled"))
				{
					((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
					((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
					((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	//=========================================================================
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 	Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.detail_sequence_2, container, false);
		mCtxt = MobileApplicationContext.getInstance();

		// Mode is set to LISTE_ALERTE before the list is built; MettreAJour below changes it to
		// DETAIL_SEQUENCE.
		mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ALERTE);

		cmdAjouterAlerte = (ImageButton) view.findViewById(R.id.cmdAjouterEtape);
    	listviewPlannifie = (RecyclerView) view.findViewById(R.id.listviewPlannifie);
        // Scans all sequences for the code in "IDSeq"; if several match, the last one wins.
        for(Sequence s : mCtxt.Sequences())
        {
        	if(s.get_Code()==getArguments().getInt("IDSeq"))
        	{
        		sequence=s;
        	}
        }
		
        // Keeps only the scheduler's alarms whose sequence equals this one; null alarms and alarms
        // without a sequence are skipped.
        List<Alerte> alertes = new ArrayList<>();
        for(Alerte al : mCtxt.getPlanificateur().getAlertes())
        {
            if(al == null || al.getSequence() == null) {
                // erreur
            } else {
                if(al.getSequence().equals(sequence))
                {
                    alertes.add(al);
                }
            }
        }
        // The adapter shows the filtered list, so alarms added later must be put in both this list
        // and the scheduler.
        listAdapterAlertes = new AdaptaterListeAlertesSeq(R.layout.item_alerte_seq, alertes);
        

    	RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MobileApplicationContext.getInstance());
        listviewPlannifie.setLayoutManager(mLayoutManager);
        listviewPlannifie.setItemAnimator(new DefaultItemAnimator());
        
        listviewPlannifie.addItemDecoration(new DividerItemDecoration());
         listviewPlannifie.setAdapter(listAdapterAlertes);

        // Sorts the freshly loaded list and sets the title before the first draw.
        MettreAJour();
        
        
        
        listAdapterAlertes.setOnClick(new AdaptaterListeAlertesSeq.surRetourListener() {
			
			@Override
			public void onClick(final Alerte alerte) {

				((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.GONE);

				// While already in DETAIL_SEQUENCE_MODIF_ALARME the click does nothing, so a
				// second editor is not pushed over the first.
				if (mCtxt.getMode() != MobileApplicationContext.eMode.DETAIL_SEQUENCE_MODIF_ALARME ) {
			        mCtxt.setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE_MODIF_ALARME);
			        FragmentManager frManager = getActivity().getFragmentManager();
 		         	// Reuses a fragment tagged "EDIT_ALARM" if the manager has one, otherwise
 		         	// creates a new StepperEditeurAlarme.
 		         	Fragment mFrag = frManager.findFragmentByTag("EDIT_ALARM");
 		         	if (mFrag == null)
 		         		mFrag = new StepperEditeurAlarme();
 		         	Bundle mArgs = new Bundle();
 		         	// The editor receives the alarm id and TargetCode EDIT_ALARME, which its
 		         	// broadcasts later echo back to the receiver.
 		         	mArgs.putInt("IDAlerte", alerte.getId());
 		         	mArgs.putInt("TargetCode", EDIT_ALARME );
 		         	mFrag.setArguments(mArgs);
 		         	pushFragment(mFrag, frManager);
				}
				
			}


		});

        cmdAjouterAlerte.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	// Version demo => on bloque l'ajout si on a déjà 2 alarmes
            	int nbAlerte = 0;
            	// Counts the scheduler's alarms whose sequence code equals this sequence's code.
            	// With two already present, the toast is shown and no alarm is created.
            	for(Alerte al : mCtxt.getPlanificateur().getAlertes())
            	{
                    if(al.getSequence().get_Code()==sequence.get_Code())
                    	nbAlerte++;
            	}
            	if (nbAlerte >= 2 ) {
            		Toast.makeText(getActivity(), mCtxt.getString(R.string.DemoAjoutAlerte), Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
                mCtxt.setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE_MODIF_ALARME);
				((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.GONE);

            	
            	// creation immediate
            	String guid=UUID.randomUUID().toString();
            	// The alarm is built with a random UUID string, type "WeekScheduler", the current
            	// time, the sequence detail and the context's version.
            	Alerte al=new Alerte(
            			null,
            			Calendar.getInstance(),
            			true,
            			true,
            			true,
            			true,
            			true,
            			true,
            			true,
            			sequence.get_Detail(),
            			true,
            			true,
            			0,
						mCtxt.getVersion(),
            			guid,
            			"WeekScheduler",
            			Calendar.getInstance(),
            			0,
            			true,
            			0);
            	
            	// Linking the sequence is what lets the count above and the filter in onCreateView
            	// find this alarm again.
            	al.setSequence(sequence);
            	
            	// Added to the scheduler and to the displayed list, then saved, all before the
            	// editor is shown.
            	mCtxt.getPlanificateur().AjouterEvt(al);
            	listAdapterAlertes.data.add(al);
            	Alerte.Enregistrer(mCtxt.getBddParam(), al,	Profil.getProfilParDefault(mCtxt.ListeDesProfils));
            	// affichage dialog
				FragmentManager frManager = getActivity().getFragmentManager();
	         	Fragment mFrag = frManager.findFragmentByTag("EDIT_ALARM");
				// ajout d'une nouvelle alarme
	         	if (mFrag == null)
	         		mFrag = new StepperEditeurAlarme();
	         	Bundle mArgs = new Bundle();
	         	// The id is read after the save and sent with TargetCode AJOUTER_ALARME, so the
	         	// editor's reply reaches the add branch.
	         	mArgs.putInt("IDAlerte", al.getId());
	         	mArgs.putInt("TargetCode", AJOUTER_ALARME );
	         	mFrag.setArguments(mArgs);
	         	pushFragment(mFrag, frManager);


            }
        }));
		//=========================================================================
		return view;
	}

	//=========================================================================
	private void MettreAJour()
	{
        // Sets the mode to DETAIL_SEQUENCE and restores the activity title after each list change.
        mCtxt.setMode(MobileApplicationContext.eMode.DETAIL_SEQUENCE);
		((MyActivity) getActivity()).setTitle(getString(R.string.activityDetailTypeAlertes));

		// tri de la liste (1- weekcheduler  |  2- punctual)
				Collections.sort(listAdapterAlertes.data, new Comparator<Alerte>() {
	                // Order: WeekScheduler alarms come before SimpleDateScheduler alarms.
	                // WeekScheduler alarms are sorted by start time; for example, starts at 08:00
	                // and 09:00 compare as -1, so 08:00 is listed first. SimpleDateScheduler
	                // alarms are sorted by their fixed date. Any other pair of types returns -1.
	                @Override
	                public int compare(final Alerte alerte1, final Alerte alerte2) {
	                	if(alerte2.getTypeOccurence().equals("WeekScheduler") && alerte1.getTypeOccurence().equals(alerte2.getTypeOccurence())){
	                		if(alerte1.getDebut().getTimeInMillis()>alerte2.getDebut().getTimeInMillis())
		                		return 1;
		                	else if(alerte1.getDebut().getTimeInMillis()<alerte2.getDebut().getTimeInMillis())
		                		return -1;
		                	else 
		                		return 0;
	                	}else if(alerte2.getTypeOccurence().equals("SimpleDateScheduler") && alerte1.getTypeOccurence().equals(alerte2.getTypeOccurence())){
	                		if(alerte1.getDateJourFixe().getTimeInMillis()>alerte2.getDateJourFixe().getTimeInMillis()){
		                		return 1;
		                	} else if(alerte1.getDateJourFixe().getTimeInMillis()<alerte2.getDateJourFixe().getTimeInMillis()){
		                		return -1;
		                	} else{
		                		return 0;
		                	}
	                	}else if(alerte1.getTypeOccurence().equals("SimpleDateScheduler") && alerte2.getTypeOccurence().equals("WeekScheduler")){
		                		// A SimpleDateScheduler compared with a WeekScheduler returns 1,
		                		// placing the dated alarm after it.
		                		return 1;
	                	}else
	                		return -1;
	                	
	                }
	            });
		// The sort reorders the data in place, so the adapter must be notified for the view to
		// match.
		listAdapterAlertes.notifyDataSetChanged();
	}
    //=========================================================================
    @Override
	public void onStart() {
		super.onStart();
		// Listens for action "com.brivazo.editeur.alarme" only while started, so editor broadcasts
		// sent after onStop are not handled.
		LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).registerReceiver(editionAlerteReceiver,new IntentFilter("com.brivazo.editeur.alarme"));
	}
	//=========================================================================
    @Override
	public void onResume() {
		// Each resume puts the shared context back in LISTE_ALERTE mode before the superclass
		// call.
		mCtxt.setMode(MobileApplicationContext.eMode.LISTE_ALERTE);
		super.onResume();
	}
	//=========================================================================
	@Override
	public void onPause()
	{
		super.onPause();
	}
	//=========================================================================
	@Override
	public void onStop()
	{
		// Unregisters the receiver that onStart registered.
		LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).unregisterReceiver(editionAlerteReceiver);
		super.onStop();
	}
	//=========================================================================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// No result handling here; the editor reports back through the local broadcast instead.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
