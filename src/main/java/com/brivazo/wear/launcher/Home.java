/*
 * Keeps a list of card fragments, rebuilt by afficherCartes whenever the profile, mode or unlock
 * state changes, and serves it through a FragmentStatePagerAdapter that reads that list. Each list
 * card is a Liste fragment that asks adaptateur for a fresh adapter of its kind, so Refresh and a
 * rebuild show current data. Tapping an alert, a sequence or a navigation entry goes through
 * ouvrir, which opens the sequence as a visual event. Home registers itself as myMainActivity on
 * the application object while it lives.
 */
package com.brivazo.wear.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.application.taf.wear.AdaptaterListeAlertes;
import com.application.taf.wear.AdapterNavigationSeq;
import com.application.taf.wear.AdapterSequence;
import com.application.taf.wear.ContextApplicationWear;
import com.application.taf.wear.CoverFlowAdapter;
import com.application.taf.wear.DividerItemDecoration;
import com.application.taf.wear.Menu.MenuInfos;
import com.application.taf.wear.Menu.MenuParam;
import com.application.taf.wear.Menu.MenuRevenirMontre;
import com.application.taf.wear.Menu.iCardRefresh;
import com.application.taf.wear.MyLockPatternActivity;
import com.application.taf.wear.R;
import com.application.taf.wear.commun.Metier.NavSequences;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.wear.timer.MainTimer;
import com.brivazo.wear.ui.ActivityTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The watch's main (HOME) screen: cards side by side in a pager. With a default profile: today's
 * alerts and the sequences; once the admin pattern has unlocked the system menus
 * (getSystemeMenu): every sequence, the installed applications and the card that leaves to the
 * watch; always the info card and the settings card.
 */
