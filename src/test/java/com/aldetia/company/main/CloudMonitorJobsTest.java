package com.aldetia.company.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.AMapServerData;
import com.galravio.AppTestCase;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.company.service.DataService;
import com.galravio.company.service.VehicleService;
import com.galravio.navi.NaviActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.stub.CloudApi;
import com.galravio.stub.StubServers;
import com.galravio.util.CommonUtil;
import com.aldetia.company.main.monitor.CloudLowpowerActivity;
import com.aldetia.company.main.monitor.CloudSelectVehicleActivity;
import com.aldetia.company.service.EmuVehCloudService;
import com.aldetia.personal.setting.CloudPushSettingActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The enterprise monitor CloudMonitorActivity after an enterprise login on the cloud login screen,
 * and the screens it opens, against the stand-in servers.
 */
public class CloudMonitorJobsTest extends AppTestCase {
	private static final String IMEI = "866123456789012";
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private CloudMonitorActivity monitor;
	private AMap map;

	/** Closes the screens (the monitor stops its 10 s polling thread). */
	@After
	public void closeScreens() {
		// The newest screens close first, so a screen opened from the monitor (picker, push
		// settings, low-battery list) is destroyed before the monitor itself.
		Collections.reverse(screens);
		for (ActivityController<?> screen : screens) {
			try {
				// Destroying the monitor stops its 10 s polling thread; without this the thread
				// would keep running into the next test and change the shared statics. A screen
				// the code under test already finished throws here and is skipped.
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens a screen with the Intent the app built; it is closed after the test. */
	private <T extends Activity> T show(Class<T> screen, Intent intent) {
		// setup() runs the lifecycle through resume and makes the activity visible, so views exist
		// and are laid out before the test reads them.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/**
	 * Logs in on the cloud login screen's enterprise page and opens the monitor it starts. The phone has an IMEI and
	 * the monitor's service is handed over when bound, as the system does.
	 */
	private void login(String user, String password) {
		// The permissions and the device id are set before any screen opens, so screens that read
		// them at start find them.
		shadowOf(app()).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// This must come before the login, because the monitor binds EmuVehCloudService as soon as
		// it starts.
		bindable(EmuVehCloudService.class);
		CloudLoginActivity login = show(CloudLoginActivity.class, null);
		((EditText) login.findViewById(R.id.cloudlogin_company_acount_et)).setText(user);
		((EditText) login.findViewById(R.id.cloudlogin_company_password_et)).setText(password);
		tap(login.findViewById(R.id.cloudlogin_company_rl));
		Intent next = waitForStart(login);
		assertEquals(CloudMonitorActivity.class.getName(), next.getComponent().getClassName());
		// The extra defaults to true here, so a login that leaves cloudAutoLogin out fails this
		// check.
		assertFalse(next.getBooleanExtra("cloudAutoLogin", true));
		monitor = show(CloudMonitorActivity.class, next);
		map = ((TextureMapView) monitor.findViewById(R.id.activity_cloudmonitor_mapview)).getMap();
	}

	/** Logs in and waits for the group tree (getVehGroups2) and the counts (AddUpVehicleStatusCount). */
	private void loginLoaded(String user, String password) {
		login(user, password);
		// The counts and the group tree come from separate requests, so both must be awaited. The
		// idle() afterwards runs the UI work they posted.
		waitUntil("group tree and counts", () -> text(R.id.activity_cloudmonitor_tvwholenum).startsWith("全部:")
				&& CloudMonitorActivity.arrayEmu != null);
		idle();
	}

	private String text(int id) {
		return textOf(monitor.findViewById(id));
	}

	private void click(int id) {
		click(monitor.findViewById(id));
	}

	private static void click(View view) {
		view.performClick();
		idle();
	}

	private static PopupWindow popup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	/** A view of the popup window shown last (search results, map tools, data report, control centre ...). */
	private static View popupView(int id) {
		waitUntil("a popup with view " + id, () -> popup() != null && popup().isShowing()
				&& popup().getContentView().findViewById(id) != null);
		return popup().getContentView().findViewById(id);
	}

	private static String textOf(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		// The loop condition also filters out views that are not ViewGroups, so any other non-text
		// view gives "". Child texts are joined with single spaces, as in "粤B10004 车牌号".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(textOf(((ViewGroup) view).getChildAt(i))).append(' ');
		}
		return text.toString().trim();
	}

	/** The texts of the rows the list shows on screen. */
	private static List<String> rows(ListView list) {
		// Only the rows laid out on screen are read, so a list longer than the screen gives a
		// partial result. Callers wait for the last row first, and use the adapter count for
		// totals.
		idleFor(50);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(textOf(list.getChildAt(i)));
		}
		return rows;
	}

	/** Waits for a row containing the text, scrolls it into view and returns its view. */
	private static View row(ListView list, String text) {
		// This is a one-element array because the lambda can only capture an effectively final
		// holder. It stays -1 only if waitUntil gives up.
		int[] position = {-1};
		waitUntil("row " + text, () -> {
			// The search runs on the adapter rather than the children, so rows scrolled off screen
			// are found too. getView(i, null, list) builds a fresh view for each check.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (textOf(list.getAdapter().getView(i, null, list)).contains(text)) {
					position[0] = i;
					return true;
				}
			}
			return false;
		});
		list.setSelection(position[0]);
		idleFor(50);
		// getChildAt takes the on-screen index, so the first visible position is subtracted. For
		// example, adapter position 8 with first visible position 5 gives child 3. setSelection
		// and idleFor(50) above make sure the row is on screen.
		return list.getChildAt(position[0] - list.getFirstVisiblePosition());
	}

