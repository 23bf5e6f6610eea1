/*
 * Single-method callback that hands over one string named emuid.
 */
package com.galravio.company.interfas;

public interface EmuID {
	void state(String emuid);
}
