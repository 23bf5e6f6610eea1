/*
 * Stand-in for AMap's SDK class com.amap.api.services.poisearch.PoiSearch: keyword search for places. The answer
 * comes on the main thread, as AMap's does, from the stand-in data (AMapServerData): the places whose name or type
 * contains the keyword (and whose type contains the category, if one is given), within the search bound (centre
 * and radius in metres; without a bound: in the query's city), sorted by distance when the bound asks for it, and
 * cut into pages of the query's page size (page numbers count from 0, as the code does). Result code 1000.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.AMapServerData;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}

	public static class Query {
		private final String query;
		private final String ctgr;
		private final String city;
		private int pageSize = 20;
		private int pageNum;

		public Query(String query, String ctgr, String city) {
			this.query = query;
			this.ctgr = ctgr;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int radius;
		private final boolean distanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.radius = radiusInMeters;
			this.distanceSort = isDistanceSort;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					// Always code 1000 here, even for an empty page; AMap's service also reports
					// error codes.
					listener.onPoiSearched(new PoiResult(query, search()), AMapException.CODE_AMAP_SUCCESS);
				}
			}
		});
	}

	private ArrayList<PoiItem> search() {
		List<AMapServerData.Place> found = new ArrayList<AMapServerData.Place>();
		for (AMapServerData.Place place : AMapServerData.places()) {
			boolean matches = place.name.contains(query.query) || place.type.contains(query.query);
			if (!matches || (query.ctgr != null && !place.type.contains(query.ctgr))) {
				continue;
			}
			if (bound != null ? distanceFromCenter(place) > bound.radius
					: query.city != null && !place.city.startsWith(query.city)) {
				continue;
			}
			found.add(place);
		}
		if (bound != null && bound.distanceSort) {
			Collections.sort(found, new Comparator<AMapServerData.Place>() {
				@Override
				public int compare(AMapServerData.Place a, AMapServerData.Place b) {
					return Double.compare(distanceFromCenter(a), distanceFromCenter(b));
				}
			});
		}
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		int from = query.pageNum * query.pageSize;
		for (int i = from; i < found.size() && i < from + query.pageSize; i++) {
			AMapServerData.Place place = found.get(i);
			page.add(new PoiItem(place.name, place.address, place.tel, new LatLonPoint(place.latitude, place.longitude)));
		}
		return page;
	}

	private double distanceFromCenter(AMapServerData.Place place) {
		return AMapServerData.distance(bound.center.getLatitude(), bound.center.getLongitude(), place.latitude,
				place.longitude);
	}
}
