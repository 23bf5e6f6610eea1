/*
 * Stand-in for AMap's SDK interface com.amap.api.location.AMapLocationListener: receives the answers of an
 * AMapLocationClient.
 */
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
