/*
 * Tests linking the first profile to a server account through the setup wizard. lier selects the
 * web profile option, fills in login and password and presses Next without idling afterwards, so
 * each test polls with attendre for the outcome. A correct password must store the profile,
 * sequence, step and alert rows in SQLite and the image files in the media folder; a wrong one
 * must show the server's message and create no profile row.
 */
package com.brivazo.wear;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.application.taf.wear.commun.Metier.Singleton;
import com.brivazo.demo.R;
import com.brivazo.server.SyncServer;
import com.brivazo.wear.activities.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LienProfilWebTest extends AvecServeur {

    /** Assistant du premier profil : choix « profil du web » (masqué dans la démo), compte saisi, Suivant. */
    private void lier(String login, String mdp) {
        MyActivity activite = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Idling after start lets the wizard's first page be laid out before its radio button is
        // clicked.
        shadowOf(getMainLooper()).idle();
        activite.findViewById(R.id.rbRecuperationProfil).performClick();
        activite.findViewById(R.id.cmdSuivant).performClick();
        // The account page only exists once the first Next click's work has run.
        shadowOf(getMainLooper()).idle();
        ((EditText) activite.findViewById(R.id.txtCompte)).setText(login);
        ((EditText) activite.findViewById(R.id.txtMDP)).setText(mdp);
        activite.findViewById(R.id.cmdSuivant).performClick();
    }

    @Test
    public void leProfilDuServeurArriveDansSqliteEtLeDossierDesMedias() throws Exception {
        SyncServer.Profil web = compteLea();
        lier("lea", "secret");
        // Success needs both the admin edit mode and the token taken under this device's id.
        attendre(() -> app.getMode() == MobileApplicationContext.eMode.ACCUEIL_MODIF && "telephone-1".equals(web.jeton));
        // The profile id is turned into a string for binding; the row must also carry version 4
        // and the default flag, otherwise the query returns null and the assert fails.
        assertEquals("Léa", sql("SELECT UTL_NOM FROM UTILISATEUR WHERE UTL_IDSYNC = ? AND UTL_GUID = ? AND UTL_VER = 4 AND UTL_DEFAULT = 1",
                "" + web.id, web.guid));
        assertEquals("Se brosser les dents", sql("SELECT EVT_TITRE FROM EVTTYPE WHERE EVT_GUID = 'seq-dents'"));
        assertEquals("Prendre la brosse", sql("SELECT EVS_TXT FROM EVTSEQ WHERE EVS_GUID = 'eta-brosse'"));
        assertEquals("Les dents !", sql("SELECT EVE_MESSAGE FROM EVENEMENT WHERE EVE_GUID = 'alt-dents'"));
        assertEquals("01/01/2020 07:30", sql("SELECT UTL_MATINDEBUT FROM UTILISATEUR"));
        // Only the file sizes are checked, three and two bytes, not their contents.
        assertEquals(3, new File(Singleton.GetApplicationPathSvg(), "dents.png").length());
        assertEquals(2, new File(Singleton.GetApplicationPathSvg(), "brosse.png").length());
    }

    @Test
    public void unMauvaisMotDePasseMontreLeMessageDuServeur() throws Exception {
        compteLea();
        lier("lea", "faux");
        attendre(() -> ShadowToast.showedToast("Identifiant ou mot de passe incorrect"));
        // Null means the UTILISATEUR table has no row at all after the refused login.
        assertNull(sql("SELECT UTL_ID FROM UTILISATEUR"));
        assertFalse(SyncServer.requetes.contains("GetData.php"));
    }
}
