/*
 * Shows one vehicle on an AMap map and keeps it current: init starts a scheduled task that calls
 * getVehDetail. Each successful reply replaces vehData, and switchMarker then converts the
 * vehicle's GPS position, broadcasts car and distance updates and redraws a status-specific marker
 * whose info window getInfoWindow builds from the same vehData. A location client fills peolatLng
 * with the phone's position. The click handler uses vehData, vehlatlng, peolatLng, zoom and the
 * static naviVehLatLng to toggle map type, traffic and person/vehicle view, or to open other
 * screens.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudBaseStationActivity;
import com.aldetia.company.main.CloudEnclosureActivity;
import com.aldetia.company.main.CloudPathActivity;
import com.aldetia.personal.main.CloudMainActivity;
import com.aldetia.personal.monitor.CloudControlActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_monitor_cloud)
public class CloudMonitorFragment extends BaseFragment implements
        AMapLocationListener, AMap.OnMarkerClickListener,
        AMap.InfoWindowAdapter, AMap.OnCameraChangeListener {

	private TextureMapView mapView;
	/**
	 * The same Intent objects are reused for every broadcast, so each send overwrites the extras
	 * left by the previous one.
	 */
	public static final String ENCLOSURE_ACTION = "com.galravio.enclosure_broadcast_action";
	private Intent distanceIntent = new Intent("com.galravio.update_diatance_broadcast_action");
	private Intent carinfoIntent = new Intent("com.galravio.update_carinfo_broadcast_action");
	private Intent enclosureIntent = new Intent(ENCLOSURE_ACTION);
	/**
	 * Static, so it is shared by every instance: set as the navigation baseline when navigation
	 * opens, cleared when the fence screen opens, and compared against each new vehicle position
	 * in switchMarker.
	 */
	public static LatLng naviVehLatLng;
	/**
	 * Built with no explicit looper, so enclosureRunnable runs on the looper of the thread that
	 * created this fragment.
	 */
	private Handler handler = new Handler();
	@ViewInject(R.id.activity_monitor_img_satellite_cloud)
	ImageView mIvSatellite;// 地图切换
	@ViewInject(R.id.activity_monitor_img_vp_cloud)
	ImageView mIvVP;// 人车定位
	@ViewInject(R.id.activity_monitor_ivsetfence_cloud)
	ImageView ivSetfence;// 电子围栏
	@ViewInject(R.id.activity_monitor_img_traffic_cloud)
	ImageView mIvTraffic;// 路况
	@ViewInject(R.id.activity_monitor_linear_cloud)
	LinearLayout bottomLinear;
	@ViewInject(R.id.activity_monitor_linear_navigation_cloud)
	LinearLayout navigation;
	@ViewInject(R.id.activity_monitor_linear_history_cloud)
	LinearLayout history;
	@ViewInject(R.id.activity_monitor_linear_street_cloud)
	LinearLayout street;
	private MarkerOptions options = null;// 标记对象
	private Marker mkVehicle, mkPeople;// 车辆，人坐标
	CoordinateConverter converter;// 车辆坐标转换
	CoordinateConverter addressConverter;// 地址坐标转换
	/**
	 * 高德地图对象
	 */
	private AMap aMap;
	private BitmapDescriptor carOffline, carOnline, carAlarm, carParking,
			peoPosition;
	private UiSettings uiSettings;
	/**
	 * Fixed delay between the end of one scheduled refresh and the start of the next; the first
	 * run comes one second after startHeartBeat.
	 */
	private int refreshCycle = 10;// 请求车辆详情的周期（秒）
	private JSONObject vehData;
	/**
	 * Kept current by onCameraChange, so each re-centre keeps the zoom the user last chose.
	 */
	private float zoom = 12f;// 地图缩放等级
	/**
	 * vehlatlng is already in map coordinates from converter; peolatLng comes from
	 * onLocationChanged and stays null until the first positive fix.
	 */
	private LatLng vehlatlng, peolatLng;
	Float distance = 0f;

	/**
	 * Click binding for all listed ids; every case that needs vehicle data first checks vehData
	 * and otherwise shows a toast or does nothing.
	 */
	@Event(value = { R.id.activity_monitor_linear_street_cloud,
			R.id.activity_monitor_img_satellite_cloud,
			R.id.activity_monitor_img_vp_cloud,
			R.id.activity_monitor_ivsetfence_cloud,
			R.id.activity_monitor_linear_history_cloud,
			R.id.activity_monitor_img_traffic_cloud,
			R.id.activity_monitor_setting_linear_cloud,
			R.id.activity_monitor_linear_navigation_cloud,
			R.id.activity_monitor_personal_base_station})
	private void touchMonitor(View v) {
		switch (v.getId()) {
		// 基站位置
		case R.id.activity_monitor_personal_base_station:
			if (vehData != null) {
				// The base-station screen opens only when the vehicle JSON carries key "r".
				if (vehData.has("r")) {
					Intent i = new Intent(getActivity(), CloudBaseStationActivity.class);
					i.putExtra("vehicleInfo", vehData.toString());
					startActivity(i);
					showForwardAnim();
				}else{
					ToastUtil.showShort("该车没有基站位置数据");
				}
			} else {
				ToastUtil.showShort("数据加载中，请稍后重试");
			}
			break;
			// 车辆控制
			case R.id.activity_monitor_setting_linear_cloud:
	        	if(vehData!=null){
	        		Intent intent=new Intent(getActivity(),CloudControlActivity.class);
	        		intent.putExtra("carType", vehData.optString("d"));
	        		intent.putExtra("vehid", vehData.optString("a"));
	        		intent.putExtra("title", "控制");
	        		intent.putExtra("carPlate", vehData.optString("c"));
	        		startActivity(intent);
	    			showForwardAnim();
	        	}
	        	break;
	// 电子围栏
		case R.id.activity_monitor_ivsetfence_cloud:
			// Clearing the baseline stops switchMarker's distance broadcasts until navigation is
			// opened again.
			naviVehLatLng = null;
			if (vehData != null) {
				Intent i = new Intent(getActivity(), CloudEnclosureActivity.class);
				i.putExtra("vehicleInfo", vehData + "");
				startActivity(i);
				showForwardAnim();
				// Removing before posting keeps repeated taps from starting several ten-second
				// fence loops at once.
				handler.removeCallbacks(enclosureRunnable);
				handler.postDelayed(enclosureRunnable, 10000);
			} else {
				ToastUtil.showShort("数据加载中，请稍后重试");
			}
			break;
		// 导航
		case R.id.activity_monitor_linear_navigation_cloud:
			if (peolatLng != null && vehlatlng != null) {
				// Stores the vehicle's current position as the baseline for switchMarker's 1000 m
				// distance check.
				naviVehLatLng = vehlatlng;
				Intent intent = new Intent(getActivity(),
						NaviOverviewActivity.class);
				intent.putExtra("peoLatLng", peolatLng);
				intent.putExtra("vehLatlng", vehlatlng);
				intent.putExtra("naviVehState", vehData.optString("p"));
				startActivity(intent);
				showForwardAnim();
			} else {
				ToastUtil.showShort("正在获取数据");
			}
			break;
		// 历史轨迹
		case R.id.activity_monitor_linear_history_cloud:
			Intent intentPath = new Intent(getActivity(),
					CloudPathActivity.class);
			//判断数据是否为空
			if (vehData != null) {
				intentPath.putExtra("plate", vehData.optString("c"));
				intentPath.putExtra("vehtype", vehData.optString("d"));
				intentPath.putExtra("isCompany", false);
				intentPath.putExtra("vehId", vehData.optString("a"));
				startActivity(intentPath);
			} else {
				ToastUtil.showShort("请先选择车组获取车辆数据");
			}
			break;
			// 实时街景
						case R.id.activity_monitor_linear_street_cloud:
							if(vehData!=null&&vehlatlng!=null){
								Intent streetIntent=new Intent(getActivity(), StreetActivity.class);
								streetIntent.putExtra("plate",vehData.optString("c"));
								streetIntent.putExtra("lon",vehlatlng.longitude+"");
								streetIntent.putExtra("lat",vehlatlng.latitude+"");
								startActivity(streetIntent);
								showForwardAnim();
							}
							break;
		// 切换卫星、路网
		case R.id.activity_monitor_img_satellite_cloud:
			// Only satellite and normal are toggled between; any other map type leaves the tap
			// without effect.
			if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				ToastUtil.showShort("正在切换为普通地图");
			} else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				ToastUtil.showShort("正在切换为卫星地图");
			}

			break;
		// 切换人车视角
		case R.id.activity_monitor_img_vp_cloud:
			Object tag = mIvVP.getTag();
			// With no tag set, the tap does nothing.
			if (tag != null) {
				if (tag.equals("车的位置")) {
					if (peolatLng != null) {
						// clear removes every marker, so the person view shows only the person
						// marker.
						aMap.clear();
						MarkerOptions options = new MarkerOptions();
						options.anchor(0.5f, 0.5f);
						mkPeople = aMap.addMarker(options);
						mkPeople.setIcon(peoPosition);
						mkPeople.setPeriod(25);
						mkPeople.setPosition(peolatLng);
						mIvVP.setImageResource(R.drawable.ic_vehicle);
						aMap.animateCamera(CameraUpdateFactory
								.newLatLngZoom(peolatLng, zoom));
						mIvVP.setTag("人的位置");
					} else {
						ToastUtil.showShort("正在获取当前位置");
					}
				} else if (tag.equals("人的位置")) {
					// The tag is switched before switchMarker runs; otherwise its person-view
					// early return would skip drawing the vehicle.
					if (vehData != null && vehData.length() > 0) {
						aMap.clear();
						mIvVP.setTag("车的位置");
						switchMarker();
					} else {
						ToastUtil.showShort("正在获取数据");
					}

				}
			}
			break;
		// 实时路况
		case R.id.activity_monitor_img_traffic_cloud:
			// The button icon is swapped along with the layer so it always reflects the current
			// traffic state.
			if (aMap.isTrafficEnabled()) {
				mIvTraffic.setImageResource(R.drawable.ic_traffic_4);
				aMap.setTrafficEnabled(false);
				ToastUtil.showShort("正在关闭路况");
			} else {
				mIvTraffic.setImageResource(R.drawable.ic_traffic_3);
				aMap.setTrafficEnabled(true);
				ToastUtil.showShort("正在打开路况");
			}

			break;

		default:
			break;
		}
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mapView = (TextureMapView) view
				.findViewById(R.id.activity_monitor_mapview_cloud);
		// The map view must get onCreate with the saved state before getMap is called in init.
		mapView.onCreate(savedInstanceState);
		// Icons are built before init starts the refresh, because the first refresh a second later
		// calls switchMarker, which uses them.
		initBitmap();
		init();

	}

	private void init() {
		// The main progress bar stays up until the first request succeeds or fails; both callbacks
		// dismiss it.
		CloudMainActivity.showMainProgressBar();
		aMap = mapView.getMap();
		uiSettings = aMap.getUiSettings();
		uiSettings.setScaleControlsEnabled(true);// 设置默认比例尺按钮是否显示
		uiSettings.setTiltGesturesEnabled(true);// 设置地图是否可以倾斜
		uiSettings.setRotateGesturesEnabled(false);// 设置地图旋转手势
		uiSettings.setZoomControlsEnabled(false);
		aMap.setInfoWindowAdapter(this);
		// 设置markerClick监听
		aMap.setOnMarkerClickListener(this);
		aMap.setOnCameraChangeListener(this);
		// 坐标转换
		converter = new CoordinateConverter(getActivity());
		// Vehicle coordinates are read as GPS and converted into the map's own coordinate system
		// before being drawn.
		converter.from(CoordinateConverter.CoordType.GPS);
		addressConverter = new CoordinateConverter(getActivity());
		addressConverter.from(CoordinateConverter.CoordType.GPS);
		// Starts the periodic vehicle refresh.
		startHeartBeat();
		
	}

	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;

	/**
	 * Called from onResume only when no client exists, so one client lives until onDestroy
	 * destroys and nulls it.
	 */
	private void initLocations() {
		// 初始化定位
		locationClient = new AMapLocationClient(getActivity()
				.getApplicationContext());
		// 初始化定位参数
		locationOption = new AMapLocationClientOption();
		// 设置高精度定位模式
		locationOption
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

		locationClient.setLocationListener(this);
		// 设置定位参数
		locationClient.setLocationOption(locationOption);
		// 启动定位
		locationClient.startLocation();
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (null != amapLocation) {
			double lat = amapLocation.getLatitude();
			double lon = amapLocation.getLongitude();
			// Only positive latitude and longitude are stored; a fix reporting 0,0 leaves the
			// previous peolatLng unchanged.
			if (lat <= 0 || lon <= 0) {

			} else {
				peolatLng = new LatLng(lat, lon);
			}
		}
	}

	int[] screenSize = new int[2];

	/**
	 * Scales a marker so its width is one twentieth of the screen width, using the same factor for
	 * height to keep the aspect ratio. Example: a 1080 px wide screen gives 54 px; a 108×120 icon
	 * gets scale 0.5 and becomes 54×60.
	 */
	private Bitmap fitMarker(BitmapDrawable drawable) {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenSize[0] = dm.widthPixels;
		screenSize[1] = dm.heightPixels;
		Bitmap carBitmap = drawable.getBitmap();
		int h = carBitmap.getHeight();
		int w = carBitmap.getWidth();
		// Integer division, so the target width is rounded down.
		int bitmapPixels = screenSize[0] / 20;
		float scale = ((float) bitmapPixels) / w;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		carBitmap = Bitmap.createBitmap(carBitmap, 0, 0, w, h, matrix, true);
		return carBitmap;
	}

	/**
	 * The four vehicle icons are fitted to screen size; the person icon is used at its resource
	 * size.
	 */
	private void initBitmap() {
		int drawableId = 0;
		Bitmap carBitmap = null;
		drawableId = R.drawable.ic_carpark;
		BitmapDrawable carParkingDrawable = (BitmapDrawable) getResources()
				.getDrawable(drawableId);
		carBitmap = fitMarker(carParkingDrawable);
		carParking = BitmapDescriptorFactory.fromBitmap(carBitmap);
		drawableId = R.drawable.ic_caronline;
		BitmapDrawable carOnlineDrawable = (BitmapDrawable) getResources()
				.getDrawable(drawableId);
		carBitmap = fitMarker(carOnlineDrawable);
		carOnline = BitmapDescriptorFactory.fromBitmap(carBitmap);
		drawableId = R.drawable.ic_caroffline;
		BitmapDrawable carOfflineDrawable = (BitmapDrawable) getResources()
				.getDrawable(drawableId);
		carBitmap = fitMarker(carOfflineDrawable);
		carOffline = BitmapDescriptorFactory.fromBitmap(carBitmap);
		drawableId = R.drawable.ic_caralarm;
		BitmapDrawable carAlarmDrawable = (BitmapDrawable) getResources()
				.getDrawable(drawableId);
		carBitmap = fitMarker(carAlarmDrawable);
		carAlarm = BitmapDescriptorFactory.fromBitmap(carBitmap);
		peoPosition = BitmapDescriptorFactory.fromResource(R.drawable.ic_lc_people);

	}

	@Override
	public void onResume() {
		mapView.onResume();
		// Location starts here rather than in onViewCreated, and only when no client exists yet.
		if (null == locationClient) {
			initLocations();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	private void switchMarker() {
		// optDouble reads longitude from "i" and latitude from "j"; a zero in either counts as no
		// position, so the old marker is removed and a toast shows the plate.
		if (vehData != null) {
			double lon = vehData.optDouble("i");
			double lat = vehData.optDouble("j");
			if (lon == 0 || lat == 0) {
				if (mkVehicle != null) {
					mkVehicle.remove();
				}
				ToastUtil.showShort(vehData.optString("c") + "\n无位置信息");
			} else {
				LatLng latLng = new LatLng(lat, lon);
				// The converter keeps the coordinate set here; convert is called again below for
				// the marker position with the same input.
				converter.coord(latLng);
				vehlatlng = converter.convert();
				// Car info is broadcast on every refresh, even in person view, because the early
				// return comes after this.
				carinfoIntent.putExtra("naviVehLatLng", vehlatlng);
				carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
				carinfoIntent
						.putExtra("naviVehState", vehData.optString("p"));
				getActivity().sendBroadcast(carinfoIntent);
				// A distance broadcast fires only after the vehicle moves more than 1000 m from
				// the baseline, which then moves to the new position. Example: 1200 m sends a
				// broadcast and resets the baseline; 800 m sends nothing.
				if (naviVehLatLng != null) {
					distance = AMapUtils.calculateLineDistance(naviVehLatLng,
							vehlatlng);
					if (distance > 1000) {
						distanceIntent.putExtra("naviVehLatLng", vehlatlng);
						distanceIntent.putExtra("naviPeoLatLng", peolatLng);
						getActivity().sendBroadcast(distanceIntent);
						naviVehLatLng = vehlatlng;
					}
				}
				if ("人的位置".equals(mIvVP.getTag())) {
					return;// 人的位置视角下刷新只更新车辆位置，不切回车的位置
				}
				// The previous marker is removed first, so only one vehicle marker is on the map.
				if (mkVehicle != null)
					mkVehicle.remove();
				options = new MarkerOptions();
				options.anchor(0.5f, 0.5f);
				options.visible(true);
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehlatlng,
						zoom));
				mkVehicle = aMap.addMarker(options);
				// Status "p" picks the icon: 1 online, 2 parking, 4 alarm; anything else,
				// including a missing key where optInt gives 0, uses the offline icon.
				if (vehData.optInt("p") == 1) {
					mkVehicle.setIcon(carOnline);
				} else if (vehData.optInt("p") == 2) {
					mkVehicle.setIcon(carParking);
				} else if (vehData.optInt("p") == 4) {
					mkVehicle.setIcon(carAlarm);
				} else {
					mkVehicle.setIcon(carOffline);
				}
				
				mkVehicle.setPosition(converter.convert());
				mkVehicle.setTitle(vehData.optString("c"));
				int angle = vehData.optInt("m");
				// The heading "m" is subtracted from 360 before rotating, e.g. 90 gives 270.
				mkVehicle.setRotateAngle(360 - angle);
				// Showing the info window makes the map call getInfoWindow, which reads the
				// vehData just stored.
				mkVehicle.showInfoWindow();
				mIvVP.setImageResource(R.drawable.ic_peo);
				mIvVP.setTag("车的位置");
			}

		}
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		// The client is nulled so a later onResume would build a fresh one.
		if (null != locationClient) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
		BaseActivity.disMissProgressBar();
		super.onDestroy();
	}

	/**
	 * Every ten seconds, re-broadcasts the latest vehicle JSON to the fence screen. It stops
	 * rescheduling itself once vehData is null, which onDestroyView sets after removing pending
	 * callbacks.
	 */
	private Runnable enclosureRunnable = new Runnable() {

		@Override
		public void run() {
			if (vehData != null) {
				enclosureIntent.putExtra("vehicleInfo", vehData.toString());
				getActivity().sendBroadcast(enclosureIntent);
				handler.postDelayed(enclosureRunnable, 10000);
			}
		}
	};

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			return true;
		} else {
			marker.showInfoWindow();  
		}
		return false;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return getActivity().getLayoutInflater().inflate(
				R.layout.marker_infowindow, null);
	}

	/**
	 * The content always comes from vehData, whichever marker is passed in, so a tapped person
	 * marker also shows vehicle details.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getActivity().getLayoutInflater().inflate(
				R.layout.marker_infowindow, null);

		TextView markerInfo = (TextView) infoWindow
				.findViewById(R.id.marker_infowindow_info);
		TextView markerAlarm = (TextView) infoWindow
				.findViewById(R.id.marker_infowindow_alarm);
		TextView markerLocation = (TextView) infoWindow
				.findViewById(R.id.marker_infowindow_location);
		TextView markerAddress = (TextView) infoWindow
				.findViewById(R.id.marker_infowindow_addess);
		// Keys used: "c" plate, "k" speed, "m" heading, "h" signal.
		String info = "车牌:" + vehData.optString("c");
		info = info + "\n" + "速度:" + vehData.optString("k") + "km/h";
		info = info + "\n" + "方向:" + CommonUtil.getAngleDecribe(vehData.optString("m"));
		info = info + "\n" + "信号:" + vehData.optString("h");
		// This is a substring test on the whole JSON text, so it is true wherever "PT" appears,
		// not only as a key.
		if (vehData.toString().contains("PT")) {
			info = info
					+ "\n"
					+ "定位:"
					+ UtilDate.changeMsecToTime(Long.valueOf(vehData
							.optString("PT")));
		}
		// Battery "o" is appended only when non-empty.
		if (vehData.optString("o") != null && !vehData.optString("o").equals("")) {
			info = info + "\n" + "电量:"
					+ vehData.optString("o") + "%";
		}
		// For status 1 or 2, "g" is shown with its full-width colon turned into a comma, e.g.
		// "a：b" becomes "a,b". For 4, the text after the first full-width colon follows "报警".
		// Otherwise "g" is read as a long and passed to getBreakOffTime.
		if (vehData.optInt("p") == 1 || vehData.optInt("p") == 2) {
			info = info + "\n" + "状态:"
					+ vehData.optString("g").replace("：", ",");
		} else if (vehData.optInt("p") == 4) {
			String status[] = vehData.optString("g").split("：");
			info = info + "\n" + "状态:报警" + "," + status[1];
		}
		else {
			info = info + "\n" + "状态:离线" + ","
					+ CommonUtil.getBreakOffTime(vehData.optLong("g", 0));
		}
		markerInfo.setText(info);
		// Location mode "n" selects a label for "0" to "4"; any other value hides the line, and
		// "0" is also hidden for the two app names checked.
		String locationMode = vehData.optString("n");
		if (locationMode.equals("0")) {
			String appName = getString(R.string.app_name);
			if (appName.equals("智驾云")
					|| appName.equals("智驾通17")) {
				markerLocation.setVisibility(View.GONE);
			} else {
				markerLocation.setVisibility(View.VISIBLE);
				markerLocation.setText("不定位");
			}
		} else if (locationMode.equals("1")) {
			markerLocation.setVisibility(View.VISIBLE);
			markerLocation.setText("卫星");
		} else if (locationMode.equals("2")) {
			markerLocation.setVisibility(View.VISIBLE);
			markerLocation.setText("Wifi");
		} else if (locationMode.equals("3")) {
			markerLocation.setVisibility(View.VISIBLE);
			markerLocation.setText("多基站");
		} else if (locationMode.equals("4")) {
			markerLocation.setVisibility(View.VISIBLE);
			markerLocation.setText("单基站");
		} else {
			markerLocation.setVisibility(View.GONE);
		}

		// Alarm text "l" has commas turned into spaces and is passed through lengthDivision with
		// 14; with no alarms the line is hidden.
		if (vehData.has("l") && !TextUtils.isEmpty(vehData.optString("l"))) {
			String alarm = vehData.optString("l").replace(",", " ");
			alarm = new CommonUtil().lengthDivision(14, alarm);
			markerAlarm.setText("报警:" + alarm);
		} else {
			markerAlarm.setVisibility(View.GONE);
		}
		// A placeholder is shown first; the GeoCoder callback later writes either a failure text
		// or the address passed through lengthDivision with 12 into the same view.
		markerAddress.setText("地址:正在加载中...");
		if (vehlatlng != null) {
			new GeoCoder(getActivity(), vehlatlng, new CoderResult() {
				
				@Override
				public void address(String address,String city) {
					if(address==null){
						markerAddress.setText("地址:加载失败...");
					}else
						markerAddress.setText("地址:"+new CommonUtil().lengthDivision(12,address));
				}
			});
		}
		return infoWindow;
	}
	 
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Zoom is read from the position's text form: the number starts five characters after
		// "zoom", skipping "zoom=", and ends before ",tilt". Example: "...zoom=15.0,tilt=0.0..."
		// yields 15.0.
		String pos=cameraPosition.toString();
	    int start=pos.indexOf("zoom")+5;
	    int end=pos.indexOf(",tilt");
	    zoom=Float.parseFloat(pos.substring(start, end));
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		
	}
	

	@Override
	public void onDetach() {
		BaseActivity.disMissProgressBar();
		LogUtil.e("mon_detach");
		super.onDetach();
	}
	 private ScheduledExecutorService scheduledThreadPool=null;
	 /**
	  * A second call shuts the old pool down before making a new one, so only one periodic
	  * schedule is active. The pool has five threads but runs this single task.
	  */
	 private void startHeartBeat() {
			
			if(scheduledThreadPool==null){
				scheduledThreadPool=Executors.newScheduledThreadPool(5);//创建一个线程池（线程个数）。
			}else{
				scheduledThreadPool.shutdown();//停止旧的线程，创建新的线程来启动定时任务更新数据。
				scheduledThreadPool=Executors.newScheduledThreadPool(5);
			}
			
			// 首次延迟1秒执行，之后每隔CycleSend秒刷新一次车辆详情
			scheduledThreadPool.scheduleWithFixedDelay(vehDetailRunnable, 1, refreshCycle,TimeUnit.SECONDS);
		}
	    private Runnable vehDetailRunnable=new Runnable() {
			
			@Override
			public void run() {
				getVehDetail();
			}
		};
		/**
		 * 获取车辆详情
		 */
		private void getVehDetail() {
			Map<String,String> params=new HashMap<String, String>();
			// The vehicle id comes from Resource.cloudVehID; the reply is treated as success only
			// when "flag" is "1".
			params.put("vehicleId", Resource.cloudVehID+"");
			String url="app/App/QueryVehicleInfo.json";
			CloudRequest.sendRecordRequest(getActivity(), url, params, new TrackingRequest.SuccessResponseListener() {
				
				@Override
				public void onResponse(String response) {
					// The progress bar is dismissed on both success and error, so it never stays
					// up after the first reply.
					CloudMainActivity.disMissMainProgressBar();
					try {
						JSONObject json = new JSONObject(response);
						if (json.optString("flag").equals("1")) {
							// vehData is replaced wholesale and the plate is stored in
							// Resource.cloudCph; any other flag keeps the previous data, and a
							// JSON error is only logged.
							vehData = json.optJSONObject("obj");
							Resource.cloudCph = vehData.optString("c");
							switchMarker();	
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			},new TrackingRequest.ErrorResponseListener() {
				
				@Override
				public void onErrorResponse(String reason) {
					CloudMainActivity.disMissMainProgressBar();
				}
			});
		}
		@Override
		public void onDestroyView() {
			// Stops the periodic refresh, and nulls the pool so a later init starts a new one.
			if(scheduledThreadPool!=null){
				scheduledThreadPool.shutdown();// 停止定时刷新
				scheduledThreadPool=null;
			}
			BaseActivity.disMissProgressBar();
			// Removing the fence callback and nulling vehData stop the fence loop, and clicks fall
			// back to their loading toasts.
			handler.removeCallbacks(enclosureRunnable);
			LogUtil.e("mon_destroy");
			vehData=null;
			super.onDestroyView();
		}

}
