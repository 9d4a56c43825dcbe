/*
 * Converts an Etape to and from a JSON object holding its order number, label, sound and image
 * files with their hashes, duration, version and sequence link.
 */
package com.brivazo.common.codec;

import com.application.taf.wear.commun.Metier.Etape;
import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.codec.AbstractJsonCodec;

import org.json.JSONObject;

public class JsonEtapeCodec extends AbstractJsonCodec implements IJsonDecoder<Etape>, IJsonEncoder<Etape> {

	@Override
	public Etape decode(JSONObject jsonObject)throws Exception {
		// ID, Noord and Version are read as strings and parsed with Integer.parseInt, which throws
		// NumberFormatException on non-numeric text; the paths and hashes use optString and may be
		// absent.
		Etape etape = new Etape(
				Integer.parseInt(jsonObject.getString("ID")),
				Integer.parseInt(jsonObject.getString("Noord")),
				jsonObject.getString("InfoComplementaire"),
				jsonObject.optString("CheminSon"),
				jsonObject.optString("CheminImage"),
				jsonObject.getInt("piDureeEtape"),
				jsonObject.optString("MD5Img"),
				jsonObject.optString("MD5Son"),
				Integer.parseInt(jsonObject.getString("Version")),
				jsonObject.getString("Guid")
		);

		if (jsonObject.has("sequenceId")) {
			etape.setSequenceId(jsonObject.getInt("sequenceId"));
		}
		etape.setSequenceUUID(jsonObject.optString("sequenceUUID"));
		return etape;
	}

	@Override
	public JSONObject encode(Etape etape)throws Exception {
		JSONObject result = new JSONObject();
		// ID and Noord are written as decimal strings to match that parsing; the label goes under
		// the key InfoComplementaire.
		result.put("ID", Integer.toString(etape.getID()));
		result.put("Noord", Integer.toString(etape.get_Noord()));
		result.put("InfoComplementaire", etape.getLabel());
		// Both paths pass through the inherited fileNameOnly helper before being stored.
		result.put("CheminSon", fileNameOnly(etape.getFullCheminSon()));
		result.put("CheminImage", fileNameOnly(etape.getImagePath()));
		result.put("piDureeEtape", etape.getDuration());
		result.put("MD5Son", etape.getSoundFileHash());
		result.put("MD5Img", etape.getImageFileHash());
		result.put("Version", etape.getVersion());
		result.put("Guid", etape.Guid());
		if (etape.getSequenceId() != null) {
			result.put("sequenceId", etape.getSequenceId().intValue());
		}
		result.put("sequenceUUID", etape.getSequenceUUID());
		return result;
	}

}
