/*
 * With no profile stored, MyActivity opens the creation wizard, and the test fills it in by
 * clicking Suivant step by step. It then checks that the home screen shows in ACCUEIL_MODIF mode
 * and that exactly one user row holds the entered values. Finally it answers the home screen's
 * pattern prompt and checks the stored admin hash.
 */
package com.brivazo.wear;

import static com.brivazo.wear.Telephone.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Switch;

import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.Accueil;
import com.brivazo.wear.fragments.StepperProfil.CreationProfil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CreationProfilTest {
    @Test
    public void sansProfilLAssistantCreeLeProfilParDefautPuisLeMotifAdmin() {
        MyActivity act = demarrer();
        assertTrue(act.getFragmentManager().findFragmentById(R.id.content_frame) instanceof CreationProfil);
        // The first step is passed without any input.
        act.findViewById(R.id.cmdSuivant).performClick(); idle();
        ((EditText) act.findViewById(R.id.txtNom)).setText("Léa");
        ((Switch) act.findViewById(R.id.swSon)).setChecked(false);
        act.findViewById(R.id.cmdSuivant).performClick(); idle();
        ((Switch) act.findViewById(R.id.swRappel)).setChecked(true);
        act.findViewById(R.id.cmdSuivant).performClick(); idle();
        ((EditText) act.findViewById(R.id.txtCourrielAlert1)).setText("aide@exemple.fr");
        act.findViewById(R.id.cmdSuivant).performClick(); idle();
        // The last two steps are passed without any input.
        act.findViewById(R.id.cmdSuivant).performClick(); idle();

        assertTrue(act.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Accueil);
        assertEquals(MobileApplicationContext.eMode.ACCUEIL_MODIF, MobileApplicationContext.getInstance().getMode());
        // The subquery joins the two codes as CODE=VALUE pairs in no fixed order, which is why the
        // check uses contains and not equality.
        try (Cursor c = MobileApplicationContext.getInstance().getBddParam().getReadableDatabase().rawQuery(
                "SELECT UTL_NOM, UTL_DEFAULT, UTL_ALTCOURRIEL1, (SELECT group_concat(PRD_CODE || '=' || PRD_VALEUR) FROM utilparam p"
                        + " WHERE p.UTL_ID = u.UTL_ID AND PRD_CODE IN ('SONACTIF', 'RAPPELALERTE')) FROM UTILISATEUR u", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Léa", c.getString(0));
            // The profile created by the wizard is flagged as the default one.
            assertEquals(1, c.getInt(1));
            assertEquals("aide@exemple.fr", c.getString(2));
            assertTrue(c.getString(3), c.getString(3).contains("SONACTIF=0") && c.getString(3).contains("RAPPELALERTE=1"));
        }

        // No admin pattern yet: the home page asks for one.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        DialogFragment motif = (DialogFragment) act.getFragmentManager().findFragmentByTag("LOCK_PATTERN_SET");
        // The same pattern is drawn twice in the dialog before the stored value is checked.
        dessiner(motif.getView().findViewById(R.id.pl_pattern), MOTIF);
        dessiner(motif.getView().findViewById(R.id.pl_pattern), MOTIF);
        // The stored admin password must equal the pattern's hash for a 3 by 3 grid.
        assertTrue(Arrays.equals(PatternUtils.hashPattern(cellules(MOTIF), 3), MobileApplicationContext.getInstance().getAppInfo().getMotDePasseAdmin()));
    }
}
