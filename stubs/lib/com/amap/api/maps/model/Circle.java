/*
 * Stand-in for AMap's SDK class com.amap.api.maps.model.Circle: a circle on an AMap, made by AMap.addCircle; the
 * code moves, resizes, hides and removes it. getCenter/getRadius/isVisible let a test read what the code set.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Circle {
	private final AMap map;
	private final CircleOptions options;
	private boolean visible = true;

	/** Made by AMap.addCircle (the real SDK passes an internal delegate instead). */
	public Circle(AMap map, CircleOptions options) {
		this.map = map;
		this.options = new CircleOptions().center(options.center).radius(options.radius).strokeColor(options.strokeColor)
				.fillColor(options.fillColor).strokeWidth(options.strokeWidth);
	}

	public LatLng getCenter() {
		return options.center;
	}

	public void setCenter(LatLng center) {
		options.center = center;
	}

	public double getRadius() {
		return options.radius;
	}

	public void setRadius(double radius) {
		options.radius = radius;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
