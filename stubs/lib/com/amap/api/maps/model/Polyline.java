/*
 * Stand-in for AMap's SDK class com.amap.api.maps.model.Polyline: a line on an AMap, made by AMap.addPolyline,
 * with the points and colour it was added with; getPoints lets a test read them.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final AMap map;
	private final List<LatLng> points;
	private final int color;

	/** Made by AMap.addPolyline (the real SDK passes an internal delegate instead). */
	public Polyline(AMap map, PolylineOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
