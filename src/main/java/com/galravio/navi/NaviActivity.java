package com.galravio.navi;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 导航：在地图上显示从人（起点）到目标（终点）的路线和全程距离
 */
@ContentView(R.layout.activity_navi)
public class NaviActivity extends BaseActivity implements AMap.OnMapLoadedListener {
	@ViewInject(R.id.activity_navi_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_navi_mv)
	MapView mapView;
	@ViewInject(R.id.activity_navi_distance_tv)
	TextView mTvDistance;

	private AMap aMap;
	private LatLng startLatLng, endLatLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		// The MapView must get onCreate before initRoute calls getMap(). Each lifecycle callback
		// below is forwarded to it the same way.
		mapView.onCreate(savedInstanceState);
		super.init(true, "导航", null, null);
		initRoute();
	}

	private void initRoute() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.setOnMapLoadedListener(this);
		// The intent must carry both keys as LatLng. Note the differing case: "peoLatLng" versus
		// "vehLatlng".
		startLatLng = (LatLng) getIntent().getExtras().get("peoLatLng");
		endLatLng = (LatLng) getIntent().getExtras().get("vehLatlng");

		aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_start)).position(startLatLng));
		aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_end)).position(endLatLng));
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.add(startLatLng);
		polylineOptions.add(endLatLng);
		// A straight line between the two points, not a road route.
		aMap.addPolyline(polylineOptions.color(Color.rgb(18, 182, 247)));

		float distance = AMapUtils.calculateLineDistance(startLatLng, endLatLng);
		String distanceTxt;
		// Up to 1000 m shows metres to one decimal, e.g. 523.46 → 523.5米. Beyond that it shows
		// kilometres to two decimals, e.g. 2468 → 2.47公里.
		if (distance <= 1000) {
			distanceTxt = Math.round(distance * 10) / 10f + "米";
		} else {
			distanceTxt = Math.round(distance / 1000 * 100) / 100f + "公里";
		}
		mTvDistance.setText("全程约" + distanceTxt);
	}

	@Override
	public void onMapLoaded() {
		// The camera is fitted only once the map has loaded, because newLatLngBounds needs the
		// map's size. 150 is the padding around the two points.
		LatLngBounds bounds = new LatLngBounds.Builder().include(startLatLng).include(endLatLng).build();
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
