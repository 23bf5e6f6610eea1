/*
 * Callback passing a position together with an id string and a name string.
 */
package com.galravio.company.interfas;

public interface SearchClick {
	void content(int position,String id,String name);
}