public class Home extends FragmentActivity {
    /**
     * Card kinds passed to Liste.de and back into adaptateur; LISTE_APPLICATIONS is served by its
     * default branch.
     */
    private static final int LISTE_ALERTES = 0, LISTE_NAVIGATION = 1, LISTE_SEQUENCES = 2, LISTE_APPLICATIONS = 3;
    /**
     * The pager adapter reads this list directly; it changes only in afficherCartes, which
     * notifies the adapter right after.
     */
    private final List<Fragment> cartes = new ArrayList<>();
    private ViewPager pager;
    private View wait;
    /**
     * -1 while no unlock has been asked; onActivityResult only honours the latest request code.
     */
    private int demandeDeverrouillage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityTools.InitWindow(this, getWindow());
        super.onCreate(savedInstanceState);
        // Cleared in onDestroy, so the reference lasts as long as this activity.
        ContextApplicationWear.getInstance().myMainActivity = this;
        setContentView(R.layout.activity_home);
        wait = findViewById(R.id.wait);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return cartes.get(position);
            }

            @Override
            public int getCount() {
                return cartes.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes every notifyDataSetChanged drop all pages, so the new
                // fragments built by afficherCartes replace the old ones instead of being matched
                // by position.
                return POSITION_NONE;
            }
        });
        // Wrapped in the click filter so a double tap opens one dialog; the chosen value reaches
        // MainTimer as an int "minutes" extra.
        findViewById(R.id.cmdTimer).setOnClickListener(OneTimeClickEventFilter.with(v -> {
            // the length first: 1 to 60 minutes, as on the timer's command page
            NumberPicker minutes = new NumberPicker(this);
            minutes.setMinValue(1);
            minutes.setMaxValue(60);
            new AlertDialog.Builder(this).setTitle(R.string.Minutes).setView(minutes)
                    .setNegativeButton(R.string.Annuler, null)
                    .setPositiveButton(R.string.Valider, (dialog, bouton) ->
                            startActivity(new Intent(this, MainTimer.class).putExtra("minutes", minutes.getValue())))
                    .show();
        }));
        afficherCartes();
    }

    @Override
    protected void onDestroy() {
        ContextApplicationWear.getInstance().myMainActivity = null;
        super.onDestroy();
    }

    /**
     * Called after ContextApplicationWear.setMode: back in user mode (0) the system menus are
     * locked again; the cards are rebuilt for the new mode and profile.
     */
    public void ChangerMode() {
        if (ContextApplicationWear.getInstance().getMode() == 0)
            ContextApplicationWear.getInstance().setSystemeMenu(false);
        afficherCartes();
    }

    public void Refresh() {
        // Only cards that implement iCardRefresh and already have a view are refreshed; pages not
        // yet created are skipped.
        for (Fragment carte : cartes)
            if (carte instanceof iCardRefresh && carte.getView() != null)
                ((iCardRefresh) carte).Refresh();
    }

    public void setWaitCursor(boolean visible) {
        wait.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for the admin pattern; when it matches, the system menus are unlocked.
     */
    public void unlockFunctions(int requestCode) {
        demandeDeverrouillage = requestCode;
        startActivityForResult(MyLockPatternActivity.MyIntentBuilder.newPatternComparator(this,
                ContextApplicationWear.getInstance().getAppInfo().getMotDePasseAdmin()).build(), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pattern, or a result for another request, leaves the menus locked.
        if (requestCode == demandeDeverrouillage && resultCode == RESULT_OK) {
            ContextApplicationWear.getInstance().setSystemeMenu(true);
            afficherCartes();
        }
    }

    /**
     * Builds new fragment instances each time: no profile with locked menus gives two cards (info,
     * settings); a profile with unlocked menus gives seven: alerts, navigation, sequences,
     * applications, back-to-watch, info, settings.
     */
    private void afficherCartes() {
        ContextApplicationWear app = ContextApplicationWear.getInstance();
        cartes.clear();
        if (app.profilParDefault() != null) {
            cartes.add(Liste.de(LISTE_ALERTES));
            cartes.add(Liste.de(LISTE_NAVIGATION));
            if (app.getSystemeMenu())
                cartes.add(Liste.de(LISTE_SEQUENCES));
        }
        if (app.getSystemeMenu()) {
            cartes.add(Liste.de(LISTE_APPLICATIONS));
            cartes.add(new MenuRevenirMontre());
        }
        cartes.add(new MenuInfos());
        cartes.add(new MenuParam());
        pager.getAdapter().notifyDataSetChanged();
        // The offscreen limit equals the card count, so every card stays created and Refresh
        // reaches each one.
        pager.setOffscreenPageLimit(cartes.size());
    }

    /**
     * Returns a new adapter on each call; Liste.onCreateView and Liste.Refresh both rely on this
     * to show current data.
     */
    private RecyclerView.Adapter adaptateur(int liste) {
        ContextApplicationWear app = ContextApplicationWear.getInstance();
        switch (liste) {
            case LISTE_ALERTES: {
                Calendar jour = Calendar.getInstance();
                List<Alerte> alertes = new ArrayList<>();
                // getPlanificateur must be non-null when this card is built.
                for (Alerte alerte : app.getPlanificateur().getAlertes()) {
                    Calendar date = alerte.getDateJourFixe();
                    // Fixed-date alerts match on year and day of year; the others test
                    // getJourActif with DAY_OF_WEEK - 1, giving 0 for Sunday (1) up to 6 for
                    // Saturday (7).
                    if ("SimpleDateScheduler".equals(alerte.getTypeOccurence()) ? date != null && date.get(Calendar.YEAR) == jour.get(Calendar.YEAR)
                            && date.get(Calendar.DAY_OF_YEAR) == jour.get(Calendar.DAY_OF_YEAR) : alerte.getJourActif(jour.get(Calendar.DAY_OF_WEEK) - 1))
                        alertes.add(alerte);
                }
                // Sorting uses Alerte's natural order, so Alerte must be Comparable.
                Collections.sort(alertes);
                AdaptaterListeAlertes adapter = new AdaptaterListeAlertes(jour, alertes);
                adapter.setOnClick(alerte -> ouvrir(alerte.getSequence(), alerte.isSonActif()));
                return adapter;
            }
            case LISTE_NAVIGATION: {
                AdapterNavigationSeq adapter = new AdapterNavigationSeq(R.layout.item_sequence_nav, new NavSequences(app.getSequences()).getNavItems());
                // A sequence opens with sound; a category shows its items and a return entry its
                // parent level, by replacing the adapter's data in place.
                adapter.setOnClick(item -> {
                    if (item instanceof NavSequences.NavSequence) {
                        ouvrir(((NavSequences.NavSequence) item).sequence, true);
                    } else {
                        List<NavSequences.NavItem> items = item instanceof NavSequences.NavCategorie
                                ? ((NavSequences.NavCategorie) item).getItems() : ((NavSequences.NavReturn) item).getParent();
                        adapter.data.clear();
                        adapter.data.addAll(items);
                        adapter.notifyDataSetChanged();
                    }
                });
                return adapter;
            }
            case LISTE_SEQUENCES: {
                // A copy, so the adapter does not hold the application's own collection.
                AdapterSequence adapter = new AdapterSequence(R.layout.item_sequence, new ArrayList<>(app.Sequences()));
                adapter.setOnClick(sequence -> ouvrir(sequence, true));
                return adapter;
            }
            default: {
                List<AppDetail> applications = new ArrayList<>();
                // One entry per launcher activity; a package with several such activities appears
                // several times, and each tap starts the package's launch intent found by package
                // name.
                for (ResolveInfo info : getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                    AppDetail application = new AppDetail();
                    application.label = info.loadLabel(getPackageManager());
                    application.name = info.activityInfo.packageName;
                    application.icon = info.loadIcon(getPackageManager());
                    applications.add(application);
                }
                CoverFlowAdapter adapter = new CoverFlowAdapter(R.layout.item_application, applications);
                adapter.setOnClick(index -> startActivity(getPackageManager().getLaunchIntentForPackage(applications.get(index).name.toString())));
                return adapter;
            }
        }
    }

    private void ouvrir(Sequence sequence, boolean son) {
        ContextApplicationWear app = ContextApplicationWear.getInstance();
        // Each opening gets a new notification id and the current time as "HH:mm", for example
        // "14:05".
        app.OuvrirEvenementVisuel(app.generateNotificationId(), new SimpleDateFormat("HH:mm").format(new Date()), sequence, null, null, true, false, son);
    }

    /**
     * A card holding one of Home's lists.
     */
    public static class Liste extends Fragment implements iCardRefresh {
        /**
         * The kind is kept in the arguments bundle, which the fragment manager keeps when it
         * recreates the fragment.
         */
        static Liste de(int liste) {
            Liste carte = new Liste();
            Bundle arguments = new Bundle();
            arguments.putInt("liste", liste);
            carte.setArguments(arguments);
            return carte;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView vue = new RecyclerView(inflater.getContext());
            vue.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            vue.addItemDecoration(new DividerItemDecoration());
            // Must be hosted by Home, since the adapter comes from its adaptateur.
            vue.setAdapter(((Home) getActivity()).adaptateur(getArguments().getInt("liste")));
            return vue;
        }

        /**
         * Swaps in a fresh adapter built from current data instead of notifying the old one.
         */
        @Override
        public void Refresh() {
            ((RecyclerView) getView()).setAdapter(((Home) getActivity()).adaptateur(getArguments().getInt("liste")));
        }
    }
}
