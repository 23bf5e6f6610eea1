/*
 * Stand-in for AMap's SDK class com.amap.api.maps.model.PolylineOptions: the points and colour of a line that
 * AMap.addPolyline makes a Polyline from.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
