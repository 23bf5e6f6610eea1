/*
 * Single-method callback that hands one JSON object to its implementer.
 */
package com.galravio.company.interfas;

import org.json.JSONObject;

public interface PushAlarmID {
	void state(JSONObject object);
}
