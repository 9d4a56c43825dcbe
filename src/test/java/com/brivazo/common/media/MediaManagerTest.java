/*
 * Checks that MediaManager can produce images when called from a background thread: first a
 * resized bitmap with the ROUND effect, then an image loaded into an ImageView. horsDuFilPrincipal
 * runs each piece of work on its own thread, waits for it, and returns whatever escaped it, so a
 * null result means the work finished without an uncaught exception. The ImageView case then pumps
 * the main looper until the drawable shows up.
 */
package com.brivazo.common.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.application.taf.wear.commun.R;
import com.brivazo.common.ContexteAppli;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Les images chargées hors du fil principal, comme un service ou un fond d'écran les demande. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaManagerTest {

    /**
     * The handler stores any uncaught throwable, and join() makes that store visible before get()
     * reads it; null therefore means the thread ended normally.
     */
    private static Throwable horsDuFilPrincipal(Runnable travail) throws InterruptedException {
        AtomicReference<Throwable> erreur = new AtomicReference<>();
        Thread t = new Thread(travail);
        t.setUncaughtExceptionHandler((fil, e) -> erreur.set(e));
        t.start();
        t.join();
        return erreur.get();
    }

    @Test
    public void uneImageSeChargeHorsDuFilPrincipal() throws Exception {
        // Sets up Picasso's provider under Robolectric before the media manager is asked for
        // anything.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MediaManager media = ContexteAppli.get().getMediaManager();
        AtomicReference<Bitmap> ronde = new AtomicReference<>();
        assertNull(horsDuFilPrincipal(() -> {
            try {
                ronde.set(media.getResizedBitmap(R.drawable.question, 40, 40, MediaManager.ImageEffect.ROUND));
            } catch (Exception e) {
                // Checked exceptions are wrapped so they leave the Runnable and are caught by the
                // thread's uncaught-exception handler.
                throw new RuntimeException(e);
            }
        }));
        // A width of 40 shows the requested size still holds after the ROUND effect is applied.
        assertEquals(40, ronde.get().getWidth());

        // dans une vue à sa taille : le chargement passe au fil principal
        Activity ecran = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView vue = new ImageView(ecran);
        ecran.setContentView(vue);
        // Runs pending main-thread work so the view is attached before loading starts.
        shadowOf(getMainLooper()).idle();
        assertNull(horsDuFilPrincipal(() -> {
            try {
                media.LoadImage(R.drawable.question, vue);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }));
        // Sleeps 20 ms of real time and advances the looper by 20 ms on each pass, for at most 100
        // passes (about 2 s). It stops early once the drawable is set, so work finishing on
        // another thread has time to post its result.
        for (int i = 0; i < 100 && vue.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotNull(vue.getDrawable());
    }
}
