/*
 * Shows the alerts of one day of a planning week and lets the user view or edit them.
 * ChargerJournee turns the week start plus a Calendar day constant into that day's date. It
 * filters the planner's alerts for that day, sorts them and puts them in a RecyclerView. Row
 * clicks open a read-only detail dialog or the edit dialogs, depending on the application mode.
 * Results come back in two ways: dialogs opened with this fragment as target return through
 * onActivityResult, and the alarm editor sends local broadcasts, which are received only between
 * onResume and onPause. _dateDebutSemaine and numeroJourEncours together fix the displayed date
 * used by getActualDate, and every reload replaces the adapter field, so code reading the adapter
 * must run after the latest ChargerJournee.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.AlerteComparator;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonAlerteCodec;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.adapters.AdaptaterListeAlertes;
import com.brivazo.wear.fragments.Dialog.DetailPlanning;
import com.brivazo.wear.fragments.Dialog.ModifierOccurence;
import com.brivazo.wear.fragments.Dialog.ModifierOccurenceUnitaire;
import com.brivazo.wear.ui.StdFragment;
import com.brivazo.wear.utils.DividerItemDecoration;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle pairs kept by this fragment: the alarm and mode listeners added in onCreateView are
 * removed in onDestroyView, and the broadcast receiver added in onResume is removed in onPause and
 * again in onStop.
 */
public class PlanningJour  extends StdFragment {

    /**
     * EDIT_ALARME and AJOUTER_ALARME are compared with the "TargetCode" extra of the editor
     * broadcasts; EDIT_ALARME is also put in the editor's arguments by OuvrirEditionAlerte.
     */
    private static final int        EDIT_ALARME = 555;
    private static final int AJOUTER_ALARME = 777;
    /**
     * Request codes given to setTargetFragment; onActivityResult tells the two dialog results
     * apart by them.
     */
    private static final int CHOIX_MODIF_OCCURENCE = 987;
    private static final int MODIF_OCCURENCE = 988;

    /**
     * Null until the first ChargerJournee, which replaces it on every call; the listeners, the
     * receiver and SePositionner always read the current instance through this field.
     */
    private com.brivazo.wear.adapters.AdaptaterListeAlertes AdaptaterListeAlertes;
    private RecyclerView vueListeAlertes;

    /**
     * Created once per fragment instance and registered or unregistered as the fragment resumes
     * and pauses.
     */
    private EditionAlerteReceiver editeurAlerteReceiver = new EditionAlerteReceiver();

    private Calendar _dateDebutSemaine = Calendar.getInstance();        // Date de la semaine en cours

    // contrôles
    private RelativeLayout listeLundi = null, listeMardi = null, listeMercredi = null, listeJeudi = null, listeVendredi = null, listeSamedi = null, listeDimanche = null;
    private TextView libelleLundi = null, libelleMardi = null, libelleMercredi = null, libelleJeudi = null, libelleVendredi = null, libelleSamedi = null, libelleDimanche = null;
    private TextView txtDateSemaine = null;
    private View selectLundi = null, selectMardi = null, selectMercredi = null, selectJeudi = null, selectVendredi = null, selectSamedi = null, selectDimanche = null;

    /**
     * Used by ChargerJournee to post the day-selector update so that it runs later on the
     * handler's looper rather than inside the caller.
     */
    private Handler mHandler = new Handler();
    private MobileApplicationContext.NotificationListener alarmesListener;
    private MobileApplicationContext.ApplicationModeChangedListener modeListener;

    /**
     * Calendar day constant of the displayed day, set first thing in ChargerJournee; getActualDate
     * and the reload after an edit both rely on it.
     */
    private int numeroJourEncours = Calendar.MONDAY;

    /**
     * The host registers here to be told when an edited alert should be scrolled to and when its
     * own views should refresh; every call site checks for null, so no listener is needed.
     */
    public void setOnDialogResultListener(surRetourListener interfaceUIAvecRetour) {
        interfaceRetour = interfaceUIAvecRetour;
    }

    surRetourListener interfaceRetour;

    public Calendar getDatePremierJourSemaine() {
        return _dateDebutSemaine;
    }
    /**
     * Stores the given instance itself, not a copy, so later changes made by the caller to that
     * Calendar move this fragment's week too. Only the header label is refreshed here; the alert
     * list still reflects the old week until ChargerJournee is called again.
     */
    public void setDatePremierJourSemaine(Calendar cal) {
        _dateDebutSemaine = cal;
        if (txtDateSemaine != null) {setDate(_dateDebutSemaine);}
    }
    /**
     * Reads the header label, so it needs onCreateView to have run; before that txtDateSemaine is
     * null.
     */
    public String textDate() {
        return txtDateSemaine.getText().toString();
    }

    /**
     * Builds the two-line header: the week label, the week number padded to two digits (week 5
     * gives "05") and, on a new line, the short date. The week number follows the given Calendar's
     * own week rules.
     */
    private void setDate(Calendar cal) {
        DecimalFormat df = new DecimalFormat("00");
        DateFormat dateInst;
        // From API 21 the locale is rebuilt from its language alone, so the country part of the
        // default locale plays no role in the short date pattern.
        if (Build.VERSION.SDK_INT >= 21) {
            dateInst = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.forLanguageTag(Locale.getDefault().getLanguage()));
        } else {
            dateInst = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        }
        String dateStr = dateInst.format(new Date(cal.getTimeInMillis()));

