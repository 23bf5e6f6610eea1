/*
 * Single-method callback passing an integer result and a JSON array.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

public interface VehicleResult {
	void content(int result,JSONArray array);
}
