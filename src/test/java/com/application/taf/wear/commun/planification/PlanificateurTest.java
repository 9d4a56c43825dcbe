/*
 * Tests how Planificateur and Alerte.prochaineOccurence choose the next time an alert rings. The
 * cases cover daily alerts against alerts limited to one weekday, an AOP that moves or cancels one
 * occurrence, even or odd week types, a fixed-date alert, and alerts that are inactive or have no
 * active day. Each alert starts from ContexteAppli.alerte, which is active every day. The helper
 * seulement then switches off all weekdays but one. The helper le builds exact instants on the
 * fixed day, so results can be compared to the millisecond. Robolectric must run ContexteAppli as
 * the application.
 */
package com.application.taf.wear.commun.planification;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.common.ContexteAppli;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;

/** Dates fixes en 2099 : le mardi 10 mars, à partir de minuit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class PlanificateurTest {
    /**
     * Built in memory only; every alert in this class is attached to it.
     */
    private final Sequence seq = new Sequence(12, "Matin", "", null, null, null, null, null, 1, "g", null, 1, "", 0);

    private static Calendar le(int jour, int h, int m) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included. Two calls with the same arguments
        // therefore give equal getTimeInMillis values, which the assertions rely on.
        c.clear();
        c.set(2099, Calendar.MARCH, jour, h, m, 0);
        return c;
    }

    private Alerte seulement(int h, int m, int jourSemaine) throws Exception {
        Alerte a = ContexteAppli.alerte(seq, h, m, 0);
        // Walks the Calendar constants from SUNDAY (1) to SATURDAY (7) and switches off each day
        // except jourSemaine. The default branch is Saturday. For example, THURSDAY leaves only
        // the Thursday flag active.
        for (int j = Calendar.SUNDAY; j <= Calendar.SATURDAY; j++) {
            if (j == jourSemaine) continue;
            switch (j) {
                case Calendar.SUNDAY: a.set_EstActifDimanche(false); break;
                case Calendar.MONDAY: a.set_EstActifLundi(false); break;
                case Calendar.TUESDAY: a.set_EstActifMardi(false); break;
                case Calendar.WEDNESDAY: a.set_EstActifMercredi(false); break;
                case Calendar.THURSDAY: a.set_EstActifJeudi(false); break;
                case Calendar.FRIDAY: a.set_EstActifVendredi(false); break;
                default: a.set_EstActifSamedi(false);
            }
        }
        return a;
    }

    @Test
    public void laProchaineOccurrenceEstLaPlusProcheDesAlertesQuotidiennesEtHebdomadaires() throws Exception {
        Alerte quotidienne = ContexteAppli.alerte(seq, 8, 0, 0);
        Alerte jeudi = seulement(18, 30, Calendar.THURSDAY);
        Alerte mercredi = seulement(7, 15, Calendar.WEDNESDAY);
        // The Wednesday alert is held back so that AjouterEvt can be checked later against an
        // already built planner.
        Planificateur planificateur = new Planificateur(new ArrayList<>(Arrays.asList(quotidienne, jeudi)), true);

        // From midnight on the fixed Tuesday, the daily alert at 8:00 that same day wins over the
        // Thursday alert at 18:30 two days later.
        Planificateur.Occurence o = planificateur.chercherOccurence(le(10, 0, 0));
        assertSame(quotidienne, o.getAlerte());
        assertEquals(le(10, 8, 0).getTimeInMillis(), o.getDate().getTimeInMillis());
        assertEquals(le(12, 18, 30).getTimeInMillis(), jeudi.prochaineOccurence(le(10, 0, 0)).getTimeInMillis());
        // Starting on Friday the 13th, Thursday's time has passed for that week, so the result is
        // the Thursday seven days after the 12th.
        assertEquals(le(19, 18, 30).getTimeInMillis(), jeudi.prochaineOccurence(le(13, 0, 0)).getTimeInMillis());
        // l'heure d'aujourd'hui déjà passée : la même alerte revient dans une semaine
        Calendar semaineProchaine = Calendar.getInstance();
        // Uses the real current weekday, because the test expects prochaineOccurence(null) to
        // start from now. An alert at 0:00 today has always passed, so the expected result is
        // today's midnight plus seven days.
        Alerte ceJour = seulement(0, 0, semaineProchaine.get(Calendar.DAY_OF_WEEK));
        semaineProchaine.set(Calendar.HOUR_OF_DAY, 0);
        semaineProchaine.set(Calendar.MINUTE, 0);
        semaineProchaine.set(Calendar.SECOND, 0);
        semaineProchaine.set(Calendar.MILLISECOND, 0);
        semaineProchaine.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(semaineProchaine.getTimeInMillis(), ceJour.prochaineOccurence(null).getTimeInMillis());

        planificateur.AjouterEvt(mercredi);
        // From Wednesday midnight, the newly added Wednesday alert at 7:15 comes before the daily
        // 8:00.
        o = planificateur.chercherOccurence(le(11, 0, 0));
        assertSame(mercredi, o.getAlerte());
        assertEquals(le(11, 7, 15).getTimeInMillis(), o.getDate().getTimeInMillis());
    }

    @Test
    public void unAOPDeplaceOuSupprimeUneOccurrence() throws Exception {
        Alerte a = ContexteAppli.alerte(seq, 8, 0, 0);
        AOP deplacee = new AOP();
        deplacee.setDateOccurence(le(11, 8, 0));
        deplacee.setDateModifiee(le(11, 9, 30));
        // The AOP is keyed by the millisecond time of the occurrence it replaces. This is how the
        // 8:00 occurrence on the 11th is found and moved to 9:30.
        a.getAOPs().put(le(11, 8, 0).getTimeInMillis(), deplacee);
        assertEquals(le(11, 9, 30).getTimeInMillis(), a.prochaineOccurence(le(11, 0, 0)).getTimeInMillis());

        // An inactive AOP drops the occurrence altogether, so neither 8:00 nor 9:30 on the 11th is
        // proposed; the next one is 8:00 on the 12th.
        deplacee.setActif(false);
        assertEquals(le(12, 8, 0).getTimeInMillis(), a.prochaineOccurence(le(11, 0, 0)).getTimeInMillis());
    }

    @Test
    public void lesSemainesPairesOuImpairesNeSontPlanifieesQueLaBonneSemaine() throws Exception {
        Calendar depart = le(10, 0, 0);
        // The week-number parity of the start day decides which alert may ring that week. The
        // assertions pair type 1 with odd weeks and type 2 with even weeks.
        int parite = depart.get(Calendar.WEEK_OF_YEAR) % 2;
        Alerte memeParite = ContexteAppli.alerte(seq, 8, 0, 0);
        memeParite.setTypeSemaine(parite == 1 ? 1 : 2);
        Alerte autreParite = ContexteAppli.alerte(seq, 8, 0, 0);
        autreParite.setTypeSemaine(parite == 1 ? 2 : 1);

        assertEquals(le(10, 8, 0).getTimeInMillis(), memeParite.prochaineOccurence(depart).getTimeInMillis());
        Calendar suivante = autreParite.prochaineOccurence(depart);
        // The other-parity alert lands in a week of different parity, while the day before it
        // still has the start parity. It is therefore the first day of the following week.
        assertNotEquals(parite, suivante.get(Calendar.WEEK_OF_YEAR) % 2);
        Calendar veille = (Calendar) suivante.clone();
        veille.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(parite, veille.get(Calendar.WEEK_OF_YEAR) % 2);
        autreParite.setTypeSemaine(3);
        // Type 3 yields no occurrence from this start.
        assertNull(autreParite.prochaineOccurence(depart));
    }

    @Test
    public void uneAlerteADateFixeNeSonneQuAvantCetteDate() throws Exception {
        Alerte a = ContexteAppli.alerte(seq, 8, 0, 0);
        // With this scheduler type, the occurrence is dateJourFixe itself (10:00 on the 12th), not
        // the 8:00 taken from debut. Once that date has passed, null is returned.
        a.setTypeOccurence("SimpleDateScheduler");
        a.setDateJourFixe(le(12, 10, 0));
        assertEquals(le(12, 10, 0).getTimeInMillis(), a.prochaineOccurence(le(10, 0, 0)).getTimeInMillis());
        assertNull(a.prochaineOccurence(le(13, 0, 0)));
    }

    @Test
    public void uneAlerteInactiveOuSansAucunJourNEstJamaisProposee() throws Exception {
        Alerte inactive = ContexteAppli.alerte(seq, 7, 0, 0);
        inactive.set_EstActif(false);
        Alerte sansJour = seulement(6, 0, Calendar.MONDAY);
        sansJour.set_EstActifLundi(false);
        Planificateur planificateur = new Planificateur(new ArrayList<>(Arrays.asList(inactive, sansJour)), true);
        // Neither the switched-off alert nor the alert with every day disabled gives an
        // occurrence. The planner then returns null, and an empty string for the next time.
        assertNull(planificateur.chercherOccurence(le(10, 0, 0)));
        assertEquals("", planificateur.prochainDateADeclanche());

        Alerte active = ContexteAppli.alerte(seq, 9, 45, 0);
        planificateur.AjouterEvt(active);
        assertSame(active, planificateur.chercherOccurence(le(10, 0, 0)).getAlerte());
        // The next time is shown as hours and minutes, zero-padded, so 9:45 reads "09:45".
        assertEquals("09:45", planificateur.prochainDateADeclanche());
    }
}
