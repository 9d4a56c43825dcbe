/*
 * Walks both drawers in one test: the system info dialog and its hidden server field, setting a
 * new admin pattern, then the thanks page. tracer turns a cell count into touch events at cell
 * centers so the pattern view receives a real gesture. The order of steps matters, because the
 * server setting and the pattern are stored and then read back from preferences and the database
 * before the next section runs.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.application.taf.wear.commun.Metier.AppInfo;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuInfosTest {

    @Test
    public void infosSystemeServeurMotifEtRemerciements() {
        Fixture.profil("Léa");
        MyActivity a = Fixture.ecranPrincipal();

        // Tiroir utilisateur : informations système
        Fixture.choisir(a.findViewById(R.id.left_drawer_user), MyActivity.DRAWER_USER_SYSTEME_INFO);
        // The info dialog is found by its tag once choisir has idled the looper.
        View infos = ((DialogFragment) a.getFragmentManager().findFragmentByTag("INFO_SYSTEME")).getView();
        assertEquals("v2.6.0", Fixture.texte(infos, R.id.lbVersion));
        assertEquals("Léa", Fixture.texte(infos, R.id.lbProfil));
        // A newly created local profile shows a sync version of 0.
        assertEquals("0", Fixture.texte(infos, R.id.lbVersionSync));
        assertEquals("synchro.example", Fixture.texte(infos, R.id.txtServeur));

        // Dix appuis font paraître la saisie du serveur, le suivant l'enregistre
        View web = infos.findViewById(R.id.imageView25);
        // Nine taps leave the field hidden; the tenth reveals it, and the eleventh saves the typed
        // address to SiteSynchro and updates the label.
        for (int i = 0; i < 9; i++) web.performClick();
        assertEquals(View.GONE, infos.findViewById(R.id.etxtServer).getVisibility());
        web.performClick();
        ((EditText) infos.findViewById(R.id.etxtServer)).setText("127.0.0.1:8443");
        web.performClick();
        assertEquals("127.0.0.1:8443", Fixture.app().getSharedPreferences("MyPref", 0).getString("SiteSynchro", null));
        assertEquals("127.0.0.1:8443", Fixture.texte(infos, R.id.txtServeur));

        // Tiroir administrateur : nouveau motif, tracé deux fois
        Fixture.choisir(a.findViewById(R.id.left_drawer), MyActivity.DRAWER_CHANGEMENT_MOT_DE_PASSE_ADMIN);
        View saisie = ((DialogFragment) a.getFragmentManager().findFragmentByTag("LOCK_PATTERN_SET")).getView();
        PatternView motif = saisie.findViewById(R.id.pl_pattern);
        // Three cells are below the four-cell minimum, so the error text with 4 filled in is
        // expected.
        tracer(motif, 3);
        assertEquals(a.getString(R.string.pl_pattern_too_short, 4), Fixture.texte(saisie, R.id.pl_message_text));
        // Lets the one-second delay pass before the next drawing starts.
        Fixture.attendre();
        // The same four cells are drawn twice, once to enter the pattern and once to confirm it.
        tracer(motif, 4);
        tracer(motif, 4);
        Fixture.idle();
        List<PatternView.Cell> cellules = Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1), PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2));
        // A new AppInfo reads the database, so the check covers the stored hash rather than a
        // cached value.
        assertArrayEquals(PatternUtils.hashPattern(cellules, 3), new AppInfo(Fixture.app().getBdd()).getMotDePasseAdmin());

        // Page des remerciements
        Fixture.choisir(a.findViewById(R.id.left_drawer), MyActivity.DRAWER_INFORMATIONS);
        Fragment merci = a.getFragmentManager().findFragmentByTag("INFO");
        assertEquals("Version 2.6.0", Fixture.texte(merci.getView(), R.id.txtVersion));
        // Opening the thanks page also switches the application into INFORMATION mode.
        assertEquals(MobileApplicationContext.eMode.INFORMATION, Fixture.app().getMode());
    }

    /** Glisse le doigt par les n premières cases de (0,0) (0,1) (0,2) (1,2). */
    private static void tracer(PatternView v, int n) {
        // Cell size is the content size divided by 3; with a 300-pixel width and no padding, w is
        // 100 and cell (0, 2) is touched at x = 250.
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        int[][] cases = {{0, 0}, {0, 1}, {0, 2}, {1, 2}};
        for (int i = 0; i < n; i++) {
            float x = v.getPaddingLeft() + (cases[i][1] + 0.5f) * w, y = v.getPaddingTop() + (cases[i][0] + 0.5f) * h;
            // The first point is a DOWN, later ones MOVE, 50 ms apart; an UP at the last point
            // ends the gesture.
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == n - 1) v.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}
