/*
 * Single-method callback handing over a position index and a JSON array.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

public interface DataResult {
	void content(int position,JSONArray array);
}
