/*
 * Encodes AppInfo's administrator password as a JSON string field; a null AppInfo encodes to null.
 */
package com.brivazo.common.codec;

import com.application.taf.wear.commun.Metier.AppInfo;
import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.codec.AbstractJsonCodec;

import org.json.JSONObject;

public class JsonAppInfoCodec  extends AbstractJsonCodec implements IJsonDecoder<AppInfo>, IJsonEncoder<AppInfo>{

	@Override
	public AppInfo decode(JSONObject jsonObject) throws Exception{
		return null;
	}

	@Override
	public JSONObject encode(AppInfo appInfo)throws Exception{
		if (appInfo == null) {
			return null;
		}
		JSONObject result = new JSONObject();
		
		char[] motDePasseAdmin = appInfo.getMotDePasseAdmin();
		// The char array becomes a String; when it is null, put with null removes the key, so the
		// result is an empty object.
		result.put("motDePasseAdmin", motDePasseAdmin != null ? new String(motDePasseAdmin) : null);
		return result;
	}

}
