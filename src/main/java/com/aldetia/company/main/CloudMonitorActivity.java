/*
 * Runs a fleet-monitoring map screen. It binds a vehicle data service, which pushes group lists,
 * per-group vehicle maps, online counts and alarms into the listener objects declared here, and it
 * draws one selected vehicle at a time as a rotated marker with an info window. The same buttons
 * work in two data modes: with isRealTimeData true they read the vehicle from the static
 * mapVehicle map keyed by vehID, and with it false they read dynamicData, which a single-vehicle
 * query fills and a scheduled pool repeats every CycleSend seconds. A 10 s handler loop redraws
 * the current marker. The popups are built once in initPopuWidget and hidden together through
 * popuDismiss, and control commands are sent over HTTP only after the device type text in field
 * "d" is checked.
 */
package com.aldetia.company.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.CoordinateConverter.CoordType;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.api.TrackingRequest;
import com.galravio.api.TrackingRequest.ErrorResponseListener;
import com.galravio.api.TrackingRequest.SuccessResponseListener;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.AlarmClick;
import com.galravio.company.interfas.AlarmResult;
import com.galravio.company.interfas.CloudEmuResult;
import com.galravio.company.interfas.CloudSearchResult;
import com.galravio.company.interfas.OnLineResult;
import com.galravio.company.interfas.SearchClick;
import com.galravio.company.interfas.VehCloudResult;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.company.service.DataService;
import com.galravio.company.service.VehicleService;
import com.galravio.main.BaseActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.aldetia.adapter.AlarmAdapter;
import com.aldetia.adapter.CEListAdapter;
import com.aldetia.adapter.CorrelationAdapter;
import com.aldetia.adapter.SearchListAdapter;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.monitor.CloudA5SettingActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;
import com.aldetia.company.main.monitor.CloudLowpowerActivity;
import com.aldetia.company.main.monitor.CloudSelectVehicleActivity;
import com.aldetia.company.main.monitor.CloudSelectVehicleActivity.ClickVehicleListener;
import com.aldetia.company.service.EmuVehCloudService;
import com.aldetia.personal.setting.CloudJpushUtil;
import com.aldetia.personal.setting.CloudPushRegister;
import com.aldetia.personal.setting.CloudPushSettingActivity;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 监控中心
 *
 */
public class CloudMonitorActivity extends BaseActivity implements OnClickListener, AMapLocationListener, OnMarkerClickListener, InfoWindowAdapter, OnMapClickListener {
    private LinearLayout linearLayout, layoutLeft, layoutSearch, layoutRight,topLinear;
    private EditText etSearch;
    private ImageView ivMapControl, ivCorrelation, ivFence, ivBaseStation, ivLocation, ivClose, ivSwitchLeft, ivSwitchRight,ivalarmprompt,
            ivOpenAcar;
    private EditText etAcarTimes, etAcarNextTime;
    private TextView tvtitle;
    private TextView tvWholeNum, tvOnlineNum, tvOfflineNum, tvExpiredNum ,tvAlarmnum,tvCorrelationNum;
    private TextView tabAll, tabOnline,tabOffline;
    /**
     * Holds the three tab views in the order all, online, offline; setTabSelector walks it and
     * highlights the entry whose index equals pagerIndex.
     */
    private TextView[] tvTabs;
    private TextView tvSelect,tvCloudEmuback;
    private TextureMapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    /**
     * Static handle to the running activity, set in the constructor and nulled in onDestroy;
     * popups, dialogs, converters and the service binding are all created through it, so callbacks
     * that arrive after onDestroy see null here.
     */
    public static Context context;
    private PopupWindow mapControlWindow;/*地图控制弹窗*/
    private PopupWindow selectwindow;/*搜索弹窗*/
    private PopupWindow emuwindow;/*云平台用户集团*/
    private PopupWindow alarmwindow;/*报警信息*/
    private PopupWindow correlationWindow;/*关联车辆窗口*/
    private PopupWindow datareport,controlcenter;
    /**
     * Screen size without the status bar, filled in initWidget; index 0 is used for every width
     * and index 1 for every height, and all panel, icon and popup sizes below are fractions of it.
     */
    private int[] displayPx;
    /**
     * Current position inside each of the four lists in arrayFragments, one slot per pagerIndex
     * value, so left/right stepping keeps a separate place for each tab.
     */
    private int[] switchIndex;
    private ListView lvSelect, lvCloudEmu, lvCloudAlarm,lvCloudCorrelation;
    private PopupWindow dialogWindow;
    /**
     * Converts raw GPS coordinates from the vehicle JSON into map coordinates for street view,
     * navigation and the info-window geocoder; the marker uses the separate static converter.
     */
    CoordinateConverter addressConverter;

    /**
     * Broadcast only when the drawn vehicle has moved more than 1000 m from naviVehLatLng;
     * carinfoIntent below is broadcast on every marker draw.
     */
    private Intent distanceIntent = new Intent("com.galravio.update_diatance_broadcast_action");
    public static final String ENCLOSURE_ACTION = "com.galravio.enclosure_broadcast_action";
    private Intent carinfoIntent = new Intent("com.galravio.update_carinfo_broadcast_action");
    /**
     * Last straight-line distance between naviVehLatLng and the drawn vehicle, in meters, as
     * returned by AMapUtils.calculateLineDistance.
     */
    Float distance = 0.0f;
    /**
     * The "a" ids of the vehicles chosen for the linked-vehicle query and for the interval
     * command; each is set just before its request is sent.
     */
    private String correlationVehId, kmVehId;
    private String a5mVehId;
    /**
     * Map delivered by the OnLineResult listener; it is only replaced when the new map is
     * non-empty, and it is handed to the group and search list adapters.
     */
    private Map<String, String> mapOnline;
    private static ImageView ivMapType, ivTraffic, ivStreet;
    /**
     * Set true once the online counts arrive, so true means counts are present; the group button
     * needs both this and emuData before it opens the picker.
     */
    private boolean noData = false;
    private AlarmAdapter alarmAdapter;
    private CorrelationAdapter correlationAdapter;
    public boolean isShowing = false;
    /**
     * Chooses the list in arrayFragments, the switchIndex slot and the highlighted tab: 0 all, 1
     * online, 2 offline, 3 expired, following the order DataRefresh builds.
     */
    public int pagerIndex = 0;
    private CEListAdapter ceAdapter;
    private SearchListAdapter selectAdapter;
    boolean isVehicleMarker = false;
    boolean isShowInfoWindow = false;
    MarkerOptions options = null;
    Marker marker = null;
    Marker people = null;
    /**
     * Shared GPS-to-map converter for marker drawing; coord must be set before convert is read,
     * and convert is read several times per draw for the same point.
     */
    private static CoordinateConverter converter;
    /**
     * True while the activity is resumed (set in onResume, cleared in onPause); the "no location"
     * toasts in the marker methods only appear while it is true.
     */
    private boolean isPause = true;
    /**
     * Group list pushed by the service; the search callback filters it locally by vehGroupName,
     * and onDestroy nulls it.
     */
    public static JSONArray arrayEmu;/*车组集合*/
    /**
     * True once the service has delivered a non-empty group list; state 0 goes to the no-vehicle
     * dialog instead.
     */
    private boolean emuData = false;
    /**
     * Reference point set when navigation starts; every later marker draw measures the vehicle's
     * distance from it to decide on a distance broadcast.
     */
    public static LatLng naviVehLatLng;
    private boolean isBindEmuVehService;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Scaled once in initBitmap; the vehicle's "p" value picks among the four car icons at draw
     * time.
     */
    private BitmapDescriptor carAlarm, carOffline, carOnline, carParking, peoplePosition;
    /**
     * peolatLng stays null until the first device fix with positive latitude and longitude;
     * vehlatlng is the converted position of the last drawn vehicle.
     */
    private LatLng peolatLng, vehlatlng;
    /**
     * Group id passed to CEListAdapter; it stays "0" until a group is picked from search.
     */
    private String groupId = "0";
    /**
     * False until a group is chosen from search; after that a state 1 load selects the first
     * vehicle directly instead of filling the group list window.
     */
    private boolean isLoad = false;
    JSONArray newData;
    /**
     * True after the first-load path has filled the group list; state 2 refreshes rebuild that
     * list only when this is set.
     */
    private boolean isFirst = false;
    private LinearLayout bottomLinear,linear_control,linear_lowpower,linear_alarmrecord;
    private Marker mkPeople;
    private TextView tvLead, tvPath, tvDetail, tvInfoTitle, tvInfoLocation;
    private View dialogView;
    /**
     * Request code for the low-power screen, matched in onActivityResult.
     */
    private final int low_power = 0;
    /**
     * Plate of the selected vehicle; while it is empty the 10 s redraw loop does nothing, and some
     * actions refuse to run.
     */
    private String cloudPlate = "";
    /**
     * Id of the selected vehicle, used as the key into mapVehicle in list mode.
     */
    private String vehID;
    private TextView tva5return, tvkmreturn, tvAcarSetting, tvbreak_off, tvrecovery, tvpush, tva5mreturn, tvchange_info;
    /**
     * Last vehicle JSON sent to the enclosure page by enclosureRunnable; onDestroy nulls it.
     */
    private JSONObject vehData;
    /**
     * Last result of the single-vehicle query; every action reads it instead of mapVehicle while
     * isRealTimeData is false.
     */
    private JSONObject dynamicData;
    /**
     * The alarm on/off state in the ACAR dialog; it decides whether counts are required and which
     * command message is sent.
     */
    private boolean isAcarOpen = false;
    /**
     * True reads the vehicle from mapVehicle and false from dynamicData; switchAlarmMarker sets it
     * false, while the arrows and the group picker set it back to true.
     */
    private boolean isRealTimeData = true;
    private EditText etPwd, etTime, mEtTime;
    /**
     * Vehicle id used by the power cut/restore command, set by the control-center taps before the
     * password dialog opens.
     */
    private String OEVehId;
    private String acarVehId;
    private TextView tvContent, tvCancel, tvConfirm;
    /**
     * Null while no single-vehicle polling runs; the arrow buttons shut it down and null it so
     * that the next pick from a list starts a fresh poll.
     */
    private ScheduledExecutorService scheduledThreadPool;
    /**
     * Delay in seconds between the end of one vehicle poll and the start of the next.
     */
    private long CycleSend = 10;
    /**
     * Vehicle id that each poll run queries; it is set by search, alarm, linked-vehicle and
     * low-power picks.
     */
    private String singleVehId;
    private Spinner mSpType;
    private PopupWindow mPwA5m;
    private View mVA5m;
    private TextView tvlowpower ,tvhistoryalarm;
    /**
     * First visible row of each list, saved by its scroll listener so that a rebuilt adapter
     * reopens at the same place.
     */
    private int alarmListSelection=0,correlationListSelection = 0;
    /**
     * The first marker draw zooms to level 15; later draws only pan, so a zoom the user set is
     * kept.
     */
    private boolean isFirstShowMarker = true;
    /**
     * Exit confirmation popup from the back key; it is kept so that a second back press can close
     * it.
     */
    PopupWindow popupWindow;

    /**
     * Vehicle JSON by id for the current group, in insertion order; full loads replace it, live
     * refreshes merge into it, and onDestroy nulls it.
     */
    public static LinkedHashMap<String, JSONObject> mapVehicle;/*集团车辆*/
    /**
     * The values of mapVehicle as an array, rebuilt after each change and split into tabs by
     * DataRefresh.
     */
    public static JSONArray arrayVehicle = new JSONArray();/*集团车辆集合*/
    /**
     * Four lists built by DataRefresh (all, online, offline, expired), indexed by pagerIndex.
     */
    private static JSONArray[] arrayFragments;/*各个集合区域车辆集合*/
    /**
     * Alarm list from the service; a state 0 push replaces it and any other state appends to it.
     */
    private JSONArray alarmArr;
    /**
     * Set when the service connects and nulled when it disconnects; search, group loads and the
     * reload after a vehicle edit all call it.
     */
    public static EmuVehCloudService evCloudService;/*车辆数据绑定服务*/
    private boolean isAutoLogin;
    /**
     * Read when the edit screen returns, to decide whether the group must be reloaded.
     */
    public static boolean isChangeInfo = false;//修改车辆信息全局变量
    public static boolean isClickSearchGroup = false;//是否点击搜索车组


    /**
     * Stores the instance in the static context before onCreate, because initWidget creates
     * converters and popups from that field.
     */
    public CloudMonitorActivity() {
        context = this;
    }

