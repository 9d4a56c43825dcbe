/*
 * Narrows the encoder so its output is an org.json JSONObject.
 */
package com.brivazo.common.codec.encoder;

import org.json.JSONObject;

public interface IJsonEncoder<TO> extends IEncoder<TO, JSONObject> {
}
