/*
 * Converts an AOP to and from a JSON object holding two calendar dates and an active flag, using
 * AbstractJsonCodec's calendar helpers; key dateOri holds the occurrence date and key date holds
 * the modified date.
 */
package com.brivazo.common.codec;

import com.application.taf.wear.commun.Metier.AOP;
import com.brivazo.common.codec.decoder.IJsonDecoder;
import com.brivazo.common.codec.encoder.IJsonEncoder;
import com.brivazo.common.synchronization.bluetooth.common.codec.AbstractJsonCodec;

import org.json.JSONObject;

public class JsonAOPCodec extends AbstractJsonCodec implements IJsonDecoder<AOP>, IJsonEncoder<AOP>
{

		public static final String KEY_ID = "ID";

		@Override
		public AOP decode(JSONObject jsonObject) throws Exception
		{
				AOP result = new AOP();
				result.setDateOccurence(decodeCalendar(jsonObject, "dateOri"));
				result.setDateModifiee(decodeCalendar(jsonObject, "date"));
				// Only the integer 1 decodes as active; 0, 2 or any other value gives false, and
				// encode writes back 1 or 0.
				result.setActif(jsonObject.getInt("actif") == 1);
				return result;
		}

		@Override
		public JSONObject encode(AOP obj) throws Exception
		{
				JSONObject result = new JSONObject();
				encodeCalendar(result, "dateOri", obj.getDateOccurence());
				encodeCalendar(result, "date", obj.getDateModifiee());
				result.put("actif", obj.isActif() ? 1 : 0);
				return result;
		}
}
