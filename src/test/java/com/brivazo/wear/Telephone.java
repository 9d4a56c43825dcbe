package com.brivazo.wear;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.wear.activities.MyActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** What the tests share: the phone app started behind the licence check, with its data. */
final class Telephone {
    static final int[] MOTIF = {0, 1, 2, 5};

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void attendre(int ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    /** A profile saved as the first run's wizard saves it, then the data reloaded as at start. */
    static Profil profil(String nom, boolean parDefaut) {
        MobileApplicationContext app = MobileApplicationContext.getInstance();
        Profil p = new Profil(-1, nom, parDefaut, true, true, true, null, null, null, null, null, null, null, null, null, null, false, true, false, false, null, true, null, null, null, null, null, null, 0, java.util.UUID.randomUUID().toString(), true, Profil.paramDefaultH24, Color.BLUE, "");
        p.setMesParams(new Params().Charger(app.getBdd(), p.getID()));
        Profil.Enregistrer(app.getBddParam(), p);
        app.Charger();
        return p;
    }

    static List<PatternView.Cell> cellules(int... motif) {
        List<PatternView.Cell> l = new ArrayList<>();
        for (int i : motif) l.add(PatternView.Cell.of(i / 3, i % 3));
        return l;
    }

    static void motifAdmin() {
        MobileApplicationContext.getInstance().getAppInfo().setMotDePasseAdmin(PatternUtils.hashPattern(cellules(MOTIF), 3));
    }

    static MyActivity demarrer() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.brivazo.demo.com.squareup.picasso");
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        idle();
        return a;
    }

    /** Draws the cells on the pattern grid with the finger. */
    static void dessiner(View grille, int... motif) {
        float cw = grille.getWidth() / 3f, ch = grille.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < motif.length; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grille.dispatchTouchEvent(MotionEvent.obtain(t, t + k, action, (motif[k] % 3 + .5f) * cw, (motif[k] / 3 + .5f) * ch, 0));
        }
        int last = motif[motif.length - 1];
        grille.dispatchTouchEvent(MotionEvent.obtain(t, t + motif.length, MotionEvent.ACTION_UP, (last % 3 + .5f) * cw, (last / 3 + .5f) * ch, 0));
        idle();
    }
}
