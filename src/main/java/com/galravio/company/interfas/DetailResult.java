/*
 * Callback delivering a position index along with one content string.
 */
package com.galravio.company.interfas;

public interface DetailResult {
	void content(int position,String content);
}
