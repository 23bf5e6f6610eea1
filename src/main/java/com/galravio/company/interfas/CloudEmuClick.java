/*
 * Callback passing an integer state, two strings and a boolean flag.
 */
package com.galravio.company.interfas;

public interface CloudEmuClick {
	void state(int state,String open,String close,boolean position_selected);
}
