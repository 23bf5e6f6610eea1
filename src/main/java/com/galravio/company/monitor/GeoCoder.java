/*
 * Turns one map point into a readable address with the AMap reverse-geocoding search. The
 * constructor stores the callback, registers itself as the search listener and starts an
 * asynchronous query. The answer arrives in onRegeocodeSearched, which passes a non-empty
 * formatted address to CoderResult with an empty second argument. The forward-geocode callback
 * does nothing.
 */
package com.galravio.company.monitor;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * 
 * 描    述：高德地图地址解析
 */
public class GeoCoder implements GeocodeSearch.OnGeocodeSearchListener {
		private CoderResult coderResult;
		private GeocodeSearch geocoderSearch;
		public GeoCoder(Context context,LatLng latLon,CoderResult coderResult){
				this.coderResult=coderResult;
				geocoderSearch = new GeocodeSearch(context);
				geocoderSearch.setOnGeocodeSearchListener(this);
				// LatLonPoint takes latitude first, matching the LatLng fields.
				LatLonPoint point=new LatLonPoint(latLon.latitude, latLon.longitude);
				// Searches within 200 metres, using AMap's own coordinate system.
				RegeocodeQuery query = new RegeocodeQuery(point, 200,GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
				geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
		}
		
		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {}
		
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// Other result codes end silently; the caller gets no callback.
			if (rCode == AMapException.CODE_AMAP_SUCCESS) {
				String searchResult = "";
				if (result != null && result.getRegeocodeAddress() != null&& result.getRegeocodeAddress().getFormatAddress() != null) {
					searchResult = result.getRegeocodeAddress().getFormatAddress();
				} 
				// A missing or empty address also produces no callback.
				if(searchResult!=null&&searchResult.length()>0){
					coderResult.address(searchResult,"");
				}
			}
		}
}
