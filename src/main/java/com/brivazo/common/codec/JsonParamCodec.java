/*
 * Converts a Param to and from a JSON object with GroupeCode, Code and Valeur string fields.
 */
package com.brivazo.common.codec;

import com.application.taf.wear.commun.Metier.Param;
import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.codec.AbstractJsonCodec;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class JsonParamCodec extends AbstractJsonCodec implements IJsonDecoder<Param>, IJsonEncoder<Param>{

	public final static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public final static String KEY_VERSION = "version";

	@Override
	public Param decode(JSONObject jsonObject)throws Exception {
		// All three keys are required; getString throws JSONException when one of them is missing.
		Param param = new Param();			
		param.setCodeRegroupement(jsonObject.getString("GroupeCode"));
		param.setCode(jsonObject.getString("Code"));
		param.setValue(jsonObject.getString("Valeur"));
		return param;
	}

	@Override
	public JSONObject encode(Param param)throws Exception {
		// A null Param encodes to null rather than to an empty object; a null field value leaves
		// its key out, because org.json drops keys put with null.
		if (param == null) {
			return null;
		}
		JSONObject result = new JSONObject();

		result.put("Code", param.getCode());
		result.put("GroupeCode", param.getCodeRegroupement());
		result.put("Valeur", param.getValue());
		return result;
	}

}
