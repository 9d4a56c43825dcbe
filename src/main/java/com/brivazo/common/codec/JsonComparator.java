/*
 * compare only queries the reference object's key names and returns nothing.
 */
package com.brivazo.common.codec;

import org.json.JSONObject;

public class JsonComparator {

	public void compare(JSONObject jsonObjectRef, JSONObject jsonObjectNew) {
		jsonObjectRef.names();
	}
}
