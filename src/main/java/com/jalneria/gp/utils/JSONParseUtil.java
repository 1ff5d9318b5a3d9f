package com.jalneria.gp.utils;

import java.util.HashMap;

import org.json.JSONObject;

public class JSONParseUtil {
	/**
	 * @return the server's Status and Code, "" where missing
	 */
	public static HashMap<String, String> requestParse(JSONObject jo) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Status", jo.optString("Status"));
		map.put("Code", jo.optString("Code"));
		return map;
	}
}
