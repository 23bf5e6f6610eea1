/*
 * Callback giving an int, an insertion-ordered map of JSON objects and an int array.
 */
package com.galravio.company.interfas;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public interface VehCloudResult {
	void content(int content,LinkedHashMap<String, JSONObject> allVehcles,int[]status);
}