	/** Taps a row of a list that handles item clicks (the picker's vehicles). */
	private static void pick(ListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Types into the search box and waits for the result popup's list. */
	private ListView search(String key) {
		((EditText) monitor.findViewById(R.id.activity_cloudmonitor_edittext_search)).setText(key);
		return (ListView) popupView(R.id.window_select_listview_select);
	}

	/** Picks a group from the search popup and waits for the monitor to draw its first vehicle. */
	private void searchGroup(String key, String group) {
		click(row(search(key), group));
		waitUntil("the group's vehicles", () -> CloudMonitorActivity.mapVehicle != null && marker() != null);
	}

	private Marker marker() {
		List<Marker> markers = map.getMapScreenMarkers();
		// The last marker in the screen list is taken as the newest one drawn. The result is null
		// when the map shows no marker, as for a vehicle without a position.
		return markers.isEmpty() ? null : markers.get(markers.size() - 1);
	}

	private Marker waitForMarker(String plate) {
		waitUntil("marker " + plate, () -> marker() != null && plate.equals(marker().getTitle()));
		return marker();
	}

	/** Where the map shows a vehicle object V: its WGS84 i/j in AMap's coordinates. */
	private static LatLng gcj(JSONObject vehicle) {
		// AMap's LatLng takes latitude first, so j goes in as latitude and i as longitude. The
		// result is converted from GPS to AMap's coordinates, as the map draws it.
		return new CoordinateConverter(app()).from(CoordinateConverter.CoordType.GPS)
				.coord(new LatLng(vehicle.optDouble("j"), vehicle.optDouble("i"))).convert();
	}

	/** Gives the phone a GPS fix (WGS84); AMap's location client reads it on its next round. */
	private static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// The 3000 ms give AMap's location client a round in which to read the fix set above.
		idleFor(3000);
	}

