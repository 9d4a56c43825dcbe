/*
 * Narrows the decoder so its input is an org.json JSONObject.
 */
package com.brivazo.common.codec.decoder;

import org.json.JSONObject;

public interface IJsonDecoder<TO> extends IDecoder<JSONObject, TO> {
}
