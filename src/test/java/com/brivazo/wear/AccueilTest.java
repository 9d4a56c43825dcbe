/*
 * Robolectric tests of the phone's home screen. Each test builds a profile and a sequence with the
 * Telephone helpers, starts MyActivity and clicks views. After each click it calls idle() so that
 * fragments and dialogs exist before they are looked up by tag. The tests then check the screen
 * and the rows the app wrote to the parameter database. The private helpers read those rows with
 * raw SQL and find the home fragment's child dialogs.
 */
package com.brivazo.wear;

import static com.brivazo.wear.Telephone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.EvenementVisuel;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.Accueil;
import com.brivazo.wear.fragments.PlanningJour;
import com.brivazo.wear.utils.PagerAdapterSlidePlanning;
import com.brivazo.wear.views.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifiers fix a 360 by 780 dp screen for every test here, because the list checks read
 * laid-out children through getChildAt(0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AccueilTest {
    /**
     * Returns PRD_VALEUR of the first row matching the profile id and code, or null when no row
     * exists; try-with-resources closes the cursor on both paths.
     */
    private static String param(Profil p, String code) {
        try (Cursor c = MobileApplicationContext.getInstance().getBddParam().getReadableDatabase().rawQuery(
                "SELECT PRD_VALEUR FROM utilparam WHERE UTL_ID = ? AND PRD_CODE = ?", new String[]{Integer.toString(p.getID()), code})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * group_concat joins AOP_ACTIF of every row with commas, so one row gives "1" or "0" and two
     * rows would give "1,0"; with no rows SQLite still returns one row holding NULL, so the result
     * is null.
     */
    private static String occurrence() {
        try (Cursor c = MobileApplicationContext.getInstance().getBddParam().getReadableDatabase().rawQuery(
                "SELECT group_concat(AOP_ACTIF) FROM alerte_occurence_personalisee", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Looks in the home fragment's child manager, not the activity's; it returns null for an
     * unknown tag and throws ClassCastException if the tag names a non-dialog fragment.
     */
    private static DialogFragment dialogue(Accueil accueil, String tag) {
        return (DialogFragment) accueil.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the day's first occurrence, then a choice of the occurrence dialog. */
    private static void choisir(Accueil accueil, RecyclerView liste, int bouton) {
        // The first laid-out child is taken as the day's first occurrence; the choice dialog only
        // exists after the idle that follows.
        liste.getChildAt(0).findViewById(R.id.conteneur).performClick(); idle();
        dialogue(accueil, "CHOIX_MODIF_OCCURENCE").getView().findViewById(bouton).performClick(); idle();
    }

    @Test
    public void lePlanningDuJourListeLesOccurrencesEtUneOccurrenceOuvreSonDetail() {
        Profil p = profil("Léa", true);
        sequence(p, "Se brosser les dents");
        motifAdmin();
        MyActivity act = demarrer();
        Accueil accueil = (Accueil) act.getFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = accueil.getView().findViewById(R.id.pager);
        // The pager opens on page 305, and the same index is used to get that page's fragment from
        // the adapter.
        assertEquals(305, pager.getCurrentItem());
        PlanningJour jour = (PlanningJour) ((PagerAdapterSlidePlanning) pager.getAdapter()).getItem(305);
        RecyclerView liste = jour.getView().findViewById(R.id.lvEvt);
        assertEquals(1, liste.getAdapter().getItemCount());
        assertEquals("10:00", ((TextView) liste.getChildAt(0).findViewById(R.id.txtHeure)).getText().toString());
        liste.getChildAt(0).findViewById(R.id.conteneur).performClick(); idle();
        // The detail dialog is a child of the day fragment, not of the home fragment.
        assertNotNull(jour.getChildFragmentManager().findFragmentByTag("DETAIL_PLANNING"));

        // The date button moves the page to the chosen day's week, "today" brings it back.
        accueil.getView().findViewById(R.id.cmdRechercherDate).performClick(); idle();
        DialogFragment date = dialogue(accueil, "CHOIX_DATE");
        ((DatePicker) date.getView().findViewById(R.id.dtpChoix)).updateDate(2030, Calendar.JANUARY, 17);
        date.getView().findViewById(R.id.cmdValider).performClick(); idle();
        // 17 January 2030 is a Thursday, so the week's first day is Monday 14 January 2030.
        assertEquals(Calendar.THURSDAY, jour.getNumeroJourEncours());
        assertEquals(14, jour.getDatePremierJourSemaine().get(Calendar.DAY_OF_MONTH));
        assertEquals(2030, jour.getDatePremierJourSemaine().get(Calendar.YEAR));
        accueil.getView().findViewById(R.id.cmdToday).performClick(); idle();
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), jour.getNumeroJourEncours());
        // Walks back one day at a time to the current Monday; on a Monday the loop does not run.
        Calendar lundi = Calendar.getInstance();
        while (lundi.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) lundi.add(Calendar.DATE, -1);
        assertEquals(lundi.get(Calendar.DAY_OF_YEAR), jour.getDatePremierJourSemaine().get(Calendar.DAY_OF_YEAR));

        // user mode: name, sound and planning can't be changed without the admin pattern
        for (int id : new int[]{R.id.text, R.id.chkSon, R.id.chkAlerte})
            assertFalse(accueil.getView().findViewById(id).isEnabled());
        // Before this call the three views are asserted disabled; after it the sound switch is
        // asserted enabled.
        administrer(act);
        assertTrue(accueil.getView().findViewById(R.id.chkSon).isEnabled());
        accueil.getView().findViewById(R.id.chkSon).performClick(); idle();
        accueil.getView().findViewById(R.id.chkAlerte).performClick(); idle();
        // One click on each switch leaves "0" stored for both codes.
        assertEquals("0", param(p, "SONACTIF"));
        assertEquals("0", param(p, "PLANNINGACTIF"));

        // In admin mode today's occurrence is moved to 11:15, then skipped; the alert itself stays.
        choisir(accueil, liste, R.id.cmdModifierHoraire);
        // The dialogs open in a chain: choice, then occurrence edit, then time picker. The time
        // dialog is validated before the occurrence dialog, and the row then shows 11:15.
        DialogFragment unitaire = dialogue(accueil, "MODIF_OCCURENCE");
        unitaire.getView().findViewById(R.id.cmdChangerHeure).performClick(); idle();
        DialogFragment temps = dialogue(accueil, "EDITER_HEURE_DEMARRAGE");
        ((TimePicker) temps.getView().findViewById(R.id.timePicker)).setCurrentHour(11);
        ((TimePicker) temps.getView().findViewById(R.id.timePicker)).setCurrentMinute(15);
        temps.getView().findViewById(R.id.cmdValider).performClick(); idle();
        unitaire.getView().findViewById(R.id.cmdValider).performClick(); idle();
        assertEquals("11:15", ((TextView) liste.getChildAt(0).findViewById(R.id.txtHeure)).getText().toString());
        // Moving the occurrence leaves one personalised row with AOP_ACTIF 1; skipping sets it to
        // "0" instead of adding a row, which would read "1,0".
        assertEquals("1", occurrence());
        choisir(accueil, liste, R.id.cmdDesactiveHoraire);
        assertEquals("0", occurrence());
        assertEquals(View.VISIBLE, liste.getChildAt(0).findViewById(R.id.imgAlerteDesactivee).getVisibility());
        // Skipping one occurrence leaves the planner with one alert.
        assertEquals(1, MobileApplicationContext.getInstance().getPlanificateur().getAlertes().size());
    }

    @Test
    public void uneSequenceDeLaListeDeLAccueilSeLanceAussitot() {
        Profil p = profil("Léa", true);
        Sequence seq = sequence(p, "Se brosser les dents");
        MyActivity act = demarrer();
        Accueil accueil = (Accueil) act.getFragmentManager().findFragmentById(R.id.content_frame);
        // Opening the sequence list fills lvSequence with the profile's sequences.
        accueil.getView().findViewById(R.id.llMesSequences).performClick(); idle();
        RecyclerView liste = accueil.getView().findViewById(R.id.lvSequence);
        assertEquals("Se brosser les dents", ((TextView) liste.getChildAt(0).findViewById(android.support.v4.R.id.text)).getText().toString());
        liste.getChildAt(0).findViewById(R.id.conteneur).performClick(); idle();

        // The launch is read from the application's shadow, where the started activity is
        // recorded.
        Intent lance = shadowOf(MobileApplicationContext.getInstance()).getNextStartedActivity();
        assertEquals(EvenementVisuel.class.getName(), lance.getComponent().getClassName());
        // The TypeEvt extra carries the sequence's code; -1 is only the default when the extra is
        // absent.
        assertEquals(seq.get_Code(), lance.getIntExtra("TypeEvt", -1));
        // The captured intent is replayed to build the screen, and idle() lets posted work run
        // before the title is checked.
        EvenementVisuel evt = Robolectric.buildActivity(EvenementVisuel.class, lance).setup().get();
        idle();
        assertTrue(((TextView) evt.findViewById(android.support.v4.R.id.text)).getText().toString().startsWith("Se brosser les dents"));
    }
}
