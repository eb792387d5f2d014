/*
 * Serializes a map of fields into the text of a JSON object.
 */
package com.galbevia.game.lib.util;

import java.util.HashMap;

import org.json.JSONObject;

public class GALBEVIAData {
	public static String getData(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}
}
