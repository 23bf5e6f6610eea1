/*
 * Callback delivering a position index and a JSON array to listeners.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

public interface EmuResult {
	void content(int position,JSONArray array);
}
