/*
 * Builds shared test state on the Robolectric application: profil saves a default profile and
 * reloads the application so profilParDefault returns it, sequence stores a sequence under that
 * default profile, and ecranPrincipal starts the main activity. The main looper is paused, so each
 * UI step must be followed by idle or attendre before its effects can be read. profil has to run
 * before sequence, because sequence attaches to whatever profilParDefault returns at that moment.
 * choisir and texte click and read views by id.
 */
package com.brivazo.wear;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivazo.wear.drawer.DrawerItem;

import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.wear.activities.MyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Données de départ des tests : un profil par défaut enregistré, puis l'écran principal derrière la licence. */
final class Fixture {
    static MobileApplicationContext app() {
        // The cast fails with ClassCastException if the running application is not a
        // MobileApplicationContext.
        return (MobileApplicationContext) RuntimeEnvironment.getApplication();
    }

    static Profil profil(String nom) {
        // The random GUID keeps profiles from repeated calls distinct even when the names are
        // equal.
        Profil p = new Profil(-1, nom, true, true, true, true, null, null, null, null, null, null, null, null, null, null,
                false, true, false, false, null, true, null, null, null, null, null, null, 0, UUID.randomUUID().toString(),
                true, Profil.paramDefaultH24, Color.BLUE, "");
        p.setMesParams(new Params().Charger(app().getBdd(), p.getID()));
        Profil.Enregistrer(app().getBdd(), p);
        // Reloading after the save refreshes the application's cached profiles, so the caller gets
        // what the application now treats as default rather than the local p.
        app().Charger();
        return app().profilParDefault();
    }

    static Sequence sequence(String titre, String image) {
        Sequence s = new Sequence(-1, titre, "", "", image, "", "", null, 0, UUID.randomUUID().toString(), null, 1, "", 0);
        Sequence.Enregistrer(app().getBdd(), app().profilParDefault(), s);
        return s;
    }

    static MyActivity ecranPrincipal() {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        // Runs only tasks already due on the paused main looper; delayed tasks stay queued until
        // attendre advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Laisse passer le délai anti double-clic des boutons. */
    static void attendre() {
        // Moves the paused clock forward one second, so every task posted with a delay inside that
        // window runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    static void choisir(ListView tiroir, int idElement) {
        // Matches on the DrawerItem id rather than the row index, and clicks with a row view built
        // by the adapter so the list's click listener gets a real view.
        for (int i = 0; i < tiroir.getAdapter().getCount(); i++) {
            if (((DrawerItem) tiroir.getAdapter().getItem(i)).getId() == idElement) {
                tiroir.performItemClick(tiroir.getAdapter().getView(i, null, tiroir), i, i);
                Fixture.idle();
                return;
            }
        }
        // An id that no drawer row carries fails the test, with the id as the message.
        throw new AssertionError(idElement);
    }

    static String texte(View racine, int id) {
        return ((TextView) racine.findViewById(id)).getText().toString();
    }
}