	private static String textOf(Activity screen, int id) {
		return textOf(screen.findViewById(id));
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt is wrapped as unchecked, so that callers and lambdas need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	// ---------------- jobs ----------------

	/** Monitor screen: the enterprise login opens the monitor, which binds EmuVehCloudService at once and gets the group tree. */
	@Test
	public void enterpriseLoginOpensMonitor() {
		login("admin", "123456");
		assertEquals("监控中心", text(R.id.activity_base_title1_tv));
		waitUntil("group tree", () -> CloudMonitorActivity.arrayEmu != null);
		idle();
		assertEquals(View.GONE, monitor.findViewById(R.id.activity_base_loading1_iv).getVisibility());
		assertEquals(1, EmuVehCloudService.vehicleTreeDataList.size());
		assertEquals("深圳总部", EmuVehCloudService.vehicleTreeDataList.get(0).getGroupName());
	}

	/** Live fleet: counts at bind, the alarm dot after the first tick, the group's first vehicle drawn and followed every 10 s. */
	@Test
	public void liveFleetCountsAlarmsAndRefresh() {
		loginLoaded("admin", "123456");
		assertEquals("全部:9", text(R.id.activity_cloudmonitor_tvwholenum));
		assertEquals("在线:5", text(R.id.activity_cloudmonitor_tvonlinenum));
		assertEquals("离线:3", text(R.id.activity_cloudmonitor_tvofflinenum));
		assertEquals("到期:1", text(R.id.activity_cloudmonitor_tvexpirednum));
		idleFor(1000);
		waitUntil("alarm dot",
				() -> monitor.findViewById(R.id.activity_cloudmonitor_ivalarmprompt).getVisibility() == View.VISIBLE);

		searchGroup("深圳", "深圳总部");
		LatLng first = waitForMarker("粤B10001").getPosition();
		assertEquals(gcj(CloudMonitorActivity.mapVehicle.get("10201")), first);
		// the moving vehicle reports every 10 s: the marker follows it
		long end = System.currentTimeMillis() + 25000;
		// The loop runs until the marker moves, or for at most 25 s of wall-clock time. Each round
		// moves the looper 10 s ahead for the polling timer, then idles ten times with real 100 ms
		// sleeps so the background answer can arrive and be drawn. A refresh that never comes ends
		// the loop, and assertNotEquals below then reports it.
		while (first.equals(marker().getPosition()) && System.currentTimeMillis() < end) {
			idleFor(10000);
			for (int i = 0; i < 10; i++) {
				idle();
				sleep(100);
			}
		}
		assertNotEquals(first, marker().getPosition());
		assertEquals("粤B10001", marker().getTitle());
		assertEquals(gcj(CloudMonitorActivity.mapVehicle.get("10201")), marker().getPosition());
	}

	/** Search (2+ characters) merges the matching groups with the vehicles found (SearchVehicle); a group or a vehicle is then shown. */
	@Test
	public void searchGroupsAndVehicles() {
		loginLoaded("admin", "123456");
		((EditText) monitor.findViewById(R.id.activity_cloudmonitor_edittext_search)).setText("粤");
		idle();
		// A single character opens no result list: there is either no popup, a hidden one, or a
		// popup without the result list.
		assertTrue(popup() == null || !popup().isShowing()
				|| popup().getContentView().findViewById(R.id.window_select_listview_select) == null);

		ListView results = search("车队");
		// Results arrive asynchronously; waiting for the last expected row makes sure the list is
		// complete before its rows are compared.
		row(results, "宝安车队(0/0)");
		assertEquals(List.of("福田车队(2/3)", "南山车队(1/4)", "宝安车队(0/0)"), rows(results));
		click(row(results, "宝安车队"));
		assertEquals("该车组下没有车辆", lastToast());

		results = search("粤B1000");
		row(results, "粤B10009");
		// The adapter count is used here, not rows(), because rows() sees only the rows on screen.
		assertEquals(9, results.getAdapter().getCount());
		assertTrue(rows(results).contains("粤B10004 车牌号"));
		click(row(results, "粤B10007"));
		assertEquals("该车服务已到期，请您及时续费", lastToast());
		click(row(search("粤B10004"), "粤B10004"));
		assertFalse(popup().isShowing());
		waitForMarker("粤B10004");

		search("无此车辆");
		waitUntil("no result", () -> popupView(R.id.window_select_textview_select_noresult).getVisibility() == View.VISIBLE);
		assertEquals("没有搜索结果", textOf(popupView(R.id.window_select_textview_select_noresult)));

		click(row(search("福田"), "福田车队(2/3)"));
		assertEquals("请求车辆数据中...", lastToast());
		assertEquals("福田车队", text(R.id.activity_base_title1_tv));
		waitForMarker("粤B10003");
		assertEquals(List.of("10203", "10204", "10205"), new ArrayList<>(CloudMonitorActivity.mapVehicle.keySet()));
	}

	/** Group and vehicle picker: the picker's group tree, tabs and counts; a vehicle tap returns to the monitor with that vehicle shown. */
	@Test
	public void pickerSelectsGroupAndVehicle() {
		login("admin", "123456");
		waitUntil("group tree and counts", () -> text(R.id.activity_cloudmonitor_tvwholenum).startsWith("全部:")
				&& CloudMonitorActivity.arrayEmu != null);
		idle();
		click(R.id.activity_cloudmonitor_imageview_close);
		Intent open = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudSelectVehicleActivity.class.getName(), open.getComponent().getClassName());
		CloudSelectVehicleActivity picker = show(CloudSelectVehicleActivity.class, open);
		assertEquals("车辆列表", textOf(picker, R.id.activity_base_title1_tv));
		ListView groups = picker.findViewById(R.id.activity_cloud_select_vehicle_car_group_lv);
		ListView vehicles = picker.findViewById(R.id.activity_cloud_select_vehicle_vehicle_lv);
		click(row(groups, "深圳总部（共:9台）").findViewById(R.id.item_select_vehicle_label_tv));
		assertEquals(List.of("深圳总部（共:9台）", "福田车队（3台）", "南山车队（4台）", "宝安车队（0台）"), rows(groups));
		waitUntil("group 深圳总部", () -> textOf(picker, R.id.activity_cloud_select_vehicle_all_tv).equals("全部(2)"));

		click(row(groups, "宝安车队").findViewById(R.id.item_select_vehicle_label_tv));
		assertEquals("该车组没有车辆数据", lastToast());
		assertEquals("当前车组：宝安车队", textOf(picker, R.id.activity_cloud_select_vehicle_current_group_tv));
		assertEquals("全部(0)", textOf(picker, R.id.activity_cloud_select_vehicle_all_tv));
		assertEquals(0, vehicles.getAdapter().getCount());

		click(row(groups, "南山车队").findViewById(R.id.item_select_vehicle_label_tv));
		waitUntil("group 南山车队", () -> textOf(picker, R.id.activity_cloud_select_vehicle_all_tv).equals("全部(4)"));
		assertEquals("在线(1)", textOf(picker, R.id.activity_cloud_select_vehicle_online_tv));
		assertEquals("离线(2)", textOf(picker, R.id.activity_cloud_select_vehicle_offline_tv));
		assertEquals("到期(1)", textOf(picker, R.id.activity_cloud_select_vehicle_expired_tv));
		click(picker.findViewById(R.id.activity_cloud_select_vehicle_expired_tv));
		pick(vehicles, "粤B10007");
		assertEquals("该车服务已到期，请您及时续费", lastToast());
		click(picker.findViewById(R.id.activity_cloud_select_vehicle_offline_tv));
		assertEquals(2, vehicles.getAdapter().getCount());
		pick(vehicles, "粤B10008");
		assertEquals("粤B10008无位置信息", lastToast());
		click(picker.findViewById(R.id.activity_cloud_select_vehicle_all_tv));
		pick(vehicles, "粤B10006");
		assertEquals(CloudMonitorActivity.class.getName(),
				shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		assertEquals("南山车队", text(R.id.activity_base_title1_tv));
		assertEquals(gcj(CloudMonitorActivity.mapVehicle.get("10206")), waitForMarker("粤B10006").getPosition());
	}

	/** Stepping through vehicles: the arrows step through the group's vehicles, skipping expired ones; "正在请求数据" before any group. */
	@Test
	public void arrowsStepThroughVehicles() throws Exception {
		// a freshly started app has no vehicle lists yet
		Field lists = CloudMonitorActivity.class.getDeclaredField("arrayFragments");
		// The field is private, so reflection must open it before the static value can be set to
		// null.
		lists.setAccessible(true);
		// arrayFragments is static, so it keeps the lists from an earlier test in the same JVM;
		// clearing it gives the state of a freshly started app, which the "正在请求数据" toast below
		// depends on.
		lists.set(null, null);
		loginLoaded("admin", "123456");
		click(R.id.activity_cloudmonitor_imageview_right);
		assertEquals("正在请求数据,请稍后", lastToast());

		searchGroup("南山", "南山车队");
		waitForMarker("粤B10006");
		assertEquals(View.VISIBLE, monitor.findViewById(R.id.activity_cloudmonitor_imageview_right).getVisibility());
		click(R.id.activity_cloudmonitor_imageview_right);
		assertEquals("粤B10008\n无位置信息", lastToast());
		// A vehicle without a position leaves the map without a marker.
		assertNull(marker());
		click(R.id.activity_cloudmonitor_imageview_right);
		// The expired 粤B10007 is skipped between 10008 and 10009. The next step wraps around to
		// 粤B10006.
		assertEquals(gcj(CloudMonitorActivity.mapVehicle.get("10209")), waitForMarker("粤B10009").getPosition());
		click(R.id.activity_cloudmonitor_imageview_right);
		waitForMarker("粤B10006");
		click(R.id.activity_cloudmonitor_imageview_left);
		waitForMarker("粤B10009");
		// Going left from 粤B10009 passes 粤B10008, which has no position, before reaching 粤B10006.
		click(R.id.activity_cloudmonitor_imageview_left);
		click(R.id.activity_cloudmonitor_imageview_left);
		waitForMarker("粤B10006");
	}

	/** The info window of the chosen vehicle, the geocoded address, marker taps, and its 轨迹 / 详情 buttons. */
	@Test
	public void infoWindowShowsVehicle() {
		loginLoaded("admin", "123456");
		searchGroup("福田", "福田车队");
		click(R.id.activity_cloudmonitor_imageview_right);
		Marker car = waitForMarker("粤B10004");
		waitUntil("the address", () -> !text(R.id.layout_marker_textview_info).contains("正在获取"));
		String info = text(R.id.layout_marker_textview_info);
		assertTrue(info, info.startsWith("车牌：粤B10004\n速度：98km/h\n方向：西\n信号：强\n定位："));
		assertTrue(info, info.contains("\n电量：62%\n报警：超速报警\n状态：报警,超速报警\n地址："));
		assertEquals("卫星", text(R.id.layout_marker_textview_location));
		map.performMarkerClick(car);
		// The first tap on the chosen marker hides its info window, and the second shows it again.
		assertEquals(null, monitor.findViewById(R.id.layout_marker_textview_info));
		map.performMarkerClick(car);
		assertTrue(text(R.id.layout_marker_textview_info).startsWith("车牌：粤B10004"));

		click(R.id.layout_marker_textview_path);
		Intent path = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudPathActivity.class.getName(), path.getComponent().getClassName());
		assertEquals("10204", path.getStringExtra("vehId"));
		assertEquals("粤B10004", path.getStringExtra("plate"));
		assertEquals("A5E-3", path.getStringExtra("vehtype"));
		assertTrue(path.getBooleanExtra("isCompany", false));
		click(R.id.layout_marker_textview_detail);
		Intent detail = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("10204", detail.getStringExtra("vehicleid"));
		assertEquals("粤B10004", detail.getStringExtra("plate"));
	}

