/*
 * Stand-in for AMap's SDK class com.amap.api.services.geocoder.RegeocodeQuery: the point to reverse-geocode (the
 * radius and the coordinate type, GeocodeSearch.AMAP, are those the code passes; the stand-in answers with the
 * nearest place whatever the radius).
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
