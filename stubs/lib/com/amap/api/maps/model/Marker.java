/*
 * Stand-in for AMap's SDK class com.amap.api.maps.model.Marker: a marker on an AMap, made by AMap.addMarker. It
 * keeps its options (position, icon, title, snippet ...), its rotation and its animation period; its info window
 * is shown inside the MapView by the AMap (see AMap.showInfoWindow). getPosition/getTitle/getSnippet let a test
 * read what the code set; AMap.performMarkerClick is what a tap on it does.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
	private final AMap map;
	private MarkerOptions options;
	private float rotateAngle;
	private int period = 1;

	/** Made by AMap.addMarker (the real SDK passes an internal delegate instead). */
	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		this.options = options.copy();
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void setPosition(LatLng position) {
		options.position = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		options.icon = icon;
	}

	public String getTitle() {
		return options.title;
	}

	public void setTitle(String title) {
		options.title = title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	/**
	 * Only stored: nothing is drawn, so rotation and period take no effect here, unlike on AMap's
	 * map.
	 */
	public void setRotateAngle(float rotateAngle) {
		this.rotateAngle = rotateAngle;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public MarkerOptions getOptions() {
		return options.copy();
	}

	public void setMarkerOptions(MarkerOptions options) {
		this.options = options.copy();
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown()) {
			map.showInfoWindow(null);
		}
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}

	public void remove() {
		map.removeOverlay(this);
	}

	public void destroy() {
		remove();
	}
}
