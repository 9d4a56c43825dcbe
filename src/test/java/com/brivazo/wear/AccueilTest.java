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
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.EvenementVisuel;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.Accueil;
import com.brivazo.wear.fragments.PlanningJour;
import com.brivazo.wear.utils.PagerAdapterSlidePlanning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AccueilTest {
    private static String param(Profil p, String code) {
        try (Cursor c = MobileApplicationContext.getInstance().getBddParam().getReadableDatabase().rawQuery(
                "SELECT PRD_VALEUR FROM utilparam WHERE UTL_ID = ? AND PRD_CODE = ?", new String[]{Integer.toString(p.getID()), code})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void lePlanningDuJourListeLesOccurrencesEtUneOccurrenceOuvreSonDetail() {
        Profil p = profil("Léa", true);
        sequence(p, "Se brosser les dents");
        motifAdmin();
        MyActivity act = demarrer();
        Accueil accueil = (Accueil) act.getFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = accueil.getView().findViewById(R.id.pager);
        assertEquals(305, pager.getCurrentItem());
        PlanningJour jour = (PlanningJour) ((PagerAdapterSlidePlanning) pager.getAdapter()).getItem(305);
        RecyclerView liste = jour.getView().findViewById(R.id.lvEvt);
        assertEquals(1, liste.getAdapter().getItemCount());
        assertEquals("10:00", ((TextView) liste.getChildAt(0).findViewById(R.id.txtHeure)).getText().toString());
        liste.getChildAt(0).findViewById(R.id.conteneur).performClick(); idle();
        assertNotNull(jour.getChildFragmentManager().findFragmentByTag("DETAIL_PLANNING"));

        administrer(act);
        accueil.getView().findViewById(R.id.chkSon).performClick(); idle();
        accueil.getView().findViewById(R.id.chkAlerte).performClick(); idle();
        assertEquals("0", param(p, "SONACTIF"));
        assertEquals("0", param(p, "PLANNINGACTIF"));

        // In admin mode an occurrence is skipped for the day only.
        liste.getChildAt(0).findViewById(R.id.conteneur).performClick(); idle();
        DialogFragment choix = (DialogFragment) accueil.getChildFragmentManager().findFragmentByTag("CHOIX_MODIF_OCCURENCE");
        choix.getView().findViewById(R.id.cmdDesactiveHoraire).performClick(); idle();
        try (Cursor c = MobileApplicationContext.getInstance().getBddParam().getReadableDatabase().rawQuery("SELECT AOP_ACTIF FROM alerte_occurence_personalisee", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
        assertEquals(View.VISIBLE, liste.getChildAt(0).findViewById(R.id.imgAlerteDesactivee).getVisibility());
    }

    @Test
    public void uneSequenceDeLaListeDeLAccueilSeLanceAussitot() {
        Profil p = profil("Léa", true);
        Sequence seq = sequence(p, "Se brosser les dents");
        MyActivity act = demarrer();
        Accueil accueil = (Accueil) act.getFragmentManager().findFragmentById(R.id.content_frame);
        accueil.getView().findViewById(R.id.llMesSequences).performClick(); idle();
        RecyclerView liste = accueil.getView().findViewById(R.id.lvSequence);
        assertEquals("Se brosser les dents", ((TextView) liste.getChildAt(0).findViewById(android.support.v4.R.id.text)).getText().toString());
        liste.getChildAt(0).findViewById(R.id.conteneur).performClick(); idle();

        Intent lance = shadowOf(MobileApplicationContext.getInstance()).getNextStartedActivity();
        assertEquals(EvenementVisuel.class.getName(), lance.getComponent().getClassName());
        assertEquals(seq.get_Code(), lance.getIntExtra("TypeEvt", -1));
        EvenementVisuel evt = Robolectric.buildActivity(EvenementVisuel.class, lance).setup().get();
        idle();
        assertTrue(((TextView) evt.findViewById(android.support.v4.R.id.text)).getText().toString().startsWith("Se brosser les dents"));
    }
}
