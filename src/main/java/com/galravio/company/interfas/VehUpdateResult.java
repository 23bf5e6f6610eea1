/*
 * Callback delivering an integer result code together with a JSON array.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

public interface VehUpdateResult {
	void content(int result,JSONArray array);
}
