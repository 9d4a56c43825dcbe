package com.brivazo.watch;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.application.taf.wear.ContextApplicationWear;
import com.application.taf.wear.Menu.MenuParam;
import com.application.taf.wear.R;
import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.synchronization.web.AlarmWebSynchronizationManager;
import com.brivazo.common.systeme.SystemAlarmManager;
import com.brivazo.wear.launcher.Home;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * The watch app as its manifest starts it, plus the providers the platform would install
 * (Robolectric installs none), and the data the phone would leave in its base.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MontreTest {
    ContextApplicationWear app;

    @Before
    public void demarrer() {
        app = (ContextApplicationWear) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Robolectric keeps the classes' statics from one test to the next: the singletons holding the
     * last Application (its receivers, its alarms) are dropped so the next one starts afresh.
     */
    @After
    public void arreter() throws Exception {
        for (Class<?> classe : new Class<?>[]{LocalBroadcastManager.class, SystemAlarmManager.class, AlarmWebSynchronizationManager.class}) {
            Field instance = classe.getDeclaredField(classe == LocalBroadcastManager.class ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void attendre(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Home home() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        return home;
    }

    static <T extends Fragment> T carte(Home home, Class<T> classe) {
        for (Fragment carte : home.getSupportFragmentManager().getFragments())
            if (classe.isInstance(carte))
                return classe.cast(carte);
        return null;
    }

    /**
     * Taps the row of the settings list that shows this text.
     */
    static void choisir(Home home, String texte) {
        idle();
        RecyclerView liste = carte(home, MenuParam.class).getView().findViewById(R.id.wearable_list_view);
        for (int i = 0; i < liste.getChildCount(); i++)
            if (texte.equals(((TextView) liste.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                liste.getChildAt(i).performClick();
                idle();
                return;
            }
        fail("pas de ligne " + texte);
    }

    /**
     * Draws a pattern with the finger: cells numbered 0 to 8 row by row.
     */
    static void dessiner(View grille, int... cellules) {
        float largeur = (grille.getWidth() - grille.getPaddingLeft() - grille.getPaddingRight()) / 3f;
        float hauteur = (grille.getHeight() - grille.getPaddingTop() - grille.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cellules.length; i++) {
            float x = grille.getPaddingLeft() + (cellules[i] % 3 + 0.5f) * largeur, y = grille.getPaddingTop() + (cellules[i] / 3 + 0.5f) * hauteur;
            grille.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cellules.length - 1)
                grille.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    /**
     * Runs the main loop and the services the app starts, as the system would, until the condition
     * holds (20 s at most).
     */
    @SuppressWarnings("unchecked")
    static void jusqua(Callable<Boolean> condition) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        do {
            assertTrue("délai dépassé", System.currentTimeMillis() < fin);
            idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> classe = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(classe))
                    Robolectric.buildIntentService((Class<IntentService>) classe, intent).create().handleIntent();
                else
                    Robolectric.buildService((Class<Service>) classe, intent).create().startCommand(0, 1);
            }
            Thread.sleep(20);
            idle();
        } while (!condition.call());
    }

    /**
     * The last started activity of that class, or null.
     */
    static Intent demarree(Class<?> classe) {
        return derniere(classe, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * The last intent sent to the service of that class, or null.
     */
    static Intent service(Class<?> classe) {
        return derniere(classe, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static Intent derniere(Class<?> classe, Supplier<Intent> suivante) {
        Intent intent, trouvee = null;
        while ((intent = suivante.get()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(classe.getName()))
                trouvee = intent;
        return trouvee;
    }

    /**
     * Profile "Léa": one sequence of three steps, one alert every day two minutes from now; then
     * loaded as at start (Charger, mode 0).
     */
    Sequence profil() {
        Profil profil = new Profil(-1, "Léa", true, true, true, false, null, null, null, null, null, null, null, null, null, null,
                false, true, true, false, "Montre", false, "", "", "", "", "", null, 1, "guid-profil", true, Profil.paramDefaultH24, 0xFF2196F3, "");
        profil.setMesParams(new Params().Charger(app.getBdd(), -1));
        app.getBdd().Enregistrer(profil);
        app.getPathDefaultImage();
        Sequence sequence = new Sequence(-1, "Brossage", "Brosser les dents", "", "default.jpg", "", "", "", 1, "guid-sequence", null, 1, "", 0);
        app.getBdd().EnregistrerSequence(profil, sequence);
        app.getBdd().PictoCreer(sequence.get_Code(), "Ouvrir le tube", "", "default.jpg", 0, 1, "guid-sequence", "guid-etape0");
        app.getBdd().PictoCreer(sequence.get_Code(), "Prendre la brosse", "", "default.jpg", 0, 1, "guid-sequence", "guid-etape1");
        app.getBdd().PictoCreer(sequence.get_Code(), "Brosser", "", "default.jpg", 0, 1, "guid-sequence", "guid-etape2");
        Calendar dans2min = Calendar.getInstance();
        dans2min.add(Calendar.MINUTE, 2);
        Alerte alerte = new Alerte(null, dans2min, true, true, true, true, true, true, true, "Brossage", true, false, 0, 1, "guid-alerte",
                "WeekScheduler", dans2min, 0, true, 0);
        alerte.setSequence(sequence);
        app.getBdd().EnregistrerAlerte(alerte, profil);
        app.Charger();
        app.setMode(0L); // as onCreate ends when a default profile is there
        return app.getSequences().get(Integer.toString(sequence.get_Code()));
    }
}
