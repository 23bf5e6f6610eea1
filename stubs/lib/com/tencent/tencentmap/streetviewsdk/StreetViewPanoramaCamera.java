/*
 * Stand-in for the Tencent street view SDK's StreetViewPanoramaCamera (the SDK is not served): the viewing
 * direction handed to OnStreetViewPanoramaCameraChangeListener when a drag turns the panorama.
 */
package com.tencent.tencentmap.streetviewsdk;

public class StreetViewPanoramaCamera {
	/** Horizontal direction in degrees, 0..360. */
	public final float bearing;
	/** Vertical angle in degrees, -90..90. */
	public final float tilt;

	public StreetViewPanoramaCamera(float bearing, float tilt) {
		this.bearing = bearing;
		this.tilt = tilt;
	}
}
