/*
 * Drives the settings list of Home row by row through its visible labels and checks each toggle by
 * reading the default profile back from the database. A second test checks that a confirmed reset
 * removes the profile and leaves Home with only its info and settings cards.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.application.taf.wear.ActivitySyncWeb;
import com.application.taf.wear.Menu.MenuInfos;
import com.application.taf.wear.Menu.MenuParam;
import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.wear.launcher.Home;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ParametresTest extends MontreTest {

    private Profil enBase() {
        // Reloads every profile from the base rather than using the Application's copy, so each
        // assertion proves the change was saved.
        return Profil.getProfilParDefault(Profil.ChargerProfils(app.getBdd()));
    }

    @Test
    public void alertesSonMiseAJourEtFormat() {
        profil();
        Home home = home();
        choisir(home, "Brivazo");
        choisir(home, "Alertes actives");
        choisir(home, "Activé");
        assertFalse(enBase().isPlanningActif());
        assertFalse(enBase().isSonActive());
        // Row labels show the current state, so after each tap the next row to tap carries the
        // other state's text.
        choisir(home, "Alertes désactivées");
        assertTrue(enBase().isPlanningActif());
        choisir(home, "Désactivé");
        assertTrue(enBase().isSonActive());

        choisir(home, "Mettre à jour le planning");
        Intent synchro = demarree(ActivitySyncWeb.class);
        assertTrue(synchro.getBooleanExtra("SyncManuel", false));

        choisir(home, "Menu précédent");
        choisir(home, "Écran carré");
        assertTrue(app.isRound());
        choisir(home, "Écran rond");
        assertFalse(app.isRound());
    }

    @Test
    public void reinitialiser() {
        profil();
        Home home = home();
        choisir(home, "Brivazo");
        choisir(home, "Réinitialiser");
        AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(enBase());
        assertEquals(2L, (long) app.getMode());
        // Only two cards remain, the info one and the settings one.
        assertEquals(2, home.getSupportFragmentManager().getFragments().size());
        assertNotNull(carte(home, MenuInfos.class));
        assertNotNull(carte(home, MenuParam.class));
    }
}
