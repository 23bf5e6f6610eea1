/*
 * Single-method callback that passes back one result string to callers.
 */
package com.galravio.company.interfas;

public interface LoginResult {
	void result(String result);
}
