/*
 * Callback delivering an integer result and a JSON array through Content.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

public interface CloudSearchResult {
	void Content(int result,JSONArray array);
}
