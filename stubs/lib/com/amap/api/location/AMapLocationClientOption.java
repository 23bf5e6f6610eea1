/*
 * Stand-in for AMap's SDK class com.amap.api.location.AMapLocationClientOption: how an AMapLocationClient locates:
 * the mode, and whether it answers once or keeps answering (AMap's default: every 2 seconds).
 */
package com.amap.api.location;

public class AMapLocationClientOption {
	public enum AMapLocationMode {
		/** GPS and network positions, whichever is newer. */
		Hight_Accuracy
	}

	AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
	boolean onceLocation;
	long interval = 2000;

	public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
		this.locationMode = locationMode;
		return this;
	}

	public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
		this.onceLocation = onceLocation;
		return this;
	}
}