	/** The map-tools popup switches the map type and traffic; the location icon toggles vehicle and person. */
	@Test
	public void mapToolsSwitchMapAndPosition() {
		loginLoaded("admin", "123456");
		click(R.id.activity_cloudmonitor_imageview_location);
		assertEquals("请先选择车组获取车辆数据", lastToast());
		click(R.id.activity_cloudmonitor_map_control);
		click(popupView(R.id.layout_cloudmonitor_imageview_maptype));
		assertEquals("正在切换为卫星地图", lastToast());
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		click(popupView(R.id.layout_cloudmonitor_imageview_maptype));
		assertEquals("正在切换为普通地图", lastToast());
		assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
		click(popupView(R.id.layout_cloudmonitor_imageview_traffic));
		assertEquals("正在打开路况", lastToast());
		assertTrue(map.isTrafficEnabled());
		click(popupView(R.id.layout_cloudmonitor_imageview_traffic));
		assertEquals("正在关闭路况", lastToast());
		assertFalse(map.isTrafficEnabled());

		searchGroup("南山", "南山车队");
		waitForMarker("粤B10006");
		click(R.id.activity_cloudmonitor_imageview_location);
		click(R.id.activity_cloudmonitor_imageview_location);
		assertEquals("正在获取您的位置", lastToast());
		fix(22.5431, 114.0579);
		click(R.id.activity_cloudmonitor_imageview_location);
		assertEquals("正在切换人的位置", lastToast());
		assertEquals(1, map.getMapScreenMarkers().size());
		// A JSONObject with i and j mirrors a vehicle object, so gcj converts the phone's fix
		// exactly as a vehicle's position. The single marker shows that the person replaced the
		// vehicle marker.
		assertEquals(gcj(new JSONObject(java.util.Map.of("i", 114.0579, "j", 22.5431))), marker().getPosition());
		click(R.id.activity_cloudmonitor_imageview_location);
		waitForMarker("粤B10006");
	}

