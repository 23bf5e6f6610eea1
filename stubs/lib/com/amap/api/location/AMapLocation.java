/*
 * Stand-in for AMap's SDK class com.amap.api.location.AMapLocation: an answer of AMapLocationClient. Like AMap's, it
 * is an android.location.Location in AMap (GCJ-02) coordinates, with the city, and an error code: 0 for a fix,
 * otherwise non-zero with the error text (then latitude and longitude are 0 and the city is "").
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String city;
	private final int errorCode;
	private final String errorInfo;

	/** A fix, moved to the given GCJ-02 position. */
	AMapLocation(Location fix, double latitude, double longitude, String city) {
		super(fix);
		setLatitude(latitude);
		setLongitude(longitude);
		this.city = city;
		this.errorCode = 0;
		this.errorInfo = "success";
	}

	/** No fix. */
	AMapLocation(int errorCode, String errorInfo) {
		super("lbs");
		this.city = "";
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	public String getCity() {
		return city;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
