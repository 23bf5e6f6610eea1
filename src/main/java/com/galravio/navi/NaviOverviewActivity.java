/*
 * Shows a vehicle marker and a person marker on an AMap map, with the distance between them and
 * the vehicle's reverse-geocoded address, and keeps all three current from broadcasts. onCreate
 * reads the first positions and state from the launching intent and places the markers.
 * onMapLoaded, and then each broadcast, fits the camera around both points using the padding that
 * calculateSize picks. The static carLatLng, peoLatLng and vehState hold the latest values, and
 * startNavi passes the positions on to NaviActivity.
 */
package com.galravio.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_navi_overview)
public class NaviOverviewActivity extends BaseActivity implements AMap.OnMapLoadedListener{
	@ViewInject(R.id.activity_navi_overview_mv)
	MapView mapView;
	private AMap aMap;
	private LatLngBounds bounds;
	private Polyline mVirtualRoad;
	private Marker peoMarker,carMarker;
	public static String vehState;
	/**
	 * typeID is the car icon drawn by the next marker update; getVehColor overwrites it, and a
	 * state matching no branch keeps the previous icon. size is the camera padding used by
	 * zoomMap.
	 */
	private int size,typeID = R.drawable.ic_car_online;
	/** 界面ui***/
	@ViewInject(R.id.activity_navi_overview_distance_tv)
	TextView mTvDistance;
	@ViewInject(R.id.activity_navi_overview_address_tv)
	TextView mTvAddress;
	@ViewInject(R.id.activity_navi_overview_both_ll)
	LinearLayout mLlBoth;
	@ViewInject(R.id.activity_navi_overview_img_vp)
	ImageView mIvVP;
	@ViewInject(R.id.activity_navi_overview_img_traffic)
	ImageView mIvTraffic;
	PolylineOptions polylineOptions = new PolylineOptions();
	/**
	 * Static, so they outlive this instance; the receiver and startNavi read whatever the last
	 * intent or broadcast stored.
	 */
	public static LatLng carLatLng,peoLatLng;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, mLlBoth);
		}
		// The MapView must get onCreate before initOverview calls getMap on it.
		mapView.onCreate(savedInstanceState);
		super.init(true,"实时追车",null,null);
		initOverview();
		// Paired with unregisterReceiver in onDestroy.
		registerPositionChangeReceiver();
	}
	
	private void initOverview(){
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.setOnMapLoadedListener(this);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		// The tag tracks which point the view-switch button shows next; touchBtn compares it
		// against these exact strings.
		mIvVP.setTag("车的位置");
		// Both extras must be present, because the markers and the distance below dereference
		// them.
		carLatLng = (LatLng) getIntent().getExtras().get("vehLatlng");
		peoLatLng = (LatLng) getIntent().getExtras().get("peoLatLng");
		vehState = getIntent().getStringExtra("naviVehState");
		getVehColor();
		carMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
				getResources(), typeID))).position(carLatLng));
		peoMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_blue_1))).position(peoLatLng));
		
		float distance = AMapUtils.calculateLineDistance(peoLatLng, carLatLng);
		String distanceTxt = "";
		// Distances up to 1000 m show in metres to one decimal, e.g. 856.34 becomes
		// round(8563.4)/10 = 856.3; larger ones show in kilometres to two decimals, e.g. 2345.6
		// becomes round(234.56)/100 = 2.35.
		if(distance <= 1000){
			distanceTxt = Math.round(distance * 10) / 10f + "米";
		}else{
			distanceTxt = Math.round(distance / 1000 * 100) / 100f + "公里";
		}
		// Must run before the camera is fitted so the padding matches the current distance.
		calculateSize(distance);
		mTvDistance.setText("人车相距约"+distanceTxt);
		new GeoCoder(this, carLatLng, new CoderResult() {
			
			@Override
			public void address(String address, String LatLng) {
				mTvAddress.setText("地址："+address);
			}
		});
	}
	
	/**
	 * Chooses the pixel padding for newLatLngBounds from the distance in metres, e.g. 7000 gives
	 * 150. A distance that falls in no branch leaves size unchanged.
	 */
	private void calculateSize(float distance) {
		if(distance <= 5000){
			size = 350;
		}else if(distance >5000 && distance <= 10000){
			size = 150;
		}else if(distance >10000 && distance <= 100000){
			size = 180;
		}else if(distance >100000 && distance < 500000){
			size = 200;
		}else if(distance >500000 && distance < 1000000){
			size = 250;
		}else if(distance > 1000000){
			size = 300;
		}
	}
	
	@Event(value={R.id.activity_navi_overview_img_satellite,R.id.activity_navi_overview_img_traffic,R.id.activity_navi_overview_img_vp})
	private void touchBtn(View v){
		switch(v.getId()){
		case R.id.activity_navi_overview_img_satellite:
			// Toggles only between normal and satellite; any other map type is left as it is.
			if(aMap.getMapType() == AMap.MAP_TYPE_SATELLITE){
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				ToastUtil.showShort("正在切换为普通地图");
			}else if(aMap.getMapType() == AMap.MAP_TYPE_NORMAL){
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				ToastUtil.showShort("正在切换为卫星地图");
			}
			break;
		case R.id.activity_navi_overview_img_traffic:
			boolean isTraffic = aMap.isTrafficEnabled();
			if(isTraffic){
				mIvTraffic.setImageResource(R.drawable.ic_traffic_4);
				aMap.setTrafficEnabled(false);
				ToastUtil.showShort("正在关闭路况");
			}else{
				mIvTraffic.setImageResource(R.drawable.ic_traffic_3);
				aMap.setTrafficEnabled(true);
				ToastUtil.showShort("正在打开路况");
			}
			break;
		case R.id.activity_navi_overview_img_vp:
			Object obj = mIvVP.getTag();
			if(obj == null){
				return;
			}
			// From the car view, a tap centres on the person at zoom 15, keeping the current
			// bearing, then flips the tag and icon so the next tap returns to the car.
			if((obj.equals("车的位置"))){
				if(peoLatLng != null){
					aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(peoLatLng, 15f, 0, aMap.getCameraPosition().bearing)));
					mIvVP.setTag("人的位置");
					mIvVP.setImageResource(R.drawable.ic_vehicle);
				}else{
					ToastUtil.showShort("正在获取当前位置");
				}
			}else if((obj.equals("人的位置"))){
				if(carLatLng != null){
					mIvVP.setImageResource(R.drawable.ic_peo);
					aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(carLatLng, 15f, 0, aMap.getCameraPosition().bearing)));
					mIvVP.setTag("车的位置");
				}else{
					ToastUtil.showShort("正在获取数据");
				}
			}
			break;
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs the same distance, icon and address steps as initOverview, then moves the
			// existing markers instead of adding new ones.
			if(intent.getAction().equals("com.galravio.update_carinfo_broadcast_action")){//刷新渲染车辆信息
				carLatLng = (LatLng) intent.getExtras().get("naviVehLatLng");
				peoLatLng = (LatLng) intent.getExtras().get("naviPeoLatLng");
				vehState = (String) intent.getExtras().get("naviVehState");
				getVehColor();
				float distance = AMapUtils.calculateLineDistance(peoLatLng, carLatLng);
				String distanceTxt;
				if(distance <= 1000){
					distanceTxt = Math.round(distance * 10) / 10f + "米";
				}else{
					distanceTxt = Math.round(distance / 1000 * 100) / 100f + "公里";
				}
				calculateSize(distance);

				mTvDistance.setText("人车相距约"+distanceTxt);
				new GeoCoder(context, carLatLng, new CoderResult() {
					
					@Override
					public void address(String address, String LatLng) {
						mTvAddress.setText("地址："+address);
					}
				});
				if (mVirtualRoad != null) mVirtualRoad.remove();
				peoMarker.setPosition(peoLatLng);
				carMarker.setPosition(carLatLng);
				carMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
						getResources(), typeID)));
				// Refits the camera around both new positions using the size just recomputed.
				zoomMap();
			}
		}
	};
	
	
	@Event(R.id.activity_navi_overview_start_navi_bt)
	private void startNavi(View v){
		// Checks run in order: network, then the GPS provider, then both positions. Only when all
		// pass does NaviActivity start.
		if(!CommonUtil.isNetworkConnected(this)){
			ToastUtil.showShort("网络异常，请确认您的网络是否正常");
		}else{
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			boolean gpsOpened = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gpsOpened) {
				ToastUtil.showLong("请开启GPS功能");
				// Opens the system location settings so the user can turn GPS on; navigation does
				// not start on this tap.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				showForwardAnim();
			}else{
				if(peoLatLng != null && carLatLng != null){
					Intent intent = new Intent(NaviOverviewActivity.this,NaviActivity.class);
					// Uses the same extra keys that initOverview reads.
					intent.putExtra("peoLatLng", peoLatLng);
					intent.putExtra("vehLatlng", carLatLng);
					startActivity(intent);
					showForwardAnim();
				}else{
					ToastUtil.showShort("数据加载中，请稍后重试");
				}
			}
		}
	}
	//接受GPS车辆的地理位置
	private void registerPositionChangeReceiver(){
		IntentFilter intentFilter = new IntentFilter("com.galravio.update_carinfo_broadcast_action");
		this.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Each branch first decodes vehState as a bit field, then falls back to a plain numeric code.
	 * For "1", getVehState(1) gives "off" because the online nibble is 0, yet the first branch
	 * still matches through the direct "1" check, so travel wins over off. A non-numeric vehState
	 * makes parseInt throw.
	 */
	public void getVehColor(){
		if(getVehState(Integer.parseInt(vehState)).equals("travel") || vehState.equals(String.valueOf(1))){
			typeID = R.drawable.ic_caronline;
		}else if(getVehState(Integer.parseInt(vehState)).equals("parking") || vehState.equals(String.valueOf(2))){
			typeID = R.drawable.ic_carpark;
		}else if(getVehState(Integer.parseInt(vehState)).equals("alarm") || vehState.equals(String.valueOf(4))){
			typeID = R.drawable.ic_caralarm;
		}else if(getVehState(Integer.parseInt(vehState)).equals("off") || vehState.equals(String.valueOf(3))||vehState.equals(String.valueOf(0))){
			typeID = R.drawable.ic_caroffline;
		}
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
		// Undoes the registration made in onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	public void onMapLoaded() {
		// The camera is fitted only after the map has loaded, because newLatLngBounds without
		// explicit map dimensions needs the map view laid out.
		zoomMap();
	}
	
	/**
	 * Both positions must be non-null here; the bounds always cover exactly the two points.
	 */
	private void zoomMap(){
		if (peoLatLng.latitude < carLatLng.latitude) {
			bounds = new LatLngBounds.Builder().include(peoLatLng).include(carLatLng).build();
		} else {
			bounds = new LatLngBounds.Builder().include(peoLatLng).include(carLatLng).build();
		}
		
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, size));
	}
	/**
	 * Reads three 4-bit fields: bits 8 to 11 are the warn flag, 4 to 7 the online flag, and 0 to 3
	 * the travel flag. For example, 0x111 (273) gives "alarm" and 0x010 (16) gives "parking". Only
	 * the value 1 counts as set for each field.
	 */
	public String getVehState(int halarm){
		int isWarn = (halarm & 0xF00) >> 8;	
		int isOnline = (halarm & 0xF0) >> 4;	
		int isTravel = (halarm & 0xF);	
		String travelState;
		// When the unit is not online, the other two fields are ignored.
		if(isOnline == 1){
			if(isTravel == 1){
				if(isWarn == 1){
					travelState = "alarm";
				}else{
					travelState = "travel";
				}
			}else{
				if(isWarn == 1){
					travelState = "alarm";
				}else{
					travelState = "parking";
				}
			}
		}else{
			travelState = "off";
		}
		return travelState;
	}
}
