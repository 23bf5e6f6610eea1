/*
 * Stand-in for AMap's SDK class com.amap.api.maps.model.MarkerOptions: the description of a marker (position,
 * icon, anchor, title, snippet, visibility, z-index) that AMap.addMarker makes a Marker from.
 */
package com.amap.api.maps.model;

public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1f;
	String title;
	String snippet;
	boolean visible = true;
	float zIndex;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public MarkerOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public float getZIndex() {
		return zIndex;
	}

	MarkerOptions copy() {
		MarkerOptions copy = new MarkerOptions();
		copy.position = position;
		copy.icon = icon;
		copy.anchorU = anchorU;
		copy.anchorV = anchorV;
		copy.title = title;
		copy.snippet = snippet;
		copy.visible = visible;
		copy.zIndex = zIndex;
		return copy;
	}
}
