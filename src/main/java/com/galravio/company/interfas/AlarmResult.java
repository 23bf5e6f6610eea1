/*
 * Callback delivering a position index together with a JSON array.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

public interface AlarmResult {
	void content(int position,JSONArray array);
}
