/*
 * Stand-in for AMap's SDK class com.amap.api.services.core.PoiItem: a place found by a POI search (name, address,
 * telephone numbers separated by ';', position).
 */
package com.amap.api.services.core;

public class PoiItem {
	private final String title;
	private final String snippet;
	private final String tel;
	private final LatLonPoint latLonPoint;

	public PoiItem(String title, String snippet, String tel, LatLonPoint latLonPoint) {
		this.title = title;
		this.snippet = snippet;
		this.tel = tel;
		this.latLonPoint = latLonPoint;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getTel() {
		return tel;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}
}
