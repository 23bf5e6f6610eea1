package com.galravio.company.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.EnterpriseTestCase;
import com.galravio.company.adapter.FragmentAdapter;
import com.galravio.company.monitor.LowpowerActivity;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.company.service.DataService;
import com.galravio.company.service.VehicleService;
import com.galravio.main.LoginActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.personal.monitor.VideosActivity;
import com.galravio.stub.CloudApi;
import com.galravio.stub.LegacyData;
import com.galravio.stub.TcpCenter;
import com.galravio.util.CommonUtil;
import com.galravio.util.JpushUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CompanyMonitorJobsTest extends EnterpriseTestCase {
	/**
	 * Compared with the class names that nextScreen returns.
	 */
	private static final String LOGIN = LoginActivity.class.getName();

	/** Enterprise auto-login: with 自动登录 the monitor logs in again (invite, then validate), then binds; push registration. */
	@Test
	public void autoLogin() {
		// With the box ticked, the monitor reads cAutoLogin and logs in once more on its own.
		CompanyMonitorActivity monitor = follow(enterpriseLogin("admin", "123456", true), CompanyMonitorActivity.class);
		assertEquals(true, CommonUtil.getPreference("cAutoLogin", Boolean.class));
		// the login after the monitor's own invite reply binds both services again
		waitUntil("the second login", () -> shadowOf(RuntimeEnvironment.getApplication())
				.getBoundServiceConnections().size() == 4);
		// both logins page the fleet into one shared list: the first list to finish may hold only its last page, and the
		// map shows the first listed vehicle, which may have no realtime data; the last list to finish holds every page
		waitUntil("the whole fleet (7 vehicles)", () -> CompanyMonitorActivity.mapType != null
				&& CompanyMonitorActivity.mapType.size() == 7);
		waitUntil("the push registration", () -> CloudApi.pushMask(JpushUtil.getAlias(monitor, "2")) != null);
	}

	/** Enterprise auto-login: a refused auto-login gives up after 3 tries, a transport error after 6. */
	@Test
	public void autoLoginGivesUp() {
		// These preferences match what an earlier auto-login would leave. The password 111111 is
		// not admin's password, which is 123456 elsewhere, so the login is refused.
		CommonUtil.setPreferences("cAutoLogin", true);
		CommonUtil.setPreferences("cAccount", "admin");
		CommonUtil.setPreferences("cPassword", "111111");
		CommonUtil.setPreferences("CommonUrl", TrackingApiConfig.TRACKING_COMMON_URL);
		// Opened directly, with no login page before it.
		CompanyMonitorActivity refused = launch(CompanyMonitorActivity.class, fromLogin());
		waitForToast("自动登录失败，请重新登录");
		assertEquals(LOGIN, nextScreen(refused));
		assertEquals(LOGIN, nextScreen(refused)); // the login after the invite reply gives up too
		assertTrue(refused.isFinishing());
		CommonUtil.setPreferences("cPassword", "123456");
		// With no active network the app sees no connection and takes the transport error path.
		connectivity().setActiveNetworkInfo(null);
		CompanyMonitorActivity offline = launch(CompanyMonitorActivity.class, fromLogin());
		// The toast is read without waiting: it is shown while the launch itself runs.
		assertEquals("网络异常，请确认您的网络是否正常", lastToast());
		assertEquals(LOGIN, nextScreen(offline));
	}

	/** Enterprise auto-login: an invite host that drops each request is asked again a few times, not without end. */
	@Test
	public void theInviteIsAskedAgainAFewTimes() throws IOException {
		CommonUtil.setPreferences("cAutoLogin", true);
		CommonUtil.setPreferences("cAccount", "admin");
		CommonUtil.setPreferences("cPassword", "123456");
		CommonUtil.setPreferences("CommonUrl", TrackingApiConfig.TRACKING_COMMON_URL);
		// Port 0 picks a free port; binding to loopback keeps the socket local to this machine.
		try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// A 20 ms accept timeout keeps each poll short, so idle() runs between accepts.
			dropping.setSoTimeout(20);
			// From here on, the app's invite requests reach this socket.
			TrackingApiConfig.TRACKING_INVITE_URL = "http://127.0.0.1:" + dropping.getLocalPort() + "/invite";
			launch(CompanyMonitorActivity.class, fromLogin());
			int links = 0;
			// until the app has left the host alone for 3 s
			for (long last = System.currentTimeMillis(); links < 50 && System.currentTimeMillis() - last < 3000; idle()) {
				if (dropLink(dropping)) {
					links++;
					last = System.currentTimeMillis();
				}
			}
			// Reaching 50 requests counts as asking without end.
			assertTrue(links + " requests", links < 50);
		}
	}

	/** Fleet load and live data: the fleet (VehGroup, Vehicle pages), realtime data (TCP type 2 every 10 s) on the map, heartbeat (TCP type 0). */
	@Test
	public void fleetAndLiveData() {
		// Counted before login, so only heartbeats sent during this test raise the number; "1,501"
		// is the same login the detail Intent carries.
		int heartbeats = TcpCenter.heartbeats("1,501");
		CompanyMonitorActivity monitor = monitorAsAdmin();
		waitUntil("a heartbeat", () -> TcpCenter.heartbeats("1,501") > heartbeats);
		AMap map = map(monitor, R.id.activity_monitor_mapview);
		// Only the current vehicle has a marker.
		assertEquals(1, map.getMapScreenMarkers().size());
		// the vehicle's and the user's positions go to this app only
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertEquals(sent.getAction(), monitor.getPackageName(), sent.getPackage());
		}
		waitUntil("the address", () -> infoText(monitor).contains("地址：广东省深圳市"));
		String info = infoText(monitor);
		assertTrue(info, info.contains("\n速度：42\n") && info.contains("\n电量：85%\n") && info.contains("\n行驶："));
		assertEquals("GPS", text(monitor, R.id.layout_marker_textview_location));
		Marker first = map.getMapScreenMarkers().get(0);
		// 10 s is the realtime interval. The next data replaces the marker, so the check compares
		// object identity.
		idleFor(10000);
		waitUntil("the next realtime data", () -> map.getMapScreenMarkers().get(0) != first);
	}

	/** Fleet load: no vehicles: dialog (VehGroup) and toast (Vehicle); 确定 goes to LoginActivity. */
	@Test
	public void anAccountWithoutVehicles() {
		CompanyMonitorActivity monitor = follow(enterpriseLogin("nocar", "000000", false), CompanyMonitorActivity.class);
		waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该账号没有车辆", shadowOf(dialog).getMessage().toString());
		waitForToast("该账号没有车辆");
		// With no vehicles, search answers with the same toast.
		click(monitor, R.id.activity_monitor_imageview_search);
		assertEquals("该账号没有车辆", lastToast());
		// 确定 sits on the negative button.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(LOGIN, nextScreen(monitor));
	}

	/** Live data: a dropped realtime link is made again after 10 s, or after 30 s when offline. */
	@Test
	public void theRealtimeLinkIsMadeAgain() throws IOException {
		Intent intent = enterpriseLogin("admin", "123456", false);
		// Saved here so the real center can be put back once the drop has been tested.
		String center = TrackingApiConfig.TRACKING_COMMON_CENTER;
		try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			dropping.setSoTimeout(20);
			TrackingApiConfig.TRACKING_COMMON_CENTER = "127.0.0.1:" + dropping.getLocalPort();
			// Followed after the swap, so the monitor's link goes to the dropping socket.
			CompanyMonitorActivity monitor = follow(intent, CompanyMonitorActivity.class);
			waitUntil("a link to the center", () -> dropLink(dropping));
			connectivity().setActiveNetworkInfo(null);
			waitForToast("网络不可用,请检查...");
			connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// The link dropped while offline, so the 10 s retry does not apply and nothing arrives
			// in the first 10 s.
			idleFor(10000);
			assertFalse(dropLink(dropping));
			// 10 + 20 = 30 s, the offline retry delay.
			idleFor(20000);
			waitUntil("the link again", () -> dropLink(dropping));
			// Restored before the next link, so realtime data flows again.
			TrackingApiConfig.TRACKING_COMMON_CENTER = center;
			waitUntil("the vehicle on the map", () -> {
				// Each poll moves the clock 1 s so the reconnect and realtime timers can fire.
				idleFor(1000);
				return infoText(monitor).startsWith("车牌：粤B10001");
			});
		}
	}

	/** The center takes a link and drops it; false if nobody came. */
	private static ShadowConnectivityManager connectivity() {
		return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/** DataService: 控制中心 cuts and restores oil and power over the realtime link (TCP type 4). */
	@Test
	public void oilAndPowerCommands() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		// One step right moves from the first vehicle to the second, 粤B10002, which is vehicle
		// 20102 in LegacyData.
		click(monitor, R.id.activity_monitor_imageview_right);
		assertTrue(infoText(monitor).startsWith("车牌：粤B10002"));
		click(monitor, R.id.activity_monitor_linear_control);
		ControlActivity control = next(monitor, ControlActivity.class);
		for (boolean cut : new boolean[] { true, false }) {
			tap(control, cut ? R.id.activity_control_linear_break_off : R.id.activity_control_linear_break_recovery);
			((EditText) popup().findViewById(R.id.dialog_common_edit_pwd)).setText("123456");
			clickInPopup(R.id.dialog_common_edit_certain_tv);
			waitForToast(cut ? "断油电指令下发成功" : "恢复油电指令下发成功");
			// oilCutTime exists after the cut and is gone after the restore; the restore runs
			// second so that its removal is what gets checked.
			assertEquals(cut, LegacyData.get().vehicle("20102").has("oilCutTime"));
		}
	}

	/** Browse, search and step: the group tree, the status tabs, the arrows, a typed device number. */
	@Test
	public void browseSearchAndStep() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		click(monitor, R.id.activity_monitor_imageview_search);
		View window = popup();
		// Page 0 is the all-vehicles tree. Its first level holds only the company.
		ListView all = page(window, 0).findViewById(R.id.fragment_group_listview);
		assertEquals(List.of("深圳速达物流"), rows(all, R.id.layout_vehicle_textview_plate));
		clickRow(all, R.id.layout_vehicle_textview_plate, "深圳速达物流");
		// Tapping a group replaces the list with that group's children.
		assertEquals(List.of("南山车队", "福田车队", "备用车组"), rows(all, R.id.layout_vehicle_textview_plate));
		clickRow(all, R.id.layout_vehicle_textview_plate, "南山车队");
		clickRow(all, R.id.layout_vehicle_textview_plate, "粤B10002");
		assertTrue(infoText(monitor).startsWith("车牌：粤B10002"));

		click(monitor, R.id.activity_monitor_imageview_search);
		click(window, R.id.window_vehicle_textview_tab_online);
		assertEquals("在线车辆:4辆", text(page(window, 1), R.id.vehiclenum));
		click(window, R.id.window_vehicle_textview_tab_alarm);
		// Page 3 is the alarm tab. Opening it moves the map to the first alarmed vehicle, 粤B10003.
		assertEquals(List.of("超速报警  区域报警"),
				rows(page(window, 3).findViewById(R.id.fragment_group_listview), R.id.layout_vehicle_textview_state));
		assertTrue(infoText(monitor).contains("车牌：粤B10003") && infoText(monitor).contains("报警：超速报警 区域报警"));
		click(window, R.id.window_vehicle_textview_tab_offline);
		// The offline tab selects its first vehicle, 粤B10004.
		assertTrue(infoText(monitor).startsWith("车牌：粤B10004"));
		click(monitor, R.id.activity_monitor_imageview_right);
		// 粤B10006 has no position, so stepping onto it shows only the toast. The offline order is
		// 10004 → 10006 → 10009 → back to 10004.
		assertEquals("粤B10006\n无位置信息", lastToast());
		click(monitor, R.id.activity_monitor_imageview_right);
		assertTrue(infoText(monitor).startsWith("车牌：粤B10009"));
		click(monitor, R.id.activity_monitor_imageview_right);
		assertTrue(infoText(monitor).startsWith("车牌：粤B10004"));

		((EditText) monitor.findViewById(R.id.activity_monitor_edittext_search)).setText("860000010005");
		idle();
		clickRow(popup().findViewById(R.id.window_select_listview_select), R.id.layout_vehicle_textview_plate,
				"粤B10005");
		assertTrue(infoText(monitor).startsWith("车牌：粤B10005"));
		// Steps away so that the second selection has to move the map back.
		click(monitor, R.id.activity_monitor_imageview_right);
		((EditText) monitor.findViewById(R.id.activity_monitor_edittext_search)).setText("860000010005");
		idle();
		ListView select = popup().findViewById(R.id.window_select_listview_select);
		// This goes through the list's item click rather than the row's own click, so both routes
		// have to select the vehicle.
		select.performItemClick(null, 0, 0); // a keyboard's or accessibility service's click on the row
		idle();
		assertTrue(infoText(monitor).startsWith("车牌：粤B10005"));
	}

	/** Browse: root groups whose ids overlap as text are all listed. */
	@Test
	public void rootGroupsWithOverlappingIds() throws JSONException {
		LegacyData data = LegacyData.get();
		data.user("admin").getJSONArray("groups").put(14); // 东莞车队, a top group
		data.groupsOf(data.user("admin")).get(0).put("FVehGroupID", 10); // 深圳速达物流 under a group it does not see
		CompanyMonitorActivity monitor = monitorAsAdmin();
		click(monitor, R.id.activity_monitor_imageview_search);
		// Both roots appear, the company first.
		assertEquals(List.of("深圳速达物流", "东莞车队"),
				rows(page(popup(), 0).findViewById(R.id.fragment_group_listview), R.id.layout_vehicle_textview_plate));
	}

	/** A tab page of the search popup. */
	private static View page(View window, int index) {
		ViewPager pager = window.findViewById(R.id.window_vehicle_viewpager);
		// getItem returns the tab's fragment; its view exists once the pager has made that page.
		return ((FragmentAdapter) pager.getAdapter()).getItem(index).getView();
	}

	/** Search, street view, low-power list, alarm records, video and location: the buttons before the data has come; an empty tab. */
	@Test
	public void buttonsBeforeTheDataAndEmptyTabs() {
		// The buttons are tapped before the first reply arrives.
		CompanyMonitorActivity monitor = follow(enterpriseLogin("dgadmin", "654321", false),
				CompanyMonitorActivity.class);
		for (int button : new int[] { R.id.activity_monitor_imageview_search, R.id.activity_monitor_img_street,
				R.id.activity_monitor_linear_lowpower, R.id.activity_monitor_linear_alarmrecord,
				R.id.activity_monitor_linear_video, R.id.activity_monitor_imageview_location }) {
			// performClick without idle, so no data can arrive between the taps.
			monitor.findViewById(button).performClick();
			assertEquals("正在获取数据,请稍后", lastToast());
		}
		// The arrows use their own wait message.
		monitor.findViewById(R.id.activity_monitor_imageview_right).performClick();
		assertEquals("正在请求数据,请稍后", lastToast());
		waitUntil("the vehicle on the map", () -> infoText(monitor).startsWith("车牌：粤S20001"));
		click(monitor, R.id.activity_monitor_imageview_search);
		click(popup(), R.id.window_vehicle_textview_tab_offline);
		assertEquals("没有离线车辆", lastToast());
		// Page 2 is the offline tab; this account has no offline vehicles.
		assertEquals("离线车辆:0辆", text(page(popup(), 2), R.id.vehiclenum));
		click(monitor, R.id.activity_monitor_imageview_left);
		assertEquals("没有离线车辆", lastToast());
	}

	/** Map tools: map type, traffic, person/vehicle, navigation overview, street view. */
	@Test
	public void mapTools() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		AMap map = map(monitor, R.id.activity_monitor_mapview);
		click(monitor, R.id.activity_monitor_imageview_maptype);
		assertEquals("正在切换为卫星地图", lastToast());
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		click(monitor, R.id.activity_monitor_imageview_traffic);
		assertEquals("正在打开路况", lastToast());
		assertTrue(map.isTrafficEnabled());
		click(monitor, R.id.layout_marker_textview_lead);
		// No user position is known yet.
		assertEquals("未获取到当前位置信息", lastToast());
		click(monitor, R.id.activity_monitor_imageview_location);
		assertEquals("正在获取您的位置", lastToast());

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(22.5431);
		location.setLongitude(114.0579);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Gives the simulated fix 2 s to reach the app.
		idleFor(2000);
		click(monitor, R.id.activity_monitor_imageview_location);
		assertEquals("正在切换人的位置", lastToast());
		// 22.5431 lies within 0.01 of 22.54, so the marker shown is the user's.
		assertEquals(22.54, map.getMapScreenMarkers().get(0).getPosition().latitude, 0.01);
		// The second tap switches back to the vehicle before navigation opens.
		click(monitor, R.id.activity_monitor_imageview_location);
		click(monitor, R.id.layout_marker_textview_lead);
		NaviOverviewActivity navi = next(monitor, NaviOverviewActivity.class);
		assertTrue(text(navi, R.id.activity_navi_overview_distance_tv).matches("人车相距约[0-9.]+(米|公里)"));
		waitUntil("the address", () -> text(navi, R.id.activity_navi_overview_address_tv).startsWith("地址：广东省"));

		click(monitor, R.id.activity_monitor_img_street);
		StreetActivity street = next(monitor, StreetActivity.class);
		assertEquals("车牌:粤B10001", text(street, R.id.activity_street_vehicle_plate));
		waitUntil("the address", () -> text(street, R.id.activity_street_vehicle_address).startsWith("地址:广东省"));
		// Five steps from 粤B10001 land on 粤B10006, the vehicle without a position.
		for (int i = 0; i < 5; i++) {
			click(monitor, R.id.activity_monitor_imageview_right);
		}
		assertEquals("粤B10006\n无位置信息", lastToast());
		click(monitor, R.id.activity_monitor_img_street);
		// Street view is refused for a vehicle with no position.
		assertEquals("没有位置信息", lastToast());
	}

	/** The low-power list: A5/Acar vehicles (not A5E) at 30% or less. */
	@Test
	public void lowPowerList() {
		// Only 粤B10002 is at or under 30%.
		assertEquals(List.of("粤B10002"), rows(lowPower().findViewById(R.id.activity_lowpower_listview),
				R.id.list_lowpower_item_tvplate));
	}

	@Test
	public void noLowPowerVehicle() throws JSONException {
		// At 80% the only low vehicle rises above the 30% line.
		LegacyData.get().vehicle("20102").put("battery", 80);
		assertEquals("没有低电量的车辆！", text(lowPower(), R.id.activity_lowpower_tvprompt));
	}

	private static LowpowerActivity lowPower() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		click(monitor, R.id.activity_monitor_linear_lowpower);
		return next(monitor, LowpowerActivity.class);
	}

	/** Exit or switch account: 切换账号 opens LoginActivity and clears the tracks; 确定 quits and stops the services. */
	@Test
	public void switchAccountOrQuit() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		// A non-empty track list, so the clearing is visible.
		PathActivity.listNotes = new ArrayList<>(List.of(new HashMap<String, String>()));
		click(monitor, R.id.activity_monitor_imageview_setting);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出程序吗?", shadowOf(dialog).getMessage().toString());
		// 切换账号 is the positive button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LOGIN, nextScreen(monitor));
		assertTrue(monitor.isFinishing() && PathActivity.listNotes.isEmpty());

		CompanyMonitorActivity again = launch(CompanyMonitorActivity.class, fromLogin());
		// The back key opens the quit dialog; 确定 is its negative button.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(again.isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		// Stopped services are read in order: DataService before VehicleService.
		assertEquals(DataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(VehicleService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** Vehicle detail: the info window's detail button: DetailInfoActivity filled over TCP (type 3). */
	@Test
	public void vehicleDetail() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		click(monitor, R.id.layout_marker_textview_detail);
		Intent intent = waitForStart(monitor);
		assertEquals("1,501", intent.getStringExtra("loginTcp"));
		DetailInfoActivity detail = follow(intent, DetailInfoActivity.class);
		assertEquals("粤B10001", text(detail, R.id.detail_plate));
		waitUntil("the detail", () -> text(detail, R.id.detail_vehicle_number).equals("20101"));
		assertEquals("张伟", text(detail, R.id.detail_vehicle_name));
		assertEquals("42km/h", text(detail, R.id.detail_location_speed));
		assertEquals("正常", text(detail, R.id.detail_state_vehicleoil));
		assertEquals("--", text(detail, R.id.detail_alarm_info));
	}

	/** Vehicle detail: "--" for empty values; the retry prompt when the center cannot be reached. */
	@Test
	public void vehicleDetailEmptyValuesAndRetry() {
		// 20106 has never been online.
		DetailInfoActivity never = launch(DetailInfoActivity.class, detailOf("20106"));
		waitUntil("the detail", () -> text(never, R.id.detail_vehicle_number).equals("20106"));
		assertEquals("--", text(never, R.id.detail_location_mileage));
		assertEquals("从未上线", text(never, R.id.detail_location_drivingstate));
		String center = TrackingApiConfig.TRACKING_COMMON_CENTER;
		// Nothing listens on loopback port 1, so the detail request fails and the prompt appears.
		TrackingApiConfig.TRACKING_COMMON_CENTER = "127.0.0.1:1";
		DetailInfoActivity detail = launch(DetailInfoActivity.class, detailOf("20103"));
		waitUntil("the prompt", () -> ShadowDialog.getLatestDialog() != null);
		// Restored before the retry tap, so the retry reaches the real center.
		TrackingApiConfig.TRACKING_COMMON_CENTER = center;
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.prompt_request);
		// trim because the alarm text may carry spaces at either end.
		waitUntil("the detail", () -> text(detail, R.id.detail_alarm_info).trim().equals("超速报警 区域报警"));
	}

	private static Intent detailOf(String vehicleId) {
		return new Intent(RuntimeEnvironment.getApplication(), DetailInfoActivity.class).putExtra("loginTcp", "1,501")
				.putExtra("vehicleid", vehicleId);
	}

	/** Video from the monitor: the video tile hands the current vehicle to VideosActivity. */
	@Test
	public void videoOfTheCurrentVehicle() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		click(monitor, R.id.activity_monitor_linear_video);
		Intent intent = waitForStart(monitor);
		// SIM, device type and camera count of 粤B10001, the vehicle shown on the map.
		assertEquals("860000010001", intent.getStringExtra("SIM"));
		assertEquals("A5C", intent.getStringExtra("DevType"));
		assertEquals("0", intent.getStringExtra("CameraNum"));
		assertEquals("粤B10001", text(follow(intent, VideosActivity.class), R.id.activity_base_title1_tv));
	}

	/** The Intent CompanyFragment opens the monitor with. */
	private static Intent fromLogin() {
		return new Intent(RuntimeEnvironment.getApplication(), CompanyMonitorActivity.class)
				.putExtra("isNoticeClick", false).putExtra("plate", "");
	}
}
