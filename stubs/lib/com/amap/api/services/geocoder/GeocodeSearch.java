/*
 * Stand-in for AMap's SDK class com.amap.api.services.geocoder.GeocodeSearch: reverse geocoding. The answer comes
 * on the main thread, as AMap's does, from the stand-in data (AMapServerData): the formatted address of the place
 * nearest to the queried point, with code 1000.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.AMapServerData;
import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				LatLonPoint point = query.point;
				AMapServerData.Place place = AMapServerData.nearest(point.getLatitude(), point.getLongitude());
				RegeocodeAddress address = new RegeocodeAddress(place == null ? "" : place.formatAddress());
				if (listener != null) {
					// Always code 1000 here, unlike AMap's service, which also reports error
					// codes.
					listener.onRegeocodeSearched(new RegeocodeResult(address), AMapException.CODE_AMAP_SUCCESS);
				}
			}
		});
	}
}