	/** Street view: the street-view icon opens StreetActivity with the vehicle's AMap position and plate. */
	@Test
	public void streetViewOfChosenVehicle() {
		loginLoaded("admin", "123456");
		click(R.id.activity_cloudmonitor_map_control);
		click(popupView(R.id.layout_cloudmonitor_img_street));
		assertEquals("请选择车辆，如您已选请重新选择", lastToast());
		click(R.id.activity_cloudmonitor_map_control);
		searchGroup("南山", "南山车队");
		waitForMarker("粤B10006");
		click(R.id.activity_cloudmonitor_map_control);
		click(popupView(R.id.layout_cloudmonitor_img_street));
		Intent street = shadowOf(monitor).getNextStartedActivity();
		assertEquals(StreetActivity.class.getName(), street.getComponent().getClassName());
		LatLng position = gcj(CloudMonitorActivity.mapVehicle.get("10206"));
		assertEquals("" + position.longitude, street.getStringExtra("lon"));
		assertEquals("" + position.latitude, street.getStringExtra("lat"));
		assertEquals("粤B10006", street.getStringExtra("plate"));
		click(R.id.activity_cloudmonitor_imageview_right);
		click(popupView(R.id.layout_cloudmonitor_img_street));
		assertEquals("粤B10008\n无位置信息", lastToast());

		StreetActivity view = show(StreetActivity.class, street);
		assertEquals("车牌:粤B10006", textOf(view, R.id.activity_street_vehicle_plate));
		String address = AMapServerData.nearest(position.latitude, position.longitude).formatAddress();
		waitUntil("the address", () -> textOf(view, R.id.activity_street_vehicle_address).equals("地址:" + address));
	}

