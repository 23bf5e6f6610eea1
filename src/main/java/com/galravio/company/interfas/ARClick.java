/*
 * Callback that receives an integer type code with a JSON object.
 */
package com.galravio.company.interfas;

import org.json.JSONObject;

public interface ARClick {
	void content(int type,JSONObject content);
}
