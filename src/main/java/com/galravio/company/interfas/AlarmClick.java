/*
 * Callback that receives a position and a string parameter named SF.
 */
package com.galravio.company.interfas;

public interface AlarmClick {
	void content(int position,String SF);
}