	/** The lead button opens the navigation overview, kept up to date by the monitor; 开始导航 opens NaviActivity. */
	@Test
	public void navigationOverviewAndNavi() {
		loginLoaded("admin", "123456");
		searchGroup("南山", "南山车队");
		waitForMarker("粤B10006");
		click(R.id.layout_marker_textview_lead);
		assertEquals("未获取到当前位置信息", lastToast());
		fix(22.5431, 114.0579);
		click(R.id.layout_marker_textview_lead);
		Intent overview = shadowOf(monitor).getNextStartedActivity();
		assertEquals(NaviOverviewActivity.class.getName(), overview.getComponent().getClassName());
		LatLng person = overview.getParcelableExtra("peoLatLng");
		LatLng car = overview.getParcelableExtra("vehLatlng");
		assertEquals(gcj(CloudMonitorActivity.mapVehicle.get("10206")), car);
		assertEquals("2", overview.getStringExtra("naviVehState"));

		NaviOverviewActivity screen = show(NaviOverviewActivity.class, overview);
		assertEquals("人车相距约" + distance(person, car), textOf(screen, R.id.activity_navi_overview_distance_tv));
		String address = AMapServerData.nearest(car.latitude, car.longitude).formatAddress();
		waitUntil("the address", () -> textOf(screen, R.id.activity_navi_overview_address_tv).equals("地址：" + address));
		// the person walks on: the monitor's 10 s redraw brings the new distance
		fix(22.5205, 113.9412);
		idleFor(10000);
		LatLng walked = NaviOverviewActivity.peoLatLng;
		assertNotEquals(person, walked);
		assertEquals("人车相距约" + distance(walked, car), textOf(screen, R.id.activity_navi_overview_distance_tv));

		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tap(screen.findViewById(R.id.activity_navi_overview_start_navi_bt));
		assertEquals("请开启GPS功能", lastToast());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		setNetwork(false);
		tap(screen.findViewById(R.id.activity_navi_overview_start_navi_bt));
		assertEquals("网络异常，请确认您的网络是否正常", lastToast());
		setNetwork(true);
		tap(screen.findViewById(R.id.activity_navi_overview_start_navi_bt));
		Intent navi = shadowOf(screen).getNextStartedActivity();
		assertEquals(NaviActivity.class.getName(), navi.getComponent().getClassName());
		assertEquals("全程约" + distance(walked, car), textOf(show(NaviActivity.class, navi), R.id.activity_navi_distance_tv));
	}

	/** The distance text of the navigation screens. */
	private static String distance(LatLng from, LatLng to) {
		float metres = AMapUtils.calculateLineDistance(from, to);
		// Distances up to and including 1000 m are shown in metres with one decimal, and longer
		// ones in km with two. For example, 850.26 m gives round(8502.6) = 8503, shown as
		// "850.3米", and 2345 m gives round(234.5) = 235, shown as "2.35公里". Exactly 1000 m stays
		// "1000.0米".
		return metres <= 1000 ? Math.round(metres * 10) / 10f + "米" : Math.round(metres / 1000 * 100) / 100f + "公里";
	}

	/** The alarm popup lists the current alarms (AlarmQuery); a row shows that vehicle (QueryVehicleInfo), also when chosen again after the arrows. */
	@Test
	public void alarmPopupShowsAlarmedVehicle() {
		loginLoaded("admin", "123456");
		idleFor(1000);
		waitUntil("alarm dot",
				() -> monitor.findViewById(R.id.activity_cloudmonitor_ivalarmprompt).getVisibility() == View.VISIBLE);
		click(R.id.activity_cloudmonitor_linear_alarmrecord);
		assertEquals("报警信息(1)条", textOf(popupView(R.id.window_cloud_alarmnum)));
		// The second click closes the alarm popup, and the third opens it again to reach the list.
		click(R.id.activity_cloudmonitor_linear_alarmrecord);
		assertFalse(popup().isShowing());
		click(R.id.activity_cloudmonitor_linear_alarmrecord);
		ListView alarms = (ListView) popupView(R.id.window_cloud_alarmlist);
		assertEquals(List.of("粤B10004 超速报警"), rows(alarms));
		click(row(alarms, "粤B10004"));
		waitForMarker("粤B10004");
		assertTrue(text(R.id.layout_marker_textview_info).startsWith("车牌：粤B10004\n速度：98km/h"));
		// chosen again after the arrows, it is followed again: its detail (QueryVehicleInfo) is polled and redrawn
		Marker polled = waitForNewMarker(marker(), "粤B10004");
		click(R.id.activity_cloudmonitor_imageview_right);
		click(row(alarms, "粤B10004"));
		// Two redraws after choosing the vehicle again show that polling resumed, not just a
		// single redraw on selection.
		waitForNewMarker(waitForNewMarker(polled, "粤B10004"), "粤B10004");
	}

	/** Waits for the map to redraw the marker of this plate: a marker other than the one given. */
	private Marker waitForNewMarker(Marker old, String plate) {
		// The check is by reference: each redraw adds a new Marker object, so a different instance
		// with the same plate shows that the vehicle was redrawn.
		waitUntil("a new marker " + plate, () -> marker() != old && marker() != null && plate.equals(marker().getTitle()));
		return marker();
	}

