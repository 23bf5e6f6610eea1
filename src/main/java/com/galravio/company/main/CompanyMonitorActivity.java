/*
 * Shows a company account's vehicles on an AMap map, follows the phone's own position, and offers
 * search, grouped lists and shortcuts to detail, track, navigation, alarm, low-power, control and
 * video screens. Two bound services feed it: VehicleService delivers the vehicle list to
 * vehicleResult and terminal data to emuResult, and DataService streams real-time rows to
 * dataResult. The vehicle list must arrive first, because it fills the id/plate/type maps the data
 * rows are read against and it is where the data listener gets attached. Each data batch ends with
 * index 1, which merges status into the list, splits it into the four tab arrays and places the
 * current vehicle's marker. Several results are kept in public static fields and cleared in
 * onDestroy.
 */
package com.galravio.company.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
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
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.FragmentAdapter;
import com.galravio.company.adapter.ListAdapter;
import com.galravio.company.group.EmuGroupFragment;
import com.galravio.company.group.GroupFragment;
import com.galravio.company.interfas.DataResult;
import com.galravio.company.interfas.EmuResult;
import com.galravio.company.interfas.VehicleResult;
import com.galravio.company.monitor.AlarmRecordActivity;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.company.monitor.LowpowerActivity;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.company.net.SelectReslut;
import com.galravio.company.service.DataService;
import com.galravio.company.service.VehicleService;
import com.galravio.main.BaseActivity;
import com.galravio.main.LoginActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.personal.monitor.VideosActivity;
import com.galravio.personal.setting.PushRegister;
import com.galravio.util.CommonUtil;
import com.galravio.util.JpushUtil;
import com.galravio.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * @Description 电动车监控界面
 */