        txtDateSemaine.setText(MobileApplicationContext.getInstance().getString(R.string.Sem) + " " +  df.format(cal.get(Calendar.WEEK_OF_YEAR)) + "\n" + dateStr);
    }

    /**
     * Inflates the layout, wires the seven day rows and reads the week start and the day to show
     * from the arguments. The arguments must be present: "FirstDay" gives the week start in epoch
     * milliseconds, and "DayNumber" falls back to "NumJour", then to 0.
     */
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {

        View fragView = inflater.inflate(R.layout.planning, container, false);

        vueListeAlertes = (RecyclerView) fragView.findViewById(R.id.lvEvt);

        LinearLayoutManager linearLayoutManager =
                                        new LinearLayoutManager(MobileApplicationContext.getInstance());
        vueListeAlertes.setLayoutManager(linearLayoutManager);
        vueListeAlertes.setItemAnimator(new DefaultItemAnimator());
        vueListeAlertes.addItemDecoration(new DividerItemDecoration());
        vueListeAlertes.setScrollbarFadingEnabled(false);

        // Each row's tag holds its Calendar day constant; the shared click filter reads the tag
        // back and passes it to ChargerJournee.
        listeLundi = (RelativeLayout) fragView.findViewById(R.id.lLundi);
        listeLundi.setOnClickListener(checkBoxClickFilter);
        listeLundi.setTag(Calendar.MONDAY);
        listeMardi = (RelativeLayout) fragView.findViewById(R.id.lMardi);
        listeMardi.setOnClickListener(checkBoxClickFilter);
        listeMardi.setTag(Calendar.TUESDAY);
        listeMercredi = (RelativeLayout) fragView.findViewById(R.id.lMercredi);
        listeMercredi.setOnClickListener(checkBoxClickFilter);
        listeMercredi.setTag(Calendar.WEDNESDAY);
        listeJeudi = (RelativeLayout) fragView.findViewById(R.id.lJeudi);
        listeJeudi.setOnClickListener(checkBoxClickFilter);
        listeJeudi.setTag(Calendar.THURSDAY);
        listeVendredi = (RelativeLayout) fragView.findViewById(R.id.lVendredi);
        listeVendredi.setOnClickListener(checkBoxClickFilter);
        listeVendredi.setTag(Calendar.FRIDAY);
        listeSamedi = (RelativeLayout) fragView.findViewById(R.id.lSamedi);
        listeSamedi.setOnClickListener(checkBoxClickFilter);
        listeSamedi.setTag(Calendar.SATURDAY);
        listeDimanche = (RelativeLayout) fragView.findViewById(R.id.lDimanche);
        listeDimanche.setOnClickListener(checkBoxClickFilter);
        listeDimanche.setTag(Calendar.SUNDAY);

        libelleLundi = (TextView) fragView.findViewById(R.id.lbLundi);
        libelleMardi = (TextView) fragView.findViewById(R.id.lbMardi);
        libelleMercredi = (TextView) fragView.findViewById(R.id.lbMercredi);
        libelleJeudi = (TextView) fragView.findViewById(R.id.lbJeudi);
        libelleVendredi = (TextView) fragView.findViewById(R.id.lbVendredi);
        libelleSamedi = (TextView) fragView.findViewById(R.id.lbSamedi);
        libelleDimanche = (TextView) fragView.findViewById(R.id.lbDimanche);

        txtDateSemaine = (TextView) fragView.findViewById(R.id.txtDateSemaine);

        selectLundi = fragView.findViewById(R.id.selectLundi);
        selectMardi = fragView.findViewById(R.id.selectMardi);
        selectMercredi = fragView.findViewById(R.id.selectMercredi);
        selectJeudi = fragView.findViewById(R.id.selectJeudi);
        selectVendredi = fragView.findViewById(R.id.selectVendredi);
        selectSamedi = fragView.findViewById(R.id.selectSamedi);
        selectDimanche = fragView.findViewById(R.id.selectDimanche);

        // Each day label shows only the first character of the localized day name.
        libelleLundi.setText(MobileApplicationContext.getInstance().getString(R.string.Lundi).substring(0,1));
        libelleMardi.setText(MobileApplicationContext.getInstance().getString(R.string.Mardi).substring(0,1));
        libelleMercredi.setText(MobileApplicationContext.getInstance().getString(R.string.Mercredi).substring(0,1));
        libelleJeudi.setText(MobileApplicationContext.getInstance().getString(R.string.Jeudi).substring(0,1));
        libelleVendredi.setText(MobileApplicationContext.getInstance().getString(R.string.Vendredi).substring(0,1));
        libelleSamedi.setText(MobileApplicationContext.getInstance().getString(R.string.Samedi).substring(0,1));
        libelleDimanche.setText(MobileApplicationContext.getInstance().getString(R.string.Dimanche).substring(0,1));

        _dateDebutSemaine = Calendar.getInstance();

        // Replaces the default "now" with the week start taken from the arguments; when "FirstDay"
        // is missing, getLong returns 0 and the week starts at the epoch.
        _dateDebutSemaine.setTimeInMillis(getArguments().getLong("FirstDay"));

        setDate(_dateDebutSemaine);

        // If neither day key is present, the day number is 0, which matches no Calendar day
        // constant. The date stays at the week start, no selector is highlighted and the list is
        // empty, because no alert can match day 0.
        ChargerJournee(getArguments().getInt("DayNumber", getArguments().getInt("NumJour")));

        // s'abonner aux modifications, jusqu'à onDestroyView
        MobileApplicationContext.getInstance().sAbonnerAuxAlarmes(alarmesListener = new MobileApplicationContext.NotificationListener() {
            // Both listeners go through the adapter field, so they update whichever adapter the
            // latest ChargerJournee installed; that call happens just above, so the field is
            // already set when they are registered.
            public void propertyChange() {
                AdaptaterListeAlertes.notifyDataSetChanged();
            }
        });
        MobileApplicationContext.getInstance().registerApplicationModeChanged(modeListener = new MobileApplicationContext.ApplicationModeChangedListener() {
            public void applicationModeChanged(MobileApplicationContext.eMode oldMode, MobileApplicationContext.eMode mode) {
                AdaptaterListeAlertes.notifyDataSetChanged();
            }
        });

        return fragView;
    }

    public int getNumeroJourEncours() {
        return numeroJourEncours;
    }

    /**
     * Reloads the view for one day of the current week. It records the day, computes its date,
     * posts the selector highlight, filters and sorts the matching alerts, and installs a new
     * adapter with a click handler. It is the single refresh path, and it is used by the day rows,
     * by onCreateView and after edits or deletions.
     */
    public void ChargerJournee(int numJour) {
        int i = numJour;

        numeroJourEncours = numJour;

        // Works on a clone so that _dateDebutSemaine stays the week start. Offsets assume that
        // start is a Monday: TUESDAY adds 1 day, SUNDAY adds 6, and any value outside the seven
        // constants adds nothing.
        Calendar dateEnCours = (Calendar) _dateDebutSemaine.clone();

        switch (i) {
            case Calendar.MONDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 0);break;
            case Calendar.TUESDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 1);break;
            case Calendar.WEDNESDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 2);break;
            case Calendar.THURSDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 3);break;
            case Calendar.FRIDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 4);break;
            case Calendar.SATURDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 5);break;
            case Calendar.SUNDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 6);break;
        }

        // i and dateEnCours are captured by the runnable; each row is checked for null so the post
        // does nothing harmful when the view does not exist yet.
        mHandler.post(new Runnable() {
            public void run() {

                if (txtDateSemaine != null) {setDate(dateEnCours);}

                int colorThin = ContextCompat.getColor(MobileApplicationContext.getInstance(), R.color.iconThin);
                // The mask keeps the RGB bits and ANDs the alpha byte with 0x70, so a fully opaque
                // colour ends with alpha 0x70 (about 44 %), which dims the unselected day labels.
                int colorTransp = colorThin & 0x70ffffff;

                if (listeLundi != null) {
                    if (i == Calendar.MONDAY) {
                        selectLundi.setVisibility(View.VISIBLE);
                        libelleLundi.setTextColor(colorThin);
                    } else {
                        selectLundi.setVisibility(View.INVISIBLE);
                        libelleLundi.setTextColor(colorTransp);
                    }
                }
                if (listeMardi != null) {
                    if (i == Calendar.TUESDAY) {selectMardi.setVisibility(View.VISIBLE);libelleMardi.setTextColor(colorThin);} else {selectMardi.setVisibility(View.INVISIBLE);libelleMardi.setTextColor(colorTransp);}
                    listeMardi.invalidate();
                }
                if (listeMercredi != null) {
                    if (i == Calendar.WEDNESDAY) {selectMercredi.setVisibility(View.VISIBLE);libelleMercredi.setTextColor(colorThin);} else {selectMercredi.setVisibility(View.INVISIBLE);libelleMercredi.setTextColor(colorTransp);}
                    listeMercredi.invalidate();
                }
                if (listeJeudi != null) {
                    if (i == Calendar.THURSDAY) {selectJeudi.setVisibility(View.VISIBLE);libelleJeudi.setTextColor(colorThin);} else {selectJeudi.setVisibility(View.INVISIBLE);libelleJeudi.setTextColor(colorTransp);}
                    listeJeudi.invalidate();
                }
                if (listeVendredi != null) {
                    if (i == Calendar.FRIDAY) {selectVendredi.setVisibility(View.VISIBLE);libelleVendredi.setTextColor(colorThin);} else {selectVendredi.setVisibility(View.INVISIBLE);libelleVendredi.setTextColor(colorTransp);}
                    listeVendredi.invalidate();
                }
                if (listeSamedi != null) {
                    if (i == Calendar.SATURDAY) {selectSamedi.setVisibility(View.VISIBLE);libelleSamedi.setTextColor(colorThin);} else {selectSamedi.setVisibility(View.INVISIBLE);libelleSamedi.setTextColor(colorTransp);}
                    listeSamedi.invalidate();
                }
                if (listeDimanche != null) {
                    if (i == Calendar.SUNDAY) {selectDimanche.setVisibility(View.VISIBLE);libelleDimanche.setTextColor(colorThin);} else {selectDimanche.setVisibility(View.INVISIBLE);libelleDimanche.setTextColor(colorTransp);}
                    listeDimanche.invalidate();
                }
            }
        });

        // Filtering runs even when no view exists, so the adapter field is always replaced by this
        // call.
        List<Alerte> listeAfficher = new ArrayList<Alerte>();
        // The week parity comes from the week start, not the displayed day, so all seven days of a
        // week use the same parity.
        int numSemaine = _dateDebutSemaine.get(Calendar.WEEK_OF_YEAR);

        if (MobileApplicationContext.getInstance().getPlanificateur() != null) {
            for (Alerte alerte : MobileApplicationContext.getInstance().getPlanificateur().getAlertes()) {
                if (!alerte.is_EstASupprimer()) {
                    if (alerte.getTypeOccurence().equals("WeekScheduler")) {
                        // Week type 0 shows in every week, 1 only in odd-numbered weeks and 2 only
                        // in even-numbered weeks. For week 13, 13 % 2 is 1, so type 0 and type 1
                        // alerts pass and type 2 alerts are skipped. Alerts marked for deletion
                        // never reach this test.
                        if (alerte.getTypeSemaine() == 0 || (alerte.getTypeSemaine() == 1 && ((numSemaine % 2) == 1)) || (alerte.getTypeSemaine() == 2 && ((numSemaine % 2) == 0))) {
                            if (i == Calendar.MONDAY && alerte.is_EstActifLundi()) {
                                listeAfficher.add(listeAfficher.size(), alerte);
                            } else if (i == Calendar.TUESDAY && alerte.is_EstActifMardi()) {
                                listeAfficher.add(listeAfficher.size(), alerte);
                            } else if (i == Calendar.WEDNESDAY && alerte.is_EstActifMercredi()) {
                                listeAfficher.add(listeAfficher.size(), alerte);
                            } else if (i == Calendar.THURSDAY && alerte.is_EstActifJeudi()) {
                                listeAfficher.add(listeAfficher.size(), alerte);
                            } else if (i == Calendar.FRIDAY && alerte.is_EstActifVendredi()) {
                                listeAfficher.add(listeAfficher.size(), alerte);
                            } else if (i == Calendar.SATURDAY && alerte.is_EstActifSamedi()) {
                                listeAfficher.add(listeAfficher.size(), alerte);
                            } else if (i == Calendar.SUNDAY && alerte.is_EstActifDimanche()) {
                                listeAfficher.add(listeAfficher.size(), alerte);
                            }
                        }
                    } else {
                        // Alerts that are not weekly are placed by their fixed date: it must fall
                        // in the half-open window from the week start up to seven days later, and
                        // its day of week must equal the displayed day.
                        Calendar calSuivant = (Calendar) _dateDebutSemaine.clone();
                        calSuivant.add(Calendar.DAY_OF_MONTH, 7);
                        // The window starts at the exact instant held in _dateDebutSemaine, so the
                        // time of day stored in it decides whether an early fixed alert on the
                        // first day falls inside.
                        if (alerte.getDateJourFixe().getTimeInMillis() >= _dateDebutSemaine.getTimeInMillis() &&
                                alerte.getDateJourFixe().getTimeInMillis() < calSuivant.getTimeInMillis()) {
                            if (i == alerte.getDateJourFixe().get(Calendar.DAY_OF_WEEK)) {
                                listeAfficher.add(listeAfficher.size(), alerte);
                            }
                        }
                    }
                }
            }
        }

        // The comparator gets the displayed day at midnight; getActualDate reads
        // numeroJourEncours, which was already updated at the top of this method.
        Collections.sort(listeAfficher, new AlerteComparator(getActualDate(), MobileApplicationContext.getInstance().getBdd()));
        // The adapter is given the displayed date with its original time of day, while the
        // comparator and the click handler use the midnight value from getActualDate.
        AdaptaterListeAlertes = new AdaptaterListeAlertes(dateEnCours, listeAfficher);
        if (vueListeAlertes != null) {
            vueListeAlertes.setAdapter(AdaptaterListeAlertes);
            // The pool is cleared after setAdapter so that no row view recycled from the previous
            // day is reused for the new adapter.
            vueListeAlertes.getRecycledViewPool().clear();        // pour réinitialiser les vues dans la liste après changement de jour
            AdaptaterListeAlertes.notifyDataSetChanged();
        }
        // The handler is attached after the adapter is created, on each reload, so every adapter
        // instance gets its own click routing.
        AdaptaterListeAlertes.setOnClick(new AdaptaterListeAlertes.surRetourListener() {
                public void onClick(Alerte alerte) {
                    try {
                        // In the two home modes the click only shows details; in any other mode it
                        // opens editing.
                        if (MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEL || MobileApplicationContext.getInstance().getMode() == MobileApplicationContext.eMode.ACCUEIL_VERROU_ADMIN) {
                            DetailPlanning detailPlanng = new DetailPlanning();
                            Sequence seq = alerte.getSequence();
                            Bundle args = new Bundle();
                            args.putInt("IDSeq", seq.get_Code());
                            // Weekly alerts show the time of their occurrence on the displayed
                            // day, obtained through getDateOccParRapportAUnJour; fixed-date alerts
                            // show the time of their fixed date. Both are formatted as 24-hour
                            // "HH:mm".
                            args.putString("Heure", alerte.getTypeOccurence().equals("WeekScheduler") ? new SimpleDateFormat("HH:mm").format(new Date(alerte.getDate(alerte.getDateOccParRapportAUnJour(getActualDate())).getTimeInMillis())) : new SimpleDateFormat("HH:mm").format(new Date(alerte.getDateJourFixe().getTimeInMillis())));
                            detailPlanng.setArguments(args);
                            detailPlanng.show(getChildFragmentManager(), "DETAIL_PLANNING");
                        } else {
                            // A weekly alert first asks what to change; the answer returns through
                            // onActivityResult with CHOIX_MODIF_OCCURENCE. A fixed-date alert goes
                            // straight to the full editor.
                            if (alerte.getTypeOccurence().equals("WeekScheduler")) {
                                ModifierOccurence choixModifOccurence = new ModifierOccurence();
                                choixModifOccurence.setCancelable(false);
                                choixModifOccurence.setTargetFragment(PlanningJour.this, CHOIX_MODIF_OCCURENCE);
                                choixModifOccurence.setAlerteID(alerte.getId());
                                choixModifOccurence.show(getFragmentManager(), "CHOIX_MODIF_OCCURENCE");
                            } else {
                                OuvrirEditionAlerte(alerte.getId());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }});
    }

    /**
     * Returns a new Calendar for the displayed day at 00:00:00.000, using the same Monday-based
     * offsets as ChargerJournee. For example, a week start at 10:30 on a Monday with
     * numeroJourEncours = WEDNESDAY gives that Wednesday at midnight.
     */
    public Calendar getActualDate() {
        Calendar dateEnCours = (Calendar) _dateDebutSemaine.clone();
        switch (numeroJourEncours) {
            case Calendar.MONDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 0);break;
            case Calendar.TUESDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 1);break;
            case Calendar.WEDNESDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 2);break;
            case Calendar.THURSDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 3);break;
            case Calendar.FRIDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 4);break;
            case Calendar.SATURDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 5);break;
            case Calendar.SUNDAY:dateEnCours.add(Calendar.DAY_OF_MONTH, 6);break;
        }
        // Clearing the time fields makes the result independent of the time of day stored in the
        // week start.
        dateEnCours.set(Calendar.HOUR_OF_DAY, 0);
        dateEnCours.set(Calendar.MINUTE, 0);
        dateEnCours.set(Calendar.SECOND, 0);
        dateEnCours.set(Calendar.MILLISECOND, 0);

        return dateEnCours;
    }

    public void onResume()
    {
        // The receiver listens only between onResume and onPause. Editor broadcasts sent outside
        // that window are not seen.
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).
                registerReceiver(editeurAlerteReceiver, new IntentFilter("com.brivazo.editeur.alarme"));

        super.onResume();
    }

    /**
     * Stops editor broadcasts from reaching this fragment while it is not in the foreground.
     */
    public void onPause()
    {
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).
                unregisterReceiver(editeurAlerteReceiver);
        super.onPause();
    }

    /**
     * Unregisters the same receiver again; LocalBroadcastManager removes only registrations that
     * are present, so repeating the call after onPause does nothing.
     */
    public void onStop()
    {
        LocalBroadcastManager.getInstance(MobileApplicationContext.getInstance()).
                unregisterReceiver(editeurAlerteReceiver);
        super.onStop();
    }

    /**
     * Removes the two listeners added in onCreateView, so they stop calling into an adapter whose
     * views are gone.
     */
    public void onDestroyView()
    {
        MobileApplicationContext.getInstance().DesabonnerAuxAlarmes(alarmesListener);
        MobileApplicationContext.getInstance().unregisterApplicationModeChanged(modeListener);
        super.onDestroyView();
    }

    /**
     * After detaching, clears the framework Fragment's private child fragment manager field by
     * reflection; any failure, such as the field not existing, is only printed.
     */
    public void onDetach(){
        super.onDetach();

        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // "Surcharge" le OnClickListener en ne déclenchant le click qu'une seule fois dans la durée spécifiée
    private OneTimeClickEventFilter checkBoxClickFilter =
            OneTimeClickEventFilter.with(200,v->ChargerJournee((int) v.getTag()));

    /**
     * Receives the editor's broadcasts. The "TargetCode" extra says which flow is meant, and the
     * "Action" extra says how the edit ended.
     */
    private class EditionAlerteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "TargetCode" yields -1, which matches neither code and is
            // ignored.
            if (intent.getIntExtra("TargetCode", -1) == EDIT_ALARME) {
                // "Action" is read with getStringExtra and compared directly, so every broadcast
                // with a matching code must carry it.
                if (intent.getStringExtra("Action").equals("validated")) {
                    Alerte alerteAEnvoyer = null;
                    Alerte alerteATrouver = null;
                    try {
                        // The edited alert arrives as a JSON string in the "Alerte" extra and is
                        // decoded with JsonAlerteCodec; decoding errors are only printed.
                        JSONObject jsonAlerte = new JSONObject(intent.getStringExtra("Alerte"));
                        alerteAEnvoyer = (new JsonAlerteCodec()).decode(jsonAlerte);
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only alerts shown for the current day are searched, by id; an edited alert
                    // not in the displayed list leaves alerteATrouver null and the update is
                    // skipped.
                    for (Alerte alerte : AdaptaterListeAlertes.data) {
                        if (alerteAEnvoyer.getId().equals(alerte.getId())) {
                            alerteATrouver = alerte;
                            break;
                        }
                    }
                    // Copies the edited fields onto the instance held by the current adapter
                    // instead of replacing it, so any other reference to that same object sees the
                    // new values.
                    if (alerteATrouver != null) {
                        alerteATrouver.setSonActif(alerteAEnvoyer.isSonActif());
                        alerteATrouver.set_EstActif(alerteAEnvoyer.is_EstActif());
                        alerteATrouver.set_EstActifLundi(alerteAEnvoyer.is_EstActifLundi());
                        alerteATrouver.set_EstActifMardi(alerteAEnvoyer.is_EstActifMardi());
                        alerteATrouver.set_EstActifMercredi(alerteAEnvoyer.is_EstActifMercredi());
                        alerteATrouver.set_EstActifJeudi(alerteAEnvoyer.is_EstActifJeudi());
                        alerteATrouver.set_EstActifVendredi(alerteAEnvoyer.is_EstActifVendredi());
                        alerteATrouver.set_EstActifSamedi(alerteAEnvoyer.is_EstActifSamedi());
                        alerteATrouver.set_EstActifDimanche(alerteAEnvoyer.is_EstActifDimanche());
                        alerteATrouver.setDebut(alerteAEnvoyer.getDebut());
                        alerteATrouver.setDelai(alerteAEnvoyer.getDelai());
                        alerteATrouver.setDateJourFixe(alerteAEnvoyer.getDateJourFixe());
                        alerteATrouver.setDelaiJourFixe(alerteAEnvoyer.getDelaiJourFixe());
                        alerteATrouver.setPresenceH24(alerteAEnvoyer.getPresence24());
                        alerteATrouver.setVersion(alerteAEnvoyer.getVersion());
                        alerteATrouver.setTypeOccurence(alerteAEnvoyer.getTypeOccurence());
                        alerteATrouver.setTypeSemaine(alerteAEnvoyer.getTypeSemaine());

                        // Saves the updated alert under the default profile before the list is
                        // rebuilt from the planner.
                        Alerte.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), alerteATrouver, MobileApplicationContext.getInstance().profilParDefault());

                        // The host is asked to scroll before the reload and to refresh after it.
                        if (interfaceRetour != null) {interfaceRetour.SePositionner(alerteATrouver);}

                        // Rebuilds the list, since the changed days, week type or fixed date may
                        // move the alert into or out of this day.
                        ChargerJournee(getNumeroJourEncours());

                        if (interfaceRetour != null) {interfaceRetour.Rafraichir();}

                        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                        ((MyActivity) getActivity()).setSurRetourAccueil();

                        // Runs after the reload, so the search uses the new adapter's data and
                        // scrolls to the alert's new position.
                        SePositionner(alerteATrouver);
                    }
                } else if (intent.getStringExtra("Action").equals("onFinishEditDialog")) {
                    // The dialog finished without a validated change; the day is reloaded and the
                    // home-edit mode is restored.
                    ChargerJournee(getNumeroJourEncours());
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                } else if (intent.getStringExtra("Action").equals("onSuppressionAlerte")) {
                    // The deleted alert arrives as JSON, like in the validated branch, and is
                    // matched by id against the displayed alerts.
                    Alerte alerteASupprimer = null;
                    Alerte alerteATrouver = null;
                    try {
                        JSONObject jsonAlerte = new JSONObject(intent.getStringExtra("Alerte"));
                        alerteASupprimer = (new JsonAlerteCodec()).decode(jsonAlerte);
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    for (Alerte alerte : AdaptaterListeAlertes.data) {
                        if (alerteASupprimer.getId().equals(alerte.getId())) {
                            alerteATrouver = alerte;
                            break;
                        }
                    }
                    if (alerteATrouver != null) {
                        // The reload runs while the planner still holds the alert, so the alert is
                        // in the new list and has to be removed from the new adapter data
                        // explicitly.
                        ChargerJournee(getNumeroJourEncours());
                        // retirer l'alerte de la liste affichée et du planificateur
                        AdaptaterListeAlertes.data.remove(alerteATrouver);

                        // The sequence that owned the alert gets the current application version
                        // and is saved under the default profile. It is looked up by its code as a
                        // string key.
                        MobileApplicationContext.getInstance().getPlanificateur().getAlertes().remove(alerteATrouver);

                        Sequence seq = MobileApplicationContext.getInstance().getSequences().get(Integer.toString(alerteATrouver.getSequence().get_Code()));
                        seq.setVersion(MobileApplicationContext.getInstance().getVersion());
                        Sequence.Enregistrer(MobileApplicationContext.getInstance().getBddParam(), Profil.getProfilParDefault(MobileApplicationContext.getInstance().ListeDesProfils),  seq);

                        if (interfaceRetour != null) {interfaceRetour.Rafraichir();}

                        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                    }
                } else if (intent.getStringExtra("Action").equals("canceled")) {
                    // A cancelled edit changes no data; only the mode returns to home-edit.
                    MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.ACCUEIL_MODIF);
                }
            } else if ((intent.getIntExtra("TargetCode", -1) == AJOUTER_ALARME)) {
                // After a new alert is validated, the activity hides its cancel button and shows
                // the back button and the shortcut bar; the other add actions do nothing here.
                if (intent.getStringExtra("Action").equals("validated")) {
                    ((MyActivity) getActivity()).cmdAnnuler.setVisibility(View.GONE);
                    ((MyActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
                    ((MyActivity) getActivity()).rlRaccourcis.setVisibility(View.VISIBLE);

                } else if (intent.getStringExtra("Action").equals("onFinishEditDialog")) {
                } else if (intent.getStringExtra("Action").equals("onSuppressionAlerte")) {
                } else if (intent.getStringExtra("Action").equals("canceled")) {
                }
            }
        }
    }

    /**
     * Scrolls the list to the displayed alert whose id matches maj. The search runs on the current
     * adapter, so callers should reload first if the list may have changed.
     */
    public void SePositionner(Alerte maj) {
            Alerte alerteATrouver = null;

            for (Alerte alerte : AdaptaterListeAlertes.data) {
                if (maj.getId().equals(alerte.getId())) {
                    alerteATrouver = alerte;
                    break;
                }
            }

            if (alerteATrouver != null) {
                // indexOf finds the first element equal to the match found above, which is
                // normally the position the loop stopped at.
                int index = AdaptaterListeAlertes.data.indexOf(alerteATrouver);
                if (index >= 0) {
                    vueListeAlertes.scrollToPosition(index);
                }
            }
        }

    /**
     * Handles the results of the dialogs opened with this fragment as target. Results are acted on
     * only with RESULT_OK and a non-null Intent; other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CHOIX_MODIF_OCCURENCE && data != null && resultCode == Activity.RESULT_OK) {
            // "choix" holds the ordinal of a ModifierOccurence.eChoix value, and a missing extra
            // gives -1, which matches none. "idAlerte" identifies the alert, with -1 when absent.
            if (data.getIntExtra("choix", -1) == ModifierOccurence.eChoix.eModifierRepetition.ordinal()) {
                OuvrirEditionAlerte(data.getIntExtra("idAlerte", -1));
            } else if (data.getIntExtra("choix", -1) == ModifierOccurence.eChoix.eSupprimerRepetition.ordinal()) {
                // The loop stops at the first matching alert, so one confirmation dialog is shown
                // at most.
                Iterator<Alerte> iterator = MobileApplicationContext.getInstance().getPlanificateur().getAlertes().iterator();

                while (iterator.hasNext()) {
                    Alerte alerte = iterator.next();

                    if (alerte.getId().equals(data.getIntExtra("idAlerte", -1))) {
                        // Only the "Oui" button deletes. It sets the alert's version, removes the
                        // alert from the planner, deletes it from the database and asks the home
                        // screen to refresh. "Non" just dismisses the dialog.
                        ShowDialog(MobileApplicationContext.getInstance().getText(R.string.Confirmer).toString(),
                                MobileApplicationContext.getInstance().getText(R.string.questionSuppresionAlerte).toString(),
                                MobileApplicationContext.getInstance().getText(R.string.Oui).toString(), (dialog, which) -> {
                                    alerte.setVersion(MobileApplicationContext.getInstance().getVersion());
                                    MobileApplicationContext.getInstance().getPlanificateur().SupprimerEvt(alerte);
                                    Alerte.Supprimer(MobileApplicationContext.getInstance().getBddParam(), alerte);
                                    MobileApplicationContext.getInstance().notifyDemandeRefreshAccueil();
                                }, MobileApplicationContext.getInstance().getText(R.string.Non).toString(), (dialog, which) -> {
                                    dialog.dismiss();
                                }, true);
                        break;
                    }
                }
            } else if (data.getIntExtra("choix", -1) == ModifierOccurence.eChoix.eModifierHoraire.ordinal()) {
                // Opens the single-occurrence editor for the occurrence shown on the displayed
                // day; its result comes back under MODIF_OCCURENCE.
                ModifierOccurenceUnitaire modifierOccurence = new ModifierOccurenceUnitaire();

                if (Integer.valueOf(data.getIntExtra("idAlerte", -1)) != -1) {
                    Iterator<Alerte> iterator = MobileApplicationContext.getInstance().getPlanificateur().getAlertes().iterator();

                    while (iterator.hasNext()) {
                        Alerte alerte = iterator.next();

                        if (alerte.getId().equals(data.getIntExtra("idAlerte", -1))) {
                            // The occurrence is taken relative to the displayed day at midnight,
                            // so the editor gets the date of the occurrence on that day.
                            Calendar dateOccurence = alerte.getDateOccParRapportAUnJour(getActualDate());

                            Bundle args = new Bundle();

                            args.putInt("alerteID", alerte.getId());
                            args.putLong("dateOcc", dateOccurence.getTimeInMillis());

                            modifierOccurence.setArguments(args);

                            modifierOccurence.setCancelable(false);
                            modifierOccurence.setTargetFragment(this, MODIF_OCCURENCE);
                            modifierOccurence.show(getFragmentManager(), "MODIF_OCCURENCE");
                            break;
                        }
                    }
                }
            } else if (data.getIntExtra("choix", -1) == ModifierOccurence.eChoix.eDesactiveHoraire.ordinal()) {
                if (Integer.valueOf(data.getIntExtra("idAlerte", -1)) != -1) {
                    Iterator<Alerte> iterator = MobileApplicationContext.getInstance().getPlanificateur().getAlertes().iterator();

                    while (iterator.hasNext()) {
                        Alerte alerte = iterator.next();

                        if (alerte.getId().equals(data.getIntExtra("idAlerte", -1))) {
                            // Toggles the per-occurrence record of the alert on the displayed day:
                            // it loads the record for the default profile, the sequence, the alert
                            // and the occurrence date, inverts its active flag and saves it.
                            AOP aop = new AOP();

                            Calendar dateOccurence = alerte.getDateOccParRapportAUnJour(getActualDate());
                            aop.Charger(MobileApplicationContext.getInstance().getBdd(), MobileApplicationContext.getInstance().profilParDefault().getID(), alerte.getSequenceId(), alerte.getId(), dateOccurence);

                            aop.setActif(aop.isActif() ? false : true);
                            aop.Enregistrer(MobileApplicationContext.getInstance().getBdd(), MobileApplicationContext.getInstance().profilParDefault(), alerte.getSequence(), alerte, MobileApplicationContext.getInstance().getVersion());
                            // Reloads the alert's occurrence records from the database, so the
                            // adapter can reorder the list with the new active state.
                            alerte.setAOPs(AOP.getList(MobileApplicationContext.getInstance().getBdd(), MobileApplicationContext.getInstance().profilParDefault().getID(), alerte.getSequenceId(), alerte.getId()));

                            AdaptaterListeAlertes.Reordonner();
                            break;
                        }
                    }
                }
            }
        } else if (requestCode == MODIF_OCCURENCE && data != null && resultCode == Activity.RESULT_OK) {
            // Missing extras give 0, meaning the epoch, for both dates; "actif" defaults to false.
            Calendar dateOccurence = Calendar.getInstance();
            dateOccurence.setTimeInMillis(data.getLongExtra("dateOccurence", 0));
            Calendar nouvelHoraire = Calendar.getInstance();
            nouvelHoraire.setTimeInMillis(data.getLongExtra("nouvelHoraire", 0));

            // Looks up the edited alert in the planner by id. Then it loads the record for the
            // original occurrence date, stores the new time and the active flag, saves it and
            // refreshes the alert's records before reordering the list.
            Iterator<Alerte> iterator = MobileApplicationContext.getInstance().getPlanificateur().getAlertes().iterator();

            while (iterator.hasNext()) {
                Alerte alerte = iterator.next();

                if (alerte.getId().equals(data.getIntExtra("idAlerte", -1))) {
                    AOP aop = new AOP();

                    aop.Charger(MobileApplicationContext.getInstance().getBdd(), MobileApplicationContext.getInstance().profilParDefault().getID(), alerte.getSequenceId(), data.getIntExtra("idAlerte", 0), dateOccurence);
                    aop.setDateModifiee(nouvelHoraire);
                    aop.setActif(data.getBooleanExtra("actif", false));

                    aop.Enregistrer(MobileApplicationContext.getInstance().getBdd(), MobileApplicationContext.getInstance().profilParDefault(), alerte.getSequence(), alerte, MobileApplicationContext.getInstance().getVersion());
                    alerte.setAOPs(AOP.getList(MobileApplicationContext.getInstance().getBdd(), MobileApplicationContext.getInstance().profilParDefault().getID(), alerte.getSequenceId(), alerte.getId()));

                    AdaptaterListeAlertes.Reordonner();
                    break;
                }
            }
        }
    }


    /**
     * Switches to the alert-detail mode and shows the alarm editor. An editor already registered
     * under "EDIT_ALARM" in the activity's fragment manager is reused; otherwise a new
     * StepperEditeurAlarme is created.
     */
    private void OuvrirEditionAlerte(Integer alerteID) {
        MobileApplicationContext.getInstance().setMode(MobileApplicationContext.eMode.DETAIL_ALERTE);

        FragmentManager fm = getActivity().getFragmentManager();

        Fragment editeurAlerte = fm.findFragmentByTag("EDIT_ALARM");

        if (editeurAlerte == null) {
            editeurAlerte = new StepperEditeurAlarme();
        }

        Bundle args = new Bundle();

        // The editor gets the alert id and EDIT_ALARME as "TargetCode", the code the receiver of
        // this fragment checks.
        args.putInt("IDAlerte", alerteID);
        args.putInt("TargetCode", EDIT_ALARME);

        editeurAlerte.setArguments(args);

        // pushFragment is given the activity's fragment manager, not the child manager used for
        // the detail dialog.
        pushFragment(editeurAlerte, fm);
    }

    /**
     * Builds, shows and returns a two-button alert dialog on the hosting activity; bAnnulable
     * decides whether it can be dismissed without pressing a button.
     */
    AlertDialog ShowDialog(String sTitre, String sLibelle, String sOK, DialogInterface.OnClickListener okEvent, String sAnnuler, DialogInterface.OnClickListener cancEvent, boolean bAnnulable){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

        ad.setTitle(sTitre);
        ad.setCancelable(bAnnulable);
        ad.setMessage(sLibelle);
        ad.setPositiveButton(sOK, okEvent);
        ad.setNegativeButton(sAnnuler, cancEvent);

        AlertDialog dialog = ad.create();

        dialog.show();
        return dialog;
    }

    /**
     * Callbacks implemented by the host. The edit receiver calls SePositionner with the updated
     * alert before reloading and Rafraichir after its changes are saved.
     */
    public interface surRetourListener
    {
        void RevenirAAujourdhui();
        void SePositionner(Alerte altert);
        void Rafraichir();
    }
}