	/** The correlated-vehicles popup (GetRealTimeByVehListState) of the chosen vehicle; a row shows that vehicle (QueryVehicleInfo). */
	@Test
	public void correlatedVehicles() {
		loginLoaded("admin", "123456");
		click(R.id.activity_cloudmonitor_imageview_correlation);
		assertEquals("请先选择车组获取车辆数据", lastToast());
		searchGroup("深圳", "深圳总部");
		waitForMarker("粤B10001");
		assertEquals(View.VISIBLE, monitor.findViewById(R.id.activity_cloudmonitor_imageview_correlation).getVisibility());
		click(R.id.activity_cloudmonitor_imageview_correlation);
		waitUntil("related vehicles", () -> textOf(popupView(R.id.window_cloud_alarmnum)).equals("关联车辆(3)辆"));
		ListView related = (ListView) popupView(R.id.window_cloud_alarmlist);
		row(related, "粤B10007");
		assertEquals(List.of("粤B10002", "粤B10004", "粤B10007"), plates(related));
		click(row(related, "粤B10002"));
		waitForMarker("粤B10002");
		assertEquals(View.INVISIBLE, monitor.findViewById(R.id.activity_cloudmonitor_imageview_correlation).getVisibility());
	}

	/** The first text of each row: the plate. */
	private static List<String> plates(ListView list) {
		List<String> plates = new ArrayList<>();
		for (String row : rows(list)) {
			// The plate is taken as the text up to the first space, so this depends on plates
			// containing no space.
			plates.add(row.split(" ")[0]);
		}
		return plates;
	}

