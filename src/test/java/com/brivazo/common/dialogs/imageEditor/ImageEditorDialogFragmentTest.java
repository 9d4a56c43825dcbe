/*
 * Opens the image editor dialog on a bare Robolectric activity and follows photo points through
 * the ImageView's image matrix. A quarter turn must keep the photo's centre in place. The rotation
 * must survive the app going to the background and back, and after the activity is recreated the
 * dialog must still show the photo and rotate it. The native graphics mode lets the PNG written
 * here actually be decoded. A file that fails to decode leaves the view without a drawable.
 */
package com.brivazo.common.dialogs.imageEditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.application.taf.wear.commun.R;
import com.brivazo.common.ContexteAppli;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** L'éditeur qui tourne une photo par quarts de tour avant de la confier au traitement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorDialogFragmentTest {
    /**
     * JUnit creates a new test instance per test, so each test gets its own freshly set-up
     * activity.
     */
    private final ActivityController<Activity> ecran = Robolectric.buildActivity(Activity.class).setup();

    private ImageView image() {
        // Looked up by tag each time, because recreating the activity replaces the fragment and
        // its view.
        ImageEditorDialogFragment f = (ImageEditorDialogFragment) ecran.get().getFragmentManager().findFragmentByTag("ImageEditorDialogFragment");
        return f.getView().findViewById(R.id.imageView);
    }

    private void ouvrir(File fichier) {
        ImageEditorDialogFragment.Builder.with(ecran.get(), fichier, null).show();
        // Idling the main looper runs the show transaction and any posted image loading before
        // assertions.
        shadowOf(getMainLooper()).idle();
    }

    /** Où la matrice affichée met un point de la photo. */
    private float[] point(float x, float y) {
        float[] p = {x, y};
        image().getImageMatrix().mapPoints(p);
        return p;
    }

    /** L'appli mise de côté puis reprise : l'image est livrée à nouveau, la boîte ayant alors sa taille. */
    private void retour() {
        // A full stop and restart cycle, so the fragment receives the image again once its view
        // has its final size.
        ecran.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idle();
    }

    private void tourner() {
        image().getRootView().findViewById(R.id.clockwiseRotateImageButton).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void unQuartDeTourGardeLaPhotoAuCentreMemeApresUnRetourOuUnChangementDeConfiguration() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 300x100 PNG. Being wider than tall, a quarter turn changes its fit;
            // point(150, 50) is its centre.
            Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ouvrir(photo);
        retour();
        float[] avant = point(150, 50);
        tourner();
        // The centre must stay within one pixel across the rotation.
        assertArrayEquals(avant, point(150, 50), 1f);
        float[] coin = point(0, 0);

        retour();
        // The rotated corner stays where it was after a background-and-back cycle, so the rotation
        // is not lost.
        assertArrayEquals(coin, point(0, 0), 1f);

        // l'écran tourné : la nouvelle boîte montre la photo et ses boutons répondent
        ecran.recreate();
        shadowOf(getMainLooper()).idle();
        assertNotNull(image().getDrawable());
        retour();
        coin = point(0, 0);
        tourner();
        // After recreation, the rotate button still moves the corner.
        assertNotEquals(coin[0], point(0, 0)[0], 1f);
    }

    @Test
    public void unFichierQuiNeSeDecodePasLaisseLaBoiteVide() throws Exception {
        File abime = File.createTempFile("abime", ".png");
        // Three arbitrary bytes that no image decoder accepts.
        Files.write(abime.toPath(), new byte[]{1, 2, 3});
        ouvrir(abime);
        assertNull(image().getDrawable());
    }
}
