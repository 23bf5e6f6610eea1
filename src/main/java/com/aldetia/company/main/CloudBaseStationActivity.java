/*
 * Shows a vehicle's cell-tower positions on an AMap map. The vehicle JSON in the intent supplies a
 * title and a tower string. initData reshapes that string and passes it to two chained requests to
 * the same LBS endpoint. The first draws every returned point with the normal icon. Only when it
 * succeeds does the second run: it draws the first valid point with the last-position icon and
 * moves the camera there. Both callbacks share the GPS converter, the two scaled icons and the
 * reshaped string set up in initData, which runs after initWidget has fetched the map.
 */
package com.aldetia.company.main;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.api.TrackingRequest;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_cloud_base_station)
public class CloudBaseStationActivity extends BaseActivity {
	private MapView mapView;
	private AMap aMap;
	private BitmapDescriptor normalBitmap;
	private BitmapDescriptor lastBitmap;
	/**
	 * Set to take GPS coordinates; each point is loaded with coord and read back with convert, so
	 * the two calls must stay paired and in that order.
	 */
	CoordinateConverter addressConverter ;
	// 获取的存储最后位置和基站信息的数据
	private String returnLbsData;
	@ViewInject(R.id.activity_cloud_base_station_linear)LinearLayout linear;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		// Sets a default title; initData calls init again with the vehicle's "c" value once the
		// JSON parses.
		super.init(true, "基站", null, null);
		initWidget(savedInstanceState);
		initData();
	}

	private void initWidget(Bundle savedInstanceState) {
		mapView = (MapView) findViewById(R.id.activity_cloud_base_station_map);
		mapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}

	private void initData() {
		addressConverter = new CoordinateConverter(this);
		// CoordType.GPS 待转换坐标类型
		addressConverter.from(CoordinateConverter.CoordType.GPS);
		// Both icons go through fitMarker, so their size follows the screen width rather than the
		// drawable's pixel size.
		normalBitmap = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_cloud_base_station_lbs_normal)));
		lastBitmap = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_cloud_base_station_lbs_last)));
		Bundle bundle = getIntent().getExtras();
		String data = bundle.getString("vehicleInfo");
		try {
			JSONObject object = new JSONObject(data);
			super.init(true, object.getString("c"), null, null);
			if (object.has("r")) {
				String lbsData = object.getString("r");
				// Drops everything up to and including the first ';'; with no ';' indexOf gives -1
				// and the whole string is kept. Example: "x;a;b|c;d" becomes "a;b|c;d" here and
				// "a@b;c@d" after the replacements below.
				String latlngLbs = lbsData.substring(lbsData.indexOf(";") + 1);
				// The ';' to '@' replacement must come first, or the ';' separators made from '|'
				// would be turned into '@' as well.
				returnLbsData = latlngLbs.replace(";", "@").replace("|", ";");
				requestLbsMultiMore(returnLbsData);
			}else{
				ToastUtil.showShort("该车没有基站位置数据");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a copy whose width is one twentieth of the screen width, with the same factor on
	 * height to keep the aspect ratio. Example: on a 1080-pixel-wide screen markerWidth is 54, so
	 * a 108-pixel icon gets scale 0.5.
	 */
	private Bitmap fitMarker(BitmapDrawable drawable) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Bitmap bitmap = drawable.getBitmap();// 加载一个资源图片
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int markerWidth = dm.widthPixels / 20;
		float scale = markerWidth / (float) bitmapWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale); // 长和宽放大缩小的比例
		return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
	}

	/**
	 * 
	 * 请求服务器获取多个基站位置数据
	 */
	private void requestLbsMultiMore(String data) {
		showProgressBar();
		String method = "LbsMulti/v1.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("MoreLBSShow", data);
		String api = com.galravio.application.TrackingApiConfig.LBS_URL;
		TrackingRequest.sendRecordRequest(this, api, method, params, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				Log.i("TAG", response);
				disMissProgressBar();
				// Skips the first two characters, then splits the rest into "lon,lat" pairs
				// separated by ':'.
				String substring = response.substring(2);
				String[] points = substring.split(":");
				for (int j = 0; j < points.length; j++) {
					String[] latlng = points[j].split(",");
					// Points with a zero in either coordinate are skipped and never become
					// markers.
					if (Double.valueOf(latlng[0]) == 0 || Double.valueOf(latlng[1]) == 0) {
						continue;
					}
					MarkerOptions markerOption = new MarkerOptions();
					markerOption.anchor(0.5f, 0.5f);
					// 为aMap设置markerOption
					Marker marker = aMap.addMarker(markerOption);
					// Index 1 is used as latitude and index 0 as longitude; the pair is then
					// converted from GPS.
					LatLng tempLatlng = new LatLng(Double.valueOf(latlng[1]), Double.valueOf(latlng[0]));
					addressConverter.coord(tempLatlng);
					tempLatlng = addressConverter.convert();
					marker.setPosition(tempLatlng);
					marker.setIcon(normalBitmap);
				}
				// The second request runs only after this one succeeds; on error the chain stops
				// here.
				requestLbsMulti(returnLbsData);
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String response) {
				Log.i("TAG", response);
				disMissProgressBar();
				ToastUtil.showShort("加载基站数据出错");
			}
		});
	}

	/**
	 * 请求服务器获取车辆基站信息
	 */
	private void requestLbsMulti(String data) {
		showProgressBar();
		String method = "LbsMulti/v1.json";
		Map<String, String> params = new HashMap<String, String>();
		String api = com.galravio.application.TrackingApiConfig.LBS_URL;
		params.put("MoreLBS", data);
		TrackingRequest.sendRecordRequest(this, api, method, params, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String response) {
				Log.i("TAG", response);
				disMissProgressBar();
				// 请求成功 添加标注并更新视角
				MarkerOptions markerOption;
				// Unlike the first request, this response is split as is, with no leading
				// characters dropped.
				String[] points = response.split(":");
				for (int i = 0; i < points.length; i++) {
					String[] latlng = points[i].split(",");
					if (Double.valueOf(latlng[0]) == 0 || Double.valueOf(latlng[1]) == 0) {
						continue;
					}
					markerOption = new MarkerOptions();
					markerOption.anchor(0.5f, 0.5f);
					// 为aMap设置markerOption
					Marker marker = aMap.addMarker(markerOption);
					LatLng tempLatlng = new LatLng(Double.valueOf(latlng[1]), Double.valueOf(latlng[0]));
					addressConverter.coord(tempLatlng);
					tempLatlng = addressConverter.convert();
					marker.setPosition(tempLatlng);
					marker.setIcon(lastBitmap);
					// 位置移动到第一个标注
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(tempLatlng, 15));
					// Returns after the first point with two non-zero coordinates, so at most one
					// last-position marker is added and the camera goes to it at zoom 15.
					return;
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String response) {
				disMissProgressBar();
				ToastUtil.showShort("加载最后位置点出错");
				Log.i("TAG", response);
			}
		});
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
}