    /**
     * Order matters: initWidget fills displayPx, which fitMarker in initBitmap needs, and initData
     * needs the map view found by initWidget. The service is bound in initData only for a group
     * login; an auto login binds it after its request succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status and navigation bars are only requested on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_monitor_cloud);
        super.init(false, "监控中心", null, null);
        //判断是否自动登录，是为自动登录，否为车组登录
        isAutoLogin = getIntent().getBooleanExtra("cloudAutoLogin", false);

        initWidget();
        initBitmap();
        initData(savedInstanceState);
        // An auto login first re-authenticates with the stored credentials, and push registration
        // then runs from its success branch; otherwise push is registered at once.
        if (isAutoLogin) {
            autoLogin();
        } else {
            getRegisterJpush();
        }

    }

    /**
     * 初始化控件
     */
    private void initWidget() {
        // The progress bar shown here stays until the handler receives message 1003 after the
        // group list arrives.
        showProgressBar();
        linearLayout = (LinearLayout) findViewById(R.id.activity_cloud_monitor_ll);
        tvtitle = (TextView) findViewById(R.id.activity_base_title1_tv);
        tvWholeNum = (TextView) findViewById(R.id.activity_cloudmonitor_tvwholenum);
        tvOnlineNum = (TextView) findViewById(R.id.activity_cloudmonitor_tvonlinenum);
        tvOfflineNum = (TextView) findViewById(R.id.activity_cloudmonitor_tvofflinenum);
        tvExpiredNum = (TextView) findViewById(R.id.activity_cloudmonitor_tvexpirednum);
        ivMapControl = (ImageView) findViewById(R.id.activity_cloudmonitor_map_control);
        ivCorrelation = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_correlation);
        ivFence = (ImageView) findViewById(R.id.activity_cloudmonitor_fence);
        ivBaseStation = (ImageView) findViewById(R.id.activity_cloudmonitor_base_station);
        mapView = (TextureMapView) findViewById(R.id.activity_cloudmonitor_mapview);
        layoutLeft = (LinearLayout) findViewById(R.id.activity_cloudmonitor_layout_left);
        ivLocation = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_location);
        layoutSearch = (LinearLayout) findViewById(R.id.activity_cloudmonitor_layout_search);
        etSearch = (EditText) findViewById(R.id.activity_cloudmonitor_edittext_search);
        ivClose = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_close);
        // The close icon view is reused as the group-switch button and gets the group image.
        ivClose.setImageResource(R.drawable.ic_car_group);
        layoutRight = (LinearLayout) findViewById(R.id.activity_cloudmonitor_layout_right);
        ivSwitchLeft = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_left);
        ivSwitchRight = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_right);
        ivalarmprompt = (ImageView) findViewById(R.id.activity_cloudmonitor_ivalarmprompt);
        bottomLinear = (LinearLayout) findViewById(R.id.activity_cloudmonitor_linear);
        linear_control = (LinearLayout) findViewById(R.id.activity_cloudmonitor_linear_control);
        linear_lowpower = (LinearLayout) findViewById(R.id.activity_cloudmonitor_linear_lowpower);
        linear_alarmrecord = (LinearLayout) findViewById(R.id.activity_cloudmonitor_linear_alarmrecord);
        linear_control.setOnClickListener(this);
        linear_lowpower.setOnClickListener(this);
        linear_alarmrecord.setOnClickListener(this);
        ivCorrelation.setOnClickListener(this);
        // Both converters take GPS input because the vehicle JSON holds raw GPS coordinates that
        // must be converted before they are drawn or passed on.
        converter = new CoordinateConverter(context);
        converter.from(CoordType.GPS);
        addressConverter = new CoordinateConverter(context);
        addressConverter.from(CoordType.GPS);
        // displayPx must be set before initPopuWidget runs, since every popup is sized from it.
        displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);

        initPopuWidget();
    }

    /**
     * 初始化数据和适配页面
     *
     * @param savedInstanceState
     */
    private void initData(Bundle savedInstanceState) {
        // Four slots, one for each list DataRefresh builds.
        switchIndex = new int[4];
        // The map view must get onCreate before getMap returns a usable map; the other lifecycle
        // calls are forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        aMap = mapView.getMap();
        // The activity itself handles map taps, builds info windows and handles marker taps.
        aMap.setOnMapClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMarkerClickListener(this);
        uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        // Rotation gestures are off, so the only rotation on screen comes from the marker angle
        // set from the vehicle heading.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutLeft
                .getLayoutParams();
        // The left panel takes one fifth of the width, e.g. 1080 px gives 216 px.
        relativeParams.width = displayPx[0] / 5;
        relativeParams.height = LayoutParams.MATCH_PARENT;
        layoutLeft.setLayoutParams(relativeParams);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivLocation
                .getLayoutParams();
        ivLocation.setOnClickListener(this);
        // Tag "Veh" means the next tap on this button shows the vehicle; onClick swaps it with
        // "Peo" on each successful tap.
        ivLocation.setTag("Veh");

        RelativeLayout.LayoutParams relativeParams1 = (RelativeLayout.LayoutParams) layoutSearch
                .getLayoutParams();
        relativeParams1.width = displayPx[0];
        // The search bar spans the full width, with a height of width / 8.3, e.g. 1080 px gives
        // (int) 130.1 = 130 px.
        relativeParams1.height = (int) (displayPx[0] / 8.3);
        layoutSearch.setLayoutParams(relativeParams1);
        layoutSearch.setOnClickListener(this);

        RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) bottomLinear
                .getLayoutParams();
        relativeParams2.width = displayPx[0];
        // The bottom bar height is width / 8.5, e.g. 1080 px gives 127 px; the popups above it are
        // placed relative to its screen position.
        relativeParams2.height = (int) (displayPx[0] / 8.5);
        bottomLinear.setLayoutParams(relativeParams2);

        ivSwitchLeft.setOnClickListener(this);
        ivSwitchRight.setOnClickListener(this);
        etSearch.setOnClickListener(this);
        // The text size is in pixels, derived from the height by integer division: 1920 / 8 / 6 =
        // 40 px.
        etSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 8 / 6);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String key = etSearch.getText().toString();
                    // A search runs only for keys of two or more characters and only once the
                    // service is bound; results return through vSearchResult.
                    if (!TextUtils.isEmpty(key) && key.length() > 1) {
                        if ((vSearchResult != null) && (evCloudService != null)) {
                            evCloudService.setSearchListener(vSearchResult, key);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ivClose.setOnClickListener(this);
        RelativeLayout.LayoutParams relativeParams3 = (RelativeLayout.LayoutParams) layoutRight
                .getLayoutParams();
        // The right column also takes one fifth of the width, but wraps its height.
        relativeParams3.width = displayPx[0] / 5;
        relativeParams3.height = LayoutParams.WRAP_CONTENT;
        layoutRight.setLayoutParams(relativeParams3);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ivMapControl
                .getLayoutParams();
        // The map-control icon is a square of width / 7, e.g. 1080 px gives 154 px; the same
        // params object is then given to the fence, base-station, linked-vehicle and location
        // icons, so they share that size.
        linearParams.width = displayPx[0] / 7;
        linearParams.height = displayPx[0] / 7;
        ivMapControl.setLayoutParams(linearParams);
        ivMapControl.setOnClickListener(this);
        ivFence.setLayoutParams(linearParams);
        ivFence.setOnClickListener(this);
        ivBaseStation.setLayoutParams(linearParams);
        ivCorrelation.setLayoutParams(linearParams);
        ivLocation.setLayoutParams(linearParams);
        ivBaseStation.setOnClickListener(this);

        // For a group login the service is bound here; for auto login, autoLogin's success handler
        // binds it after the credentials are refreshed.
        if (!isAutoLogin) {
            Intent intentVehicle = new Intent(context, EmuVehCloudService.class);
            isBindEmuVehService = context.bindService(intentVehicle, vehicleConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Reads the "firstPushSetting" flag: when it is set, push is registered only if the
     * "isPushState" preference is also true; otherwise it is registered unconditionally. Both
     * calls use an alias built from "2" and the user id in Resource.cloudEVUid.
     */
    public void getRegisterJpush() {
        boolean firstLogin = (boolean) CommonUtil.getPreference("firstPushSetting", Boolean.class);
        //判断是否是首次同一账号登陆自动开启推送，否进行标签绑定注册
        if (firstLogin) {
            boolean isPushState = (boolean) CommonUtil.getPreference("isPushState", Boolean.class);
            if (isPushState) {
                CloudPushRegister.getRegister(this, CloudJpushUtil.getAlias(this, "2"), "userId", String.valueOf(Resource.cloudEVUid));
            }

        } else {
            CloudPushRegister.getRegister(this, CloudJpushUtil.getAlias(this, "2"), "userId", String.valueOf(Resource.cloudEVUid));
        }
    }

    /**
     * 初始化各种标记的图标
     */
    private void initBitmap() {
        // Each car icon is scaled by fitMarker to one twentieth of the screen width; the person
        // icon keeps its resource size.
        Bitmap bitmap;
        bitmap = fitMarker((BitmapDrawable) getResources().getDrawable(
                R.drawable.ic_carpark));
        carParking = BitmapDescriptorFactory.fromBitmap(bitmap);

        bitmap = fitMarker((BitmapDrawable) getResources().getDrawable(
                R.drawable.ic_caronline));
        carOnline = BitmapDescriptorFactory.fromBitmap(bitmap);

        bitmap = fitMarker((BitmapDrawable) getResources().getDrawable(
                R.drawable.ic_caroffline));
        carOffline = BitmapDescriptorFactory.fromBitmap(bitmap);

        bitmap = fitMarker((BitmapDrawable) getResources().getDrawable(
                R.drawable.ic_caralarm));
        carAlarm = BitmapDescriptorFactory.fromBitmap(bitmap);

        peoplePosition = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_lc_people);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen as visible, so the marker methods may show their "no location" toasts.
        isPause = true;
        mapView.onResume();
        // A location client is created and started on each resume; its fixes arrive in
        // onLocationChanged.
        initLocations();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = false;
        mapView.onPause();
    }

    /**
     * 获取本地位置的信息
     */
    private void initLocations() {
        // High-accuracy mode; each fix with positive coordinates replaces peolatLng.
        locationClient = new AMapLocationClient(this);
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // One handler for every registered view; cases that need a vehicle read it from
        // mapVehicle[vehID] in list mode or from dynamicData in single-vehicle mode, and show a
        // toast when it is missing.
        Intent intent;
        switch (v.getId()) {
            /*搜索车辆*/
            case R.id.activity_cloudmonitor_edittext_search:
                // Closes every popup before focusing the search box; text of two or more
                // characters already in the box re-runs the search at once.
                popuDismiss(true);
                etSearch.setFocusable(true);
                etSearch.setFocusableInTouchMode(true);
                etSearch.requestFocus();
                String key = etSearch.getText().toString();
                if (!TextUtils.isEmpty(key) && key.length() > 1) {
                    evCloudService.setSearchListener(vSearchResult, key);
                }
                break;

            /*切换集团车组*/
            case R.id.activity_cloudmonitor_imageview_close:
                // The group picker opens only after both the online counts (noData) and the group
                // list (emuData) have arrived; otherwise the toast tells which of the two is still
                // missing.
                if (noData && emuData) {
                    startActivity(new Intent(CloudMonitorActivity.this, CloudSelectVehicleActivity.class));
                    // The picker's callback receives group name, plate and id; it switches back to
                    // list mode, moves the arrow index to the picked vehicle and redraws it with
                    // the popups closed.
                    new CloudSelectVehicleActivity().setOnClickVehicleListener(new ClickVehicleListener() {
                        @Override
                        public void onClick(String carGroup, String plate, String vehicleID) {
                            isRealTimeData = true;
                            cloudPlate = plate;
                            vehID = vehicleID;
                            tvtitle.setText(carGroup);
                            switchSubscript(vehID);
                            switchMarker(vehID, true);
                        }
                    });
                    showForwardAnim();
                }else{
                    if(!noData){
                        ToastUtil.showShort( "该账号没有车辆");
                    }else{
                        ToastUtil.showShort( "正在获取数据,请稍后");
                    }
                }
                break;

            /*地图控制弹窗*/
            case R.id.activity_cloudmonitor_map_control:
                // Toggles the map-control popup, dropped to the left of the button and overlapping
                // it by offsets of −3 and −1 icon sizes, e.g. 154 px icons give (−462, −154).
                if (!mapControlWindow.isShowing()) {
                    popuDismiss(true);
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ivMapControl
                            .getLayoutParams();
                    linearParams.width = displayPx[0] / 7;
                    linearParams.height = displayPx[0] / 7;
                    mapControlWindow.showAsDropDown(ivMapControl,
                            -3 * linearParams.width, -1 * linearParams.height);
                } else {
                    mapControlWindow.dismiss();
                }
                break;

            /*电子围栏*/
            case R.id.activity_cloudmonitor_fence:
                // The enclosure page gets the selected vehicle's JSON, from the group map in list
                // mode or from the last single query otherwise.
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        JSONObject vehData = mapVehicle.get(vehID);
                        try {
                            if (vehData != null) {
                                intent = new Intent(this, CloudEnclosureActivity.class);
                                intent.putExtra("vehicleInfo", vehData.toString());
                                startActivity(intent);
                                // Removing pending callbacks first keeps repeated taps from
                                // starting parallel broadcast loops; the first update broadcast
                                // goes out 10 s after the page opens.
                                handler.removeCallbacks(enclosureRunnable);
                                handler.postDelayed(enclosureRunnable, 10000);
                                showForwardAnim();
                            } else {
                                ToastUtil.showShort("请选择车辆，如您已选请重新选择");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtil.showShort("请选择车辆");
                    }
                } else {
                    if (dynamicData != null) {
                        intent = new Intent(this, CloudEnclosureActivity.class);
                        intent.putExtra("vehicleInfo", dynamicData.toString());
                        startActivity(intent);
                        showForwardAnim();
                        handler.removeCallbacks(enclosureRunnable);
                        handler.postDelayed(enclosureRunnable, 10000);
                    } else {
                        ToastUtil.showShort("请选择车辆");
                    }

                }
                break;

            /*基站位置*/
            case R.id.activity_cloudmonitor_base_station:
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        JSONObject vehData = mapVehicle.get(vehID);
                        if (vehData != null) {
                            // The base-station page only opens when the vehicle JSON has an "r"
                            // entry; the return here ends onClick just as break would.
                            if (vehData.has("r")) {
                                intent = new Intent(this,
                                        CloudBaseStationActivity.class);
                                intent.putExtra("vehicleInfo",
                                        vehData.toString());
                                startActivity(intent);
                                showForwardAnim();
                            } else {
                                ToastUtil.showShort("该车没有基站位置数据");
                                return;
                            }
                        } else {
                            ToastUtil.showShort("请选择车辆，如您已选请重新选择");
                        }
                    } else {
                        ToastUtil.showShort("请选择车辆");
                    }
                } else {
                    if (dynamicData != null) {
                        if (dynamicData.has("r")) {
                            intent = new Intent(this,
                                    CloudBaseStationActivity.class);
                            intent.putExtra("vehicleInfo",
                                    dynamicData.toString());
                            startActivity(intent);
                            showForwardAnim();
                        } else {
                            ToastUtil.showShort("该车没有基站位置数据");
                            return;
                        }
                    } else {
                        ToastUtil.showShort("请选择车辆");
                    }
                }
                break;


            /*关联车辆*/
            case R.id.activity_cloudmonitor_imageview_correlation:
                // Tapping while the alarm popup is open only closes it and sends no query.
                if(alarmwindow.isShowing()){
                    alarmwindow.dismiss();
                    break;
                }else if (isRealTimeData) {
                    // The linked-vehicle query needs a selected vehicle and sends its "a" id.
                    if(mapVehicle == null || mapVehicle.get(vehID)==null){
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return ;
                    }else{
                        correlationVehId = mapVehicle.get(vehID).optString("a");
                    }
                }else{
                    if(dynamicData == null){
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return ;
                    }else{
                        correlationVehId = dynamicData.optString("a");
                    }
                }
                // The progress bar is cleared in requestCorrelation's response handler.
                showProgressBar();
                requestCorrelation();
                break;

            /*车组和人切换*/
            case R.id.activity_cloudmonitor_imageview_location:
                // The button toggles between centering the vehicle ("Veh") and showing the device
                // position ("Peo").
                Object locationTag = ivLocation.getTag();
                LatLng latLng = null;
                if (locationTag.equals("Veh")) {/*车辆位置*/
                    if (isRealTimeData) {
                        if(TextUtils.isEmpty(cloudPlate)){
                            ToastUtil.showShort("请先选择车组获取车辆数据");
                            return;
                        }
                        if (mapVehicle.get(vehID) != null) {
                            // switchMarker pans the camera itself, so latLng stays null on this
                            // path and no second camera move happens.
                            switchMarker(vehID, false);
                            ivLocation.setTag("Peo");
                        } else {
                            ToastUtil.showShort( cloudPlate + "\n无位置信息");
                        }
                    } else {
                        // In single-vehicle mode the marker is redrawn from the last query result.
                        switchAlarmMarker(dynamicData);
                        ivLocation.setTag("Peo");
                    }

                } else if (locationTag.equals("Peo")) {/*人员位置*/
                    if (peolatLng != null) {
                        // clear removes every marker, the vehicle's included; only the person
                        // marker is added back at the last device fix, and the icon switches to
                        // the car image for the next tap.
                        aMap.clear();
                        latLng = peolatLng;
                        ivLocation.setImageResource(R.drawable.lc_car);
                        ToastUtil.showShort("正在切换人的位置");
                        options = new MarkerOptions();
                        options.anchor(0.5f, 0.5f);
                        mkPeople = aMap.addMarker(options);
                        mkPeople.setIcon(peoplePosition);
                        mkPeople.setPosition(latLng);
                        ivLocation.setTag("Veh");
                    } else {
                        ToastUtil.showShort( "正在获取您的位置");
                    }

                }
                // Only the person branch sets latLng, so this camera move happens only when
                // switching to the device position.
                if (latLng != null) {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng),
                            500, null);
                }
                break;

            /*向左切换*/
            case R.id.activity_cloudmonitor_imageview_left:
                // Both arrows stop any single-vehicle polling and return to list mode before
                // stepping through the current tab.
                if(scheduledThreadPool!=null){
                    scheduledThreadPool.shutdown();
                    scheduledThreadPool = null;
                }
                if (isRealTimeData == false) {
                    isRealTimeData = true;
                }
                // −1 steps back and 1 steps forward; switchMarker(int) wraps around at both ends.
                switchMarker(-1);
                break;

            /*向右切换*/
            case R.id.activity_cloudmonitor_imageview_right:
                if(scheduledThreadPool!=null){
                    scheduledThreadPool.shutdown();
                    scheduledThreadPool = null;
                }
                if (isRealTimeData == false) {
                    isRealTimeData = true;
                }
                switchMarker(1);
                break;

            /*数据上报*/
            case R.id.activity_cloudmonitor_linear_lowpower:
                if (!datareport.isShowing()) {
                    popuDismiss(true);
                    int[] location = new int[2];
                    linear_lowpower.getLocationOnScreen(location);
					/* 获取弹窗的高度  */
                    int reporth = datareport.getContentView().getMeasuredHeight();
                    // Places the popup above its button: y = button top − 1.3 × popup height, e.g.
                    // top 1700 and height 200 give 1440; the height is known because the view was
                    // measured in initPopuWidget.
                    datareport.showAtLocation(linear_lowpower, Gravity.NO_GRAVITY, 0, location[1]-(int) (reporth*1.3));
                } else {
                    datareport.dismiss();
                }

                break;
            /*控制中心*/
            case R.id.activity_cloudmonitor_linear_control :
                if(!controlcenter.isShowing()){
                    popuDismiss(true);
                    int[] location = new int[2];
                    linear_control.getLocationOnScreen(location);
					/* 获取线性布局宽度  */
                    int linearWidth = linear_control.getWidth();
					/* 获取弹窗的高度  */
                    int controlh = controlcenter.getContentView().getMeasuredHeight();
                    // x = 60% of the width minus half the button width, e.g. 1080 px and a 360 px
                    // button give 648 − 180 = 468; y = button top − 1.075 × popup height.
                    controlcenter.showAtLocation(linear_control, Gravity.NO_GRAVITY, (int) (displayPx[0]*0.6)-(linearWidth/2), location[1]-(int) (controlh*1.075));
                }else{
                    controlcenter.dismiss();
                }
                break;
            /*报警信息*/
            case R.id.activity_cloudmonitor_linear_alarmrecord:
                if(alarmwindow.isShowing()){
                    alarmwindow.dismiss();
                }else{
                    popuDismiss(true);
                    // The count title shows zero when no alarms have arrived, and an empty array
                    // is created so that the adapter never gets null.
                    if (alarmArr == null) {
                        tvAlarmnum.setText("报警信息(0)条");
                    } else {
                        tvAlarmnum.setText("报警信息(" + alarmArr.length() + ")条");
                    }
                    if (alarmArr == null) {
                        alarmArr = new JSONArray();
                    }
                    alarmAdapter = new AlarmAdapter(context, alarmArr, alarmClick);
                    lvCloudAlarm.setAdapter(alarmAdapter);
                    // Reopens the list at the row saved by the scroll listener.
                    lvCloudAlarm.setSelection(alarmListSelection);
                    int[] location = new int[2];
                    bottomLinear.getLocationOnScreen(location);
                    // y = bottom bar top − 0.351 × screen height, e.g. 1700 − 1920 × 0.351 =
                    // 1026.08, cut to 1026.
                    alarmwindow.showAtLocation(bottomLinear, Gravity.NO_GRAVITY, 0, (int) (location[1]-(displayPx[1]*0.351)));
                }
                break;

            case R.id.activity_monitor_imageview_setting:
                // The positive button switches account: it opens the login screen, clears the path
                // notes and finishes. The negative button finishes and stops two data services.
                new AlertDialog.Builder(context).setTitle("提示").setMessage("确定退出程序吗?")
                        .setPositiveButton("切换账号", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, CloudLoginActivity.class);
                                startActivity(intent);
                                showBackwardAnim();
                                if (CloudPathActivity.listNotes != null && CloudPathActivity.listNotes.size() > 0) {
                                    CloudPathActivity.listNotes.clear();
                                }
                                ((Activity) context).finish();
                            }
                        }).setNegativeButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                        stopService(new Intent(context, DataService.class));
                        stopService(new Intent(context, VehicleService.class));
                    }
                }).create().show();
                break;


            case R.id.control_tva5return :
                popuDismiss(true);
                intent =new Intent(this , CloudA5SettingActivity.class);
                if(isRealTimeData){
                    if(mapVehicle==null || mapVehicle.get(vehID)==null){
                        ToastUtil.showShort( "请选择车辆，如您已选请重新选择");
                        return ;
                    }else{
                        String type = mapVehicle.get(vehID).optString("d");
                        // Allowed when "d" contains "A5" but not "A5E", or contains "ACAR": "A5M"
                        // passes, "A5E-3" is refused.
                        if((type.contains("A5") && !type.contains("A5E")) || type.contains("ACAR")){
                            intent.putExtra("vehid",mapVehicle.get(vehID).optString("a") );
                            intent.putExtra("isRealTimeData", isRealTimeData);
                        }else{
                            ToastUtil.showShort("该终端类型不支持此功能");
                            return ;
                        }
                    }
                }else{
                    if(dynamicData==null ){
                        return ;
                    }else{
                        String type = dynamicData.optString("d");
                        if((type.contains("A5") && !type.contains("A5E")) || type.contains("ACAR")){
                            intent.putExtra("vehid", dynamicData.optString("a"));
                            intent.putExtra("isRealTimeData" , isRealTimeData);
                        }else{
                            ToastUtil.showShort( "该终端类型不支持此功能");
                            return ;
                        }
                    }
                }
                startActivity(intent);
                showForwardAnim();
                break;

            case R.id.control_tvkmreturn:
                popuDismiss(true);
                if(isRealTimeData){
                    if(mapVehicle==null || mapVehicle.get(vehID)==null){
                        ToastUtil.showShort( "请选择车辆，如您已选请重新选择");
                        return ;
                    }else{
                        String type = mapVehicle.get(vehID).optString("d");
                        // In list mode the type must contain "A5E-3", "KM" or "GT02"; the dialog
                        // is shown before the current-interval request so the response finds
                        // etTime already set.
                        if(type.contains("A5E-3") || type.contains("KM") || type.contains("GT02")){
                            kmVehId = mapVehicle.get(vehID).optString("a");
                            showKmPopupWindow();
                            requestKmTime();
                        }else{
                            ToastUtil.showShort("该终端类型不支持此功能");
                            return ;
                        }
                    }
                }else{
                    if(dynamicData==null ){
                        return ;
                    }else{
                        String type = dynamicData.optString("d");
                        // In single-vehicle mode any type containing "A5E" is accepted, a wider
                        // test than the list-mode one.
                        if(type.contains("A5E") || type.contains("KM") || type.contains("GT02")){
                            kmVehId = dynamicData.optString("a");
                            showKmPopupWindow();
                            requestKmTime();
                        }else{
                            ToastUtil.showShort( "该终端类型不支持此功能");
                            return ;
                        }
                    }
                }
                break;
            case R.id.control_a5m_return :
                popuDismiss(true);
                if(isRealTimeData){
                    if(mapVehicle==null || mapVehicle.get(vehID)==null){
                        ToastUtil.showShort( "请选择车辆，如您已选请重新选择");
                        return ;
                    }else{
                        String type = mapVehicle.get(vehID).optString("d");
                        // Only types containing "A5M" get the mode/interval dialog; the current
                        // settings are queried after it opens so the response can fill it.
                        if(type.contains("A5M")){
                            a5mVehId = mapVehicle.get(vehID).optString("a");
                            showA5MPopupWindow();
                            requestA5mTime();
                        }else{
                            ToastUtil.showShort("该终端类型不支持此功能");
                            return ;
                        }
                    }
                }else{
                    if(dynamicData==null ){
                        return ;
                    }else{
                        String type = dynamicData.optString("d");
                        if(type.contains("A5M")){
                            a5mVehId = dynamicData.optString("a");
                            showA5MPopupWindow();
                            requestA5mTime();
                        }else{
                            ToastUtil.showShort( "该终端类型不支持此功能");
                            return ;
                        }
                    }
                }
                break;
            case R.id.control_acar_setting :
                popuDismiss(true);
                if(isRealTimeData){
                    if(mapVehicle==null || mapVehicle.get(vehID)==null){
                        ToastUtil.showShort( "请选择车辆，如您已选请重新选择");
                        return ;
                    }else{
                        String type = mapVehicle.get(vehID).optString("d");
                        // Only types containing "ACAR" get the alarm settings dialog, followed by
                        // a query for the current values.
                        if(type.contains("ACAR")){
                            acarVehId = mapVehicle.get(vehID).optString("a");
                            showAcarPopupWindow();
                            requestAcarTime();
                        }else{
                            ToastUtil.showShort( "该终端类型不支持此功能");
                            return ;
                        }
                    }
                }else{
                    if(dynamicData==null ){
                    }else{
                        String type = dynamicData.optString("d");
                        if(type.contains("ACAR")){
                            acarVehId = dynamicData.optString("a");
                            showAcarPopupWindow();
                            requestAcarTime();
                        }else{
                            ToastUtil.showShort( "该终端类型不支持此功能");
                        }
                    }
                }
                break;

            case R.id.control_tvbreak_off :
                popuDismiss(true);
                if(isRealTimeData){
                    if(mapVehicle==null || mapVehicle.get(vehID)==null){
                        ToastUtil.showShort( "请选择车辆，如您已选请重新选择");
                        return ;
                    }else{
                        // Any type containing "A5" is refused a power cut; otherwise the vehicle
                        // id is kept for the command.
                        if(mapVehicle.get(vehID).optString("d").contains("A5")){
                            ToastUtil.showShort( "该终端类型不支持此功能");
                            return ;
                        }
                        OEVehId = mapVehicle.get(vehID).optString("a");
                    }
                }else{
                    if(dynamicData==null ){
                    }else{
                        if(dynamicData.optString("d").contains("A5")){
                            ToastUtil.showShort( "该终端类型不支持此功能");
                            return ;
                        }
                        OEVehId = dynamicData.optString("a");
                    }
                }
                // false selects the cut command; the command is sent only after the password
                // dialog confirms.
                showPopupWindow(false);

                break;
            case R.id.control_tvrecovery :
                popuDismiss(true);
                if(isRealTimeData){
                    if(mapVehicle==null || mapVehicle.get(vehID)==null){
                        ToastUtil.showShort( "请选择车辆，如您已选请重新选择");
                        return ;
                    }else{
                        // Same type rule as the power cut; restore passes true to the password
                        // dialog.
                        if(mapVehicle.get(vehID).optString("d").contains("A5")){
                            ToastUtil.showShort( "该终端类型不支持此功能");
                            return ;
                        }
                        OEVehId = mapVehicle.get(vehID).optString("a");
                    }
                }else{
                    if(dynamicData==null ){

                    }else{
                        if(dynamicData.optString("d").contains("A5")){
                            ToastUtil.showShort( "该终端类型不支持此功能");
                            return ;
                        }
                        OEVehId = dynamicData.optString("a");
                    }
                }
                showPopupWindow(true);
                break;

            case R.id.control_tvpush :
                popuDismiss(true);
                intent = new Intent(this , CloudPushSettingActivity.class);
                startActivity(intent);
                showForwardAnim();
                break;

            case R.id.change_info :
                // Needs a selected vehicle; result code 1001 lets onActivityResult reload the
                // group when the edit succeeded.
                if(TextUtils.isEmpty(vehID)){
                    ToastUtil.showShort("请选择车辆，如您已选请重新选择");
                    return;
                }
                popuDismiss(true);
                intent = new Intent(this , CloudChangeInfoActivity.class);
                intent.putExtra("vehicleId",vehID);
                intent.putExtra( "carPlate", cloudPlate);
                intent.putExtra("loginTypeIsCompany", true);
                startActivityForResult(intent, 1001);
                showForwardAnim();
                break;

            /*低功耗时间*/
            case R.id.datareport_lowpower :
                popuDismiss(true);
                intent = new Intent(this , CloudLowpowerActivity.class);
                // The low-power screen returns a vehicle id, which onActivityResult then follows
                // in single-vehicle mode.
                startActivityForResult(intent, low_power);

                showForwardAnim();
                break;
            /*历史报警查询*/
            case R.id.datareport_alarm :
                popuDismiss(true);
                // The history alarm screen gets plate "c" and id "a" of the current vehicle.
                intent = new Intent(this , CloudARActivity.class);
                if(isRealTimeData){
                    if(mapVehicle!=null && mapVehicle!=null){
                        try {
                            intent.putExtra("vehicle", mapVehicle.get(vehID).optString("c"));
                            intent.putExtra("vehid", mapVehicle.get(vehID).optString("a"));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }else{
                    if(dynamicData==null ){
                        return ;
                    }else{
                        intent.putExtra("vehicle", dynamicData.optString("c"));
                        intent.putExtra("vehid", dynamicData.optString("a"));
                    }
                }
                startActivity(intent);
                showForwardAnim();
                break;

            /*地图控制- 切换地图类型 */
            case R.id.layout_cloudmonitor_imageview_maptype:
                // Toggles only between satellite and normal; any other map type is left unchanged.
                if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    ToastUtil.showShort( "正在切换为普通地图");
                } else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    ToastUtil.showShort( "正在切换为卫星地图");
                }
                break;
            /*地图控制- 切换路况*/
            case R.id.layout_cloudmonitor_imageview_traffic:
                // The icon follows the traffic layer state so the next tap reverses it.
                if (aMap.isTrafficEnabled()) {
                    aMap.setTrafficEnabled(false);
                    ivTraffic.setImageResource(R.drawable.ic_traffic_0);
                    ToastUtil.showShort( "正在关闭路况");
                } else {
                    aMap.setTrafficEnabled(true);
                    ivTraffic.setImageResource(R.drawable.ic_traffic_1);
                    ToastUtil.showShort( "正在打开路况");
                }
                break;
            /*地图控制- 切换地图街景*/
            case R.id.layout_cloudmonitor_img_street:
                double lon, lat;
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        JSONObject data = mapVehicle.get(vehID);
                        if (data != null) {
                            // "i" is the longitude and "j" the latitude; both must be positive,
                            // which also rejects the NaN that optDouble returns for a missing key.
                            lon = data.optDouble("i");
                            lat = data.optDouble("j");
                            if (lon > 0 && lat > 0) {
                                Intent streetIntent = new Intent(this, StreetActivity.class);
                                LatLng mLatLng = new LatLng(lat, lon);
                                // The GPS point is converted before being passed as text, so the
                                // street view receives map coordinates.
                                addressConverter.coord(mLatLng);
                                mLatLng = addressConverter.convert();
                                streetIntent.putExtra("lon", "" + mLatLng.longitude);
                                streetIntent.putExtra("lat", "" + mLatLng.latitude);
                                streetIntent
                                        .putExtra("plate", cloudPlate);
                                startActivity(streetIntent);
                                showForwardAnim();
                            } else {
                                ToastUtil.showShort( cloudPlate
                                        + "\n无位置信息");
                                return;
                            }
                        } else {
                            ToastUtil.showShort("请选择车辆，如您已选请重新选择");
                        }
                    } else {
                        ToastUtil.showShort("请选择车辆，如您已选请重新选择");
                    }
                } else {
                    if (dynamicData != null) {
                        lon = dynamicData.optDouble("i");
                        lat = dynamicData.optDouble("j");
                        // The negated tests treat NaN as missing, just as the list-mode branch
                        // does.
                        if (!(lon > 0) || !(lat > 0)) {
                            ToastUtil.showShort( cloudPlate + "\n无位置信息");
                            return;
                        } else {
                            Intent streetIntent = new Intent(this, StreetActivity.class);
                            LatLng mLatLng = new LatLng(lat, lon);
                            addressConverter.coord(mLatLng);
                            mLatLng = addressConverter.convert();
                            streetIntent.putExtra("lon", "" + mLatLng.longitude);
                            streetIntent.putExtra("lat", "" + mLatLng.latitude);
                            streetIntent
                                    .putExtra("plate", cloudPlate);
                            startActivity(streetIntent);
                            showForwardAnim();
                        }
                    } else {
                        ToastUtil.showShort("请选择车辆，如您已选请重新选择");
                    }
                }

                break;

            //跳转到导航页面
            case R.id.layout_marker_textview_lead:
                if (peolatLng == null) {
                    ToastUtil.showShort("未获取到当前位置信息");
                } else {
                    // Records the vehicle's current position as the reference for later distance
                    // broadcasts while navigating.
                    naviVehLatLng = vehlatlng;
                    double latStart = peolatLng.latitude;
                    double lonStart = peolatLng.longitude;
                    // The start is the device fix as received, while the end is the vehicle's GPS
                    // point converted to map coordinates.
                    LatLng naviStart = new LatLng(latStart, lonStart);
                    Intent naviIntent = new Intent(this, NaviOverviewActivity.class);
                    double lonEnd, latEnd;
                    if (isRealTimeData) {
                        lonEnd = mapVehicle.get(vehID).optDouble("i");
                        latEnd = mapVehicle.get(vehID).optDouble("j");
                        naviIntent.putExtra("naviVehState", mapVehicle.get(vehID).optString("p"));
                    } else {
                        lonEnd = dynamicData.optDouble("i");
                        latEnd = dynamicData.optDouble("j");
                        naviIntent.putExtra("naviVehState", dynamicData.optString("p"));
                    }
                    LatLng naviEnd = new LatLng(latEnd, lonEnd);
                    addressConverter.coord(naviEnd);
                    naviEnd = addressConverter.convert();
                    naviIntent.putExtra("peoLatLng", naviStart);
                    naviIntent.putExtra("vehLatlng", naviEnd);
                    startActivity(naviIntent);
                    showForwardAnim();
                }
                break;

            //行驶轨迹
            case R.id.layout_marker_textview_path:
                // The path screen gets id, plate and device type of the current vehicle and is
                // told it is a company login.
                Intent intentPath = new Intent(context, CloudPathActivity.class);
                if(isRealTimeData) {
                    if (mapVehicle == null || mapVehicle.get(vehID) == null) {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    } else {
                        intentPath.putExtra("vehId", mapVehicle.get(vehID).optString("a"));
                        intentPath.putExtra("plate", mapVehicle.get(vehID).optString("c"));
                        intentPath.putExtra("vehtype", mapVehicle.get(vehID).optString("d"));
                        intentPath.putExtra("isCompany", true);
                    }
                } else {
                    if (dynamicData == null) {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    } else {
                        intentPath.putExtra("vehId", dynamicData.optString("a"));
                        intentPath.putExtra("plate", dynamicData.optString("c"));
                        intentPath.putExtra("vehtype", dynamicData.optString("d"));
                        intentPath.putExtra("isCompany", true);
                    }
                }
                startActivity(intentPath);
                showForwardAnim();
                break;

            //车载设置及信息
            case R.id.layout_marker_textview_detail:
                // The detail screen gets the vehicle id and plate from the source of the current
                // mode.
                intent = new Intent(context, CloudDetailInfoActivity.class);
                if (isRealTimeData) {
                    if (mapVehicle == null || mapVehicle.get(vehID) == null) {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    } else {
                        intent.putExtra("vehicleid", mapVehicle.get(vehID).optString("a"));
                        intent.putExtra("plate", mapVehicle.get(vehID).optString("c"));
                    }
                } else {
                    if (dynamicData == null) {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    } else {
                        intent.putExtra("vehicleid", dynamicData.optString("a"));
                        intent.putExtra("plate", dynamicData.optString("c"));
                    }
                }
                startActivity(intent);
                showForwardAnim();
                break;

            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

        if (aMapLocation != null) {
            double lat = aMapLocation.getLatitude();
            double lon = aMapLocation.getLongitude();
            // Fixes with a non-positive latitude or longitude are ignored, so peolatLng keeps the
            // last good position.
            if (!((lat <= 0) || (lon <= 0))) {
                peolatLng = new LatLng(lat, lon);
            }
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returns a freshly inflated layout; getInfoWindow below always returns a full view, so
        // that view is the one the map shows.
        return LayoutInflater.from(context).inflate(R.layout.layout_marker_ev,
                new LinearLayout(context), false);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is built each time the info window shows; the field references are reassigned
        // to it, so the geocoder callback writes into the newest window.
        View window = LayoutInflater.from(context).inflate(R.layout.layout_marker_ev, new LinearLayout(context), false);
        tvInfoTitle = (TextView) window.findViewById(R.id.layout_marker_textview_info);
        tvInfoLocation = (TextView) window.findViewById(R.id.layout_marker_textview_location);
        tvLead = (TextView) window.findViewById(R.id.layout_marker_textview_lead);
        // The three actions in the window route to the layout_marker cases in onClick.
        tvLead.setOnClickListener(this);
        tvPath = (TextView) window.findViewById(R.id.layout_marker_textview_path);
        tvPath.setOnClickListener(this);
        tvDetail = (TextView) window.findViewById(R.id.layout_marker_textview_detail);
        tvDetail.setOnClickListener(this);

        String title = "";
        String expand = "0";
        JSONObject json = null;
        String appName = null;
        // The text comes from getVehicleInfo for the source of the current mode and ends with an
        // address placeholder that is filled in below.
        if (isRealTimeData) {
            title = getVehicleInfo(vehID, true);
            tvInfoTitle.setText(title);
            json = mapVehicle.get(vehID);
        } else {
            title = getVehicleInfo(vehID, false);
            tvInfoTitle.setText(title);
            json = dynamicData;
        }
        // "n" picks the location-source label: "0" shows the no-positioning text (hidden for two
        // specific app names), "1" satellite, "2" Wifi, "3" multiple base stations, "4" single
        // base station; any other value hides the label.
        expand = json.optString("n");
        if (expand.equals("0")) {
            appName = getString(R.string.app_name);
            if (appName.equals("智驾云") || appName.equals("智驾通17")) {
                tvInfoLocation.setVisibility(View.GONE);
            } else {
                tvInfoLocation.setVisibility(View.VISIBLE);
                tvInfoLocation.setText("不定位");
            }
        } else if (expand.equals("1")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("卫星");
        } else if (expand.equals("2")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("Wifi");
        } else if (expand.equals("3")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("多基站");
        } else if (expand.equals("4")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("单基站");
        } else {
            tvInfoLocation.setVisibility(View.GONE);
        }

        double lon = json.optDouble("i");
        double lat = json.optDouble("j");
        LatLng latLng = new LatLng(lat, lon);
        if (latLng != null) {
            // The GPS point is converted before reverse geocoding, so the lookup uses map
            // coordinates.
            addressConverter.coord(latLng);
            latLng = addressConverter.convert();
            new GeoCoder(context, latLng, new CoderResult() {
                @Override
                public void address(String content, String code) {
                    if (content != null) {
                        // Keeps the text up to the "地址：" marker and appends the resolved address
                        // split by lengthDivision with 12, replacing the placeholder from
                        // getVehicleInfo.
                        String title = tvInfoTitle.getText().toString();
                        title = title.substring(0, title.indexOf("地址："));
                        tvInfoTitle.setText(title + "地址：" + new CommonUtil().lengthDivision(12, content));
                    }
                }
            });
        }
        return window;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true after hiding the window reports the tap as handled; returning false after
        // showing it lets the map carry out its default marker handling.
        boolean flag = false;
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            flag = true;
        } else {
            marker.showInfoWindow();
            flag = false;
        }
        return flag;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A map tap closes the light popups but keeps the group, alarm and linked-vehicle windows
        // (false), and hides the keyboard of the search and password fields.
        mapView.invalidate();
        popuDismiss(false);
        CommonUtil.hiddenKeyboard(context, false, etSearch);
        CommonUtil.hiddenKeyboard(context, false, etPwd);
    }

    /**
     * 按方向切换当前列表中的车辆
     *
     * @param state 切换步长，-1向左，1向右
     */
    private void switchMarker(int state) {
        // Steps within the list of the current tab; the empty-list toasts name that tab.
        int type = pagerIndex;
        if (arrayFragments != null && arrayFragments[type] != null) {
            if (arrayFragments[type].length() == 0) {
                if (type == 0) {
                    ToastUtil.showShort( "没有车辆");
                } else if (type == 1) {
                    ToastUtil.showShort( "没有在线车辆");
                } else if (type == 2) {
                    ToastUtil.showShort( "没有离线车辆");
                } else if (type == 3) {
                    ToastUtil.showLong( "没有报警车辆");
                }
            } else {
                // Adding the length before the modulo makes negative steps wrap: from 0 with −1 in
                // a 4-item list, (0 − 1 + 4) % 4 = 3; from 3 with +1, (3 + 1 + 4) % 4 = 0.
                switchIndex[type] = switchIndex[type] + state + arrayFragments[type].length();
                switchIndex[type] = switchIndex[type] % arrayFragments[type].length();
                JSONObject object = arrayFragments[type].optJSONObject(switchIndex[type]);
                // Entries with "p" 5 are skipped: if any entry in the list is not 5, the method
                // recurses one more step in the same direction; if every entry is 5, nothing is
                // selected.
                if (object.optInt("p") == 5) {
                    for (int i = 0; i < arrayFragments[type].length(); i++) {
                        if (arrayFragments[type].optJSONObject(i).optInt("p") != 5) {
                            switchMarker(state);
                            break;
                        }
                    }
                } else {
                    // Plate and id are set before the redraw, so the 10 s loop keeps following the
                    // new vehicle.
                    cloudPlate = object.optString("c");
                    vehID = object.optString("a");
                    switchMarker(vehID, false);
                }
            }
        } else {
            // arrayFragments is null until the first vehicle load has run DataRefresh.
            ToastUtil.showShort("正在请求数据,请稍后");
        }
    }

    /**
     * 初始化切换下标位置
     *
     * @param state
     */
    private void switchSubscript(String state) {
        // Called after a pick from the group screen so the arrows continue from the picked
        // vehicle; if the id is not in the current tab's list, the saved index stays unchanged.
        int type = pagerIndex;
        ivSwitchLeft.setVisibility(View.VISIBLE);
        ivSwitchRight.setVisibility(View.VISIBLE);
        if (arrayFragments != null && arrayFragments[type] != null) {
            if (arrayFragments[type].length() == 0) {
                if (type == 0) {
                    ToastUtil.showShort( "没有车辆");
                } else if (type == 1) {
                    ToastUtil.showShort( "没有在线车辆");
                } else if (type == 2) {
                    ToastUtil.showShort( "没有离线车辆");
                } else if (type == 3) {
                    ToastUtil.showShort( "没有报警车辆");
                }
            } else {
                for (int i = 0; i < arrayFragments[type].length(); i++) {
                    JSONObject object = arrayFragments[type].optJSONObject(i);

                    if (object.optString("a").equals(state)) {
                        switchIndex[type] = i;
                        break;
                    }
                }
            }
        } else {
            ToastUtil.showShort("正在请求数据,请稍后");
        }
    }

    /*传回数据接口*/
    public VehCloudResult getVehCloudResult() {
        // Hands the vehicle listener to callers that need to register it with the service.
        return vCloudResult;
    }

    /*车辆监控结果*/
    VehCloudResult vCloudResult = new VehCloudResult() {

        @Override
        public void content(int state, LinkedHashMap<String, JSONObject> map, int[] typeCount) {
            // State 1 is a full group load: the map is replaced, the arrays are rebuilt, and the
            // isLoad flag decides between filling the group list and jumping to a vehicle.
            if (state == 1) {//初次排序
                mapVehicle = map;
                // Built from the LinkedHashMap values, so the array keeps the map's insertion
                // order.
                arrayVehicle=new JSONArray(mapVehicle.values());
                DataRefresh();//刷新List
                newData = new JSONArray();
                // First load: the group window gets every vehicle and shows its tab bar. After a
                // group is chosen from search, the first vehicle is drawn and the group and search
                // windows are closed instead.
                if(!isLoad) {
                    isFirst = true;
                    for(int j=0;j<arrayVehicle.length();j++){
                        JSONObject newVeh = arrayVehicle.optJSONObject(j);
                        newData.put(newVeh);
                    }
                    topLinear.setVisibility(View.VISIBLE);
                    if(pagerIndex==0){
                        setTabSelector(pagerIndex);
                    }
                    ceAdapter = new CEListAdapter(context, newData, mapOnline, null,groupId);
                    lvCloudEmu.setAdapter(ceAdapter);
                } else {
                    isFirst = false;
                    if (arrayVehicle != null && arrayVehicle.length() > 0) {
                        switchMarker(arrayVehicle.optJSONObject(0).optString("a"), false);
                    }

                    if ((emuwindow != null) &&emuwindow.isShowing()) {
                        emuwindow.dismiss();
                    }
                    if ((selectwindow != null) && selectwindow.isShowing()) {
                        selectwindow.dismiss();
                        CommonUtil.hiddenKeyboard(context, false, etSearch);
                    }
                }
            }else if(state == 2){//实时刷新
                // State 2 merges the update by id; vehicles missing from the update keep their old
                // data.
                mapVehicle.putAll(map);
                arrayVehicle=new JSONArray(mapVehicle.values());
                DataRefresh();//刷新List
                // In list mode the current vehicle is redrawn; in single-vehicle mode its drawing
                // comes from the poll.
                if(isRealTimeData){
                    switchMarker(vehID,false);
                }
                // The group list is rebuilt only when it has been filled before and its window is
                // open; the tab filter here counts "p" 1/2 as online and 0/3 as offline.
                if (isFirst) {
                    if (arrayEmu != null && emuwindow != null && emuwindow.isShowing()) {
                        topLinear.setVisibility(View.VISIBLE);
                        newData = new JSONArray();
                        for(int j=0;j<arrayVehicle.length();j++){
                            JSONObject newVeh = arrayVehicle.optJSONObject(j);
                            /*全部车辆*/
                            if(pagerIndex == 0){
                                newData.put(newVeh);
                            }
                            /*在线车辆*/
                            else if (pagerIndex == 1) {
                                if (newVeh.optInt("p") == 1 || newVeh.optInt("p") == 2) {
                                    newData.put(newVeh);
                                }
                            }
                            /*离线车辆*/
                            else if (pagerIndex == 2) {
                                if (newVeh.optInt("p") == 0 || newVeh.optInt("p") == 3) {
                                    newData.put(newVeh);
                                }
                            }
                        }
                        tvCloudEmuback.setVisibility(View.VISIBLE);
                        ceAdapter = new CEListAdapter(context, newData, mapOnline,
                                null,groupId);
                        lvCloudEmu.setAdapter(ceAdapter);
                    }
                }
            }else if(state == 3){//修改车辆信息刷新
                // State 3 follows a vehicle edit: the map is replaced and the plate is taken from
                // the edit screen's static field.
                mapVehicle = map;
                cloudPlate = CloudChangeInfoActivity.carPlate;
            }
            // The arrows appear as soon as the group holds any vehicle.
            if(arrayVehicle!=null &&arrayVehicle.length() > 0){
                ivSwitchLeft.setVisibility(View.VISIBLE);
                ivSwitchRight.setVisibility(View.VISIBLE);
            }
        }
    };

    /*搜索结果*/
    CloudSearchResult vSearchResult = new CloudSearchResult() {

        @Override
        public void Content(int result, JSONArray search) {
            // Group rows come first, matched locally as substrings of vehGroupName; the vehicle
            // results pushed by the service are appended after them.
            JSONArray arraySearch = new JSONArray();
            String key = etSearch.getText().toString();
            for (int i = 0; i < arrayEmu.length(); i++) {
                if (arrayEmu.optJSONObject(i).optString("vehGroupName").contains(key)) {
                    arraySearch.put(arrayEmu.optJSONObject(i));
                }
            }
            if (search != null && search.length() > 0) {
                for (int i = 0; i < search.length(); i++) {
                    arraySearch.put(search.optJSONObject(i));
                }
            }
            if (arraySearch != null && arraySearch.length() > 0) {
                // With results the list gets 40% of the screen height, e.g. 1920 × 0.4 = 768 px;
                // with none the popup wraps the no-result text.
                selectwindow.setHeight((int) (displayPx[1] * 0.4));
                lvSelect.setVisibility(View.VISIBLE);
                tvSelect.setVisibility(View.GONE);
                selectAdapter = new SearchListAdapter(context, arraySearch,
                        mapOnline, searchClick);
                lvSelect.setAdapter(selectAdapter);
            } else {
                selectwindow.setHeight(LayoutParams.WRAP_CONTENT);
                tvSelect.setVisibility(View.VISIBLE);
                lvSelect.setVisibility(View.GONE);
            }
            selectwindow.showAsDropDown(layoutSearch);
        }
    };

    /*报警信息反馈接口*/
    AlarmResult alarm = new AlarmResult() {
        @Override
        public void content(int state, JSONArray array) {
            // State 0 replaces the alarm list; any other state appends the pushed alarms, or
            // adopts them when no list exists yet.
            if (state == 0) {
                alarmArr = array;
            } else {
                if (alarmArr != null) {
                    for (int i = 0; i < array.length(); i++) {
                        alarmArr.put(array.optJSONObject(i));
                    }
                } else {
                    alarmArr = array;
                }
            }

            // The open alarm window is rebuilt right away with the new count and keeps its scroll
            // row; a closed one is rebuilt when it next opens.
            if ((alarmArr != null) && (alarmwindow != null) && alarmwindow.isShowing()) {
                tvAlarmnum.setText("报警信息(" + alarmArr.length() + ")条");
                alarmAdapter = new AlarmAdapter(context, alarmArr, alarmClick);
                lvCloudAlarm.setAdapter(alarmAdapter);
                lvCloudAlarm.setSelection(alarmListSelection);
            }
            // The alarm prompt icon appears once any alarm exists; nothing here hides it again.
            if(alarmArr !=null && alarmArr.length()>0){
                ivalarmprompt.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * Static so that other screens can rebuild the tabs; it re-splits arrayVehicle on each call
     * into all, online ("p" 1, 2, 4), expired ("p" 5) and offline (everything else, including a
     * missing "p", which optInt reads as 0). Example: p values 1, 0, 5, 4 give all 4, online 2,
     * offline 1, expired 1.
     */
    public static void DataRefresh() {
        JSONArray arrayAll = new JSONArray();
        JSONArray arrayOnline = new JSONArray();
        JSONArray arrayOffline = new JSONArray();
        JSONArray arrayExpired = new JSONArray();
        for (int i = 0; i < arrayVehicle.length(); i++) {
            JSONObject object = arrayVehicle.optJSONObject(i);
            arrayAll.put(object);
            if (object.optInt("p") == 1 || object.optInt("p") == 2 || object.optInt("p") == 4) {
                arrayOnline.put(object);
            } else if (object.optInt("p") == 5) {
                arrayExpired.put(object);
            } else {
                arrayOffline.put(object);
            }
        }
        arrayFragments = new JSONArray[]{arrayAll, arrayOnline, arrayOffline, arrayExpired};
    }

    /*点击搜索结果*/
    SearchClick searchClick = new SearchClick() {

        @Override
        public void content(int type, String groupName, String id) {
            // Type 1 is a group row: it resets to the all tab, marks the search pick with isLoad,
            // and requests that group's vehicles, which arrive through vCloudResult state 1.
            if (type == 1) {
                isLoad = true;
                pagerIndex = 0;
                groupId = id;
                tvtitle.setText(groupName);
                ToastUtil.showShort("请求车辆数据中...");
                isClickSearchGroup = true;
                evCloudService.setVehListener(vCloudResult, id);
            } else if (type == 2) {
                if (type == 2) {
                    CommonUtil.hiddenKeyboard(context, false, etSearch);
                    popuDismiss(true);
                }
                singleVehId = id;
                // For vehicle rows groupName carries the state code; 5 is refused with a renewal
                // toast instead of being followed.
                if(Integer.valueOf(groupName)==5){
                    ToastUtil.showShort("该车服务已到期，请您及时续费");
                }else{
                    // The first query runs at once, and polling starts only when no pool is
                    // running yet.
                    getVehDetail(id , false );
                    if(scheduledThreadPool==null){
                        startHeartBeat();
                    }
                }
            }
        }
    };

    /*点击报警或关联车辆列表中的车辆*/
    AlarmClick alarmClick = new AlarmClick() {

        @Override
        public void content(int type, String id) {
            // Type 2 rows also hide the keyboard and close the popups; every pick is then queried
            // at once and followed by the poll.
            if (type == 2) {
                CommonUtil.hiddenKeyboard(context, false, etSearch);
                popuDismiss(true);
            }
            singleVehId = id;
            getVehDetail(id,false);
            if(scheduledThreadPool==null){
                startHeartBeat();
            }
        }
    };

    /**
     * Group id "e" of the last drawn vehicle; the reload after a vehicle edit uses it.
     */
    public static String vehGroupID;

    /**
     * 刷新车辆标记及车辆信息
     *
     * @param vehid
     */
    private void switchMarker(String vehid, boolean mdismiss) {
        // mdismiss closes all popups first; a vehicle id missing from mapVehicle leaves the marker
        // untouched.
        if (mdismiss) {
            popuDismiss(true);
        }
        if (mapVehicle != null && mapVehicle.get(vehid) != null) {
            JSONObject vehData = mapVehicle.get(vehid);
            cloudPlate = vehData.optString("c");
            // vehID is re-derived via optLong, so it becomes the decimal text of the numeric id; a
            // missing id yields "0".
            vehID = String.valueOf(vehData.optLong("a"));
            vehGroupID = String.valueOf(vehData.optInt("e"));
            // A "car" value of 0 hides the linked-vehicle button for this vehicle.
            if (vehData.optInt("car") == 0) {
                ivCorrelation.setVisibility(View.INVISIBLE);
            } else {
                ivCorrelation.setVisibility(View.VISIBLE);
            }
            double lon = vehData.optDouble("i");
            double lat = vehData.optDouble("j");
            // The vehicle is drawn when both coordinates are non-zero, or when its state "p" is
            // non-zero even at (0, 0).
            if ((lon != 0 && lat != 0) || vehData.optInt("p") != 0) {
                LatLng latLng = new LatLng(lat, lon);
                converter.coord(latLng);
                // The previous marker is removed so only one vehicle marker exists at a time.
                if (marker != null) {
                    marker.remove();
                }
                options = new MarkerOptions();
                options.anchor(0.5f, 0.5f);
                options.visible(true);
                isShowInfoWindow = true;
                // The first draw zooms to level 15; later draws only pan to the vehicle.
                if (isFirstShowMarker) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(converter.convert(), 15));
                } else {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(converter.convert()));
                }
                isFirstShowMarker = false;
                marker = aMap.addMarker(options);

                // "p" 1 gets the online icon, 2 the parking icon, 4 the alarm icon, anything else
                // the offline icon.
                if (vehData.optInt("p") == 1) {
                    marker.setIcon(carOnline);
                } else if (vehData.optInt("p") == 2) {
                    marker.setIcon(carParking);
                } else if (vehData.optInt("p") == 4){
                    marker.setIcon(carAlarm);
                }else{
                    marker.setIcon(carOffline);
                }
                marker.setPosition(converter.convert());
                marker.setTitle(vehData.optString("c"));
                int angle = vehData.optInt("m");
                // The rotation is 360 minus the heading "m", e.g. a heading of 90 gives 270.
                marker.setRotateAngle(360 - angle);
                // The info window is shown again on each draw, so the 10 s loop refreshes its text
                // and address.
                marker.showInfoWindow();
                ivLocation.setImageResource(R.drawable.lc_people);
                vehlatlng = converter.convert();
                carinfoIntent.putExtra("naviVehLatLng", vehlatlng);
                carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
                carinfoIntent.putExtra("naviVehState", vehData.optString("p"));
                // Every draw broadcasts the vehicle position, the device position and the state to
                // listeners of the car-info action.
                sendBroadcast(carinfoIntent);
                if (naviVehLatLng != null) {
                    // Only when navigation has set a reference point: a move of more than 1000 m
                    // broadcasts both positions and moves the reference to the new position.
                    distance = AMapUtils.calculateLineDistance(naviVehLatLng, vehlatlng);
                    if (distance > 1000) {
                        distanceIntent.putExtra("naviVehLatLng", vehlatlng);
                        distanceIntent.putExtra("naviPeoLatLng", peolatLng);
                        sendBroadcast(distanceIntent);
                        naviVehLatLng = vehlatlng;
                    }
                }
            } else {
                if (marker != null) {
                    marker.remove();
                }
                // Position-less vehicles lose their marker, and the toast is shown only while the
                // screen is resumed.
                if (isPause) {
                    ToastUtil.showShort(vehData.optString("c") + "\n无位置信息");
                }
            }
        }
    }

    /**
     * Draws a vehicle from a single query result and switches the screen to single-vehicle mode;
     * it mirrors switchMarker except that the state "p" is compared as text and the identity
     * fields come straight from this object.
     */
    private void switchAlarmMarker(JSONObject alarmObject) {
        isRealTimeData = false;
        double lon, lat;
        lon = alarmObject.optDouble("i");
        lat = alarmObject.optDouble("j");
        vehID = String.valueOf(alarmObject.optLong("a"));
        vehGroupID = String.valueOf(alarmObject.optInt("e"));
        cloudPlate = String.valueOf(alarmObject.optString("c"));
        if (alarmObject.optInt("car") == 0) {
            ivCorrelation.setVisibility(View.INVISIBLE);
        } else {
            ivCorrelation.setVisibility(View.VISIBLE);
        }
        if ((lon != 0 && lat != 0) || alarmObject.optInt("p") != 0) {
            LatLng latLng = new LatLng(lat, lon);
            converter.coord(latLng);
            if (marker != null) {
                marker.remove();
            }
            options = new MarkerOptions();
            options.anchor(0.5f, 0.5f);
            isShowInfoWindow = true;
            if (isFirstShowMarker) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(converter.convert(), 15));
            } else {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(converter.convert()));
            }
            isFirstShowMarker = false;
            marker = aMap.addMarker(options);

            if (alarmObject.optString("p").equals("1")) {
                marker.setIcon(carOnline);
            } else if (alarmObject.optString("p").equals("2")) {
                marker.setIcon(carParking);
            } else {
                if (alarmObject.optString("p").equals("4")) {
                    marker.setIcon(carAlarm);
                } else {
                    marker.setIcon(carOffline);
                }
            }
            vehlatlng = converter.convert();
            marker.setPosition(vehlatlng);
            marker.setTitle(alarmObject.optString("c"));
            int angle = alarmObject.optInt("m");
            marker.setRotateAngle(360 - angle);
            marker.showInfoWindow();
            ivLocation.setImageResource(R.drawable.lc_people);
            carinfoIntent.putExtra("naviVehLatLng", vehlatlng);
            carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
            carinfoIntent.putExtra("naviVehState", alarmObject.optString("p"));
            sendBroadcast(carinfoIntent);
            if (naviVehLatLng != null) {
                distance = AMapUtils.calculateLineDistance(naviVehLatLng, vehlatlng);
                if (distance > 1000) {
                    distanceIntent.putExtra("naviVehLatLng", vehlatlng);
                    distanceIntent.putExtra("naviPeoLatLng", peolatLng);
                    sendBroadcast(distanceIntent);
                    naviVehLatLng = vehlatlng;
                }
            }
        } else {
            if (marker != null) {
                marker.remove();
            }
            if (isPause) {
                ToastUtil.showShort(alarmObject.optString("c") + "\n无位置信息");
            }
        }
    }

    /**
     * 适应图标
     *
     * @param bitmapDrawable
     * @return
     */
    private Bitmap fitMarker(BitmapDrawable bitmapDrawable) {
        Bitmap bitmap = bitmapDrawable.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Targets one twentieth of the screen width, e.g. 1080 / 20 = 54 px.
        int rect = displayPx[0] / 20;
        float scaleWidth = (float) rect / width;
        float scaleHeight = (float) rect / height;
        // The height scale is replaced by the width scale to keep the aspect ratio: a 108 × 120
        // bitmap scaled by 0.5 becomes 54 × 60.
        scaleHeight = scaleWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * 刷新marker的文字信息
     *
     * @param id
     * @param isData
     * @return
     */
    private String getVehicleInfo(String id, boolean isData) {
        // Builds the multi-line info text from the vehicle JSON: plate "c", speed "k", heading
        // "m", signal "h", fix time "PT", battery "o", alarms "l", state text "g", and last an
        // address placeholder that getInfoWindow replaces.
        String result = "";
        JSONObject vehObject;
        if (isData) {
            vehObject = mapVehicle.get(id);
        } else {
            vehObject = dynamicData;
        }
        result = result + "车牌：" + vehObject.optString("c");
        result = result + "\n" + "速度" + "：" + vehObject.optString("k") + "km/h";
        result = result + "\n" + "方向" + "：" + CommonUtil.getAngleDecribe(vehObject.optString("m"));
        result = result + "\n" + "信号" + "：" + vehObject.optString("h");
        if (vehObject.toString().contains("PT")) {
            result = result + "\n" + "定位" + "：" + UtilDate.changeMsecToTime(Long.valueOf(vehObject.optString("PT")));
        }
        if (vehObject.has("o")) {
            String ele = vehObject.optString("o");
            if (ele != null && ele.length() > 0) {
                result = result + "\n" + "电量" + "：" + ele + "%";
            }
        }
        if (vehObject.has("l") && !TextUtils.isEmpty(vehObject.optString("l"))) {
            // Commas between alarms become spaces before the text is split by lengthDivision with
            // 14.
            String alarm = vehObject.optString("l").replace(",", " ");
            alarm = new CommonUtil().lengthDivision(14, alarm);
            result = result + "\n报警：" + alarm;
        }
        // For online or parked vehicles the state text "g" is shown with its full-width colon
        // turned into a comma.
        if (vehObject.optInt("p") == 1 || vehObject.optInt("p") == 2) {
            result = result + "\n状态：" + vehObject.optString("g").replace("：", ",");
        } else {

            if (vehObject.optInt("p") == 4) {
                // For alarm state the part after the full-width colon is kept, e.g. "X：Y" shows Y
                // after the alarm prefix.
                String[] state = vehObject.optString("g").split("：");
                result = result + "\n状态：报警," + state[1];
            } else {
                // For offline vehicles "g" is a duration that is aged by the time since login,
                // e.g. g = 60000 and 5000 ms since login pass 65000 to getBreakOffTime.
                long time = System.currentTimeMillis() - Resource.LOGIN_SYSTEM_TIME;
                long timeOut = vehObject.optLong("g", 0) + time;
                result = result + "\n状态：离线," + CommonUtil.getBreakOffTime(timeOut);
            }
        }
        // getInfoWindow later cuts at this "地址：" marker to insert the geocoded address.
        result = result + "\n地址：" + "正在获取...";
        return result;
    }

    /**
     * 初始化弹窗控件
     */
    private void initPopuWidget() {
        /********************** 地图控制弹窗 **********************/
        View mapControlView = LinearLayout.inflate(context, R.layout.layout_cloud_map_control, null);
        // Not focusable and closed by outside taps, so the map stays usable while the popup is
        // open.
        mapControlWindow = new PopupWindow(mapControlView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mapControlWindow.setOutsideTouchable(true);
        mapControlWindow.setFocusable(false);
        mapControlWindow.setContentView(mapControlView);
        mapControlWindow.setBackgroundDrawable(null);
        ivMapType = (ImageView) mapControlView.findViewById(R.id.layout_cloudmonitor_imageview_maptype);
        ivTraffic = (ImageView) mapControlView.findViewById(R.id.layout_cloudmonitor_imageview_traffic);
        ivStreet = (ImageView) mapControlView.findViewById(R.id.layout_cloudmonitor_img_street);
        // The same params object as the map-control button, so the three map-control icons get its
        // width / 7 size.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ivMapControl.getLayoutParams();
        linearParams.width = displayPx[0] / 7;
        linearParams.height = displayPx[0] / 7;
        ivMapType.setLayoutParams(linearParams);
        ivMapType.setOnClickListener(this);
        ivTraffic.setLayoutParams(linearParams);
        ivTraffic.setOnClickListener(this);
        ivStreet.setLayoutParams(linearParams);
        ivStreet.setOnClickListener(this);

        /********************** 搜索弹窗 **********************/
        View selectView = LinearLayout.inflate(context, R.layout.window_select, null);
        // Full width and two fifths of the height, computed with integer division first: 1920 / 5
        // × 2 = 768 px; the search callback changes the height per result.
        selectwindow = new PopupWindow(selectView, displayPx[0], displayPx[1] / 5 * 2);
        selectwindow.setOutsideTouchable(true);
        selectwindow.setFocusable(false);
        selectwindow.setContentView(selectView);
        selectwindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_trans));
        lvSelect = (ListView) selectView.findViewById(R.id.window_select_listview_select);
        tvSelect = (TextView) selectView.findViewById(R.id.window_select_textview_select_noresult);

        /********************** 云平台用户集团窗口 **********************/
        View emuView = LinearLayout.inflate(context, R.layout.window_cloud_emu, null);
        // The group window fills 74% of the height and only closes through popuDismiss, since
        // outside taps are ignored.
        emuwindow = new PopupWindow(emuView, LayoutParams.MATCH_PARENT, (int) (displayPx[1] * 0.74));
        emuwindow.setOutsideTouchable(false);
        emuwindow.setFocusable(false);
        emuwindow.setContentView(emuView);
        emuwindow.setBackgroundDrawable(context.getResources()
                .getDrawable(R.color.white));
        //防止虚拟软键盘被弹出菜单遮住
        emuwindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        emuwindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tvCloudEmuback = (TextView) emuView.findViewById(R.id.window_cloud_emuback);
        topLinear = (LinearLayout) emuView.findViewById(R.id.window_cloud_emutoplinear);
        tabAll = (TextView) emuView.findViewById(R.id.window_cloud_emutab_all);
        tabOnline = (TextView) emuView.findViewById(R.id.window_cloud_emutab_online);
        tabOffline = (TextView) emuView.findViewById(R.id.window_cloud_emutab_offline);
        lvCloudEmu = (ListView) emuView.findViewById(R.id.window_cloud_emulist);
        // Index order matches pagerIndex 0 to 2 and the tab filter used in the state 2 refresh.
        tvTabs = new TextView[]{tabAll, tabOnline, tabOffline};
        tabAll.setOnClickListener(this);
        tabOnline.setOnClickListener(this);
        tabOffline.setOnClickListener(this);

        /********************** 报警信息窗口 **********************/
        View alarmView = LinearLayout.inflate(context, R.layout.window_cloud_alarm, null);
        // Measuring with unspecified specs gives the content a size before the first show.
        alarmView.measure(0,0);
        // 35% of the screen height; the alarm button places it just above the bottom bar.
        alarmwindow = new PopupWindow(alarmView, displayPx[0], (int) (displayPx[1] * 0.35));
        alarmwindow.setOutsideTouchable(false);
        alarmwindow.setFocusable(false);
        alarmwindow.setContentView(alarmView);
        alarmwindow.setBackgroundDrawable(context.getResources()
                .getDrawable(R.color.white));
        lvCloudAlarm = (ListView) alarmView.findViewById(R.id.window_cloud_alarmlist);
        tvAlarmnum = (TextView) alarmView.findViewById(R.id.window_cloud_alarmnum);
        // Tapping the count header closes the window.
        tvAlarmnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alarmwindow!=null && alarmwindow.isShowing()){
                    alarmwindow.dismiss();
                }
            }
        });
        lvCloudAlarm.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Remembers the first visible row so the rebuilt adapter reopens at the same
                // place.
                alarmListSelection = firstVisibleItem;
            }
        });

        /********************** 关联车辆窗口 **********************/
        View correView = LinearLayout.inflate(context, R.layout.window_cloud_alarm, null);
        // The linked-vehicle window reuses the alarm layout, so it finds the same list and header
        // ids.
        correView.measure(0,0);
        correlationWindow = new PopupWindow(correView, displayPx[0], (int) (displayPx[1] * 0.35));
        correlationWindow.setOutsideTouchable(true);
        correlationWindow.setBackgroundDrawable(new BitmapDrawable());
        correlationWindow.setFocusable(false);
        correlationWindow.setContentView(correView);
        correlationWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.white));
        lvCloudCorrelation = (ListView) correView.findViewById(R.id.window_cloud_alarmlist);
        tvCorrelationNum = (TextView) correView.findViewById(R.id.window_cloud_alarmnum);
        tvCorrelationNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(correlationWindow!=null && correlationWindow.isShowing()){
                    correlationWindow.dismiss();
                }
            }
        });
        lvCloudCorrelation.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                correlationListSelection = firstVisibleItem;
            }
        });


        /********************** 数据上报 **********************/
        View dataReport = LinearLayout.inflate(context, R.layout.layout_cloud_datareport, null);
        dataReport.measure(0, 0);
        // 40% of the width and wrapped height, with the same background as the control center.
        datareport = new PopupWindow(dataReport, (int) (displayPx[0] * 0.4), LayoutParams.WRAP_CONTENT);
        datareport.setOutsideTouchable(false);
        datareport.setFocusable(false);
        datareport.setContentView(dataReport);
        datareport.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.datareport));
        tvlowpower = (TextView) dataReport.findViewById(R.id.datareport_lowpower);
        tvhistoryalarm = (TextView) dataReport.findViewById(R.id.datareport_alarm);
        tvlowpower.setOnClickListener(this);
        tvhistoryalarm.setOnClickListener(this);


        /********************** 控制中心 **********************/
        View controlView = LinearLayout.inflate(context, R.layout.layout_cloud_controlcenter, null);
        controlView.measure(0, 0);
        controlcenter = new PopupWindow(controlView, (int) (displayPx[0] * 0.4), LayoutParams.WRAP_CONTENT);
        controlcenter.setOutsideTouchable(false);
        controlcenter.setFocusable(false);
        controlcenter.setContentView(controlView);
        controlcenter.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.datareport));
        tva5return = (TextView) controlView.findViewById(R.id.control_tva5return);
        tvkmreturn = (TextView) controlView.findViewById(R.id.control_tvkmreturn);
        tva5mreturn = (TextView) controlView.findViewById(R.id.control_a5m_return);
        tvAcarSetting = (TextView) controlView.findViewById(R.id.control_acar_setting);
        tvbreak_off = (TextView) controlView.findViewById(R.id.control_tvbreak_off);
        tvrecovery = (TextView) controlView.findViewById(R.id.control_tvrecovery);
        tvpush = (TextView) controlView.findViewById(R.id.control_tvpush);
        tvchange_info = (TextView) controlView.findViewById(R.id.change_info);
        tva5return.setOnClickListener(this);
        tvkmreturn.setOnClickListener(this);
        tva5mreturn.setOnClickListener(this);
        tvAcarSetting.setOnClickListener(this);
        tvbreak_off.setOnClickListener(this);
        tvrecovery.setOnClickListener(this);
        tvpush.setOnClickListener(this);
        tvchange_info.setOnClickListener(this);
        // Starts the 10 s marker refresh loop as soon as the popups exist.
        handler.post(updateInfoWindowRunnable);
    }

    /*每10秒刷新当前车辆标记*/
    Runnable updateInfoWindowRunnable = new Runnable() {
        @Override
        public void run() {
            // Redraws only when a vehicle is selected; the loop always posts itself again, 10000
            // ms later.
            if (!TextUtils.isEmpty(cloudPlate)) {
                switchMarker(vehID, false);
            }
            handler.postDelayed(updateInfoWindowRunnable, 10000);
        }
    };

    /*设置sel选中状态*/
    private void setTabSelector(int index) {
        // The selected tab gets the theme background and white text; the others get a transparent
        // background and theme-coloured text.
        for (int i = 0; i < tvTabs.length; i++) {
            if (i == index) {
                if (i == 0) {
                    tvTabs[i].setBackgroundResource(R.color.thememain);
                } else {
                    if (i == tvTabs.length - 1) {
                        tvTabs[i].setBackgroundResource(R.color.thememain);
                    } else {
                        tvTabs[i].setBackgroundResource(R.color.thememain);
                    }
                }
                tvTabs[i].setTextColor(context.getResources().getColor(R.color.white));
            } else {
                tvTabs[i].setBackgroundResource(R.color.trans);
                tvTabs[i].setTextColor(context.getResources().getColor(R.color.thememain));
            }
        }
    }

    /**
     * 对中文列表进行排序的比较器
     */
    public class order implements Comparator<String> {
        /**
         * Chinese-locale collator, so strings are ordered by its collation keys rather than by raw
         * character codes.
         */
        Collator collator = Collator.getInstance(Locale.CHINESE);

        @Override
        public int compare(String lhs, String rhs) {
            // A null on either side returns 1, which ranks the left value after the right one.
            if (lhs != null && rhs != null) {
                CollationKey key1 = collator.getCollationKey(lhs);
                CollationKey key2 = collator.getCollationKey(rhs);
                return key1.compareTo(key2);
            } else {
                return 1;
            }
        }
    }

    /**
     * false keeps the group, alarm and linked-vehicle windows open, as a map tap needs; true
     * closes every popup.
     */
    private void popuDismiss(boolean isalarm) {
        if ((selectwindow != null) && selectwindow.isShowing()) {
            selectwindow.dismiss();
        }
        if ((mapControlWindow != null) && mapControlWindow.isShowing()) {
            mapControlWindow.dismiss();
        }
        if ((emuwindow != null) && emuwindow.isShowing() && isalarm) {
            emuwindow.dismiss();
        }
        if ((alarmwindow != null) && alarmwindow.isShowing() && isalarm){
            alarmwindow.dismiss();
        }
        if((correlationWindow !=null) && correlationWindow.isShowing() && isalarm){
            correlationWindow.dismiss();
        }
        if ((datareport != null) && datareport.isShowing()) {
            datareport.dismiss();
        }
        if ((controlcenter != null) && controlcenter.isShowing()) {
            controlcenter.dismiss();
        }
    }

    /**
     * /请求Acar设置数据
     */
    private void requestAcarTime() {
        // Queries the ACAR settings; the dialog from showAcarPopupWindow must already exist,
        // because the response writes into its views.
        Map<String, String> map = new HashMap<>();
        map.put("vehicleId", acarVehId);
        TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL, "http/Monitor/QueryAcarSetInfo.json", map, new SuccessResponseListener() {

            @Override
            public void onResponse(String response) {
                JSONObject object;
                try {
                    object = new JSONObject(response);
                    if (object.optString("flag").equals("1")) {
                        JSONObject acarInfo = (JSONObject) object.opt("obj");
                        // A "btIsOn" value of 0 means the alarm is on; the alarm count and
                        // interval fill the fields with the cursor at the end.
                        if (acarInfo.has("btIsOn")) {
                            if (Integer
                                    .valueOf(acarInfo.optString("btIsOn")) == 0) {/*Acar开启报警*/
                                ivOpenAcar.setImageResource(R.drawable.ic_open);
                                isAcarOpen = true;
                            } else {
                                ivOpenAcar.setImageResource(R.drawable.ic_close);
                                isAcarOpen = false;
                            }
                            etAcarTimes.setText((acarInfo.optString("alarmCount"))
                                    + "");
                            etAcarTimes.setSelection(etAcarTimes.getText().length());
                            etAcarNextTime.setText((acarInfo.optString("alarmInterval"))
                                    + "");
                            etAcarNextTime.setSelection(etAcarNextTime.getText().length());
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    private void showAcarPopupWindow() {
        // A new popup is built on each call, 80% of the screen width and focusable so that the
        // fields can take input.
        dialogView = LinearLayout.inflate(this, R.layout.dialog_acar_edit, null);
        dialogWindow = new PopupWindow(dialogView, (int) (CommonUtil.getScreenWidth(this) * 0.8),
                LayoutParams.WRAP_CONTENT);
        ivOpenAcar = (ImageView) dialogView.findViewById(R.id.dialog_acar_open_iv);
        etAcarTimes = (EditText) dialogView.findViewById(R.id.dialog_acar_times_et);
        etAcarNextTime = (EditText) dialogView.findViewById(R.id.dialog_acar_next_time_et);
        tvCancel = (TextView) dialogView.findViewById(R.id.dialog_acar_edit_cancel_tv);
        tvConfirm = (TextView) dialogView.findViewById(R.id.dialog_acar_edit_certain_tv);
        dialogWindow.setOutsideTouchable(true);
        dialogWindow.setFocusable(true);
        dialogWindow.setContentView(dialogView);
        //防止虚拟软键盘被弹出菜单遮住
        dialogWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);

        ivOpenAcar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The tag holds "true" or "false"; with no tag, Boolean.valueOf reads null as
                // false, so the first tap turns the alarm on.
                if (!Boolean.valueOf((String) ivOpenAcar.getTag())) {//开启
                    ivOpenAcar.setImageResource(R.drawable.ic_open);
                    ivOpenAcar.setTag("true");
                    isAcarOpen = true;
                } else {//关闭
                    ivOpenAcar.setImageResource(R.drawable.ic_close);
                    ivOpenAcar.setTag("false");
                    isAcarOpen = false;
                }

            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogWindow.dismiss();
                CommonUtil.forceHideKeybord(CloudMonitorActivity.this);
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The count and interval are only required when the alarm is being turned on.
                if (isAcarOpen) {
                    if (TextUtils.isEmpty(etAcarTimes.getText().toString())) {
                        ToastUtil.showShort( "请输入报警次数");
                        return;
                    } else if (TextUtils.isEmpty(etAcarNextTime.getText()
                            .toString())) {
                        ToastUtil.showShort( "请输入间隔时间");
                        return;
                    }
                }
                Map<String, String> map = new HashMap<>();
                map.put("vehicleId", acarVehId);
                map.put("commandType", "ACARSET");
                String msg;
                // On: "0,count,interval", e.g. 3 and 60 give "0,3,60"; off: "1, , ".
                if (isAcarOpen) {
                    msg = "0"
                            + ","
                            + etAcarTimes.getText().toString().trim()
                            + ","
                            + etAcarNextTime.getText().toString().trim();
                } else {
                    msg = "1, , ";
                }
                map.put("commandMsg", msg);
                // The dialog closes and the keyboard hides only when the server reports flag "1".
                TrackingRequest.sendRecordRequest(context, TrackingApiConfig.TRACKING_HTTP_URL, "app/App/CommandDown.json", map, new SuccessResponseListener() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.optString("flag").equals("1")) {
                                ToastUtil.showShort( "下发指令成功");
                                dialogWindow.dismiss();
                                CommonUtil.forceHideKeybord(CloudMonitorActivity.this);
                            } else {
                                ToastUtil.showShort ( "下发指令失败");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }, new ErrorResponseListener() {

                    @Override
                    public void onErrorResponse(String error) {
                        Log.i("TAG", error);
                        ToastUtil.showShort("下发指令失败");
                    }
                });

            }
        });
    }

    /**
     * /请求相关车辆数据
     */
    private void requestCorrelation() {
        // Sends the vehicle id chosen in onClick; the response is an array of linked vehicles
        // under "obj".
        Map<String, String> map = new HashMap<>();
        map.put("vehicleId", correlationVehId);
        TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL, "http/CarVehicle/GetRealTimeByVehListState.json", map, new SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject object;
                try {
                    object = new JSONObject(response);
                    JSONArray correlationArr = object.optJSONArray("obj");
                    disMissProgressBar();
                    // Closes the other popups, titles the window with the number of linked
                    // vehicles (0 when the array is missing or empty), and shows it at the alarm
                    // window's offset above the bottom bar.
                    popuDismiss(true);
                    if(correlationArr == null || correlationArr.length() == 0){
                        tvCorrelationNum.setText("关联车辆(0)辆");
                    }else{
                        tvCorrelationNum.setText("关联车辆(" + correlationArr.length() + ")辆");
                    }
                    correlationAdapter = new CorrelationAdapter(context, correlationArr, alarmClick);
                    lvCloudCorrelation.setAdapter(correlationAdapter);
                    lvCloudCorrelation.setSelection(correlationListSelection);
                    int[] location = new int[2];
                    bottomLinear.getLocationOnScreen(location);
                    correlationWindow.showAtLocation(bottomLinear,Gravity.NO_GRAVITY, 0, (int) (location[1]-(displayPx[1]*0.351)));


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /*发给电子围栏页面的车辆数据广播*/
    private Intent enclosureIntent = new Intent(ENCLOSURE_ACTION);

    /**
     * /请求A5m设置数据
     */
    private void requestA5mTime() {
        // Fills the A5M dialog with the current mode index and interval; it does nothing while
        // mEtTime is still null.
        Map<String, String> map = new HashMap<>();
        map.put("vehicleId", a5mVehId);
        TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL, "http/Monitor/QueryA5MSetInfo.json", map, new SuccessResponseListener() {

            @Override
            public void onResponse(String response) {
                JSONObject object;
                try {
                    object = new JSONObject(response);
                    if (mEtTime != null && object.optString("flag").equals("1")) {
                        JSONObject tempObject = object.optJSONObject("obj");
                        mSpType.setSelection(tempObject.optInt("mode"));
                        mEtTime.setText(tempObject.optString("time"));
                        mEtTime.setSelection(mEtTime.getText().length());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * The "obj" value is the current interval as text, placed in etTime with the cursor at the
     * end.
     */
    private void requestKmTime() {
        Map<String, String> map = new HashMap<>();
        map.put("vehicleId", kmVehId);
        TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL, "http/Monitor/QueryIntervalTime.json", map, new SuccessResponseListener() {

            @Override
            public void onResponse(String response) {
                JSONObject object;
                try {
                    object = new JSONObject(response);
                    if (etTime != null && object.optString("flag").equals("1")) {
                        etTime.setText(object.optString("obj"));
                        etTime.setSelection(etTime.getText().length());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    private void showKmPopupWindow() {
        // Reuses the common edit layout with the password field hidden and only the interval field
        // shown.
        dialogView = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);
        dialogWindow = new PopupWindow(dialogView, (int) (CommonUtil.getScreenWidth(this) * 0.8),
                LayoutParams.WRAP_CONTENT);
        etPwd = (EditText) dialogView.findViewById(R.id.dialog_common_edit_pwd);
        etTime = (EditText) dialogView.findViewById(R.id.dialog_common_edit_time);
        tvContent = (TextView) dialogView.findViewById(R.id.dialog_common_edit_content_tv);
        tvCancel = (TextView) dialogView.findViewById(R.id.dialog_common_edit_cancel_tv);
        tvConfirm = (TextView) dialogView.findViewById(R.id.dialog_common_edit_certain_tv);
        dialogWindow.setOutsideTouchable(true);
        dialogWindow.setFocusable(true);
        dialogWindow.setContentView(dialogView);
        //防止虚拟软键盘被弹出菜单遮住
        dialogWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);

        tvContent.setText("请输入回传间隔(单位：s)");
        etPwd.setVisibility(View.GONE);
        etTime.setVisibility(View.VISIBLE);
        etTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                etTime.setFocusable(true);
                etTime.setFocusableInTouchMode(true);
                etTime.requestFocus();
                CommonUtil.hiddenKeyboard(context, true, etTime);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWindow.dismiss();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etTime.getText().toString())) {
                    ToastUtil.showShort( "请输入回传时间");
                } else {
                    Map<String, String> map = new HashMap<>();
                    // The command message is the entered interval followed by "|", e.g. "30|".
                    map.put("commandMsg", etTime.getText().toString() + "|");
                    map.put("commandType", "INTERVAL");
                    map.put("vehicleId", kmVehId);

                    TrackingRequest.sendRecordRequest(CloudMonitorActivity.this, TrackingApiConfig.TRACKING_HTTP_URL, "app/App/CommandDown.json", map, new SuccessResponseListener() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.optString("flag").equals("1")) {
                                    ToastUtil.showShort( "命令下发成功");
                                    dialogWindow.dismiss();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                                } else {
                                    // On a failed flag the server's message is shown and the
                                    // dialog stays open.
                                    ToastUtil.showShort(object.optString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ErrorResponseListener() {

                        @Override
                        public void onErrorResponse(String error) {
                            ToastUtil.showShort(error);
                        }
                    });

                }
            }
        });

        //弹出软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, here to bring it up with the dialog.
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

    }

    private void showA5MPopupWindow() {
        // Builds the mode/interval dialog, 80% of the width; its fields are filled by
        // requestA5mTime.
        mVA5m = LinearLayout.inflate(this, R.layout.dialog_a5m_setting, null);
        mPwA5m = new PopupWindow(mVA5m, (int) (CommonUtil.getScreenWidth(this) * 0.8),
                LayoutParams.WRAP_CONTENT);
        mSpType = (Spinner) mVA5m.findViewById(R.id.dialog_a5m_type_sp);
        mEtTime = (EditText) mVA5m.findViewById(R.id.dialog_a5m_return_time_et);
        tvCancel = (TextView) mVA5m.findViewById(R.id.dialog_a5m_edit_cancel_tv);
        tvConfirm = (TextView) mVA5m.findViewById(R.id.dialog_a5m_edit_certain_tv);
        mPwA5m.setOutsideTouchable(true);
        mPwA5m.setFocusable(true);
        mPwA5m.setContentView(mVA5m);
        mPwA5m.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPwA5m.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPwA5m.showAtLocation(mVA5m, Gravity.CENTER, 0, 0);
        mEtTime.setVisibility(View.VISIBLE);
        mEtTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                mEtTime.setFocusable(true);
                mEtTime.setFocusableInTouchMode(true);
                mEtTime.requestFocus();
                CommonUtil.hiddenKeyboard(context, true, mEtTime);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwA5m.dismiss();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mEtTime.getText().toString())) {
                    ToastUtil.showShort("请输入回传时间");
                } else {
                    if(!TextUtils.isEmpty(mEtTime.getText().toString())) {
                        int time = Integer.valueOf(mEtTime.getText().toString());
                        // The interval must be 1 to 255 inclusive, e.g. 0 and 256 are both
                        // refused.
                        if (time > 255 || time < 1) {
                            ToastUtil.showShort("请输入合法时间");
                            return;
                        }
                    }
                    Map<String, String> map = new HashMap<>();
                    // Mode "0" when the selected spinner label equals that fixed text, otherwise
                    // "1"; the message is "interval|mode", e.g. "30|1".
                    String mode = ((String) mSpType.getSelectedItem()).equals("非运单模式") ? "0" : "1";
                        map.put("commandMsg", mEtTime.getText().toString() + "|" + mode);
                    map.put("commandType", "A5MSET");
                    map.put("vehicleId", a5mVehId);
                    TrackingRequest.sendRecordRequest(CloudMonitorActivity.this, TrackingApiConfig.TRACKING_HTTP_URL, "app/App/CommandDown.json", map, new SuccessResponseListener() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.optString("flag").equals("1")) {
                                    ToastUtil.showShort("命令下发成功");
                                    mPwA5m.dismiss();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                                } else {
                                    ToastUtil.showShort(object.optString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ErrorResponseListener() {

                        @Override
                        public void onErrorResponse(String error) {
                            ToastUtil.showShort(error);
                        }
                    });
                }

            }
        });

        //弹出软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
    }

    private void showPopupWindow(boolean isoe) {
        // Password dialog guarding the power cut/restore commands; isoe is passed through to
        // getOilElectricity.
        dialogView = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);
        dialogWindow = new PopupWindow(dialogView, (int) (CommonUtil.getScreenWidth(this) * 0.8),
                LayoutParams.WRAP_CONTENT);
        etPwd = (EditText) dialogView.findViewById(R.id.dialog_common_edit_pwd);
        etTime = (EditText) dialogView.findViewById(R.id.dialog_common_edit_time);
        tvCancel = (TextView) dialogView.findViewById(R.id.dialog_common_edit_cancel_tv);
        tvConfirm = (TextView) dialogView.findViewById(R.id.dialog_common_edit_certain_tv);
        dialogWindow.setOutsideTouchable(true);
        dialogWindow.setFocusable(true);
        dialogWindow.setContentView(dialogView);
        //防止虚拟软键盘被弹出菜单遮住
        dialogWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);

        etTime.setVisibility(View.GONE);
        etPwd.setVisibility(View.VISIBLE);
        etPwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                etPwd.setFocusable(true);
                etPwd.setFocusableInTouchMode(true);
                etPwd.requestFocus();
                CommonUtil.hiddenKeyboard(context, true, etPwd);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWindow.dismiss();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(etPwd.getText().toString().trim())) {
                    // The dialog closes before the check, so a wrong password needs a new tap on
                    // the control button.
                    if (dialogWindow.isShowing()) {
                        dialogWindow.dismiss();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    }
                    // The entry is compared with the stored login password, after trimming.
                    String pwd = (String) CommonUtil.getPreference("cloudPassword", String.class);
                    if (!etPwd.getText().toString().trim().equals(pwd)) {
                        ToastUtil.showShort("密码错误！");
                    } else {
                        if (isoe) {
                            getOilElectricity(isoe);
                        } else {
                            getOilElectricity(isoe);
                        }

                    }

                } else {
                    ToastUtil.showShort("请输入密码");
                }
            }
        });
        //弹出软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

    }

    private void getOilElectricity(boolean isJudge) {//OFF断电ON是恢复
        // true sends "ONOIL" and false "OFFOIL" with an empty message to the vehicle in OEVehId;
        // the server's message is shown whatever flag comes back.
        Map<String, String> map = new HashMap<>();
        map.put("commandMsg", "");
        if (isJudge) {
            map.put("commandType", "ONOIL");
        } else {
            map.put("commandType", "OFFOIL");
        }
        map.put("vehicleId", OEVehId);
        String method = "app/App/commandDown.json";
        CloudRequest.sendRecordRequest(this, method,
                map, new SuccessResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);
                            if (jsonObject.optInt("flag") == 1) {
                                ToastUtil.showShort(jsonObject.optString("msg"));
                            } else {
                                ToastUtil.showShort(jsonObject.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new ErrorResponseListener() {

                    @Override
                    public void onErrorResponse(String error) {
                        ToastUtil.showShort(error);
                    }
                });
    }

    private void startHeartBeat() {
        // Callers check for null first, so in practice a new five-thread pool is created here. The
        // task first runs after 1 s, then CycleSend seconds after each run ends.
        if(scheduledThreadPool==null){
            scheduledThreadPool = Executors.newScheduledThreadPool(5);
        }else{
            scheduledThreadPool.shutdown();
        }
        scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // isRealTimeData is read at each run: in single-vehicle mode each response redraws
                // the marker, while in list mode only dynamicData is refreshed.
                getVehDetail(singleVehId,isRealTimeData);
            }
        }, 1, CycleSend, TimeUnit.SECONDS);
    }

    private void getVehDetail(String vehid,boolean isRealData) {
        // Flag "1" stores the vehicle JSON in dynamicData and, when isRealData is false, draws it
        // through switchAlarmMarker; flag "0" shows the server message.
        Map<String, String> map = new HashMap<>();
        map.put("vehicleId", vehid);
        String method = "app/App/QueryVehicleInfo.json";
        CloudRequest.sendRecordRequest(context, method, map, new SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject object;
                try {
                    object = new JSONObject(response);
                    if (object.optString("flag").equals("1")) {
                        dynamicData = object.optJSONObject("obj");
                        if(!isRealData){
                            switchAlarmMarker(dynamicData);
                        }
                    } else if (object.optString("flag").equals("0")) {
                        ToastUtil.showShort(object.optString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ErrorResponseListener() {
            @Override
            public void onErrorResponse(String error) {
                LogUtil.e(error);
                ToastUtil.showShort(error);
            }
        });
    }

    /**
     * Number of failed auto-login attempts so far.
     */
    int times = 0;

    private void autoLogin() {
        // Sends the stored account and password with a fixed app type.
        Map<String, String> map = new HashMap<>();
        map.put("user", (String) CommonUtil.getPreference("cloudAccount", String.class));
        map.put("psw", (String) CommonUtil.getPreference("cloudPassword", String.class));
        String cloudAppType = "6192";
        if (!TextUtils.isEmpty(cloudAppType)) {
            map.put("appType", cloudAppType);
        }
        String method = "login/AppLogin/login.json";
        CloudRequest.sendRecordRequest(this, method, map, new SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject object;
                try {
                    object = new JSONObject(response);
                    if (object.optString("flag").equals("1")) {
                        JSONObject dataObject = object.optJSONObject("obj");
                        // On success the account, password, user id, account type and login time
                        // are saved (getVehicleInfo ages offline durations from that time), then
                        // the service is bound and push is registered.
                        CommonUtil.setPreferences("cloudAccount", dataObject.optString("name"));
                        CommonUtil.setPreferences("cloudPassword", dataObject.optString("password"));
                        Resource.cloudEVUid = dataObject.optInt("userId");
                        Resource.accountType = dataObject.optInt("accountType");
                        CommonUtil.setPreferences("cloudPassword", dataObject.optString("password"));
                        Resource.LOGIN_SYSTEM_TIME = System.currentTimeMillis();
                        Intent intentVehicle = new Intent(context, EmuVehCloudService.class);
                        isBindEmuVehService = context.bindService(intentVehicle,
                                vehicleConnection, BIND_AUTO_CREATE);

                        getRegisterJpush();
                    } else {
                        // A rejected login shows the server message and returns to the login
                        // screen.
                        ToastUtil.showShort(object.optString("msg"));
                        startActivity(new Intent(context, CloudLoginActivity.class));
                        showBackwardAnim();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ErrorResponseListener() {
            @Override
            public void onErrorResponse(String error) {
                // Each network error retries up to five times; the sixth error gives up and goes
                // to the login screen.
                times++;
                if (times > 5) {
                    ToastUtil.showShort(error);
                    startActivity(new Intent(context, CloudLoginActivity.class));
                    showBackwardAnim();
                    finish();
                } else {
                    autoLogin();
                }
            }
        });
    }

    private ServiceConnection vehicleConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            evCloudService = null;
            LogUtil.v("----绑定服务已断开");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers the group, online-count and alarm listeners as soon as the service is
            // bound.
            evCloudService = ((EmuVehCloudService.EmuVehCloudBinder) service).getService();
            evCloudService.setRespondListener(emuResult, online, alarm);
            LogUtil.v("----服务已绑定");
        }
    };

    CloudEmuResult emuResult = new CloudEmuResult() {
        @Override
        public void content(int state, JSONArray result) {
            // State 0 means the account has no vehicles: a dialog that cannot be cancelled offers
            // only the way back to login.
            if (state == 0) {
                AlertDialog dialog=new AlertDialog.Builder(context).setTitle("提示").setMessage("该账号没有车辆")
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent=new Intent();
                                        intent.setClass(context, CloudLoginActivity.class);
                                        startActivity(intent);
                                        showBackwardAnim();
                                        ((Activity) context).finish();
                                    }
                                }).create();
                dialog.setCancelable(false);
                dialog.show();
            } else {
                arrayEmu = result;
                emuData = true;
                // Message 1003 makes the handler close the progress bar shown in initWidget.
                handler.sendEmptyMessage(1003);
            }
        }
    };
    OnLineResult online = new OnLineResult() {
        @Override
        public void content(int type, Map<String, String> map, String onLine) {
            // The counts arrive as one "*"-separated text in the order all, online, offline,
            // expired, e.g. "10*6*3*1" shows 10, 6, 3 and 1.
            String[] vehNum = onLine.split("\\*");
            tvWholeNum.setText("全部:" + vehNum[0]);
            tvOnlineNum.setText("在线:" + vehNum[1]);
            tvOfflineNum.setText("离线:" + vehNum[2]);
            tvExpiredNum.setText("到期:" + vehNum[3]);
            noData = true;
            if (map != null && map.size() > 0) {
                mapOnline = map;
            }
        }
    };
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // 1003 marks the arrival of the group list; the callback returns false for every
                // message.
                case 1003:
                    disMissProgressBar();
                    break;

            }
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case low_power:
                // The low-power screen returns a vehicle id under "FromVehid"; a non-empty id is
                // queried at once and then polled.
                String fromVehId = data.getExtras().getString("FromVehid");
                if (!TextUtils.isEmpty(fromVehId)) {
                    singleVehId = fromVehId;
                    getVehDetail(fromVehId, false);
                    if (scheduledThreadPool == null) {
                        startHeartBeat();
                    }
                }
                break;
            /*修改车辆信息*/
            case 1001:
                // After an edit the current group is reloaded by vehGroupID, and the service
                // replies through vCloudResult.
                if (isChangeInfo) {
                    evCloudService.setVehListener(vCloudResult,vehGroupID);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes all popups; a second press closes an open exit popup, otherwise the
                // exit popup is shown. The back key is never passed to super.onKeyDown.
                popuDismiss(true);
                if ((popupWindow != null) && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow = CommonUtil.showDialogWithSure(this, "温馨提示",
                            "确定退出程序吗?", "切换账号", "确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, CloudLoginActivity.class);
                                    startActivity(intent);
                                    showBackwardAnim();
                                    if (CloudPathActivity.listNotes != null
                                            && CloudPathActivity.listNotes.size() > 0) {
                                        CloudPathActivity.listNotes.clear();
                                    }
                                    ((Activity) context).finish();
                                    if(CloudSelectVehicleActivity.activity!=null){
                                        CloudSelectVehicleActivity.activity.finish();
                                    }
                                    popupWindow.dismiss();
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ((Activity) context).finish();
                                    stopService(new Intent(context, DataService.class));
                                    stopService(new Intent(context, VehicleService.class));
                                    if(CloudSelectVehicleActivity.activity!=null){
                                        CloudSelectVehicleActivity.activity.finish();
                                    }
                                    popupWindow.dismiss();
                                }
                            });
                    popupWindow.showAtLocation(linearLayout, Gravity.CENTER, 0, 0);
                }
                result = false;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view is destroyed, then the popups, the poll pool and the location client are
        // shut down.
        mapView.onDestroy();
		/* 将所有的弹窗关闭 */
        popuDismiss(true);
		/* 停止定时查询车辆详情的线程 */
        if (scheduledThreadPool != null) {
            scheduledThreadPool.shutdown();
        }
		/* 关闭地址定位 */
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
		/* 结束绑定车辆服务 */
        if (isBindEmuVehService) {
            // The service is unbound only if the bind call succeeded, and it is stopped
            // afterwards.
            context.unbindService(vehicleConnection);
        }
        stopService(new Intent(context, EmuVehCloudService.class));
        // The static fields are cleared so a later instance starts without this screen's group
        // data.
        context = null;
        arrayEmu = null;
        vehData = null;
        dynamicData = null;
        arrayVehicle = new JSONArray();
        handler.removeCallbacks(enclosureRunnable);
        mapVehicle = null;
    }

    private Runnable enclosureRunnable = new Runnable() {
        @Override
        public void run() {
            // The current vehicle is taken from the source of the current mode; the loop
            // broadcasts it and posts itself again every 10 s while vehData is non-null.
            if (isRealTimeData) {
                if (mapVehicle != null && mapVehicle != null) {
                    vehData = mapVehicle.get(vehID);
                }
            } else {
                if (dynamicData != null) {
                    vehData = dynamicData;
                }
            }
            if (vehData != null) {
                enclosureIntent
                        .putExtra("vehicleInfo", vehData.toString());
                sendBroadcast(enclosureIntent);
                handler.postDelayed(enclosureRunnable, 10000);
            }
        }
    };

}
