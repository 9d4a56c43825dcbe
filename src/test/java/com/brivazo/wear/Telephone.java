/*
 * Helpers the phone-side tests share, built on Robolectric's main looper. profil and sequence
 * write data through the same persistence calls the wizards use, then call Charger so the
 * in-memory state matches the database. motifAdmin stores the hash of MOTIF as the admin password,
 * and administrer later draws the same cells, so motifAdmin must run first for that drawing to be
 * accepted. demarrer starts MyActivity, and dessiner replays a finger stroke over the pattern
 * grid.
 */
package com.brivazo.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** What the tests share: the phone app started behind the licence check, with its data. */
final class Telephone {
    /**
     * Cells are numbered row by row on a 3×3 grid: 0, 1, 2 is the top row, and 5 is the middle
     * row's right cell.
     */
    static final int[] MOTIF = {0, 1, 2, 5};

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Advances the looper's clock by ms and runs whatever falls due in that time.
     */
    static void attendre(int ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    /** A profile built as the profile wizard builds it, saved, then the data reloaded as at start. */
    static Profil profil(String nom, boolean parDefaut) {
        MobileApplicationContext app = MobileApplicationContext.getInstance();
        Profil p = new Profil(-1, nom, parDefaut, true, true, true, null, null, null, null, null, null, null, null, null, null, false, true, false, false, null, true, null, null, null, null, null, null, 0, UUID.randomUUID().toString(), true, Profil.paramDefaultH24, Color.BLUE, "");
        // The params are read from the main database under the profile's ID before the profile is
        // saved to the parameter database.
        p.setMesParams(new Params().Charger(app.getBdd(), p.getID()));
        Profil.Enregistrer(app.getBddParam(), p);
        app.Charger();
        return p;
    }

    /** A sequence of one step, planned every day at 10:00, as the sequence wizard stores them. */
    static Sequence sequence(Profil p, String titre) {
        MobileApplicationContext app = MobileApplicationContext.getInstance();
        Sequence s = new Sequence(-1, titre, "", null, null, null, null, null, 0, UUID.randomUUID().toString(), null, 1, null, 0);
        Sequence.Enregistrer(app.getBddParam(), p, s);
        // The step is created after the sequence is saved and refers to it by its code and GUID.
        app.getBddParam().PictoCreer(s.get_Code(), "Prendre la brosse", "", "", 30, 0, s.Guid(), UUID.randomUUID().toString());
        // Only hour and minute are set, so the seconds and milliseconds of the current time
        // remain.
        Calendar dix = Calendar.getInstance();
        dix.set(Calendar.HOUR_OF_DAY, 10);
        dix.set(Calendar.MINUTE, 0);
        Alerte a = new Alerte(null, dix, true, true, true, true, true, true, true, titre, true, false, 5, 0, UUID.randomUUID().toString(), "WeekScheduler", dix, 0, true, 0);
        a.setSequence(s);
        Alerte.Enregistrer(app.getBddParam(), a, p);
        app.Charger();
        return s;
    }

    static List<PatternView.Cell> cellules(int... motif) {
        List<PatternView.Cell> l = new ArrayList<>();
        // Index to (row, column): 5 gives row 5/3 = 1 and column 5%3 = 2.
        for (int i : motif) l.add(PatternView.Cell.of(i / 3, i % 3));
        return l;
    }

    static void motifAdmin() {
        MobileApplicationContext.getInstance().getAppInfo().setMotDePasseAdmin(PatternUtils.hashPattern(cellules(MOTIF), 3));
    }

    static MyActivity demarrer() {
        // Picasso's provider is set up by hand under the app's authority, before the activity
        // loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.brivazo.demo.com.squareup.picasso");
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        idle();
        return a;
    }

    /** Enters the admin mode as the user does: the settings button, then the admin pattern. */
    static void administrer(MyActivity act) {
        act.cmdSetting.performClick();
        idle();
        // The confirmation dialog is found by its fragment tag once idle has let the click add it.
        dessiner(((DialogFragment) act.getFragmentManager().findFragmentByTag("LOCK_PATTERN_CONFIRM")).getView().findViewById(R.id.pl_pattern), MOTIF);
    }

    /** Draws the cells on the pattern grid with the finger. */
    static void dessiner(View grille, int... motif) {
        // Each touch lands at a cell's centre: on a 300×300 grid, cell 5 is at x = (2 + .5) × 100
        // = 250 and y = (1 + .5) × 100 = 150.
        float cw = grille.getWidth() / 3f, ch = grille.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < motif.length; k++) {
            // The first cell gets DOWN and the rest get MOVE, each one millisecond apart, then UP
            // is sent on the last cell.
            int action = k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grille.dispatchTouchEvent(MotionEvent.obtain(t, t + k, action, (motif[k] % 3 + .5f) * cw, (motif[k] / 3 + .5f) * ch, 0));
        }
        int last = motif[motif.length - 1];
        grille.dispatchTouchEvent(MotionEvent.obtain(t, t + motif.length, MotionEvent.ACTION_UP, (last % 3 + .5f) * cw, (last / 3 + .5f) * ch, 0));
        // Idling lets the pattern view's result be handled before the caller checks it.
        idle();
    }
}
