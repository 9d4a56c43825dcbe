/*
 * Walks the watch's administration flow through the Home launcher, using the helpers of
 * MontreTest. The info card shows the profile and its version, and the settings card records a new
 * admin pattern drawn twice. The info card's button then asks for that pattern before unlocking
 * the system menus. From there the HOME chooser opens with FakeHome left disabled, and going back
 * to user mode locks the menus again. Each step runs on the same Home, so it starts in the state
 * the previous step left.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.taf.wear.Menu.MenuInfos;
import com.application.taf.wear.Menu.MenuRevenirMontre;
import com.application.taf.wear.MyLockPatternActivity;
import com.application.taf.wear.R;
import com.application.taf.wear.commun.Metier.AppInfo;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.wear.Pattern.SetPatternActivity;
import com.brivazo.wear.launcher.FakeHome;
import com.brivazo.wear.launcher.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class AdministrationTest extends MontreTest {

    @Test
    public void motifDeverrouillageLanceurEtRetourUtilisateur() {
        // The profile set up here is the one whose name the info card must show.
        profil();
        Home home = home();
        View infos = carte(home, MenuInfos.class).getView();
        assertEquals("Léa", ((TextView) infos.findViewById(R.id.lbProfil)).getText().toString());
        assertEquals(app.profilParDefault().getVersion().toString(), ((TextView) infos.findViewById(R.id.lbVersionSync)).getText().toString());

        // the admin pattern is changed from the settings card: drawn, then drawn again
        choisir(home, "Brivazo");
        // Round is on only while the card choice starts the activity; the non-zero top padding
        // checked below shows the round layout was chosen then, even though the activity is built
        // after round is reset.
        app.setRound(true); // on a round screen, the round layout (the same views, inset)
        choisir(home, "Modifier le schéma");
        app.setRound(false);
        SetPatternActivity nouveauMotif = Robolectric.buildActivity(SetPatternActivity.class, demarree(SetPatternActivity.class)).setup().get();
        assertNotEquals(0, ((ViewGroup) nouveauMotif.findViewById(android.R.id.content)).getChildAt(0).getPaddingTop());
        // The pattern must be drawn and confirmed twice before it is stored.
        for (int fois = 0; fois < 2; fois++) {
            dessiner(nouveauMotif.findViewById(R.id.pl_pattern), 0, 1, 2, 5);
            nouveauMotif.findViewById(R.id.pl_right_button).performClick();
        }
        // On a 3-wide grid, cell index i is (i / 3, i % 3): 0, 1, 2, 5 give (0,0), (0,1), (0,2),
        // (1,2), hashed with size 3 and compared with the stored admin pattern.
        assertArrayEquals(PatternUtils.hashPattern(Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1),
                PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2)), 3), new AppInfo(app.getBdd()).getMotDePasseAdmin());

        // the info card's button asks for that pattern before opening the system menus
        infos.findViewById(R.id.cmdChoixAppli).performClick();
        ShadowActivity.IntentForResult demande = shadowOf(home).getNextStartedActivityForResult();
        MyLockPatternActivity verrou = Robolectric.buildActivity(MyLockPatternActivity.class, demande.intent).setup().get();
        // The extra cell 8 makes the pattern wrong, so the lock screen stays open.
        dessiner(verrou.findViewById(R.id.pl_pattern), 0, 1, 2, 5, 8);
        assertFalse(verrou.isFinishing());
        dessiner(verrou.findViewById(R.id.pl_pattern), 0, 1, 2, 5);
        assertTrue(verrou.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verrou).getResultCode());
        // The lock screen's result is handed back to Home by hand, then the looper is run.
        shadowOf(home).receiveResult(demande.intent, Activity.RESULT_OK, null);
        idle();
        // A correct pattern unlocks the system menus and adds the card for returning to the watch.
        assertTrue(app.getSystemeMenu());
        assertNotNull(carte(home, MenuRevenirMontre.class));

        // launcher choice: FakeHome enabled just for the system's HOME chooser
        choisir(home, "Menu précédent");
        choisir(home, "Administration");
        choisir(home, "Écran d'accueil");
        Intent choix = shadowOf(app).getNextStartedActivity();
        assertTrue(choix.hasCategory(Intent.CATEGORY_HOME));
        // FakeHome is disabled again once the chooser has been launched.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, FakeHome.class)));

        // back to the user: the system menus are locked again
        choisir(home, "Menu précédent");
        choisir(home, "Retour au mode utilisateur");
        assertFalse(app.getSystemeMenu());
        // User mode locks the menus and removes that card again.
        assertNull(carte(home, MenuRevenirMontre.class));
    }
}
