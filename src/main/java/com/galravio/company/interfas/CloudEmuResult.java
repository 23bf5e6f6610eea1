/*
 * Callback delivering a position index together with a JSON array result.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

public interface CloudEmuResult {
	void content(int position,JSONArray array);
}
