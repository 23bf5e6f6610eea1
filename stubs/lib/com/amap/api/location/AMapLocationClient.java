/*
 * Stand-in for AMap's SDK class com.amap.api.location.AMapLocationClient. It answers as a device would, from
 * Android's own LocationManager: startLocation() posts to the main looper a call of the listener with the newer of
 * the last known GPS and network fixes, converted to AMap's GCJ-02 coordinates, with the city of the nearest place
 * of the stand-in data (AMapServerData); without a fix the answer has error code 13 (12 when location permission
 * is missing). Unless the option asks for one answer only, it answers again every interval until onDestroy().
 * In a Robolectric run, set the fix with shadowOf(locationManager).simulateLocation(...) or setLastKnownLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapServerData;

public class AMapLocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onLocationChanged(locate());
			}
			if (!option.onceLocation && listener != null) {
				handler.postDelayed(this, option.interval);
			}
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		handler.removeCallbacks(locate);
		handler.post(locate);
	}

	public void onDestroy() {
		handler.removeCallbacks(locate);
		listener = null;
	}

	private AMapLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix;
		try {
			Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			fix = gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
		} catch (SecurityException e) {
			return new AMapLocation(12, "缺少定位权限");
		}
		if (fix == null) {
			return new AMapLocation(13, "定位失败，由于未获得WIFI列表和可用的基站信息，且GPS当前不可用");
		}
		LatLng gcj = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
				.coord(new LatLng(fix.getLatitude(), fix.getLongitude())).convert();
		AMapServerData.Place place = AMapServerData.nearest(gcj.latitude, gcj.longitude);
		return new AMapLocation(fix, gcj.latitude, gcj.longitude, place == null ? "" : place.city);
	}
}
