/*
 * Drives the lock-pattern dialogs with synthetic touches on their real 3x3 grid. montrer shows a
 * fragment and flushes pending work. dessiner turns a list of cell numbers into one touch gesture
 * and flushes again. Each dialog subclass registers itself as its own listener and records what it
 * receives. The tests check the prompt text, the grid display mode, the recorded callbacks and
 * whether the dialog is still attached.
 */
package com.brivazo.common.lockPattern;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.application.taf.wear.commun.R;
import com.brivazo.common.ContexteAppli;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Les motifs sont dessinés au doigt sur la vraie grille 3x3 : cases numérotées de 0 à 8, ligne par ligne. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class PatternDialogsTest {
    private Activity activite;

    @Before
    public void setUp() {
        activite = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void montrer(BasePatternDialogFragment f) {
        f.show(activite.getFragmentManager(), "motif");
        activite.getFragmentManager().executePendingTransactions();
        // Executing pending transactions and idling the looper ensures the view is laid out and
        // sized before touches arrive.
        shadowOf(getMainLooper()).idle();
    }

    private void dessiner(BasePatternDialogFragment f, int... cases) {
        PatternView v = f.mPatternView;
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cases.length; i++) {
            // Cell n sits in column n % 3 and row n / 3; the touch goes to its centre. For
            // example, cell 5 gives x = 2.5 * width / 3 and y = 1.5 * height / 3.
            x = (cases[i] % 3 + 0.5f) * v.getWidth() / 3;
            y = (cases[i] / 3 + 0.5f) * v.getHeight() / 3;
            // The first cell starts the gesture with DOWN and the rest extend it with MOVE, all
            // sharing one timestamp.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // UP at the last cell's position ends the gesture and submits the pattern.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        activite.getFragmentManager().executePendingTransactions();
        shadowOf(getMainLooper()).idle();
    }

    /** Les cases d'un motif (les cellules de la grille ne se comparent pas entre elles). */
    static List<Integer> cases(List<PatternView.Cell> motif) {
        List<Integer> l = new ArrayList<>();
        // Inverts the numbering used by dessiner, so that recorded patterns compare as plain
        // integer lists.
        for (PatternView.Cell c : motif) l.add(c.getRow() * 3 + c.getColumn());
        return l;
    }

    public static class Enregistrement extends SetPatternFragment implements SetPatternFragment.SetPatternDialogListener {
        /**
         * The instance initialiser registers the fragment as its own listener before it is shown.
         */
        final List<List<Integer>> enregistres = new ArrayList<>(), confirmes = new ArrayList<>();
        { setOnDialogResultListener(this); }
        @Override
        protected void onSetPattern(List<PatternView.Cell> pattern) { enregistres.add(cases(pattern)); }
        public void onConfirmed(List<PatternView.Cell> pattern) { confirmes.add(cases(pattern)); }
        public void onCancel() { }
    }

    public static class Deverrouillage extends ConfirmPatternFragment implements ConfirmPatternFragment.ConfirmDialogListener {
        final List<String> evenements = new ArrayList<>();
        { setOnDialogResultListener(this); }
        @Override
        protected boolean isPatternCorrect(List<PatternView.Cell> pattern) { return cases(pattern).equals(Arrays.asList(6, 7, 8, 5)); }
        public void onConfirmed() { evenements.add("ok"); }
        public void onCancel() { evenements.add("annule"); }
        public void onForgotPassword() { evenements.add("oubli"); }
        public void onWrongPattern() { evenements.add("faux"); }
    }

    private String message(BasePatternDialogFragment f) {
        return f.mMessageText.getText().toString();
    }

    @Test
    public void unMotifDessineDeuxFoisEstEnregistreEtTransmisPuisLeDialogueSeFerme() {
        Enregistrement f = new Enregistrement();
        montrer(f);
        dessiner(f, 0, 1, 2, 5);
        // The first drawing only prompts for confirmation; nothing reaches the listener yet.
        assertEquals(activite.getString(R.string.pl_confirm_pattern), message(f));
        assertTrue(f.confirmes.isEmpty());
        dessiner(f, 0, 1, 2, 5);
        assertEquals(Arrays.asList(Arrays.asList(0, 1, 2, 5)), f.enregistres);
        assertEquals(f.enregistres, f.confirmes);
        // Matching confirmation reports the pattern to both onSetPattern and onConfirmed once,
        // then dismisses the dialog.
        assertFalse(f.isAdded());
    }

    @Test
    public void unMotifTropCourtOuUneConfirmationDifferenteSontRefuses() {
        Enregistrement f = new Enregistrement();
        montrer(f);
        dessiner(f, 0, 1, 2);
        // Three cells fall below the minimum of 4 given to the message, and the grid shows the
        // pattern as wrong.
        assertEquals(activite.getString(R.string.pl_pattern_too_short, 4), message(f));
        assertEquals(PatternView.DisplayMode.Wrong, f.mPatternView.getDisplayMode());
        // Within two seconds of looper time, the wrong display reverts to the normal one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PatternView.DisplayMode.Correct, f.mPatternView.getDisplayMode());

        dessiner(f, 3, 4, 5, 8);
        assertEquals(activite.getString(R.string.pl_confirm_pattern), message(f));
        // A confirmation different from the first drawing is refused, and the dialog stays open.
        dessiner(f, 0, 1, 2, 5);
        assertEquals(activite.getString(R.string.pl_wrong_pattern), message(f));
        assertTrue(f.confirmes.isEmpty() && f.isAdded());
        // Repeating the first pattern still succeeds, so the original drawing is kept after a
        // mismatch.
        dessiner(f, 3, 4, 5, 8);
        assertEquals(Arrays.asList(Arrays.asList(3, 4, 5, 8)), f.confirmes);
    }

    @Test
    public void leBonMotifDeverrouilleEtUnMauvaisEstSignale() {
        Deverrouillage f = new Deverrouillage();
        montrer(f);
        // Differs from the correct pattern only in the last cell; the failure is reported and
        // counted once.
        dessiner(f, 6, 7, 8, 4);
        assertEquals(Arrays.asList("faux"), f.evenements);
        assertEquals(activite.getString(R.string.pl_wrong_pattern), message(f));
        assertEquals(1, f.mNumFailedAttempts);
        assertTrue(f.isAdded());
        dessiner(f, 6, 7, 8, 5);
        assertEquals(Arrays.asList("faux", "ok"), f.evenements);
        // The correct pattern reports success and closes the dialog.
        assertFalse(f.isAdded());
    }
}
