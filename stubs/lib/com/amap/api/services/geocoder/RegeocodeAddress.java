/*
 * Stand-in for AMap's SDK class com.amap.api.services.geocoder.RegeocodeAddress: the address found by a reverse
 * geocode, formatted as AMap does (province, city, district, street address).
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private final String formatAddress;

	RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
