/*
 * Converts a Sequence to and from a JSONObject, with its Etape list handled by JsonEtapeCodec.
 * JsonProfileCodec calls it for each entry of a profile's sequences. decode requires only the
 * Code, Version and Etapes keys, plus profilId when that key is present. Every other key falls
 * back to an org.json default. Boolean flags travel as 1/0 integers.
 */
package com.brivazo.common.codec;

import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Sequence;
import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.codec.AbstractJsonCodec;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSequenceCodec extends AbstractJsonCodec implements IJsonDecoder<Sequence>, IJsonEncoder<Sequence>{

    private static Logger LOGGER = LoggerFactory.getLogger(JsonSequenceCodec.class);

    @Override
    public Sequence decode(JSONObject dataAsJsonObject) throws Exception {
        // The step list is never null. An empty "Etapes" array gives an empty list, unlike the
        // profile's sequence list.
        ArrayList<Etape> listEtapes = new ArrayList<Etape>();
        JSONArray listEt = dataAsJsonObject.getJSONArray("Etapes");
        if(listEt != null && listEt.length() > 0){
            JsonEtapeCodec codecEtape = new JsonEtapeCodec();
            for(int i = 0; i < listEt.length(); i++){
                Etape s = codecEtape.decode(listEt.getJSONObject(i));
                listEtapes.add(s);
            }

        }

        // Missing text keys become "", except Nfc, which becomes null. Missing visiblePourUtl and
        // transAuto become 0, and categorie defaults to "". Code and Version are parsed with
        // Integer.decode, so "0x1F" gives 31.
        Sequence s = new Sequence(Integer.decode(dataAsJsonObject.getString("Code")), dataAsJsonObject.optString("Titre"), dataAsJsonObject.optString("Detail"),  dataAsJsonObject.optString("CheminSon"),  dataAsJsonObject.optString("CheminImage"), dataAsJsonObject.optString("AdresseMAC"),  dataAsJsonObject.optString("MD5Img"),  dataAsJsonObject.optString("MD5Son"), Integer.decode(dataAsJsonObject.getString("Version")), dataAsJsonObject.optString("Guid"), dataAsJsonObject.optString("Nfc", null),dataAsJsonObject.optInt("visiblePourUtl"), dataAsJsonObject.optString("categorie",""), dataAsJsonObject.has("transAuto") ? (dataAsJsonObject.optInt("transAuto")) : 0);
        // profilId is set only when present. profilUUID becomes "" when missing.
        if(dataAsJsonObject.has("profilId"))
            s.setProfilId(dataAsJsonObject.getInt("profilId"));
        s.setProfilUUID(dataAsJsonObject.optString("profilUUID"));

        s.setEtapes(listEtapes);
        return s;
    }

    @Override
    public JSONObject encode(Sequence s) throws Exception {
        JSONObject object = new JSONObject();
        object.put("Code", Integer.toString(s.get_Code()));
        object.put("Titre", s.get_Titre());
        object.put("Detail", s.get_Detail());
        // Paths are written through the inherited fileNameOnly helper, not as stored.
        object.put("CheminSon", fileNameOnly(s.getCheminSon()));
        object.put("CheminImage", fileNameOnly(s.getCheminImage()));
        object.put("AdresseMAC", s.getMsAdresseMac());
        object.put("MD5Son", s.getMD5son());
        object.put("MD5Img", s.getMD5img());
        object.put("Version", s.getVersion());
        object.put("Guid", s.Guid());
        // In org.json, putting a null value removes the key. A sequence without NFC is therefore
        // written with no Nfc key, and decode reads that back as null.
        object.put("Nfc", s.getNFC() == null ? null : s.getNFC());
        // Flags are written as 1 or 0 so that decode can read them with optInt.
        object.put("visiblePourUtl", (s.isVisiblePourUtilisateur() ? 1 : 0));
        object.put("transAuto", (s.isTransitionAuto() ? 1 : 0));
        object.put("categorie", (s.getCategorie() != null ? s.getCategorie() : ""));
        // profilId is omitted when null, so decode skips setProfilId for it.
        if(s.getProfilId() != null)
            object.put("profilId", s.getProfilId().intValue());
        object.put("profilUUID", s.getProfilUUID());
        //Gestion des etapes !
        JSONArray listeE = new JSONArray();
        // A null or empty step list is written as an empty array, which decode reads back as an
        // empty list.
        if(s.getEtapes() != null && s.getEtapes().size() > 0){
            JsonEtapeCodec codecEtape = new JsonEtapeCodec();
            for (Etape etape : s.getEtapes()) {
                listeE.put(codecEtape.encode(etape));
            }
        }
        object.put("Etapes",listeE);
        return object;
    }
}