	/** The data-report popup opens the low-battery list (GetVehicleRemainingPower); a row brings that vehicle to the monitor (QueryVehicleInfo). */
	@Test
	public void lowBatteryListReturnsVehicle() {
		loginLoaded("admin", "123456");
		click(R.id.activity_cloudmonitor_linear_lowpower);
		click(popupView(R.id.datareport_lowpower));
		// The low-battery list is started for a result. The result is handed back by hand below,
		// as the system would deliver it.
		ShadowActivity.IntentForResult open = shadowOf(monitor).getNextStartedActivityForResult();
		assertEquals(CloudLowpowerActivity.class.getName(), open.intent.getComponent().getClassName());
		CloudLowpowerActivity lowpower = show(CloudLowpowerActivity.class, open.intent);
		assertEquals("低电量列表", textOf(lowpower, R.id.activity_base_title1_tv));
		ListView list = lowpower.findViewById(R.id.activity_lowpower_listview);
		row(list, "粤B10009");
		assertEquals(List.of("粤B10002", "粤B10006", "粤B10009"), plates(list));
		click(row(list, "粤B10006"));
		assertTrue(lowpower.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lowpower).getResultCode());
		assertEquals("10206", shadowOf(lowpower).getResultIntent().getStringExtra("FromVehid"));
		shadowOf(monitor).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(lowpower).getResultIntent());
		waitForMarker("粤B10006");
	}

	/** Low-battery list checks: a fleet without low-battery vehicles, and a failed query. */
	@Test
	public void lowBatteryEmptyAndFailed() {
		loginLoaded("jiankong", "888888");
		click(R.id.activity_cloudmonitor_linear_lowpower);
		click(popupView(R.id.datareport_lowpower));
		Intent open = shadowOf(monitor).getNextStartedActivityForResult().intent;
		CloudLowpowerActivity lowpower = show(CloudLowpowerActivity.class, open);
		waitUntil("the prompt", () -> textOf(lowpower, R.id.activity_lowpower_tvprompt).equals("没有低电量车辆!"));
		assertEquals(View.VISIBLE, lowpower.findViewById(R.id.activity_lowpower_tvprompt).getVisibility());
		// After the reset the list's query fails, which produces the "查询失败" toast.
		StubServers.reset(); // the server has forgotten the session
		show(CloudLowpowerActivity.class, open);
		waitForToast("查询失败");
	}

	private static boolean pref(String name) {
		return (Boolean) CommonUtil.getPreference(name, Boolean.class);
	}

	/** The JPush alias of this enterprise user, also the id of its push registration. */
	private static String alias() {
		// The alias is built from "77", the first three IMEI digits and the push app key. With
		// this IMEI that is "77866" followed by the key.
		return "77" + IMEI.substring(0, 3) + TrackingApiConfig.PUSH_AppKey;
	}

	/** Opens the push settings from the control centre, as the monitor does. */
	private CloudPushSettingActivity pushSettings() {
		click(R.id.activity_cloudmonitor_linear_control);
		click(popupView(R.id.control_tvpush));
		Intent open = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudPushSettingActivity.class.getName(), open.getComponent().getClassName());
		return show(CloudPushSettingActivity.class, open);
	}

	private static void setNetwork(boolean connected) {
		// A null active network makes the phone look offline, and a connected Wi-Fi network brings
		// it back.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Push registration: the monitor registers push (AppRegister.json, userId) at start and records it; later starts
	 * register again only while push is on.
	 */
	@Test
	public void pushRegistrationAtMonitorStart() {
		loginLoaded("admin", "123456");
		// isPushState is recorded only once the registration has been answered, so it must be
		// awaited.
		waitUntil("registration", () -> pref("isPushState"));
		assertTrue(pref("firstPushSetting"));
		assertEquals("11111111111111111111111111", CloudApi.pushMask(alias()));

		// a push notification reopens the monitor while the phone is offline
		setNetwork(false);
		// Only create() runs here, not setup(), because the registration toast comes from creation
		// alone. The controller is still added to screens so that it is torn down after the test.
		ActivityController<CloudMonitorActivity> offline = Robolectric.buildActivity(CloudMonitorActivity.class,
				monitor.getIntent()).create();
		screens.add(offline);
		assertEquals("开启推送功能失败", lastToast());
		setNetwork(true);

		// with push switched off, the next start registers nothing
		tap(pushSettings().findViewById(R.id.activity_push_register_iv));
		assertFalse(pref("isPushState"));
		CloudMonitorActivity next = show(CloudMonitorActivity.class, monitor.getIntent());
		waitUntil("counts", () -> textOf(next, R.id.activity_cloudmonitor_tvwholenum).startsWith("全部:"));
		// The ten idles with real 50 ms sleeps give any background registration time to finish and
		// record isPushState. The value staying false afterwards is what shows that no
		// registration ran.
		for (int i = 0; i < 10; i++) {
			idle();
			sleep(50);
		}
		assertFalse(pref("isPushState"));
	}

	/** Push settings: per-alarm switches re-register with a new mask; the main switch turns push off and on. */
	@Test
	public void pushSettingsSwitches() {
		loginLoaded("admin", "123456");
		waitUntil("registration", () -> pref("isPushState"));
		CloudPushSettingActivity settings = pushSettings();
		assertEquals("消息中心", textOf(settings, R.id.activity_base_title1_tv));
		ListView alarms = settings.findViewById(R.id.activity_push_list);
		assertEquals(View.VISIBLE, alarms.getVisibility());
		ImageView main = settings.findViewById(R.id.activity_push_register_iv);
		Drawable open = main.getDrawable();
		click(row(alarms, "超速报警").findViewById(R.id.pushalarm_switch));
		// The registration's answer sets a new drawable on the main switch, so a changed reference
		// marks that the answer has arrived.
		waitUntil("the registration's answer, which sets the switch's image again", () -> main.getDrawable() != open);
		// The whole mask is compared, so a change at any position shows, not only at the switched
		// alarm.
		assertEquals("null0" + "1".repeat(25) + "0", CloudApi.pushMask(alias()));
		assertTrue(((String) CommonUtil.getPreference("pushCloudalarmState", String.class))
				.contains("{\"id\":1,\"alarmType\":\"超速报警\",\"state\":\"0\"}"));

		tap(main);
		assertFalse(pref("isPushState"));
		assertEquals(View.GONE, alarms.getVisibility());
		tap(main);
		waitUntil("registered again", () -> pref("isPushState"));
		assertEquals(View.VISIBLE, alarms.getVisibility());
		// The mask is read again after re-registration, because switching push back on registers a
		// new mask.
		assertEquals("nullnull" + "1".repeat(25) + "0", CloudApi.pushMask(alias()));

		setNetwork(false);
		click(row(alarms, "低电压报警").findViewById(R.id.pushalarm_switch));
		assertEquals("开启推送功能失败", lastToast());
	}

	/** Exit or switch account: Back asks to exit or switch account; 切换账号 goes to the login, 确定 closes and stops the services. */
	@Test
	public void backKeyExitOrSwitchAccount() {
		loginLoaded("admin", "123456");
		// The list is seeded with one entry, so that its being empty afterwards proves switching
		// accounts cleared it.
		CloudPathActivity.listNotes = new ArrayList<>(List.of(new HashMap<>()));
		monitor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("温馨提示", textOf(popupView(R.id.dialog_common_title_tv)));
		assertEquals("确定退出程序吗?", textOf(popupView(R.id.dialog_common_content_tv)));
		assertEquals("切换账号", textOf(popupView(R.id.dialog_common_certain_tv)));
		click(popupView(R.id.dialog_common_certain_tv));
		assertEquals(CloudLoginActivity.class.getName(),
				shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(monitor.isFinishing());
		assertTrue(CloudPathActivity.listNotes.isEmpty());

		loginLoaded("admin", "123456");
		monitor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("确定", textOf(popupView(R.id.dialog_common_cancel_tv)));
		click(popupView(R.id.dialog_common_cancel_tv));
		assertTrue(monitor.isFinishing());
		List<String> stopped = new ArrayList<>();
		// This drains the stopped-service queue. containsAll is used because other services may be
		// stopped as well.
		for (Intent service; (service = shadowOf(app()).getNextStoppedService()) != null; ) {
			stopped.add(service.getComponent().getClassName());
		}
		assertTrue(stopped.toString(), stopped.containsAll(List.of(DataService.class.getName(), VehicleService.class.getName())));
	}
}
