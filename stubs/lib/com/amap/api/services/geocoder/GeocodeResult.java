/*
 * Stand-in for AMap's SDK class com.amap.api.services.geocoder.GeocodeResult: the answer of a forward geocode. The
 * code only receives it in GeocodeSearch.OnGeocodeSearchListener and makes no forward geocode, so it has no members.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
	private GeocodeResult() {
	}
}
