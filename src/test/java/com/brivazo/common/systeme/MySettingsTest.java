/*
 * Tests importing an XML settings file from external storage into the "MyPref" shared preferences.
 * A complete file has its typed entries applied and is then deleted. A truncated file is neither
 * applied nor deleted, and with no file existing preferences stay as they are. importer writes the
 * XML, calls importPrefs, and runs the main looper before returning the preferences, so any work
 * posted there has finished before values are read.
 */
package com.brivazo.common.systeme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.brivazo.common.ContexteAppli;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class MySettingsTest {
    private Context app;
    private File fichier;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The parent folder is created first, or opening the output stream would fail.
        fichier = new File(Environment.getExternalStorageDirectory() + "/brivazo/brivazo.xml");
        fichier.getParentFile().mkdirs();
    }

    private SharedPreferences importer(String xml) throws Exception {
        // Writes the text as UTF-8 and replaces any earlier file content.
        try (FileOutputStream out = new FileOutputStream(fichier)) { out.write(xml.getBytes("UTF-8")); }
        MySettings.importPrefs(app);
        shadowOf(getMainLooper()).idle();
        return app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    @Test
    public void unFichierDeReglagesEstAppliqueAMyPrefPuisSupprime() throws Exception {
        SharedPreferences prefs = importer("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"SiteSynchro\">127.0.0.1:8443</string>\n"
                + "    <boolean name=\"BLUETOOTH_ON\" value=\"true\" />\n"
                + "    <int name=\"Mode\" value=\"2\" />\n"
                + "    <long name=\"Depuis\" value=\"1700000000000\" />\n"
                + "    <float name=\"Echelle\" value=\"1.5\" />\n"
                + "    <set name=\"Inconnu\" />\n"
                + "    <string name=\"Apres\">ok</string>\n"
                + "</map>\n");
        assertEquals("127.0.0.1:8443", prefs.getString("SiteSynchro", null));
        assertTrue(prefs.getBoolean("BLUETOOTH_ON", false));
        assertEquals(2, prefs.getInt("Mode", 0));
        assertEquals(1700000000000L, prefs.getLong("Depuis", 0));
        assertEquals(1.5f, prefs.getFloat("Echelle", 0), 0);
        // "Apres" follows the unsupported set entry, so that entry is skipped and the import goes
        // on past it.
        assertEquals("ok", prefs.getString("Apres", null));
        // A successful import removes the file, so it is not applied a second time.
        assertFalse(fichier.exists());
    }

    @Test
    public void unFichierTronqueNEstNiAppliqueNiSupprimeEtSansFichierRienNeChange() throws Exception {
        // The XML breaks off inside a tag; the two complete entries before the break are not
        // applied either, so the import is all or nothing.
        SharedPreferences prefs = importer("<map>\n<string name=\"SiteSynchro\">hote:1</string>\n<int name=\"Mode\" value=\"3\" />\n<bool");
        assertNull(prefs.getString("SiteSynchro", null));
        assertEquals(0, prefs.getInt("Mode", 0));
        // The broken file is left in place; it is deleted here so the next step covers the no-file
        // case.
        assertTrue(fichier.exists());
        fichier.delete();

        // commit() writes synchronously, so the value is stored before the import runs.
        prefs.edit().putString("SiteSynchro", "garde").commit();
        MySettings.importPrefs(app);
        assertEquals("garde", prefs.getString("SiteSynchro", null));
    }
}
