/*
 * Tests MyActivity with helpers from Telephone: user mode, admin mode through the pattern, locking
 * by timeout and by button; that recreating the activity leaves the application's listener lists
 * the same size; and switching and deleting profiles from the admin drawer, where the last profile
 * cannot be deleted. profils renders the UTILISATEUR table as names in id order, marking the
 * default one with a star.
 */
package com.brivazo.wear;

import static com.brivazo.wear.Telephone.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.drawer.DrawerItem;
import com.brivazo.wear.fragments.Accueil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    /**
     * Reads a drawer row's label through the adapter, without building its view.
     */
    private static String libelle(ListView l, int i) { return ((DrawerItem) l.getAdapter().getItem(i)).getLabel(); }

    @Test
    public void modeUtilisateurPuisAdministrateurParLeMotifPuisVerrouillage() {
        profil("Léa", true);
        motifAdmin();
        MyActivity act = demarrer();
        MobileApplicationContext app = MobileApplicationContext.getInstance();
        assertTrue(act.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Accueil);
        assertEquals(MobileApplicationContext.eMode.ACCUEL, app.getMode());
        assertEquals(View.VISIBLE, act.rlUtilisateur.getVisibility());
        ListView user = act.findViewById(R.id.left_drawer_user);
        // The user drawer has exactly three entries, the first being the settings entry.
        assertEquals(3, user.getAdapter().getCount());
        assertEquals(act.getString(R.string.Parametrer), libelle(user, 0));

        act.cmdSetting.performClick(); idle();
        DialogFragment motif = (DialogFragment) act.getFragmentManager().findFragmentByTag("LOCK_PATTERN_CONFIRM");
        View grille = motif.getView().findViewById(R.id.pl_pattern);
        // A wrong pattern keeps user mode and leaves the confirm dialog open for another try.
        dessiner(grille, 0, 3, 6, 7);
        assertEquals(MobileApplicationContext.eMode.ACCUEL, app.getMode());
        assertTrue(motif.isAdded());
        // The right pattern switches to admin edit mode and removes the dialog.
        dessiner(grille, MOTIF);
        assertEquals(MobileApplicationContext.eMode.ACCUEIL_MODIF, app.getMode());
        assertEquals(View.VISIBLE, act.rlAdministrateur.getVisibility());
        assertNull(act.getFragmentManager().findFragmentByTag("LOCK_PATTERN_CONFIRM"));

        ListView admin = act.findViewById(R.id.left_drawer);
        assertEquals(act.getString(R.string.ChangerMotDePasse), libelle(admin, 1));
        // Position 0 of the admin drawer is the backup entry, which in the demo only shows a
        // toast.
        admin.performItemClick(null, 0, 0); idle();
        assertEquals(act.getString(R.string.DemoAccesSauvegarde), ShadowToast.getTextOfLatestToast());

        // Left alone for 5 minutes, the admin session locks itself.
        attendre((int) MyActivity.DISCONNECT_TIMEOUT);
        // The wait takes DISCONNECT_TIMEOUT as an int before checking that the mode went back to
        // user.
        assertEquals(MobileApplicationContext.eMode.ACCUEL, app.getMode());
        assertEquals(View.VISIBLE, act.rlUtilisateur.getVisibility());

        administrer(act);
        assertEquals(MobileApplicationContext.eMode.ACCUEIL_MODIF, app.getMode());
        act.cmdVerrouiller.performClick(); idle();
        assertEquals(MobileApplicationContext.eMode.ACCUEL, app.getMode());
        assertEquals(View.VISIBLE, act.rlUtilisateur.getVisibility());
        assertEquals(View.GONE, act.rlAdministrateur.getVisibility());
    }

    @Test
    public void uneActiviteRecreeeNeLaissePasSesEcouteursNiCeuxDeSesPages() {
        profil("Léa", true);
        MyActivity act = demarrer();
        MobileApplicationContext app = MobileApplicationContext.getInstance();
        // The five listener lists are private fields of the application, read by reflection.
        String[] listes = {"listeners", "applicationModeChangedListeners", "updateListeners", "DemandeSablierListeners", "DemandeRafraichissementAccueilListeners"};
        int[] avant = new int[listes.length];
        for (int i = 0; i < listes.length; i++) avant[i] = ((List<?>) ReflectionHelpers.getField(app, listes[i])).size();
        // Each size must match before and after recreate, so the destroyed activity and its pages
        // must remove what they registered; a list with 4 entries must still have 4, not 8.
        act.recreate();
        idle();
        for (int i = 0; i < listes.length; i++)
            assertEquals(listes[i], avant[i], ((List<?>) ReflectionHelpers.getField(app, listes[i])).size());
    }

    private static String profils() {
        StringBuilder sb = new StringBuilder();
        // Rows come out in id order, so the string is stable, for example "A B*" when the second
        // profile is default.
        try (Cursor c = MobileApplicationContext.getInstance().getBddParam().getReadableDatabase().rawQuery(
                "SELECT UTL_NOM, UTL_DEFAULT FROM UTILISATEUR ORDER BY UTL_ID", null)) {
            while (c.moveToNext()) sb.append(c.getString(0)).append(c.getInt(1) == 1 ? "* " : " ");
        }
        // Trimming drops the space left after the last name.
        return sb.toString().trim();
    }

    @Test
    public void changerDeProfilParLeTiroirPuisLeSupprimerMaisPasLeDernier() {
        profil("Léa", true);
        profil("Tom", false);
        motifAdmin();
        MyActivity act = demarrer();
        administrer(act);
        ((CheckBox) act.findViewById(R.id.chk_choix_profil)).performClick(); idle();
        // After the profile checkbox, the admin drawer lists profiles, and row 1 is the second one
        // created.
        ListView tiroir = act.findViewById(R.id.left_drawer);
        assertEquals("Tom", libelle(tiroir, 1));
        // Picking it makes it the default, updating both the table flag and the header text.
        tiroir.performItemClick(null, 1, 0); idle();
        assertEquals("Léa Tom*", profils());
        assertEquals("Tom", ((TextView) act.findViewById(R.id.txtProfil)).getText().toString());
        assertEquals("Tom", MobileApplicationContext.getInstance().profilParDefault().getNom());

        // Deleting asks for confirmation, then removes the current default and makes the remaining
        // profile default.
        act.cmdSupprimer.performClick(); idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        assertEquals("Léa*", profils());
        assertEquals("Léa", MobileApplicationContext.getInstance().profilParDefault().getNom());

        // With one profile left, delete shows a toast instead of a dialog and the table stays the
        // same.
        act.cmdSupprimer.performClick(); idle();
        assertEquals(act.getString(R.string.profilNonSupprimable), ShadowToast.getTextOfLatestToast());
        assertEquals("Léa*", profils());
    }
}
