/*
 * Shows one vehicle on an AMap map next to the phone's own position, and opens navigation,
 * history, street view, fence and control screens from its buttons. onResume starts an AMap
 * location client that keeps peolatLng updated and binds HTdataService. Once the service is
 * connected, its responses reach dataResult, which stores the vehicle JSON in vehData, redraws the
 * vehicle marker through drawMarker and sends the position on as in-app broadcasts. The mIvVP tag
 * records whether the vehicle or the person is on screen, and both touchMonitor and dataResult
 * read it to decide what to redraw. onCameraChange keeps the zoom level, so later camera moves
 * keep the user's zoom.
 */
package com.galravio.personal.main.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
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
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.company.net.DataResult;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.main.MainActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.personal.monitor.EnclosureActivity;
import com.galravio.personal.service.HTdataService;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 个人版，监控界面
 */
@ContentView(R.layout.fragment_monitor)
public class MonitorFragment extends BaseFragment
        implements AMapLocationListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener {
    /**
     * Map view whose lifecycle is forwarded from onViewCreated, onResume, onPause,
     * onSaveInstanceState and onDestroy.
     */
    private TextureMapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    public static String personalSIM;
    /**
     * Recreated by initLocations on every onResume, and destroyed and nulled in onDestroy.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Zoom used by every animateCamera call here. It starts at 12 and is overwritten by
     * onCameraChange whenever the camera moves.
     */
    private float zoom = 12;
    /**
     * fitMarker fills this with the display width and height in pixels; only the width affects the
     * scale.
     */
    int[] screenSize = new int[2];
    /**
     * Vehicle icons scaled once in initBitmap; drawMarker picks one of them from the status bits.
     */
    private BitmapDescriptor carParking, carOnline, carOffline, carAlarm;
    /**
     * These are the only markers this fragment adds. aMap.clear() removes them from the map, so
     * each switch in touchMonitor adds a new one.
     */
    private Marker mkVehicle, mkPeople;
    /**
     * Phone position from onLocationChanged; it stays null until the first fix with a positive
     * latitude and longitude.
     */
    private LatLng peolatLng;
    private BitmapDescriptor peoPosition;
    /**
     * Vehicle position from the latest data, set both in drawMarker and in dataResult.
     */
    private LatLng vehlatlng;
    /**
     * Set when the fence screen opens and cleared on each onResume. While it is true and
     * naviVehLatLng is null, every vehicle update is rebroadcast with ENCLOSURE_ACTION.
     */
    private boolean isEnclosure = false;

    /**
     * Click handler that xUtils binds to the eight listed views. Each case reads state already
     * gathered by the location client and the data service, then either toggles a map setting or
     * starts another screen.
     */
    @Event({R.id.activity_monitor_img_satellite, R.id.activity_monitor_img_traffic, R.id.activity_monitor_img_vp,
            R.id.activity_monitor_ivsetfence, R.id.activity_monitor_linear_navigation, R.id.activity_monitor_linear_history,
            R.id.activity_monitor_linear_street, R.id.activity_monitor_setting_linear})
    private void touchMonitor(View view) {
        switch (view.getId()) {
            // 卫星地图
            case R.id.activity_monitor_img_satellite:
                // Only the normal and satellite types are toggled; any other map type is left as
                // it is.
                if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    ToastUtil.showShort("正在切换为普通地图");
                } else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    ToastUtil.showShort("正在切换为卫星地图");
                }
                break;
            // 切换交通路况显示
            case R.id.activity_monitor_img_traffic:
                // The button icon is swapped together with the traffic layer so that it shows the
                // new state.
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
            // 定位车或人的位置
            case R.id.activity_monitor_img_vp:
                // The tag stays null until drawMarker has run once, so before the first vehicle
                // update this button does nothing.
                Object obj = mIvVP.getTag();
                if (obj != null) {
                    if (obj.equals("车的位置")) {
                        if (peolatLng != null) {
                            // Clearing removes the vehicle marker and its info window, leaving
                            // only the new person marker. The tag then flips so the next click
                            // returns to the vehicle.
                            aMap.clear();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.anchor(0.5f, 0.5f);
                            mkPeople = aMap.addMarker(markerOptions);
                            mkPeople.setIcon(peoPosition);
                            mkPeople.setPeriod(25);
                            mkPeople.setPosition(peolatLng);
                            mIvVP.setImageResource(R.drawable.ic_vehicle);
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(peolatLng, zoom));
                            mIvVP.setTag("人的位置");
                        } else {
                            ToastUtil.showShort("正在获取当前位置");
                        }
                    } else if (obj.equals("人的位置")) {
                        // Switching back redraws the vehicle from the last stored data, and
                        // drawMarker sets the tag back to the vehicle value.
                        if (vehData != null && vehData.length() > 0) {
                            aMap.clear();
                            drawMarker(vehData, true);
                        } else {
                            ToastUtil.showShort("正在获取数据");
                        }
                    }
                }
                break;
            // 设置围栏
            case R.id.activity_monitor_ivsetfence:
                // Clearing the static naviVehLatLng makes dataResult take the fence branch instead
                // of the distance check. isEnclosure keeps that branch active until the next
                // onResume.
                naviVehLatLng = null;
                isEnclosure = true;
                if (vehData != null) {
                    Intent enIntent = new Intent(MainActivity.instance, EnclosureActivity.class);
                    // The JSON is passed as text; appending an empty string gives the same text as
                    // toString.
                    enIntent.putExtra("vehicleInfo", vehData + "");
                    startActivity(enIntent);
                    showForwardAnim();
                } else {
                    ToastUtil.showShort("数据加载中，请稍后重试");
                }
                break;
            // 导航
            case R.id.activity_monitor_linear_navigation:
                if (peolatLng != null && vehlatlng != null) {
                    Intent naviIntent = new Intent(getActivity(), NaviOverviewActivity.class);
                    naviIntent.putExtra("peoLatLng", peolatLng);
                    naviIntent.putExtra("vehLatlng", vehlatlng);
                    naviIntent.putExtra("naviVehState", vehData.optString("G"));
                    // lastVehLatLng holds the vehicle position from the update before the latest,
                    // so the navigation screen receives both the current and the preceding point.
                    naviIntent.putExtra("lastVehLatLng", lastVehLatLng);
                    startActivity(naviIntent);
                    showForwardAnim();
                } else {
                    ToastUtil.showShort("正在获取数据");
                }
                break;
            // 进入历史界面
            case R.id.activity_monitor_linear_history:
                if (vehData != null) {
                    // The device type is saved to preferences before the history screen opens.
                    // Field F is sent as both vehicleid and uid.
                    CommonUtil.setPreferences("personalType", vehData.optString("type"));
                    Intent intent = new Intent(getActivity(), PathActivity.class);
                    intent.putExtra("vehicleid", vehData.optString("F"));
                    intent.putExtra("plate", vehData.optString("vehName"));
                    intent.putExtra("uid", vehData.optString("F"));
                    intent.putExtra("token", Resource.Token);
                    startActivity(intent);
                    showForwardAnim();
                }
                break;
            // 获取街景
            case R.id.activity_monitor_linear_street:
                if (vehData != null) {
                    Intent streetIntent = new Intent(getActivity(), StreetActivity.class);
                    streetIntent.putExtra("plate", vehData.optString("vehName"));
                    streetIntent.putExtra("lon", vehData.optString("B"));
                    streetIntent.putExtra("lat", vehData.optString("C"));
                    startActivity(streetIntent);
                    showForwardAnim();
                }
                break;
            case R.id.activity_monitor_setting_linear:
                if (vehData != null) {
                    Intent controlIntent = new Intent(getActivity(), ControlActivity.class);
                    // The type extra falls back from field type to field D and then to an empty
                    // string, while DevType is always read from type.
                    if (vehData.has("type")) {
                        controlIntent.putExtra("type", vehData.optString("type"));
                    } else if (vehData.has("D")) {
                        controlIntent.putExtra("type", vehData.optString("D"));
                    } else {
                        controlIntent.putExtra("type", "");
                    }
                    controlIntent.putExtra("CarPlate", vehData.optString("vehName"));
                    controlIntent.putExtra("SIM", vehData.optString("DeviceNo"));
                    controlIntent.putExtra("DevType", vehData.optString("type"));
                    controlIntent.putExtra("CameraNum",vehData.optString("CameraNo"));
                    controlIntent.putExtra("title","控制");
                    startActivity(controlIntent);
                    showForwardAnim();
                }
                break;
        }
    }

    /**
     * The map view must get onCreate with the saved state before init calls getMap. The icons are
     * also built before any marker can be drawn.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (TextureMapView) view.findViewById(R.id.activity_monitor_mapview);
        mapView.onCreate(savedInstanceState);
        initBitmap();
        init();
    }

    /**
     * Shows the main progress bar, which dataResult hides on its first callback, and registers
     * this fragment as the map's info-window adapter, marker-click listener and camera listener.
     */
    private void init() {
        MainActivity.showMainProgressBar();
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);//设置地图是否可以倾斜
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnCameraChangeListener(this);
    }

    /**
     * 定位
     */
    private void initLocations() {
        // onResume calls this on every resume, so the previous client is destroyed first and only
        // one client stays active.
        if (null != locationClient) {
            locationClient.onDestroy();
        }
        locationClient = new AMapLocationClient(MainActivity.instance.getApplicationContext());
        locationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位监听
        locationClient.setLocationListener(this);
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // Fixes are delivered to onLocationChanged until onDestroy destroys the client.
        locationClient.startLocation();
    }

    /**
     * 定位回调
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            double lat = aMapLocation.getLatitude();
            double lon = aMapLocation.getLongitude();
            // A fix with a non-positive latitude or longitude is ignored and the previous
            // peolatLng is kept. For example, a fix at 0,0 never replaces a valid position. Points
            // south of the equator or west of the prime meridian are also dropped by this test.
            if (lat <= 0 || lon <= 0) {
                return;
            }
            peolatLng = new LatLng(lat, lon);
        }
    }

    /**
     * Scales an icon so its width becomes one twentieth of the screen width. The same factor is
     * used on both axes, so the aspect ratio is kept.
     */
    private Bitmap fitMarker(BitmapDrawable bitmapDrawable) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenSize[0] = dm.widthPixels;
        screenSize[1] = dm.heightPixels;
        Bitmap bm = bitmapDrawable.getBitmap();
        int w = bm.getWidth(), h = bm.getHeight();
        // 计算缩放比例
        float fit = screenSize[0] / 20;
        float scaleWidth = fit / w;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // 得到新的图片
        bm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
        return bm;
    }

    /**
     * The four vehicle status icons go through fitMarker so they scale with screen width; the
     * person icon is used at its resource size. The casts require these drawables to be bitmap
     * drawables.
     */
    private void initBitmap() {
        BitmapDrawable bDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark);
        Bitmap bm = fitMarker(bDraw);
        carParking = BitmapDescriptorFactory.fromBitmap(bm);

        BitmapDrawable bDraw2 = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline);
        bm = fitMarker(bDraw2);
        carOnline = BitmapDescriptorFactory.fromBitmap(bm);

        BitmapDrawable bDraw3 = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caroffline);
        bm = fitMarker(bDraw3);
        carOffline = BitmapDescriptorFactory.fromBitmap(bm);

        BitmapDrawable bDraw4 = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caralarm);
        bm = fitMarker(bDraw4);
        carAlarm = BitmapDescriptorFactory.fromBitmap(bm);

        peoPosition = BitmapDescriptorFactory.fromResource(R.drawable.ic_lc_people);
    }

    /**
     * Each resume resets the fence flag, restarts location and binds HTdataService with
     * BIND_AUTO_CREATE, which creates the service if it is not running. The bind result is kept so
     * that onDestroy and dataResult unbind only after a successful bind.
     */
    @Override
    public void onResume() {
        mapView.onResume();
        isEnclosure = false;
        initLocations();
        Intent serviceIntent = new Intent(MainActivity.instance, HTdataService.class);
        isBindHTService = getActivity().bindService(serviceIntent, vehicleConnection, Context.BIND_AUTO_CREATE);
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

    /**
     * Places the vehicle marker from a data object in which B and C are longitude and latitude, E
     * is the heading and G is a packed status. With isNewMarker false it reuses mkVehicle, which
     * must already exist. It then shows the info window, moves the camera to the vehicle at the
     * current zoom and sets the mIvVP tag to the vehicle value.
     */
    private void drawMarker(JSONObject vehData, boolean isNewMarker) {
        if (vehData != null && vehData.length() > 0) {
            if (isNewMarker) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.anchor(0.5f, 0.5f);
                mkVehicle = aMap.addMarker(markerOptions);
                mkVehicle.setPeriod(25);
            }
            // 经度
            Double lon = vehData.optDouble("B");
            // 纬度
            Double lat = vehData.optDouble("C");
            // 方向
            int angle = vehData.optInt("E");
            // 状态
            int carState = vehData.optInt("G");
            vehlatlng = new LatLng(lat, lon);
            mkVehicle.setTitle(vehData.optString("E"));
            // G packs three 4-bit fields: bits 8 to 11 are alarm, bits 4 to 7 are online and bits
            // 0 to 3 are moving. Example: G = 0x111 (273) gives isWarn 1, isOnline 1 and isTravel
            // 1, so the alarm icon; G = 0x010 (16) gives an online, stopped vehicle with no alarm,
            // so the parking icon.
            int isWarn = (carState & 0xf00) >> 8;// 报警状态
            int isOnline = (carState & 0xf0) >> 4;// 在线状态
            int isTravel = carState & 0xf;// 行驶状态
            // Only the value 1 counts as set. An offline vehicle gets the offline icon whatever
            // its alarm or moving bits say.
            if (isOnline == 1) {
                // 在线车辆
                if (isTravel == 1) {
                    // 行驶车辆
                    if (isWarn == 1) {
                        // 报警车辆
                        mkVehicle.setIcon(carAlarm);
                    } else {
                        // 正常行驶
                        mkVehicle.setIcon(carOnline);
                    }
                } else if (isWarn == 1) {
                    // 停止报警
                    mkVehicle.setIcon(carAlarm);
                } else {
                    // 停止车辆
                    mkVehicle.setIcon(carParking);
                }
            } else {
                // 离线车辆
                mkVehicle.setIcon(carOffline);
            }
            // The heading is applied as 360 minus angle, so an angle of 90 sets a rotation of 270.
            mkVehicle.setRotateAngle(360 - angle);
            mkVehicle.setPosition(vehlatlng);
            // Showing the window calls getInfoWindow, which reads the vehData field and not this
            // parameter.
            mkVehicle.showInfoWindow();
            // The button icon now offers the person view, matching the tag set below.
            mIvVP.setImageResource(R.drawable.ic_peo);
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehlatlng, zoom));
            mIvVP.setTag("车的位置");
        }
    }

    /**
     * Action of the in-app broadcast that dataResult sends while isEnclosure is set.
     */
    public static final String ENCLOSURE_ACTION = "com.galravio.enclosure_broadcast_action";

    /**
     * Unbinds and stops HTdataService only if the bind succeeded and the service reference is
     * still held. It then releases the map view and the location client.
     */
    @Override
    public void onDestroy() {
        if (isBindHTService && hTdataService != null) {
            getActivity().unbindService(vehicleConnection);
            getActivity().stopService(new Intent(getActivity(), HTdataService.class));
        }
        mapView.onDestroy();
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        BaseActivity.disMissProgressBar();
        super.onDestroy();
    }

    /**
     * Toggles the info window. Returning true after hiding it consumes the click; returning false
     * after showing it lets the map run its default marker-click handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean handled = true;
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
            handled = false;
        }
        return handled;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return getActivity().getLayoutInflater().inflate(R.layout.marker_infowindow, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.marker_infowindow, null);
        TextView markerInfo = (TextView) view.findViewById(R.id.marker_infowindow_info);
        TextView markerAlarm = (TextView) view.findViewById(R.id.marker_infowindow_alarm);
        final TextView markerLocation = (TextView) view.findViewById(R.id.marker_infowindow_location);
        final TextView markerAddress = (TextView) view.findViewById(R.id.marker_infowindow_addess);
        String str = "车牌:" + vehData.optString("vehName") + "\n";
        str += "时间:" + vehData.optString("A") + "\n";
        str += "速度:" + vehData.optString("D") + "\n";
        str += "方向:" + CommonUtil.getAngleDecribe(vehData.optString("E"));
        if (vehData.optString("K") != null && vehData.optString("K").length() > 0) {
            str += "\n电量:" + vehData.optString("K");
        }
        if (vehData.has("I")) {
            String carState = vehData.optString("I");
            if (!TextUtils.isEmpty(carState)) {
                str += "\n" + carState.substring(0, carState.indexOf("[")) + ":" + CommonUtil.getTime(carState.substring(carState.indexOf("[") + 1,
                        carState.indexOf(",")));
            }
        }
        // 定位模式GPS,LBS,APS
        markerInfo.setText(str);
        // Field J picks the positioning badge: 1 shows GPS, 4 shows LBS and 5 shows Wifi, while 2
        // and 3 hide it. Any other value leaves the layout's default visibility.
        String location = vehData.optString("J");
        if (location.equals("1")) {
            markerLocation.setVisibility(View.VISIBLE);
            markerLocation.setText("GPS");
        } else if (location.equals("2")) {
            markerLocation.setVisibility(View.GONE);
        } else if (location.equals("3")) {
            markerLocation.setVisibility(View.GONE);
        } else if (location.equals("4")) {
            markerLocation.setVisibility(View.VISIBLE);
            markerLocation.setText("LBS");
        } else if (location.equals("5")) {
            markerLocation.setVisibility(View.VISIBLE);
            markerLocation.setText("Wifi");
        }
        // An alarm value longer than two characters is shown after passing through lengthDivision
        // with 11; shorter values hide the alarm line.
        if (vehData.optString("H") != null && vehData.optString("H").length() > 2) {
            markerAlarm.setText("报警:" + new CommonUtil().lengthDivision(11, vehData.optString("H")));
        } else {
            markerAlarm.setVisibility(View.GONE);
        }
        // The address starts as a loading text. GeoCoder's callback then writes into the captured
        // final TextView, showing the failure text when the address is null.
        markerAddress.setText("地址:正在加载中...");
        if (vehlatlng != null) {
            new GeoCoder(MainActivity.instance, vehlatlng, new CoderResult() {

                @Override
                public void address(String address, String message) {
                    if (address == null) {
                        markerAddress.setText("地址:加载失败...");
                    } else {
                        markerAddress.setText("地址:" + new CommonUtil().lengthDivision(12, address));
                    }
                }
            });
        }
        return view;
    }

    /**
     * Reads the zoom by slicing CameraPosition.toString() from five characters after "zoom" up to
     * ",tilt", so it relies on that text layout. Example: text containing zoom=14.5,tilt=0.0
     * starts the slice just after "zoom=" and yields 14.5.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        String str = cameraPosition.toString();
        int zoomStart = str.indexOf("zoom") + 5;
        int zoomEnd = str.indexOf(",tilt");
        zoom = Float.parseFloat(str.substring(zoomStart, zoomEnd));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
    }

    @Override
    public void onDetach() {
        // onDetach and onDestroyView both dismiss the progress bar, so it is hidden whichever
        // teardown callback runs.
        BaseActivity.disMissProgressBar();
        LogUtil.e("mon_detach");
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        BaseActivity.disMissProgressBar();
        LogUtil.e("mon_destroy");
        super.onDestroyView();
    }

    /**
     * Latest vehicle JSON from the service. It is null until the first callback with a code other
     * than 3, and every button handler and getInfoWindow read it.
     */
    private JSONObject vehData;
    private HTdataService hTdataService;
    private boolean isBindHTService;
    /**
     * On connect, the binder is unwrapped to the service instance and dataResult is registered as
     * its listener so responses reach this fragment; on disconnect only the reference is dropped.
     */
    private ServiceConnection vehicleConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            hTdataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            hTdataService = ((HTdataService.HTDataBinder) service).getService();
            hTdataService.setRespondListener(dataResult);
        }
    };

    /**
     * Straight-line metres between naviVehLatLng and the newest vehicle position, computed in
     * dataResult.
     */
    Float distance = 0.0f;
    /**
     * Static reference point for the distance check; this class only reads it and clears it.
     */
    public static LatLng naviVehLatLng;
    /**
     * The broadcast intents are kept as fields and refilled on every update. setPackage limits
     * delivery to this app.
     */
    private Intent distanceIntent = new Intent("com.galravio.update_diatance_broadcast_action");
    private Intent carinfoIntent = new Intent("com.galravio.update_carinfo_broadcast_action");
    private Intent enclosureIntent = new Intent(ENCLOSURE_ACTION);

    /**
     * Handles each service response. Code 3 only hides the progress bar. Code 1 shows a
     * no-position toast and unbinds and stops the service. Any other code stores the JSON, updates
     * the markers according to the mIvVP tag, sends the car-info broadcast, and then sends either
     * a distance broadcast or a fence broadcast.
     */
    DataResult dataResult = new DataResult() {

        @Override
        public void content(int code, JSONObject json) {
            if (code == 3) {
                MainActivity.disMissMainProgressBar();
            } else {
                MainActivity.disMissMainProgressBar();
                vehData = json;
                if (code != 1) {
                    bottomLinear.setVisibility(View.VISIBLE);
                    Object object = mIvVP.getTag();
                    // On the first update the tag is null and no vehicle marker exists, so a new
                    // marker is created. Later updates move the existing marker only while the
                    // vehicle view is active; in the person view they just move the person marker
                    // to the latest fix.
                    if (object == null && mkVehicle == null) {
                        drawMarker(vehData, true);
                    } else if (object.equals("车的位置")) {
                        drawMarker(vehData, false);
                    } else if (object.equals("人的位置") && mkPeople != null) {
                        mkPeople.setPosition(peolatLng);
                    }
                    // For a null or empty payload, position tracking and broadcasts are skipped,
                    // after the marker step above.
                    if (json == null || json.length() <= 0) {
                        return;
                    }
                    Double lon = vehData.optDouble("B");
                    Double lat = vehData.optDouble("C");
                    vehlatlng = new LatLng(lat, lon);
                    // lastVehLatLng trails the current position by one update. The first update
                    // sets it to the current point; later ones set it to the lastLat and lastLng
                    // saved the time before. Example: updates at P1, P2 and P3 leave it at P1, P1
                    // and P2.
                    if (lastVehLatLng == null) {
                        lastVehLatLng = new LatLng(lat, lon);
                    } else {
                        lastVehLatLng = new LatLng(lastLat, lastLng);
                    }
                    lastLat = lat;
                    lastLng = lon;
                    // Sent on every update with the vehicle point, the latest person fix (which
                    // may be null) and status G.
                    carinfoIntent.putExtra("naviVehLatLng", vehlatlng);
                    carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
                    carinfoIntent.putExtra("naviVehState", vehData.optString("G"));
                    carinfoIntent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(carinfoIntent);
                    if (naviVehLatLng != null) {
                        // The distance broadcast goes out only when the vehicle is more than 1000
                        // metres from naviVehLatLng. The fence broadcast is considered only when
                        // naviVehLatLng is null.
                        distance = AMapUtils.calculateLineDistance(naviVehLatLng, vehlatlng);
                        if (distance > 1000) {
                            distanceIntent.putExtra("naviVehLatLng", vehlatlng);
                            distanceIntent.putExtra("naviPeoLatLng", peolatLng);
                            distanceIntent.setPackage(getActivity().getPackageName());
                            getActivity().sendBroadcast(distanceIntent);
                        }
                    } else {
                        if (isEnclosure) {
                            enclosureIntent.putExtra("vehicleInfo", "" + vehData);
                            enclosureIntent.setPackage(getActivity().getPackageName());
                            getActivity().sendBroadcast(enclosureIntent);
                        }
                    }
                } else {
                    // For code 1 the toast shows the payload's C field. Nulling hTdataService
                    // after unbinding keeps onDestroy from unbinding a second time.
                    ToastUtil.showShort(vehData.optString("C") + "\n无位置信息");
                    if (isBindHTService && hTdataService != null) {
                        MainActivity.instance.unbindService(vehicleConnection);
                        MainActivity.instance.stopService(new Intent(getActivity(), HTdataService.class));
                        hTdataService = null;
                    }
                }
            }
        }
    };
    /**
     * Views injected by xUtils from fragment_monitor. mIvVP's tag and icon carry the vehicle or
     * person view state used by touchMonitor, drawMarker and dataResult.
     */
    @ViewInject(R.id.activity_monitor_img_satellite)
    ImageView mIvSatellite;
    @ViewInject(R.id.activity_monitor_img_traffic)
    ImageView mIvTraffic;
    @ViewInject(R.id.activity_monitor_img_vp)
    ImageView mIvVP;
    @ViewInject(R.id.activity_monitor_linear)
    LinearLayout bottomLinear;
    @ViewInject(R.id.activity_monitor_linear_history)
    LinearLayout history;
    @ViewInject(R.id.activity_monitor_linear_navigation)
    LinearLayout navigation;
    @ViewInject(R.id.activity_monitor_linear_street)
    LinearLayout street;
    @ViewInject(R.id.activity_monitor_ivsetfence)
    ImageView ivSetfence;
    /**
     * Previous vehicle coordinates, saved at the end of each data update and used to build
     * lastVehLatLng on the next one.
     */
    private Double lastLat;
    private Double lastLng;
    private LatLng lastVehLatLng;
}
