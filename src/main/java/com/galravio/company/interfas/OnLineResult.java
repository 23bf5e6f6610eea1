/*
 * Callback giving an integer result, a string-to-string map and an error string.
 */
package com.galravio.company.interfas;

import java.util.Map;

public interface OnLineResult {
	void content(int result,Map<String ,String> all, String error);
}