public class CompanyMonitorActivity extends BaseActivity implements
		OnClickListener, AMapLocationListener, OnMarkerClickListener,
		InfoWindowAdapter, OnMapClickListener {

	/**
	 * Set by switchMarker(String, boolean) to the id of the vehicle last placed on the map,
	 * whether or not that vehicle had position data.
	 */
	public static String CarID;

	/**
	 * 地图显示
	 */
	private MapView mapView;
	/**
	 * Obtained from mapView only after mapView.onCreate has run in initData.
	 */
	private AMap aMap;
	private UiSettings uiSettings;

	/**
	 * Side panels and the search bar; their sizes are set from displayPx in initData rather than
	 * taken from the layout.
	 */
	private LinearLayout layoutLeft, layoutSearch, layoutRight;

	private ImageView ivLocation, ivClose, ivSearch, ivMapType, ivTraffic,
			ivSwitchLeft, ivSwitchRight, ivStreet;

	private EditText etSearch;

	/**
	 * Tiles that open the control, low-power, alarm-record and video screens; most of them only
	 * act once dataReturn and emuData are both true.
	 */
	private LinearLayout linear_control, linear_lowpower, linear_alarmrecord,
			linear_video;
	private View view_video_border;

	// 底部弹出窗
	private LinearLayout layoutTab;
	/**
	 * Tab labels inside the group popup. They stay null until initPopuWidget runs, the first time
	 * search is opened with an empty text field.
	 */
	private TextView tvAll, tvOnline, tvOffline, tvAlarm;
	/**
	 * 查询搜索列表
	 */
	private PopupWindow selectwindow;
	private ListView lvSelect;
	/**
	 * Rows of arrayFragment whose C, F or B field contains the typed text. Their order matches the
	 * list rows, so a clicked position indexes straight back into this array.
	 */
	private JSONArray arraySelect;
	private ListAdapter selectAdapter;
	private TextView tvSelect;

	/**
	 * 设置每个Tab的获取值
	 */
	private int switchIndex[];

	/**
	 * 加载动画
	 */
	private ImageView ivLoading;
	/**
	 * 退出/切换账号
	 */
	private ImageView ivExit;
	
	/**
	 * Hidden when the alarm record screen is opened, or when DataService reports index 10.
	 */
	private ImageView ivpushspot; //推送提示小红点


	/**
	 * MakrerWindow
	 */
	private TextView tvInfoTitle, tvInfoLocation, tvLead, tvPath, tvDetail;

	/**
	 * Order is all, online, offline, alarm, matching the ViewPager page indexes and the slots of
	 * arrayFragments and switchIndex.
	 */
	private TextView[] tvTabs;
	private ViewPager viewPager;
	/**
	 * Four pages. The first is an EmuGroupFragment that also receives arrayEmu; the other three
	 * are GroupFragments told their kind through pageType.
	 */
	private List<Fragment> listFragments;
	private EmuGroupFragment allFragment;
	private GroupFragment onlineFragment;
	private GroupFragment offlineFragment;
	private GroupFragment alarmFragment;
	private FragmentAdapter adapter;
	/**
	 * 屏幕大小
	 */
	private int[] displayPx;
	/**
	 * Marker结果
	 */
	public static JSONArray arrayFragment, arrayEmu;
	/**
	 * Vehicle list exactly as VehicleService delivered it. Field A is the vehicle id, C the plate
	 * and D the device type.
	 */
	private JSONArray arrayVehicle;
	/**
	 * Filled at the end of each data batch as {all, online, offline, alarm}, indexed by
	 * pagerIndex. It stays null until the first batch completes.
	 */
	private JSONArray[] arrayFragments;

	/**
	 * 当前车辆编号
	 */
	private String currentPlate;

	/**
	 * 车辆编号与车牌、车牌与车辆编号、报警、状态时间
	 */
	Map<String, String> mapPlate, mapVehid, mapAlarm, mapStateTime;
	/**
	 * 实时数据与车辆信息
	 */
	Map<String, JSONObject> realData, vehInfo;
	String rootGroupsFid;

	/**
	 * 车辆服务
	 */
	private VehicleService vehicleService;
	/**
	 * 数据服务
	 */
	public static DataService dataService;
	/**
	 * Hold the return values of bindService, so onDestroy only unbinds the connections that were
	 * actually bound.
	 */
	private boolean isBindVehicleService, isBindLoginService,
			isBindDataService;

	/**
	 * 是否请求数据
	 */
	private boolean isRequestData;
	/**
	 * 低电控制/布防撤防
	 */
	public static Map<String, String> mapType, mapLowpower;
	
	// 视频点播使用
	public static List<Map<String, String>> videosList = new ArrayList<Map<String, String>>();
	/**
	 * Vehicle id to a "warn,online,travel" string, each part decoded from the G bit field of the
	 * latest row.
	 */
	public static Map<String, String> mapStatus;

	/**
	 * 上下文对象
	 */
	public static Context context;

	/**
	 * Retry counters. loginTimes is shared by the ErrorCode path and the network-error path of
	 * login(); inviteTimes limits invite retries.
	 */
	private int loginTimes = 0;
	private int inviteTimes = 0;


	/**
	 * The vehicle marker and its options are rebuilt on every switchMarker call, because
	 * aMap.clear() removes every marker first.
	 */
	boolean isVehicleMarker = false;
	boolean isShowInfoWindow = false;
	MarkerOptions options = null;
	Marker marker = null, people = null;
	/**
	 * Despite the name, this is true between onResume and onPause. switchMarker only shows its "no
	 * position" toast while it is true, so background refreshes stay silent.
	 */
	private boolean isPause = true;
	/**
	 * 人的位置标志
	 */
	private BitmapDescriptor peoplePosition;
	/**
	 * Updated only from location fixes whose latitude and longitude are both above zero. It stays
	 * null until such a fix arrives.
	 */
	private LatLng peolatLng;

	/**
	 * 汽车状态
	 */
	private BitmapDescriptor carParking, carOnline, carOffline, carAlarm;
	/**
	 * Created when the location button switches the view to the user's position; dataResult moves
	 * it on later batches while that view is active.
	 */
	private Marker mkPeople;// 用户当前位置
	/**
	 * Set by emuResult when terminal data arrives. Together with dataReturn it gates search,
	 * street view, low power, alarm record and video.
	 */
	private boolean emuData = false;

	/**
	 * True while the group popup lists are showing; the popup's dismiss listener resets it.
	 */
	public boolean isShowing = false;
	/**
	 * Current page of the group popup. It decides which tab array the arrow buttons and search
	 * selections work on.
	 */
	public int pagerIndex = 0;

	/**
	 * Created lazily in onResume and destroyed in onDestroy, so only one client exists for each
	 * instance of the screen.
	 */
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	public static boolean isNoticePause = true;
	/**
	 * Both come from the launching intent. After the first completed data batch, the plate is used
	 * to jump to the vehicle named in a tapped notification.
	 */
	private boolean fromNotice = false; // 是否来自通知
	private String noticePlate = ""; // 来自通知的车牌号

	/**
	 * Points the static context at this instance before onCreate runs. Dialogs, popups and casts
	 * to Activity or FragmentActivity later rely on it.
	 */
	public CompanyMonitorActivity() {
		context = this;
	}

	/**
	 * Order matters here. initWidget fills displayPx, which initBitmap needs for scaling, and
	 * initData sets up the map before any data can arrive. The launching intent must carry extras,
	 * because getExtras() is dereferenced without a check.
	 */
	@Override
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.KITKAT) // 状态栏透明
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Translucent status and navigation bars are only requested on KitKat and later.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_monitor_ev);
		initWidget();
		fromNotice = this.getIntent().getExtras().getBoolean("isNoticeClick");
		noticePlate = this.getIntent().getExtras().getString("plate");
		// fitMarker divides displayPx[0], so this call has to follow initWidget.
		initBitmap();
		initData(savedInstanceState);
		final String invite = "CD22";
		// Both calls only act when the cAutoLogin preference is true. In that case login() runs
		// straight away from requestLogin, and again after the invite request succeeds, because
		// the success handler also calls requestLogin.
		requestInvite(invite);
		requestLogin();
		// Only registers when cAutoLogin is false; auto-login registers push inside login()
		// instead.
		getRegisterJpush();
	}

	/**
	 * Looks up every fixed view and attaches the click listeners for the bottom tiles. The loading
	 * image is hidden, given a rotate animation and shown again, so it spins until the first data
	 * batch arrives.
	 */
	private void initWidget() {
		ivStreet = (ImageView) findViewById(R.id.activity_monitor_img_street);
		ivExit = (ImageView) findViewById(R.id.activity_monitor_imageview_setting);
		ivLoading = (ImageView) findViewById(R.id.activity_monitor_imageview_loading);
		ivLoading.setVisibility(View.GONE);
		ivLoading.setAnimation(new CommonUtil().getRotateAnimation(context));
		ivLoading.animate();
		ivLoading.setVisibility(View.VISIBLE);
		mapView = (MapView) findViewById(R.id.activity_monitor_mapview);
		layoutLeft = (LinearLayout) findViewById(R.id.activity_monitor_layout_left);
		ivLocation = (ImageView) findViewById(R.id.activity_monitor_imageview_location);
		layoutSearch = (LinearLayout) findViewById(R.id.activity_monitor_layout_search);
		etSearch = (EditText) findViewById(R.id.activity_monitor_edittext_search);
		ivClose = (ImageView) findViewById(R.id.activity_monitor_imageview_close);
		layoutRight = (LinearLayout) findViewById(R.id.activity_monitor_layout_right);
		ivSearch = (ImageView) findViewById(R.id.activity_monitor_imageview_search);
		ivMapType = (ImageView) findViewById(R.id.activity_monitor_imageview_maptype);
		ivTraffic = (ImageView) findViewById(R.id.activity_monitor_imageview_traffic);
		ivSwitchLeft = (ImageView) findViewById(R.id.activity_monitor_imageview_left);
		ivSwitchRight = (ImageView) findViewById(R.id.activity_monitor_imageview_right);
		linear_control = (LinearLayout) this.findViewById(R.id.activity_monitor_linear_control);
		linear_lowpower = (LinearLayout) this.findViewById(R.id.activity_monitor_linear_lowpower);
		linear_alarmrecord = (LinearLayout) this.findViewById(R.id.activity_monitor_linear_alarmrecord);
		// 视频点播
		view_video_border = this.findViewById(R.id.activity_monitor_video_border_v);
		linear_video = (LinearLayout) this
				.findViewById(R.id.activity_monitor_linear_video);
		ivpushspot = (ImageView) this.findViewById(R.id.activity_monitor_ivpushspot);
		
		linear_control.setOnClickListener(this);
		linear_lowpower.setOnClickListener(this);
		linear_alarmrecord.setOnClickListener(this);
		linear_video.setOnClickListener(this);
		// displayPx[0] is used for widths and displayPx[1] for heights everywhere in this class.
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
	}



	
	
	/**
	 * Wires up the map, sizes the controls relative to the screen and attaches the search watcher.
	 * Without auto-login it also binds both services straight away.
	 */
	private void initData(Bundle savedInstanceState) {

		// One remembered position per tab, so the arrow buttons keep a separate place in each
		// list.
		switchIndex = new int[4];

		ivExit.setOnClickListener(this);

		mapView.onCreate(savedInstanceState);// 此方法必须重写
		aMap = mapView.getMap();
		aMap.setOnMapClickListener(this);
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		uiSettings = aMap.getUiSettings();
		uiSettings.setScaleControlsEnabled(true);// 显示比例尺
		uiSettings.setTiltGesturesEnabled(true); // 立体效果
		uiSettings.setRotateGesturesEnabled(false);// 取消旋转
		uiSettings.setZoomControlsEnabled(false);

		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutLeft
				.getLayoutParams();
		// Side panels take a fifth of the screen width; a 1080 px wide screen gives 216 px.
		relativeParams.width = displayPx[0] / 5;
		relativeParams.height = LayoutParams.MATCH_PARENT;
		layoutLeft.setLayoutParams(relativeParams);

		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ivLocation
				.getLayoutParams();
		// Round buttons are square at a sixth of the width, 180 px on a 1080 px screen.
		linearParams.width = displayPx[0] / 6;
		linearParams.height = displayPx[0] / 6;
		ivLocation.setLayoutParams(linearParams);
		ivLocation.setOnClickListener(this);

		relativeParams = (RelativeLayout.LayoutParams) layoutSearch
				.getLayoutParams();
		// Integer division runs first: 1080 / 10 = 108, times 8 gives 864 px, about 80% of the
		// width.
		relativeParams.width = displayPx[0] / 10 * 8;
		relativeParams.height = displayPx[0] / 8;
		layoutSearch.setLayoutParams(relativeParams);
		layoutSearch.setOnClickListener(this);

		ivSwitchLeft.setOnClickListener(this);
		ivSwitchRight.setOnClickListener(this);

		etSearch.setOnClickListener(this);
		// Text size is a sixth of an eighth of the height, 1920 / 8 / 6 = 40 px. Non-empty text
		// grows to a fifth, 48 px.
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

			// Filters on every edit. A non-empty key shows the matching rows in the search popup;
			// an empty key returns to the grouped lists.
			@Override
			public void afterTextChanged(Editable s) {

				String key = etSearch.getText().toString();
				if (key.length() > 0) {// 显示排查数据
					etSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							displayPx[1] / 8 / 5);

					arraySelect = new JSONArray();
					JSONObject json = null;
					// The match is a case-sensitive substring test on the C, F and B fields. With
					// no vehicle list yet, arraySelect stays empty and the popup shows its
					// no-result label.
					if (arrayFragment != null) {
						for (int i = 0; i < arrayFragment.length(); i++) {
							json = arrayFragment.optJSONObject(i);// 车辆类型,设备号,车牌号码
							String plate = json.optString("C");
							String deviceID = json.optString("F");
							String sim = json.optString("B");
							if (plate.contains(key) || deviceID.contains(key)
									|| sim.contains(key)) {
								arraySelect.put(json);
							}
						}
					}
					// Only one popup is shown at a time. The search popup is created on first use,
					// and selectShow then fills it and displays it.
					popuDismiss();
					if (selectwindow == null) {
						initPopuSelect();
					} else {
						selectwindow.showAsDropDown(layoutSearch);
					}
					selectShow(arraySelect);
				} else {
					etSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							displayPx[1] / 8 / 6);
					show(arrayEmu, arrayFragment);
					popuDismiss();
					CommonUtil.hiddenKeyboard(context, false, etSearch);
				}

			}
		});

		ivClose.setOnClickListener(this);

		relativeParams = (RelativeLayout.LayoutParams) layoutRight
				.getLayoutParams();
		relativeParams.width = displayPx[0] / 5;
		relativeParams.height = LayoutParams.WRAP_CONTENT;
		layoutRight.setLayoutParams(relativeParams);

		ivSearch.setOnClickListener(this);

		linearParams = (LinearLayout.LayoutParams) ivMapType.getLayoutParams();
		linearParams.width = displayPx[0] / 6;
		linearParams.height = displayPx[0] / 6;
		ivMapType.setLayoutParams(linearParams);
		ivMapType.setOnClickListener(this);

		linearParams = (LinearLayout.LayoutParams) ivTraffic.getLayoutParams();
		linearParams.width = displayPx[0] / 6;
		linearParams.height = displayPx[0] / 6;
		ivTraffic.setLayoutParams(linearParams);
		ivTraffic.setOnClickListener(this);

		linearParams = (LinearLayout.LayoutParams) ivStreet.getLayoutParams();
		linearParams.width = displayPx[0] / 6;
		linearParams.height = displayPx[0] / 6;
		ivStreet.setLayoutParams(linearParams);
		ivStreet.setOnClickListener(this);
		/**
		 * 启动绑定
		 */
		if (!(Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
			Intent intentVehicle = new Intent(context, VehicleService.class);
			isBindVehicleService = context.bindService(intentVehicle,
					vehicleConnection, Context.BIND_AUTO_CREATE);
			Intent intentData = new Intent(context, DataService.class);
			isBindDataService = context.bindService(intentData,
					dataConnection, Context.BIND_AUTO_CREATE);
		}

	}

	/**
	 * @Description: 获取极光推送别名
	 */
	private void getRegisterJpush() {
		// Push registration for the manual-login path. The alias is built from this activity with
		// the argument "2" and registered under the key userId with the current Resource.EVUid.
		if (!(Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
			/**
			 * firstPushSetting 为 true 时按 isPushState 决定是否注册，否则直接注册
			 */
			if ((Boolean) CommonUtil.getPreference("firstPushSetting",
					Boolean.class)) {
				if ((Boolean) CommonUtil.getPreference("isPushState",
						Boolean.class)) {
					PushRegister.getRegister(this,
							JpushUtil.getAlias(this, "2"), "userId",
							Resource.EVUid);
				}
			} else {
				PushRegister.getRegister(this, JpushUtil.getAlias(this, "2"),
						"userId", Resource.EVUid);
			}
		}
	}

	/**
	 * Builds the four state icons, each scaled to a twentieth of the screen width. When the
	 * app_name resource equals one specific name, a single car image is used for every state
	 * instead.
	 */
	private void initBitmap() {
		if (!getResources().getString(R.string.app_name).trim()
				.equals("丰乾管家")) {
			carParking = BitmapDescriptorFactory
					.fromBitmap(fitMarker((BitmapDrawable) getResources()
							.getDrawable(R.drawable.ic_carpark)));
			carOnline = BitmapDescriptorFactory
					.fromBitmap(fitMarker((BitmapDrawable) getResources()
							.getDrawable(R.drawable.ic_caronline)));
			carOffline = BitmapDescriptorFactory
					.fromBitmap(fitMarker((BitmapDrawable) getResources()
							.getDrawable(R.drawable.ic_caroffline)));
			carAlarm = BitmapDescriptorFactory
					.fromBitmap(fitMarker((BitmapDrawable) getResources()
							.getDrawable(R.drawable.ic_caralarm)));
		} else {
			Bitmap bitmap = fitMarker((BitmapDrawable) getResources()
					.getDrawable(R.drawable.ic_fqw_car));
			carParking = BitmapDescriptorFactory.fromBitmap(bitmap);
			carOnline = BitmapDescriptorFactory.fromBitmap(bitmap);
			carOffline = BitmapDescriptorFactory.fromBitmap(bitmap);
			carAlarm = BitmapDescriptorFactory.fromBitmap(bitmap);
		}

		// The person icon is taken from resources without scaling, unlike the car icons.
		peoplePosition = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_lc_people);

	}

	/**
	 * Back opens a confirmation dialog instead of leaving. isQuit stays false for the back key, so
	 * the system does not also finish the activity; every other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isQuit = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("确定退出程序吗?")
					.setPositiveButton("切换账号",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(context,
											LoginActivity.class);
									startActivity(intent);
									if (PathActivity.listNotes != null
											&& PathActivity.listNotes.size() > 0) {
										PathActivity.listNotes.clear();
									}
									((Activity) context).finish();
								}
							})
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((Activity) context).finish();
									stopService(new Intent(context,
											DataService.class));
									stopService(new Intent(context,
											VehicleService.class));
								}
							}).create();
			dialog.show();
			break;

		default:
			isQuit = super.onKeyDown(keyCode, event);
			break;
		}
		return isQuit;
	}

	/**
	 * isNoticePause and isPause are true while the screen is in the foreground. Location tracking
	 * is started once, on the first resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isNoticePause = true;
		isPause = true;
		mapView.onResume();
		if (locationClient == null) {
			initLocations();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isNoticePause = false;
		isPause = false;
		mapView.onPause();
	}

	/**
	 * Starts continuous high-accuracy location updates. They arrive in onLocationChanged and only
	 * refresh peolatLng.
	 */
	@SuppressWarnings("deprecation")
	private void initLocations() {
		// 初始化定位
		locationClient = new AMapLocationClient(this);
		// 初始化定位参数
		locationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式
		locationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
		// 给定位客户端对象设置定位参数
		locationClient.setLocationListener(this);
		locationClient.setLocationOption(locationOption);
		// 启动定位
		locationClient.startLocation();
	}

	/**
	 * 保存当前的状态
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Tears down the map, location, service bindings and the services themselves. It then nulls
	 * the static results, so a new instance does not start from this session's data.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		/**
		 * 停止定位
		 */
		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
		/**
		 * 关闭启动服务
		 */
		if (isBindDataService) {
			context.unbindService(dataConnection);
		}
		if (isBindVehicleService) {
			context.unbindService(vehicleConnection);
		}

		/**
		 * 停止服务
		 */
		stopService(new Intent(context, DataService.class));
		stopService(new Intent(context, VehicleService.class));

		LogUtil.i("-Monitor--onDestroy");
		context = null;
		mapType = null;
		mapLowpower = null;
		arrayEmu = null;
		mapStatus = null;
		arrayVehicle = null;
		arrayFragment = null;
	}

	/**
	 * One dispatcher serves every clickable view: the fixed controls, the info-window buttons
	 * bound in getInfoWindow and the tabs of the group popup.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		/**
		 * 左上角设置退出
		 */
		case R.id.activity_monitor_imageview_setting:// 退出
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("确定退出程序吗?")
					.setPositiveButton("切换账号",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(context,
											LoginActivity.class);
									startActivity(intent);
									if (PathActivity.listNotes != null
											&& PathActivity.listNotes.size() > 0) {
										PathActivity.listNotes.clear();
									}
									((Activity) context).finish();
								}
							})
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((Activity) context).finish();
									stopService(new Intent(context,
											DataService.class));
									stopService(new Intent(context,
											VehicleService.class));
								}
							}).create();
			dialog.show();
			break;

		/*
		 * 快速搜索车辆
		 */
		case R.id.activity_monitor_imageview_search:
			// dataReturn is set after the first completed data batch, and emuData after terminal
			// data arrives.
			if (dataReturn && emuData) {
				layoutSearch.setVisibility(View.VISIBLE);
				ivSearch.setVisibility(View.INVISIBLE);

				// Reopening search while text remains shows the previous matches again instead of
				// recomputing them.
				if (etSearch.getText().toString().trim().length() > 0) {
					popuDismiss();
					if (selectwindow == null) {
						initPopuSelect();
					} else {
						selectwindow.showAsDropDown(layoutSearch);
					}
					selectShow(arraySelect);
				} else {
					popuDismiss();
					// The group popup is built lazily. initPopuWidget shows it, initPopuData
					// attaches the pages, and show() then fills them.
					if (window == null) {
						initPopuWidget();
						initPopuData();
					} else {
						window.showAsDropDown(layoutSearch);
					}
					show(arrayEmu, arrayFragment);
				}
			} else {
				// hasVehicles only turns false when VehicleService returns an empty list;
				// otherwise the user is told to wait.
				if (!hasVehicles) {
					ToastUtil.showShort("该账号没有车辆");
				} else {
					ToastUtil.showShort("正在获取数据,请稍后");
				}
			}

			break;

		/**
		 * 普通地图和卫星地图切换
		 */
		case R.id.activity_monitor_imageview_maptype:
			// Toggles only between satellite and normal; any other map type is left unchanged.
			if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				ToastUtil.showShort("正在切换为普通地图");
			} else {
				if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
					aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
					ToastUtil.showShort("正在切换为卫星地图");
				}
			}
			break;

		/*
		 * 地图路况切换
		 */
		case R.id.activity_monitor_imageview_traffic:
			if (aMap.isTrafficEnabled()) {
				aMap.setTrafficEnabled(false);
				ivTraffic.setImageResource(R.drawable.ic_traffic_0);
				ToastUtil.showShort("正在关闭路况");
			} else {
				aMap.setTrafficEnabled(true);
				ivTraffic.setImageResource(R.drawable.ic_traffic_1);
				ToastUtil.showShort("正在打开路况");
			}
			break;

		// 街景
		case R.id.activity_monitor_img_street:
			if (dataReturn && emuData) {
				JSONObject json = realData.get(currentPlate);
				if (json != null && json.length() > 0) {
					// B is longitude and C latitude. The default "200" lies outside both valid
					// ranges and marks a missing coordinate, in which case no street view opens
					// and no toast appears.
					double lon = Double.parseDouble(json.optString("B", "200"));// 经度
					double lat = Double.parseDouble(json.optString("C", "200"));// 纬度

					if (lon != 200 && lat != 200) {// 街景
						Intent street = new Intent(this, StreetActivity.class);
						street.putExtra("lon", lon + "");
						street.putExtra("lat", lat + "");
						street.putExtra("plate", mapPlate.get(currentPlate));
						startActivity(street);
					}

				} else {
					ToastUtil.showShort("没有位置信息");
				}
			} else {
				ToastUtil.showShort("正在获取数据,请稍后");
			}
			break;

		/*
		 * 人的位置和车的位置切换
		 */
		case R.id.activity_monitor_imageview_location:
			LatLng latlng = null;
			// The tag is a small state machine. It is null until the first data batch; "Veh" means
			// the person is shown and a press moves to the vehicle; "Peo" means the vehicle is
			// shown and a press moves to the person.
			Object tag = ivLocation.getTag();
			if (tag == null) {// 正在获取中
				ToastUtil.showShort("正在获取数据,请稍后");
			} else if (tag.equals("Veh")) {// 目前显示人，切换到车辆
				if (realData.get(currentPlate) != null) {

					switchMarker(currentPlate, false);
					ivLocation.setTag("Peo");

				} else {
					ToastUtil.showShort(mapPlate.get(currentPlate) + "\n无位置信息");
				}

			} else if (tag.equals("Peo")) {// 目前显示车辆，切换到人
				if (peolatLng != null) {
					// Clearing the map drops the vehicle marker, so only the person marker
					// remains.
					aMap.clear();
					latlng = peolatLng;

					ivLocation.setImageResource(R.drawable.lc_car);
					ToastUtil.showShort("正在切换人的位置");
					options = new MarkerOptions();
					options.anchor(0.5f, 0.5f);
					mkPeople = aMap.addMarker(options);
					mkPeople.setIcon(peoplePosition);
					mkPeople.setPosition(latlng);
					ivLocation.setTag("Veh");
				} else {
					ToastUtil.showShort("正在获取您的位置");
				}
			}

			// Only the person branch sets latlng. The vehicle branch moves the camera inside
			// switchMarker.
			if (latlng != null) {
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(latlng),
						500, null);
			}
			break;

		case R.id.activity_monitor_edittext_search:
			// Closes the group popup and moves focus into the field so the keyboard can be used
			// for typing.
			window.dismiss();
			etSearch.setFocusable(true);
			etSearch.setFocusableInTouchMode(true);
			etSearch.requestFocus();
			break;

		/*
		 * 关闭快速搜索
		 */
		case R.id.activity_monitor_imageview_close:

			layoutSearch.setVisibility(View.GONE);
			ivSearch.setVisibility(View.VISIBLE);
			
			popuDismiss();
			break;

		// 搜索界面车辆切换
		case R.id.activity_monitor_imageview_left:
			// Steps backward or forward through the list of the current tab, wrapping at both
			// ends.
			switchMarker(-1);
			break;
		case R.id.activity_monitor_imageview_right:
			switchMarker(+1);
			break;

		// 低电控制
		case R.id.activity_monitor_linear_lowpower:
			if (dataReturn && emuData) {
				startActivity(new Intent(this, LowpowerActivity.class));
				showForwardAnim();
			} else {
				ToastUtil.showShort("正在获取数据,请稍后");
			}
			break;

		case R.id.activity_monitor_linear_control:// 布防撤防
			// Needs the device type of the current vehicle, which ControlActivity receives as
			// "type".
			if (dataReturn && mapType.get(currentPlate) != null) {
				Intent intent = new Intent(this, ControlActivity.class);
				intent.putExtra("type", mapType.get(currentPlate));
				intent.putExtra("title", "控制中心");
				startActivity(intent);
				showForwardAnim();
			}
			break;

		case R.id.activity_monitor_linear_alarmrecord:// 报警回放
			if (dataReturn && emuData) {
				// Opening the alarm record clears the new-push indicator.
				ivpushspot.setVisibility(View.GONE);
				
				Intent intent = new Intent(this, AlarmRecordActivity.class);
				intent.putExtra("vehicle", mapPlate.get(currentPlate));
				intent.putExtra("vehid", currentPlate);
				startActivity(intent);
				showForwardAnim();
			} else {
				ToastUtil.showShort("正在获取数据,请稍后");
			}
			break;

		case R.id.activity_monitor_linear_video:// 视频监控
			if (dataReturn && emuData) {
				// vehInfo holds the full vehicle-list row keyed by id; its C, F, D and G fields
				// are passed on to the video screen.
				JSONObject jsonObject = vehInfo.get(currentPlate);
				Intent intent = new Intent(this, VideosActivity.class);
				intent.putExtra("CarPlate", jsonObject.optString("C"));
				intent.putExtra("SIM", jsonObject.optString("F"));
				intent.putExtra("DevType", jsonObject.optString("D"));
				intent.putExtra("CameraNum", jsonObject.optString("G"));
				
				startActivity(intent);
				showForwardAnim();
			} else {
				ToastUtil.showShort("正在获取数据,请稍后");
			}
			
			break;

		// 路线规划
		case R.id.layout_marker_textview_lead:
			// Navigation starts from the phone's last fix and ends at the current vehicle, with
			// latitude from C, longitude from B and the raw G state.
			if (peolatLng == null) {
				ToastUtil.showShort("未获取到当前位置信息");
				break;
			}
			double latStart = peolatLng.latitude;
			double lonStart = peolatLng.longitude;
			LatLng naviStart = new LatLng(latStart, lonStart);
			double latEnd = Double.parseDouble(""
					+ realData.get(currentPlate).opt("C"));
			double lonEnd = Double.parseDouble(""
					+ realData.get(currentPlate).opt("B"));
			LatLng naviEnd = new LatLng(latEnd, lonEnd);
			Intent naviIntent = new Intent(this, NaviOverviewActivity.class);
			naviIntent.putExtra("peoLatLng", naviStart);
			naviIntent.putExtra("vehLatlng", naviEnd);
			naviIntent.putExtra("naviVehState", realData.get(currentPlate)
					.optString("G"));
			startActivity(naviIntent);
			showForwardAnim();
			break;
		// 轨迹
		case R.id.layout_marker_textview_path:
			// The track screen gets the vehicle id, plate and the session's uid and token.
			Intent intentPath = new Intent(context, PathActivity.class);
			intentPath.putExtra("vehicleid", currentPlate);
			intentPath.putExtra("plate", mapPlate.get(currentPlate));
			intentPath.putExtra("uid", Resource.EVUid);
			intentPath.putExtra("token", Resource.EVToken);
			startActivity(intentPath);

			break;

		// 车辆详情
		case R.id.layout_marker_textview_detail:
			Intent detail = new Intent();
			detail.setClass(context, DetailInfoActivity.class);
			// loginTcp is "1," followed by the uid; for example, uid 42 gives "1,42".
			detail.putExtra("loginTcp", 1 + "," + Resource.EVUid);
			detail.putExtra("vehicleid", currentPlate);
			detail.putExtra("plate", mapPlate.get(currentPlate));
			String ele = "" + realData.get(currentPlate).opt("K");
			if (ele != null && ele.length() > 0) {
				detail.putExtra("ele", ele);
			}
			startActivity(detail);

			break;

		/**
		 * 底部车辆列表
		 */
		case R.id.window_vehicle_textview_tab_all:
			setTabSelector(0);
			switchType(0);
			break;
		case R.id.window_vehicle_textview_tab_online:
			setTabSelector(1);
			switchType(1);
			break;
		case R.id.window_vehicle_textview_tab_offline:
			setTabSelector(2);
			switchType(2);
			break;
		case R.id.window_vehicle_textview_tab_alarm:
			setTabSelector(3);
			switchType(3);
			break;

		default:
			break;
		}

	}

	/**
	 * 监听自己位置
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A fix with a latitude or longitude of zero or below is ignored, so peolatLng keeps its
		// last accepted value.
		if (amapLocation != null) {
			double lat = amapLocation.getLatitude();
			double lon = amapLocation.getLongitude();
			if (lat > 0 && lon > 0) {
				peolatLng = new LatLng(lat, lon);
			}
		}

	}

	/**
	 * 隐藏默认的infoWindow
	 */
	@Override
	public View getInfoContents(Marker marker) {
		// Returns the same inflated layout as getInfoWindow. Because getInfoWindow always returns
		// a view, that full custom window is the one shown.
		return LayoutInflater.from(context).inflate(
				R.layout.layout_marker_ev,
				new LinearLayout(context), false);
	}

	/**
	 * 生成自定义的infoWindow
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		// Inflates a fresh window every time it is shown and re-binds the text fields and button
		// listeners to it. The content always describes currentPlate, not the marker passed in;
		// switchMarker clears the map, so only that vehicle's marker exists.
		View window = LayoutInflater.from(context).inflate(
				R.layout.layout_marker_ev,
				new LinearLayout(context), false);
		tvInfoTitle = (TextView) window
				.findViewById(R.id.layout_marker_textview_info);
		tvInfoLocation = (TextView) window
				.findViewById(R.id.layout_marker_textview_location);
		tvLead = (TextView) window.findViewById(R.id.layout_marker_textview_lead);
		tvLead.setOnClickListener(this);
		tvPath = (TextView) window.findViewById(R.id.layout_marker_textview_path);
		tvPath.setOnClickListener(this);
		tvDetail = (TextView) window
				.findViewById(R.id.layout_marker_textview_detail);
		tvDetail.setOnClickListener(this);

		String title = getVehicleInfo(currentPlate, true);
		tvInfoTitle.setText(title);

		final JSONObject json = realData.get(currentPlate);
		// 1, 4 and 5 show a source label, while 2 and 3 hide it. Any other value leaves the label
		// at its layout default.
		String expand = json.optString("J");// J位置获取模式,GPS,LBS和WIFI的区别
		if (expand.equals("1")) {// GPS
			tvInfoLocation.setVisibility(View.VISIBLE);
			tvInfoLocation.setText("GPS");
		} else if (expand.equals("2")) {
			tvInfoLocation.setVisibility(View.GONE);

		} else if (expand.equals("3")) {
			tvInfoLocation.setVisibility(View.GONE);
		} else if (expand.equals("4")) {
			tvInfoLocation.setVisibility(View.VISIBLE);
			tvInfoLocation.setText("LBS");
		} else if (expand.equals("5")) {
			tvInfoLocation.setVisibility(View.VISIBLE);
			tvInfoLocation.setText("Wifi");
		}

		// The same "200" default as street view, for a missing coordinate.
		double lat = Double.parseDouble(json.optString("C", "200"));// 纬度
		double lon = Double.parseDouble(json.optString("B", "200"));// 经度
		LatLng latlng = new LatLng(lat, lon);

		if (latlng != null) {

			// Reverse geocoding returns later. The callback drops a result when the vehicle shown
			// has changed meanwhile, then replaces everything from the "地址：" marker onward with
			// the address, formatted by lengthDivision with 12.
			new GeoCoder(context, latlng, new CoderResult() {

				@Override
				public void address(String content, String code) {

					if (content != null
							&& json.optString("F").equals(currentPlate)) {
						String title = tvInfoTitle.getText().toString();
						title = title.substring(0, title.indexOf("地址："));
						tvInfoTitle.setText(title
								+ "地址："
								+ new CommonUtil().lengthDivision(12,
										content));
					}
				}
			});

		}
		return window;
	}

	/**
	 * 点击Marker相应函数
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Toggles the info window. Returning false when showing lets the map's default click
		// handling run too; true when hiding stops it.
		boolean click = false;
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			click = true;
		} else {
			marker.showInfoWindow();
		}
		return click;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// A tap on the map closes the search bar by simulating a press on its close button, which
		// also hides either popup.
		mapView.invalidate();
		ivClose.performClick();
		CommonUtil.hiddenKeyboard(context, false, etSearch);
		
		
	}

	/**
	 * 车辆列表结果
	 */
	VehicleResult vehicleResult = new VehicleResult() {

		// Builds the lookup maps from the vehicle list and picks its first vehicle as current. An
		// empty list stops both services, ends the spinner and marks the account as having no
		// vehicles.
		@Override
		public void content(int state, JSONArray result) {// 获取到车辆的ID和车牌号码和类型
			LogUtil.i("----vehicle-->" + result.length());
			arrayVehicle = result;
			if (arrayVehicle != null && arrayVehicle.length() <= 0) {
				stopService(new Intent(context, VehicleService.class));
				stopService(new Intent(context, DataService.class));
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				hasVehicles = false;
				ToastUtil.showShort("该账号没有车辆");
			} else {
				if (mapPlate == null) {
					mapPlate = new HashMap<String, String>();
				}
				if (mapVehid == null) {
					mapVehid = new HashMap<String, String>();
				}
				if (mapType == null) {
					mapType = new HashMap<String, String>();
				}

				if (vehInfo == null) {
					vehInfo = new HashMap<String, JSONObject>();
				}
				
				try {
					currentPlate = arrayVehicle.getJSONObject(0).getString("A");
					// The video list is rebuilt from scratch on each delivery and keeps only
					// vehicles whose trimmed type is one of the eight listed values. The F field
					// fills both DeviceNO and SimID.
					videosList.clear();
					for (int i = 0; i < arrayVehicle.length(); i++) {
						JSONObject json = arrayVehicle.optJSONObject(i);// 车辆类型,设备号,车牌号码
						mapPlate.put(json.optString("A"), json.optString("C"));
						mapVehid.put(json.optString("C"), json.optString("A"));
						mapType.put(json.optString("A"), json.optString("D"));
						vehInfo.put(json.optString("A"), json);
						
						String type = json.optString("D").trim();
						if (type.equals("GPRS_EVDO") || type.equals("GPRS_EVDO1") 
								|| type.equals("GPRS_WIFI") || type.equals("GPRS_WIFI1") 
								|| type.equals("GPRS_DVR") || type.equals("GPRS_DVR1")
								|| type.equals("GPRS_WCDMA") || type.equals("GPRS_WCDMA1")
								) {
							Map<String, String> videoMap = new HashMap<String, String>();
							videoMap.put("CarID", json.optString("A"));
							videoMap.put("CarPlate", json.optString("C"));
							videoMap.put("DeviceNO", json.optString("F"));
							videoMap.put("DeviceType", json.optString("D"));
							videoMap.put("SimID", json.optString("F"));
							videoMap.put("CameraNum", json.optString("G"));
							videosList.add(videoMap);
						}
					}
					// The data listener is attached once, and only if DataService is already bound
					// by now. isRequestData stops a later vehicle delivery from attaching it
					// again.
					if (dataService != null && !isRequestData) {
						isRequestData = true;
						dataService.setRespondListener(dataResult);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * initial turns true once the group popup widgets exist, and dataResult only refreshes the
	 * lists after that.
	 */
	private boolean dataReturn = false, hasVehicles = true, initial = false;

	/**
	 * 显示Marker
	 */
	DataResult dataResult = new DataResult() {

		// index 1 marks the end of a batch and rebuilds the lists and the marker. Every other
		// index carries rows that are merged into the maps; index 10 also hides the push dot and
		// then falls through to merging.
		@Override
		public void content(int index, JSONArray result) {
			if (index == 10) {
				ivpushspot.setVisibility(View.GONE);
			}
			if (index == 1) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				// With statuses known, vehicle rows get Status, Alarm and Time attached. Without
				// them, the raw vehicle list is used and every vehicle lands in offline.
				if (mapStatus != null && mapStatus.size() > 0) {
					arrayFragment = addStatusAlarm(arrayVehicle);
					Object tag = ivLocation.getTag();
					// On the first completed batch, with no tag and no marker yet, the current
					// vehicle is shown. Later batches refresh whichever view the tag says is
					// active.
					if (tag == null && marker == null) {
						ivLocation.setTag("Peo");
						switchMarker(currentPlate, false);
					} else {
						if (tag.equals("Peo")) {
							ivLocation.setTag("Peo");
							switchMarker(currentPlate, false);
						} else if (tag.equals("Veh")) {
							if (mkPeople != null) {
								ivLocation.setTag("Veh");
								mkPeople.setPosition(peolatLng);
							}
						}
					}

				} else {
					arrayFragment = arrayVehicle;
				}
				JSONObject json = null;
				JSONArray arrayAll = new JSONArray();
				JSONArray arrayOnline = new JSONArray();
				JSONArray arrayOffline = new JSONArray();
				JSONArray arrayAlarm = new JSONArray();

				// Status reads "warn,online,travel". Part 1 equal to "1" sends a row to online,
				// otherwise offline; part 0 equal to "1" also adds it to alarm. For example,
				// "1,0,0" lands in offline and alarm. Rows without Status count as offline.
				for (int i = 0; i < arrayFragment.length(); i++) {
					json = arrayFragment.optJSONObject(i);
					arrayAll.put(json);
					if (json.has("Status")) {
						String states[] = json.optString("Status").split(",");
						if (states[1].equals("1")) {// 在线
							arrayOnline.put(json);
						} else {
							arrayOffline.put(json);
						}
						if (json.has("Status")) {
							if (json.optString("Status").split(",")[0]
									.equals("1")) {// 报警
								arrayAlarm.put(json);
							}
						}

					} else {
						arrayOffline.put(json);
					}
				}
				arrayFragments = new JSONArray[] { arrayAll, arrayOnline,
						arrayOffline, arrayAlarm };
				// The lists are refreshed only while the group popup has been built and is
				// showing.
				if (arrayFragment != null && isShowing && initial) {
					// 车辆列表
					show2(arrayEmu, arrayFragment);
				}
				dataReturn = true;
				ivExit.setVisibility(View.VISIBLE);
				// A notification jump happens once, after the first completed batch, when the
				// plate-to-id map is ready.
				if(fromNotice) {
					getPushNotice(noticePlate);
					fromNotice = false;
				}
				return;
			}

			if (mapStatus == null) {
				mapStatus = new HashMap<String, String>();
			}
			if (mapAlarm == null) {
				mapAlarm = new HashMap<String, String>();
			}
			if (realData == null) {
				realData = new HashMap<String, JSONObject>();
			}

			if (mapStateTime == null) {
				mapStateTime = new HashMap<String, String>();
			}
			if (mapLowpower == null) {
				mapLowpower = new HashMap<String, String>();
			}
			// Rows are keyed by F, which matches the vehicle id A used elsewhere. G packs three
			// 4-bit fields: bits 8–11 warn, 4–7 online, 0–3 travel. For example, G = 272 (0x110)
			// gives "1,1,0".
			for (int i = 0; i < result.length(); i++) {
				JSONObject json = result.optJSONObject(i);
				int mAlarm, isWarn, isOnline, isTravel;
				realData.put(json.optString("F"), json);
				mAlarm = Integer.parseInt("" + json.opt("G"));
				isWarn = (mAlarm & 0xF00) >> 8;
				isOnline = (mAlarm & 0xF0) >> 4;
				isTravel = (mAlarm & 0xF);
				String status = isWarn + "," + isOnline + "," + isTravel;

				mapStatus.put(json.optString("F"), status);

				// Alarm
				String alarm = json.optString("H");
				// An alarm list of exactly "[]" is skipped, so an earlier non-empty entry for that
				// vehicle stays in place.
				if (!alarm.equals("[]")) {
					mapAlarm.put(json.opt("F") + "", alarm);
				}

				if (json.has("I")) {
					mapStateTime.put(json.opt("F") + "", json.opt("I") + "");
				}

				// 低电量
				if (json.has("K") && !TextUtils.isEmpty(json.optString("K"))) {
					if (mapType.get(json.optString("F")).contains("A5")
							|| mapType.get(json.optString("F")).contains("Acar")) {
						if (!mapType.get(json.optString("F")).contains("A5E")) {
							int ele = Integer.parseInt(json.optString("K")
									.replace("%", ""));
							if (ele <= 30) {
								mapLowpower.put(json.opt("F") + "",
										mapPlate.get(json.optString("F")) + "*"
												+ status + "*"
												+ json.optString("K"));
							}
						}
					}
				}

			}

		}
	};
	/**
	 * 查询Marker
	 */
	private SelectReslut selectReslut = new SelectReslut() {

		// Used by the group list pages. A type of 1 hides the arrow buttons. The selection becomes
		// current, its position in the current tab is remembered, and the search bar closes.
		@Override
		public void result(String result, int type) {
			if (type == 1) {
				ivSwitchLeft.setVisibility(View.INVISIBLE);
				ivSwitchRight.setVisibility(View.INVISIBLE);
			} else {
				ivSwitchLeft.setVisibility(View.VISIBLE);
				ivSwitchRight.setVisibility(View.VISIBLE);
			}
			currentPlate = result;
			switchSubscript(result);
			switchMarker(result, true);
			CommonUtil.hiddenKeyboard(context, false, etSearch);

		}

		@Override
		public void result(String result, String from, int type) {

		}

	};

	/**
	 * 设置下标
	 * 
	 * @param vehicleId
	 */
	private void switchSubscript(String vehicleId) {
		// Records where vehicleId sits in the current tab's list, so the arrows continue from
		// there. If the id is not found, the stored position is unchanged; if it appears twice,
		// the last match wins.
		int type = pagerIndex;
		if (arrayFragments == null || arrayFragments[type] == null) {
			ToastUtil.showShort("正在请求数据,请稍后");
			return;
		}
		if (arrayFragments[type].length() != 0) {
			JSONObject json;
			for (int i = 0; i < arrayFragments[type].length(); i++) {
				json = arrayFragments[type].optJSONObject(i);
				if (json.optString("A").equals(vehicleId)) {
					switchIndex[type] = i;
				}
			}
		} else {
			if (type == 0) {
				ToastUtil.showShort("没有车辆");
			} else if (type == 1) {
				ToastUtil.showShort("没有在线车辆");
			} else if (type == 2) {
				ToastUtil.showShort("没有离线车辆");
			} else if (type == 3) {
				ToastUtil.showShort("没有报警车辆");
			}
		}

	}

	/**
	 * 添加状态
	 * 
	 * @param arrayFragment
	 */
	private JSONArray addStatusAlarm(JSONArray arrayFragment) {
		// Mutates the rows in place and returns the same array. Each row first loses its old
		// Alarm, Status and Time. Scanning stops once k equals the number of statuses, so rows
		// after that point keep whatever fields they had.
		JSONObject item;
		int k = 0;
		for (int i = 0; i < arrayFragment.length(); i++) {
			item = arrayFragment.optJSONObject(i);
			item.remove("Alarm");
			item.remove("Status");
			item.remove("Time");
			if (k == mapStatus.size()) {
				break;
			}
			if (mapStatus != null && mapStatus.size() > 0) {
				String vehicleid = item.optString("A");
				String status, alarm = null, time = null;
				status = mapStatus.get("" + vehicleid);
				if (mapAlarm != null) {
					alarm = mapAlarm.get("" + vehicleid);
				}
				if (mapStateTime != null) {
					time = mapStateTime.get(vehicleid);
				}
				if (status != null && status.length() > 0) {
					k++;
					try {
						item.put("Status", status);
						if (alarm != null) {
							item.put("Alarm", alarm);
						}
						if (time != null) {
							item.put("Time", time);
						}
						
						arrayFragment.put(i,item);
					} catch (JSONException e) {
						LogUtil.e("result", e);
					}
				}
			}
		}
		return arrayFragment;
	}

	/**
	 * A single intent is reused for every broadcast; each call overwrites its extras.
	 */
	private Intent carinfoIntent = new Intent(
			"com.galravio.update_carinfo_broadcast_action");

	/**
	 * 切换marker
	 * 
	 * @param plate
	 */
	private void switchMarker(String plate, boolean dismiss) {
		// Clears the map and redraws a single vehicle marker. The camera centres on the vehicle,
		// the vehicle's state is broadcast, and the marker's info window opens, which calls
		// getInfoWindow. A vehicle with no real-time row only gets a toast, and only while the
		// screen is resumed.
		CarID = plate;
		aMap.clear();
		if (realData != null && realData.size() > 0
				&& realData.get(plate) != null) {
			marker = null;
			double lon = realData.get(plate).optDouble("B");// 经度
			double lat = realData.get(plate).optDouble("C");// 纬度
			LatLng latlng = new LatLng(lat, lon);

			options = new MarkerOptions();
			options.anchor(0.5f, 0.5f);
			// realData is keyed by F, so this normally equals plate.
			currentPlate = realData.get(plate).optString("F");
			options.visible(true);
			isShowInfoWindow = true;
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(latlng));
			options.visible(true);
			marker = aMap.addMarker(options);

			carinfoIntent.putExtra("naviVehLatLng", latlng);
			carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
			carinfoIntent.putExtra("naviVehState", realData.get(plate)
					.optString("G"));
			carinfoIntent.setPackage(getPackageName());
			// setPackage limits delivery to receivers inside this app.
			sendBroadcast(carinfoIntent);
			int mAlarm, isWarn, isOnline, isTravel;
			mAlarm = Integer.parseInt(realData.get(plate).optString("G"));
			isWarn = (mAlarm & 0xF00) >> 8;
			isOnline = (mAlarm & 0xF0) >> 4;
			isTravel = (mAlarm & 0xF);

			// Offline always uses the offline icon. Online uses the alarm icon when the warn bit
			// is 1; otherwise it uses the moving icon when travel is 1 and the parked icon when
			// not.
			if (isOnline == 1) {
				if (isTravel == 1) {
					if (isWarn == 1) {
						marker.setIcon(carAlarm);
					} else {
						marker.setIcon(carOnline);
					}
				} else {
					if (isWarn == 1) {
						marker.setIcon(carAlarm);
					} else {
						marker.setIcon(carParking);
					}
				}
			} else {
				marker.setIcon(carOffline);
			}

			marker.setPosition(latlng);
			marker.setTitle("" + String.valueOf(realData.get(plate)));
			int angle = Integer.parseInt(""
					+ realData.get(plate).opt("E"));
			// E is used as a heading in degrees and is mirrored for the marker's rotation: E = 90
			// gives 270.
			marker.setRotateAngle(360 - angle);
			marker.showInfoWindow();
			ivLocation.setImageResource(R.drawable.lc_people);
		} else if (isPause) {
			ToastUtil.showShort(mapPlate.get(plate) + "\n无位置信息");
		}

		if (dismiss) {
			ivClose.performClick();
			popuDismiss();
		}

	}

	/**
	 * 调整位图大小
	 * 
	 * @param bitmapDrawable
	 * @return
	 */
	private Bitmap fitMarker(BitmapDrawable bitmapDrawable) {
		// Scales uniformly so the width becomes a twentieth of the screen, keeping the aspect
		// ratio. For example, a 108 px icon on a 1080 px screen gets a scale of 0.5 and becomes 54
		// px.
		Bitmap bitmap = bitmapDrawable.getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = displayPx[0] / 20;
		float scaleWidth = (float) newWidth / width;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return bitmap;
	}

	/**
	 * 循环搜索信息
	 * 
	 * @param state
	 */
	private void switchMarker(int state) {
		// Adding the list length before the modulo keeps the index non-negative when stepping
		// back. With length 5 and index 0, a step of −1 gives (0 − 1 + 5) % 5 = 4.
		int type = pagerIndex;
		if (arrayFragments == null || arrayFragments[type] == null) {
			ToastUtil.showShort("正在请求数据,请稍后");
			return;
		}
		if (arrayFragments[type].length() != 0) {
			switchIndex[type] = switchIndex[type] + state
					+ arrayFragments[type].length();
			switchIndex[type] = switchIndex[type] % arrayFragments[type].length();
			JSONObject json = arrayFragments[type].optJSONObject(switchIndex[type]);
			currentPlate = json.optString("A");
			switchMarker(json.optString("A"), false);
		} else {
			if (type == 0) {
				ToastUtil.showShort("没有车辆");
			} else if (type == 1) {
				ToastUtil.showShort("没有在线车辆");
			} else if (type == 2) {
				ToastUtil.showShort("没有离线车辆");
			} else if (type == 3) {
				ToastUtil.showLong("没有报警车辆");
			}
		}
	}

	/**
	 * @Description: 切换类型
	 * @param state
	 */
	private void switchType(int state) {
		// Jumps to the first vehicle of the chosen tab; an empty tab only gets a toast.
		// switchIndex is not reset here, so the arrows continue from that tab's remembered
		// position.
		String remind = null;
		if (arrayFragments[state].length() == 0) {
			if (state == 0) {
				remind = "车辆";
			} else if (state == 1) {
				remind = "在线车辆";
			} else if (state == 2) {
				remind = "离线车辆";
			} else if (state == 3) {
				remind = "报警车辆";
			}
			ToastUtil.showLong("没有" + remind);
		} else {
			currentPlate = arrayFragments[state].optJSONObject(0).optString("A");
			switchMarker(currentPlate, false);
		}
	}

	/**
	 * 构造车辆信息
	 * 
	 * @param id
	 * @return
	 */

	private String getVehicleInfo(String id, boolean isMaker) {
		// Builds the info-window text line by line from the real-time row: A time, D speed, E
		// direction and, when present, K battery. The alarm text and state line are added when
		// they apply. The address line is a placeholder that the geocoder callback later replaces.
		int mAlarm, isWarn;
		mAlarm = Integer.parseInt("" + realData.get(id).opt("G"));
		isWarn = (mAlarm & 0xF00) >> 8;
		String result = "车牌：" + mapPlate.get(id);
		// time
		result += "\n" + "时间" + "：" + realData.get(id).opt("A");
		// speed
		result += "\n" + "速度" + "：" + realData.get(id).opt("D");
		// direction
		result += "\n" + "方向" + "："
				+ CommonUtil.getAngleDecribe("" + realData.get(id).opt("E"));
		// electricity
		if (realData.get(id).has("K")) {
			String ele = "" + realData.get(id).opt("K");
			if (ele != null && ele.length() > 0) {
				result += "\n" + "电量" + "：" + realData.get(id).opt("K");
			}
		}

		if (isWarn == 1) {
			// Turns a list like "[a,b]" into "a b" before wrapping it with lengthDivision(14).
			// This relies on mapAlarm holding an entry whenever the warn bit is set.
			String alarm = mapAlarm.get(id).replace("[", "")
					.replace(",", " ").replace("]", "");
			alarm = new CommonUtil().lengthDivision(14, alarm);
			result += "\n" + "报警：" + alarm;
		}

		if (realData.get(id).has("I")) {// state
			String carState = realData.get(id).optString("I");
			if (!TextUtils.isEmpty(carState)) {
				String stateTime = carState.substring(carState.indexOf("[") + 1,
						carState.indexOf(","));
				result += "\n"+ carState.substring(0, carState.indexOf("[")) + "："
						+ CommonUtil.getTime(stateTime);

			}
		}

		result += "\n" + "地址：" + "正在获取...";

		return result;
	}

	/**
	 * 初始化状态barPop，以及对应的Popu对象
	 */
	private PopupWindow window;

	/**
	 * Creates and shows the group popup, 80% of the width and two-thirds of the height (1920 / 3 *
	 * 2 = 1280 px). It is not focusable, so the search field keeps the keyboard; dismissing it
	 * clears isShowing.
	 */
	private void initPopuWidget() {
		View view = LinearLayout.inflate(context,
				R.layout.window_vehicle_ev, null);
		window = new PopupWindow(view, displayPx[0] / 10 * 8,
				displayPx[1] / 3 * 2);
		window.setOutsideTouchable(true);
		window.setFocusable(false);
		window.setContentView(view);
		window.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				isShowing = false;
			}
		});
		window.showAsDropDown(layoutSearch);

		/**
		 * 自定义View部分组件
		 */

		layoutTab = (LinearLayout) view.findViewById(R.id.window_vehicle_layout_tab);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutTab
				.getLayoutParams();
		params.width = displayPx[0] / 10 * 6;
		params.height = displayPx[1] / 20;
		layoutTab.setLayoutParams(params);

		tvAll = (TextView) view.findViewById(R.id.window_vehicle_textview_tab_all);
		tvAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
		tvOnline = (TextView) view.findViewById(R.id.window_vehicle_textview_tab_online);
		tvOnline.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
		tvOffline = (TextView) view
				.findViewById(R.id.window_vehicle_textview_tab_offline);
		tvOffline.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
		tvAlarm = (TextView) view.findViewById(R.id.window_vehicle_textview_tab_alarm);
		tvAlarm.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);

		tvTabs = new TextView[] { tvAll, tvOnline, tvOffline, tvAlarm };

		// Viewpager页面切换
		viewPager = (ViewPager) view
				.findViewById(R.id.window_vehicle_viewpager);
		// Swiping keeps the tab highlight and pagerIndex in step, and pagerIndex decides which
		// list the arrows and selections use.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(final int index) {
				setTabSelector(index);
				pagerIndex = index;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int scrollState) {

			}
		});
		// Set last, once every popup widget exists, so dataResult can safely refresh the lists.
		initial = true;
	}

	// 分组页的 ViewPager 在弹出窗中：FragmentManager 在此查找页面容器
	@Override
	public <T extends View> T findViewById(int id) {
		// The activity's own views are searched first. Only when nothing is found and the popup
		// exists is its content searched, so ids that exist only in the popup still resolve.
		T view = super.findViewById(id);
		return view != null || window == null ? view : window.getContentView().<T>findViewById(id);
	}

	/**
	 * Creates the four pages in tab order and attaches them through the support FragmentManager.
	 * An offscreen limit of 4 keeps all pages alive, so each one can be filled while it is not
	 * visible.
	 */
	private void initPopuData() {
		tvAll.setOnClickListener(this);
		tvOnline.setOnClickListener(this);
		tvOffline.setOnClickListener(this);
		tvAlarm.setOnClickListener(this);

		listFragments = new ArrayList<Fragment>();

		allFragment = new EmuGroupFragment();
		allFragment.pageType = 0;
		onlineFragment = new GroupFragment();
		onlineFragment.pageType = 1;
		offlineFragment = new GroupFragment();
		offlineFragment.pageType = 2;
		alarmFragment = new GroupFragment();
		alarmFragment.pageType = 3;

		listFragments.add(allFragment);
		listFragments.add(onlineFragment);
		listFragments.add(offlineFragment);
		listFragments.add(alarmFragment);

		FragmentManager manager = ((FragmentActivity) context)
				.getSupportFragmentManager();
		adapter = new FragmentAdapter(manager, listFragments);
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(adapter);

		setTabSelector(pagerIndex);
	}

	/**
	 * Every page gets the full list. The pages are expected to filter by their pageType, and the
	 * first page also gets arrayEmu. An empty list makes no setList call, so the pages keep their
	 * previous content.
	 */
	private void show(JSONArray arrayEmu, JSONArray array) {
		isShowing = true;
		if (array == null) {
			array = new JSONArray();
		}
		if (arrayEmu == null) {
			arrayEmu = new JSONArray();
		}
		if (array != null && array.length() > 0) {
			allFragment.setList(context, arrayEmu, array,
					selectReslut);
			onlineFragment.setList(context, array,
					selectReslut);
			offlineFragment.setList(context, array,
					selectReslut);
			alarmFragment.setList(context, array,
					selectReslut);
		}
	}

	/**
	 * Identical to show(); this one is called from dataResult after each completed batch.
	 */
	private void show2(JSONArray arrayEmu, JSONArray array) {
		isShowing = true;
		if (array == null) {
			array = new JSONArray();
		}
		if (arrayEmu == null) {
			arrayEmu = new JSONArray();
		}
		if (array != null && array.length() > 0) {
			allFragment.setList(context, arrayEmu, array,
					selectReslut);
			onlineFragment.setList(context, array,
					selectReslut);
			offlineFragment.setList(context, array,
					selectReslut);
			alarmFragment.setList(context, array,
					selectReslut);
		}
	}

	/**
	 * Moving the pager also fires onPageSelected, which calls back here and sets pagerIndex. The
	 * selected tab gets the theme background with white text; the others get a transparent
	 * background with theme-colored text.
	 */
	private void setTabSelector(int index) {
		viewPager.setCurrentItem(index);
		for (int i = 0; i < tvTabs.length; i++) {
			if (i == index) {
				if (i == 0) {// 全部
					tvTabs[i]
							.setBackgroundResource(R.color.thememain);

				} else if (i == tvTabs.length - 1) {
					tvTabs[i]
							.setBackgroundResource(R.color.thememain);

				} else {
					tvTabs[i].setBackgroundResource(R.color.thememain);

				}
				tvTabs[i].setTextColor(context.getResources().getColor(
						R.color.white));
			} else {
				tvTabs[i].setBackgroundResource(R.color.trans);
				tvTabs[i].setTextColor(context.getResources().getColor(
						R.color.thememain));
			}
		}
	}

	/**
	 * 查询部分
	 */
	private void initPopuSelect() {
		View view = LinearLayout.inflate(context, R.layout.window_select,
				null);
		selectwindow = new PopupWindow(view, displayPx[0] / 10 * 8,
				displayPx[1] / 3 * 2);
		selectwindow.setOutsideTouchable(true);
		selectwindow.setFocusable(false);
		selectwindow.setContentView(view);
		selectwindow
				.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_trans));

		lvSelect = (ListView) view.findViewById(R.id.window_select_listview_select);
		lvSelect.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (selectReslut != null) {
					selectReslut.result(
							arraySelect.optJSONObject(position).optString(
									"A"), 0);
				}
			}

		});
		tvSelect = (TextView) view
				.findViewById(R.id.window_select_textview_select_noresult);
	}

	/**
	 * Up to five matches wrap to their content. More matches fix the height at a third of the
	 * screen plus 21 px: 1920 / 15 * 5 + 21 = 661 px. An empty result shows the no-result label
	 * instead of the list.
	 */
	private void selectShow(JSONArray array) {
		if (array == null) {
			array = new JSONArray();
		}
		if (array != null && array.length() > 0) {
			selectwindow.setHeight(LayoutParams.WRAP_CONTENT);
			arraySelect = array;
			selectAdapter = new ListAdapter(context, arraySelect,
					selectPopu, 6);
			lvSelect.setAdapter(selectAdapter);
			if (arraySelect.length() <= 5) {
				selectwindow.setHeight(LayoutParams.WRAP_CONTENT);
			} else {
				selectwindow.setHeight(displayPx[1] / 15 * 5 + 21);
			}
			lvSelect.setVisibility(View.VISIBLE);
			tvSelect.setVisibility(View.GONE);
		} else {
			selectwindow.setHeight(LayoutParams.WRAP_CONTENT);
			tvSelect.setVisibility(View.VISIBLE);
			lvSelect.setVisibility(View.GONE);
		}
		selectwindow.showAsDropDown(layoutSearch);
	}

	/**
	 * At most one popup is closed per call, and the group popup is checked first.
	 */
	private void popuDismiss() {
		if (window != null && window.isShowing()) {
			window.dismiss();
		} else if (selectwindow != null && selectwindow.isShowing()) {
			selectwindow.dismiss();
		}
	}

	/**
	 * 查询Marker
	 */
	private SelectReslut selectPopu = new SelectReslut() {

		@Override
		public void result(String result, int type) {
			if (type == 1) {
				ivSwitchLeft.setVisibility(View.INVISIBLE);
				ivSwitchRight.setVisibility(View.INVISIBLE);
			} else {
				ivSwitchLeft.setVisibility(View.VISIBLE);
				ivSwitchRight.setVisibility(View.VISIBLE);
			}
			popuDismiss();
			switchMarker(result, true);
			CommonUtil.hiddenKeyboard(context, false, etSearch);
		}

		@Override
		public void result(String result, String vehicleID, int amount) {

		}

	};

	// 获取邀请码
	@Override
	public void requestInvite(final String invite) {
		// Only used with auto-login. A success stores the server addresses in preferences and in
		// TrackingApiConfig, then logs in. A failure retries while the network is up, at most five
		// more times, because inviteTimes is incremented before the comparison.
		if ((Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Invite", invite);
			TrackingRequest.sendInviteRequest(this, map,
					new TrackingRequest.SuccessResponseListener() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject json = new JSONObject(response);
								CommonUtil.setPreferences("CommonUrl",
										json.getString("web"));
								CommonUtil.setPreferences("CenterAdress",
										json.getString("center"));
								CommonUtil.setPreferences("AdUrl",
										TrackingApiConfig.TRACKING_APP_URL
												+ json.getString("login"));
								CommonUtil.setPreferences("StartUrl",
										TrackingApiConfig.TRACKING_APP_URL
												+ json.getString("load"));
								TrackingApiConfig.TRACKING_COMMON_URL = json.getString("web");
								TrackingApiConfig.TRACKING_COMMON_CENTER = json.getString("center");
								requestLogin();
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new TrackingRequest.ErrorResponseListener() {
						@Override
						public void onErrorResponse(String error) {
							if (CommonUtil
									.isNetworkConnected(getApplicationContext())
									&& ++inviteTimes <= 5) {
								requestInvite(invite);
							}
						}
					});
		}
	}

	/**
	 * The stored CommonUrl is loaded into TrackingApiConfig before login, so the validate request
	 * goes to the saved server.
	 */
	private void requestLogin() {
		if ((Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
			TrackingApiConfig.TRACKING_COMMON_URL = (String) CommonUtil
					.getPreference("CommonUrl", String.class);
			login();
		}
	}

	/**
	 * Sends the stored account and password to "validate". A reply containing ErrorCode 0 retries
	 * until loginTimes passes 2, then returns to the login screen; any other ErrorCode value
	 * changes nothing. A reply without ErrorCode is success: the uid and token are stored, both
	 * services are bound and push is registered.
	 */
	private void login() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("user", (String) CommonUtil.getPreference("cAccount",
				String.class));
		map.put("psw", (String) CommonUtil.getPreference("cPassword",
				String.class));
		TrackingRequest.sendRequest(this, "validate", map,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							if (response.contains("ErrorCode")) {
								if (json.getInt("ErrorCode") == 0) {
									loginTimes++;
									if (loginTimes > 2) {
										ToastUtil.showShort("自动登录失败，请重新登录");
										startActivity(new Intent(
												CompanyMonitorActivity.this,
												LoginActivity.class));
										finish();
										showBackwardAnim();
									} else {
										login();
									}
								}
							} else {
								Resource.EVUid = json.optString("Uid");
								Resource.EVToken = json.optString("Token");
								CommonUtil.setPreferences("isCompanyLogin",
										true);
								Resource.EVUid = json.optString("Uid");
								Resource.EVToken = json.optString("Token");
								/**
								 * 启动绑定
								 */
								Intent intentVehicle = new Intent(context,
										VehicleService.class);
								isBindVehicleService = context.bindService(
										intentVehicle, vehicleConnection,
										Context.BIND_AUTO_CREATE);
								Intent intentData = new Intent(context,
										DataService.class);
								isBindDataService = context.bindService(
										intentData, dataConnection,
										Context.BIND_AUTO_CREATE);
								
								/**
								 * firstPushSetting 为 true 时按 isPushState 决定是否注册，否则直接注册
								 */
								if ((Boolean) CommonUtil.getPreference(
										"firstPushSetting", Boolean.class)) {
									if ((Boolean) CommonUtil.getPreference(
											"isPushState", Boolean.class)) {
										PushRegister.getRegister(
												CompanyMonitorActivity.this,
												JpushUtil.getAlias(
														CompanyMonitorActivity.this,
														"2"), "userId",
												Resource.EVUid);
									}
								} else {
									PushRegister.getRegister(
											CompanyMonitorActivity.this,
											JpushUtil.getAlias(
													CompanyMonitorActivity.this,
													"2"), "userId",
											Resource.EVUid);
								}

								// This runs on the auto-login path, so getRegisterJpush returns
								// without registering as long as cAutoLogin stays true.
								getRegisterJpush();
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String response) {
						// This shares loginTimes with the ErrorCode path, so both kinds of failure
						// count toward the same limit of five.
						loginTimes++;
						if (loginTimes > 5) {
							ToastUtil.showShort(response);
							startActivity(new Intent(CompanyMonitorActivity.this,
									LoginActivity.class));
							finish();
							showBackwardAnim();
						} else {
							login();
						}
					}
				});
	}

	/**
	 * 车辆服务连接
	 */
	private ServiceConnection vehicleConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			vehicleService = null;
			LogUtil.v("----绑定服务已断开");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Both result listeners are attached as soon as the binding completes, so the vehicle
			// list can only arrive after this point.
			vehicleService = ((VehicleService.VehicleBinder) service).getService();
			vehicleService.setRespondListener(vehicleResult, emuResult);
			LogUtil.v("----服务已绑定");
		}
	};

	/**
	 * 数据服务连接
	 */
	private ServiceConnection dataConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dataService = null;
			LogUtil.v("----MonitorActivity绑定服务已断开");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is only stored here; vehicleResult attaches dataResult once the vehicle
			// list has arrived.
			dataService = ((DataService.DataBinder) service).getService();
			LogUtil.v("----MonitorActivity服务已绑定");
		}
	};


	/**
	 * 终端数据结果
	 */
	EmuResult emuResult = new EmuResult() {

		// State 0 means the account has no vehicles. It shows a non-cancelable dialog that leads
		// back to the login screen. Any other state stores the terminal array and unlocks the
		// features that check emuData.
		@Override
		public void content(int state, JSONArray array) {
			if (state == 0) {
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle("提示")
						.setMessage("该账号没有车辆")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent();
										intent.setClass(context,
												LoginActivity.class);
										startActivity(intent);
										showBackwardAnim();
										((Activity) context).finish();
									}
								}).create();
				dialog.setCancelable(false);
				dialog.show();
			} else {
				arrayEmu = array;
				emuData = true;
			}
		}
	};

	/**
	 * @Description: 接收推送 点击后做对应的跳转动作
	 * @param plate
	 *            车牌号
	 */
	public void getPushNotice(String plate) {
		// Maps the notified plate to a vehicle id through mapVehid, which vehicleResult fills,
		// then shows that vehicle. If the plate is unknown, only a loading toast appears.
		String vehid = null;
        if (mapVehid.get(plate) != null) {
  		   vehid = mapVehid.get(plate);
  		   switchMarker(vehid, false);
  	   } else {
  		   ToastUtil.showShort("数据加载中...");
  	   }
		
	}
}
