/*
 * Checks the codec registry and its JSON codecs. Each of nine entity classes must map to its own
 * codec for both decoding and encoding, and a class with no codec must get null. Round trips must
 * keep every Media and WatchInfo value. allerRetour encodes, turns the JSON into text, parses it
 * again and then decodes, so it covers what survives a real string transfer, not just an object in
 * memory.
 */
package com.brivazo.common.synchronization.bluetooth.common.codec;

import com.application.taf.wear.commun.Metier.AOP;
import com.application.taf.wear.commun.Metier.AppInfo;
import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Param;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.ContexteAppli;
import com.brivazo.common.codec.JsonAOPCodec;
import com.brivazo.common.codec.JsonAlerteCodec;
import com.brivazo.common.codec.JsonAppInfoCodec;
import com.brivazo.common.codec.JsonEtapeCodec;
import com.brivazo.common.codec.JsonParamCodec;
import com.brivazo.common.codec.JsonProfileCodec;
import com.brivazo.common.codec.JsonSequenceCodec;
import com.brivazo.common.synchronization.bluetooth.common.entity.Media;
import com.brivazo.common.synchronization.bluetooth.common.entity.WatchInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class BrivazoCodecContextTest {
    /**
     * A new registry per test, because JUnit creates a fresh instance of the test class for each
     * test method.
     */
    private final BrivazoCodecContext codecs = new BrivazoCodecContext();

    /**
     * Codecs fetched through a Class<?> key are raw, so encode and decode are unchecked calls
     * here.
     */
    @SuppressWarnings("unchecked")
    private Object allerRetour(Class<?> classe, Object entite) throws Exception {
        // The cast assumes every encoder used here returns a JSONObject.
        JSONObject json = (JSONObject) codecs.getEncoder(classe).encode(entite);
        // Reparsing from toString() means any value that does not serialize to JSON text would
        // come back different and fail the comparison.
        return codecs.getDecoder(classe).decode(new JSONObject(json.toString()));
    }

    @Test
    public void chaqueEntiteASonCodecEtLesAutresClassesAucun() {
        // Each row holds an entity class and then the exact codec class expected for it.
        Class<?>[][] paires = {{Profil.class, JsonProfileCodec.class}, {Sequence.class, JsonSequenceCodec.class},
                {Etape.class, JsonEtapeCodec.class}, {Alerte.class, JsonAlerteCodec.class}, {AOP.class, JsonAOPCodec.class},
                {Param.class, JsonParamCodec.class}, {AppInfo.class, JsonAppInfoCodec.class}, {Media.class, JsonMediaCodec.class},
                {WatchInfo.class, JsonWatchInfoCodec.class}};
        for (Class<?>[] p : paires) {
            // Compares exact classes, so a wrapper or subclass returned by the registry would not
            // match.
            assertEquals(p[1], codecs.getDecoder(p[0]).getClass());
            assertEquals(p[1], codecs.getEncoder(p[0]).getClass());
        }
        // A class without a codec gets null from both lookups rather than an exception.
        assertNull(codecs.getDecoder(String.class));
        assertNull(codecs.getEncoder(String.class));
    }

    @Test
    public void unMediaSeDecodeAvecOuSansSaReferenceEtUnMediaNulResteNul() throws Exception {
        // Every one of the seven fields is set, including the reference file and hash, so the
        // round trip covers them all.
        Media m = new Media(new File("media/photo.png"), "abc", 1234L, 99L, true, new File("media/ancienne.png"), "def");
        Media lu = (Media) allerRetour(Media.class, m);
        // Fields are compared as ordered lists; File equality compares paths, so "media/photo.png"
        // must decode to the same relative path.
        assertEquals(Arrays.asList(m.file, m.hash, m.size, m.fileTimestamp, m.deleted, m.referenceFile, m.referenceHash),
                Arrays.asList(lu.file, lu.hash, lu.size, lu.fileTimestamp, lu.deleted, lu.referenceFile, lu.referenceHash));

        JsonMediaCodec codec = new JsonMediaCodec();
        // No reference file and an empty reference hash are the case where the codec omits
        // reference data.
        JSONObject json = codec.encode(new Media(new File("a.png"), "h", 1, 2, false, null, ""));
        // Neither reference key may appear in the JSON for this media.
        assertFalse(json.has(JsonMediaCodec.KEY_REFERENCE_FILE) || json.has(JsonMediaCodec.KEY_REFERENCE_HASH));
        lu = codec.decode(json);
        assertNull(lu.referenceFile);
        // The empty hash does not come back as ""; with its key absent it decodes to null.
        assertNull(lu.referenceHash);
        assertEquals(new File("a.png"), lu.file);
        // Null passes through unchanged in both directions.
        assertNull(codec.encode(null));
        assertNull(codec.decode(null));
    }

    @Test
    public void uneWatchInfoNeTransporteQueSesValeursPresentes() throws Exception {
        WatchInfo w = new WatchInfo.WatchInfoBuilder().versionCode(255).versionName("2.6.0").model("W3").brand("Marque")
                .manufacturer("Fabricant").androidVersionName("11").androidApiLevel(30).screenWidth(390).screenHeight(400)
                .screenDpi(320).build();
        WatchInfo lu = (WatchInfo) allerRetour(WatchInfo.class, w);
        // Decoded fields are wrappers, so values are read through getValue(); the list mixes ints
        // and strings, hence the Object type.
        assertEquals(Arrays.<Object>asList(255, "2.6.0", "W3", "Marque", "Fabricant", "11", 30, 390, 400, 320),
                Arrays.asList(lu.versionCode.getValue(), lu.versionName.getValue(), lu.model.getValue(), lu.brand.getValue(),
                        lu.manufacturer.getValue(), lu.androidVersionName.getValue(), lu.androidApiLevel.getValue(),
                        lu.screenWidth.getValue(), lu.screenHeight.getValue(), lu.screenDpi.getValue()));

        // Only model and an empty brand are set; all other fields stay without a value.
        JSONObject partielle = new JsonWatchInfoCodec().encode(new WatchInfo.WatchInfoBuilder().model("W3").brand("").build());
        // One key only: unset fields and the empty brand are both left out of the JSON.
        assertEquals(1, partielle.length());
        lu = new JsonWatchInfoCodec().decode(partielle);
        assertEquals("W3", lu.model.getValue());
        // Fields absent from the JSON decode to no value, including brand, which was set to "".
        assertFalse(lu.brand.hasValue() || lu.versionCode.hasValue() || lu.screenDpi.hasValue());
    }
}
