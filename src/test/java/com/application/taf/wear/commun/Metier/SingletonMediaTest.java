/*
 * Robolectric tests for the media helpers of Singleton and the app's media manager. They check
 * three things. A picked media is copied into the media folder under a new name that keeps its
 * extension. MD5 results are lower-case hex of file contents, or of the text when the path cannot
 * be read. Converting an image replaces a copied source and clears only the cache files of the
 * given sequence. The static helpers md5 and ecrire are reused by SingletonSauvegardeTest.
 */
package com.application.taf.wear.commun.Metier;

import android.graphics.Color;
import android.net.Uri;

import com.brivazo.common.ContexteAppli;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class SingletonMediaTest {
    private ContexteAppli app;
    private File dossierMedias;

    @Before
    public void setUp() {
        app = ContexteAppli.get();
        dossierMedias = new File(Singleton.GetApplicationPathSvg());
    }

    static String md5(byte[] contenu) throws Exception {
        // The digest is read as a positive BigInteger and padded to 32 hex digits, so leading zero
        // bytes are not lost.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(contenu)));
    }

    static File ecrire(File f, String contenu) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(contenu.getBytes("UTF-8")); }
        return f;
    }

    @Test
    public void unMediaChoisiEstCopieSousUnNouveauNomAvecLeMD5DeSonContenu() throws Exception {
        Uri choisi = Uri.parse("content://galerie/images/chat.png");
        // The shadow content resolver returns these bytes for the uri, so copyMedia reads them as
        // it would from a gallery.
        shadowOf(app.getContentResolver()).registerInputStream(choisi, new ByteArrayInputStream("miaou".getBytes("UTF-8")));
        File copie = new File(Singleton.copyMedia(app, choisi));
        assertEquals(dossierMedias, copie.getParentFile());
        assertNotEquals("chat.png", copie.getName());
        assertTrue(copie.getName().endsWith(".png"));
        assertEquals("miaou", new String(Files.readAllBytes(copie.toPath()), "UTF-8"));
        assertEquals(md5("miaou".getBytes("UTF-8")), Singleton.getMD5EncryptedString(copie.getAbsolutePath()));
        // cleanUp maps a path from any other folder to the file of the same name in the media
        // folder.
        assertEquals(copie, app.getMediaManager().cleanUp("/ancien/dossier/" + copie.getName()));

        // A null sequence argument means no sequence cache is cleared. The converted image takes
        // the place of the copy, which is deleted.
        File image = Singleton.convertirEtEnregistrerImage("image/png", Singleton.createImage(4, 4, Color.RED), copie.getAbsolutePath(), null);
        assertEquals(dossierMedias, image.getParentFile());
        assertTrue(image.getName().endsWith(".png") && image.length() > 0);
        assertFalse(copie.exists());
        assertEquals(md5(Files.readAllBytes(image.toPath())), Singleton.getMD5EncryptedString(image.getAbsolutePath()));
    }

    @Test
    public void uneSourceIntrouvableNeLaissePasDeFichierEtUnCheminIllisibleDonneLeMD5DuTexte() throws Exception {
        File source = ecrire(new File(app.getCacheDir(), "son.mp3"), "la");
        assertTrue(Singleton.copyMedia(null, Uri.fromFile(source)).endsWith(".mp3"));
        int avant = dossierMedias.list().length;
        // A missing source yields null; the unchanged file count shows that no partial copy is
        // left behind.
        assertNull(Singleton.copyMedia(null, Uri.fromFile(new File(app.getCacheDir(), "absent.png"))));
        assertEquals(avant, dossierMedias.list().length);

        // An unreadable path is hashed as the path text itself.
        assertEquals(md5("absent.png".getBytes("UTF-8")), Singleton.getMD5EncryptedString("absent.png"));
        // a sequence stored with a bare name and no hash gets the hash of its file in the media folder
        ecrire(new File(dossierMedias, "chat.png"), "miaou");
        Sequence seq = new Sequence(-1, "Chat", "", "", "chat.png", "", null, null, 1, "guid-chat", null, 1, "", 0);
        assertTrue(seq.RecalculerMD5Img());
        assertEquals(md5("miaou".getBytes("UTF-8")), seq.getMD5img());
        // Null and empty input give null rather than a hash.
        assertNull(Singleton.getMD5EncryptedString(null));
        assertNull(Singleton.getMD5EncryptedString(""));
    }

    @Test
    public void uneNouvelleImageGardeLImageParDefautEtVideLeCacheDeSaSequence() throws Exception {
        File parDefaut = ecrire(new File(dossierMedias, "default.jpg"), "defaut");
        // Two cache-like files tagged 12 and 13; passing "12" below must delete only the first.
        File cacheSeq12 = ecrire(new File(dossierMedias, "HighFacePT12.png"), "x");
        File cacheSeq13 = ecrire(new File(dossierMedias, "SmallFace13.png"), "x");
        File image = Singleton.convertirEtEnregistrerImage("image/jpeg", Singleton.createImage(4, 4, Color.BLUE), parDefaut.getAbsolutePath(), "12");
        assertTrue(image.getName().endsWith(".jpg"));
        // The default image used as source is kept, unlike the copied source in the first test.
        assertTrue(parDefaut.exists());
        assertFalse(cacheSeq12.exists());
        assertTrue(cacheSeq13.exists());

        // Clearing the whole cache removes the remaining tagged file but leaves the default and
        // the new image.
        app.getMediaManager().ViderCacheVisualWatch();
        assertFalse(cacheSeq13.exists());
        assertTrue(parDefaut.exists() && image.exists());
    }
}
