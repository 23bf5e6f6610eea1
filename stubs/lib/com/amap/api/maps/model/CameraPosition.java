/*
 * Stand-in for AMap's SDK class com.amap.api.maps.model.CameraPosition: where the map looks (target, zoom, tilt,
 * bearing). toString() gives "target:lat/lng: (..),zoom:Z,tilt:T,bearing:B", the text the code parses the zoom from.
 */
package com.amap.api.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	@Override
	public String toString() {
		return "target:" + target + ",zoom:" + zoom + ",tilt:" + tilt + ",bearing:" + bearing;
	}
}
