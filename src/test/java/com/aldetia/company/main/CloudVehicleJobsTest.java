package com.aldetia.company.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldetia.company.main.monitor.CloudA5SettingActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;
import com.aldetia.company.service.EmuVehCloudService;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.galravio.AppTestCase;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.util.CommonUtil;
import com.galravio.widget.PickerView;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The enterprise vehicle screens, opened from the monitor (CloudMonitorActivity) after an enterprise login,
 * as a user does: a vehicle picked through the search box, then the info window's buttons, the icons, the data-report
 * popup or the control-centre popup. Where a test opens a screen directly, it uses the Intent the monitor builds.
 */
public class CloudVehicleJobsTest extends AppTestCase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static void type(View view, String text) {
		((EditText) view).setText(text);
	}

	/**
	 * Formatted with the device's clock and default locale. Expected row times assume the server
	 * reports days the same way.
	 */
	private static String day(int daysFromToday) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, daysFromToday);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
	}

	/** Logs in on the cloud login page and returns the Intent of the monitor it starts. */
	private static Intent login(String user, String password) {
		shadowOf(app()).grantPermissions("android.permission.READ_PHONE_STATE");
		// The permission is granted and a fixed device id set before the login page opens, so a
		// login that reads the phone state finds both.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866123456789012");
		CloudLoginActivity login = open(CloudLoginActivity.class, new Intent(app(), CloudLoginActivity.class));
		idle();
		type(login.findViewById(R.id.cloudlogin_company_acount_et), user);
		type(login.findViewById(R.id.cloudlogin_company_password_et), password);
		tap(login.findViewById(R.id.cloudlogin_company_rl));
		return waitForStart(login);
	}

	/** Logs in as this enterprise user and opens the monitor with its fleet service bound. */
	private static CloudMonitorActivity monitor(String user, String password) {
		Intent next = login(user, password);
		// Must come before open, because the monitor is created, and may bind its fleet service,
		// inside open.
		bindable(EmuVehCloudService.class);
		CloudMonitorActivity monitor = open(CloudMonitorActivity.class, next);
		// arrayEmu is static and filled asynchronously. The count label is waited for too, so both
		// the tree and the counts are ready before any vehicle is chosen.
		waitUntil("the group tree and counts", () -> CloudMonitorActivity.arrayEmu != null
				&& text(monitor, R.id.activity_cloudmonitor_tvwholenum).startsWith("全部:"));
		return monitor;
	}

	/** The view with this id in the latest popup window, once it is shown. */
	private static <T extends View> T popupView(int id) {
		waitUntil("a popup with view " + id, () -> {
			PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
			return popup != null && popup.isShowing() && popup.getContentView().findViewById(id) != null;
		});
		// Reads the latest popup again after the wait; the condition above already proved it is
		// shown and holds the id.
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static View row(ListView list, int position) {
		// Passing null as convertView makes the adapter inflate a new row every call. Taps on it
		// reach whatever listeners the adapter attaches, even though the row is never laid out in
		// the list.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the row whose text view shows this plate. */
	private static void pick(ListView list, int plateId, String plate) {
		// Waits only until some row exists, then scans every row once. A missing plate fails at
		// once instead of waiting for more rows.
		waitUntil("a row " + plate, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (text(row.findViewById(plateId)).equals(plate)) {
				tap(row);
				return;
			}
		}
		throw new AssertionError("no row " + plate);
	}

	/** Picks a vehicle as a user does: its plate in the search box, then its row in the result popup (SearchVehicle, QueryVehicleInfo). */
	private static void choose(CloudMonitorActivity monitor, String plate) {
		type(monitor.findViewById(R.id.activity_cloudmonitor_edittext_search), plate);
		pick(popupView(R.id.window_select_listview_select), R.id.layout_cloud_search_plate, plate);
		// The info window label uses a full-width colon after 车牌. The wait ends only once it names
		// the picked plate.
		waitUntil("the info window of " + plate, () -> monitor.findViewById(R.id.layout_marker_textview_info) != null
				&& text(monitor, R.id.layout_marker_textview_info).startsWith("车牌：" + plate));
	}

	/** Taps an entry of the control-centre popup. */
	private static void control(CloudMonitorActivity monitor, int id) {
		tap(monitor.findViewById(R.id.activity_cloudmonitor_linear_control));
		tap(popupView(id));
	}

	private static AMap map(Activity activity, int mapId) {
		return ((MapView) activity.findViewById(mapId)).getMap();
	}

	/** An address on a closed port: every call to it ends in a transport error. */
	private static String closedPort() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed on return, so nothing
		// listens there and connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	/** The Intent the monitor's path button builds for 粤B10004 (A5E-3). */
	private static Intent pathIntent() {
		return new Intent(app(), CloudPathActivity.class).putExtra("vehId", "10204").putExtra("plate", "粤B10004")
				.putExtra("vehtype", "A5E-3").putExtra("isCompany", true);
	}

	private static void waitForTrack(CloudPathActivity path) {
		// The toast is raised when the query is sent, so it is read before waiting. The loading
		// image turning GONE marks the reply, whether it succeeded or failed.
		assertEquals("正在获取数据", lastToast());
		waitUntil("the track reply", () -> path.findViewById(R.id.activity_cloudpath_imageview_loading).getVisibility() == View.GONE);
	}

	/** Runs the 自定义 query with the popup's range and waits for the reply. */
	private static void customQuery(CloudPathActivity path) {
		tap(path.findViewById(R.id.activity_cloudpath_customday));
		tap(popupView(R.id.window_date_textview_sure));
		waitForTrack(path);
	}

	/** Sets the date of the custom range's start box through its DatePickerDialog. */
	private static void pickStartDate(String date) {
		tap(popupView(R.id.window_date_textview_startdate));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String[] parts = date.split("-");
		// DatePickerDialog months are zero-based, so a "-03-" part becomes month index 2.
		dialog.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** The info window's path button opens the track query; 自定义 (getVehTrackMongo) lists one trip row, a row plays or is deleted, 今天 queries again. */
	@Test
	public void trackQueryFromInfoWindow() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10004");
		tap(monitor.findViewById(R.id.layout_marker_textview_path));
		Intent intent = waitForStart(monitor);
		assertEquals("10204", intent.getStringExtra("vehId"));
		assertEquals("A5E-3", intent.getStringExtra("vehtype"));
		assertTrue(intent.getBooleanExtra("isCompany", false));
		CloudPathActivity path = open(CloudPathActivity.class, intent);
		assertEquals("今天", text(path, R.id.activity_cloudpath_today));
		assertEquals(View.VISIBLE, path.findViewById(R.id.activity_cloudpath_layout_search).getVisibility());
		customQuery(path);
		ListView list = path.findViewById(R.id.activity_cloudpath_listview_notes);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("车牌:粤B10004", text(row.findViewById(R.id.layout_path_textview_plate)));
		// The default custom range asserted here runs from three days back at 00:00 to yesterday
		// at 23:59.
		assertEquals("起始时间:" + day(-3) + " 00:00", text(row.findViewById(R.id.layout_path_textview_from)));
		assertEquals("结束时间:" + day(-1) + " 23:59", text(row.findViewById(R.id.layout_path_textview_to)));
		String mile = text(row.findViewById(R.id.layout_path_textview_mile));
		assertTrue(mile, Double.parseDouble(mile.replace("行驶里程:", "").replace("公里", "")) > 0);

		tap(row.findViewById(R.id.layout_path_imageview_play));
		Intent play = waitForStart(path);
		assertEquals(CloudPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("index", -1));
		assertEquals("A5E-3", play.getStringExtra("vehtype"));
		tap(row(list, 0).findViewById(R.id.layout_path_imageview_delete));
		assertEquals(0, list.getAdapter().getCount());

		tap(path.findViewById(R.id.activity_cloudpath_today));
		waitForTrack(path);
		// Whether today already has a trip depends on the clock when the test runs. Either the
		// empty prompt shows and no row exists, or exactly one row starts at today 00:00.
		boolean empty = path.findViewById(R.id.activity_cloudpath_tvprompt).getVisibility() == View.VISIBLE;
		assertEquals(empty ? 0 : 1, CloudPathActivity.listNotes.size());
		if (!empty) {
			assertEquals(day(0) + " 00:00", CloudPathActivity.listNotes.get(0).get("from"));
		}
	}

	/** Track query: the custom range's checks, the plate box (SearchVehicle) choosing another vehicle (a plate typed but not picked does not relabel its rows), back keeping the rows for an enterprise login only. */
	@Test
	public void trackQueryChecksAndPlateSearch() {
		login("admin", "123456");
		CloudPathActivity path = open(CloudPathActivity.class, pathIntent());
		tap(path.findViewById(R.id.activity_cloudpath_customday));
		// The range is checked as each date is picked and again on 确定. A start of today is not
		// before the default end of yesterday. A start six days back spans more than 3 days.
		pickStartDate(day(0));
		assertEquals("开始时间不能大于或等于结束时间", lastToast());
		pickStartDate(day(-6));
		assertEquals("时间跨度不能超过3天", lastToast());
		// Cleared so the assertion below sees the toast raised by 确定, not the one left by the date
		// pick.
		ShadowToast.reset();
		tap(popupView(R.id.window_date_textview_sure));
		assertEquals("时间跨度不能超过3天", lastToast());
		// Restores the −3 start before cancelling. The later customQuery calls rely on the popup
		// keeping this range, which gives one row.
		pickStartDate(day(-3));
		tap(popupView(R.id.window_date_textview_cancel));

		tap(path.findViewById(R.id.activity_pathcloud_etsearch));
		type(path.findViewById(R.id.activity_pathcloud_etsearch), "粤B1000");
		pick(popupView(R.id.fragment_argroupcloud_listview), R.id.layout_cloud_search_plate, "粤B10005");
		assertEquals("粤B10005", text(path, R.id.activity_pathcloud_etsearch));
		customQuery(path);
		assertEquals(1, CloudPathActivity.listNotes.size());
		assertEquals("粤B10005", CloudPathActivity.listNotes.get(0).get("plate"));
		tap(path.findViewById(R.id.activity_pathcloud_etsearch));
		// Typed but never picked from the popup. The query must still run for the last picked
		// vehicle, so the row keeps 粤B10005.
		type(path.findViewById(R.id.activity_pathcloud_etsearch), "粤B10001");
		popupView(R.id.fragment_argroupcloud_listview);
		customQuery(path);
		assertEquals("粤B10005", CloudPathActivity.listNotes.get(0).get("plate"));

		// An enterprise back finishes the screen but keeps the static rows. A personal login
		// (preference and extra both false) hides the plate box and clears the rows on back.
		path.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(path.isFinishing());
		assertEquals(1, CloudPathActivity.listNotes.size());
		CommonUtil.setPreferences("lastLoginTypeIsCompany", false);
		CloudPathActivity personal = open(CloudPathActivity.class, pathIntent().putExtra("isCompany", false));
		assertEquals(View.GONE, personal.findViewById(R.id.activity_cloudpath_layout_search).getVisibility());
		tap(personal.findViewById(R.id.activity_cloudpath_textview_back));
		assertTrue(CloudPathActivity.listNotes.isEmpty());
	}

	/** Queries the default custom range for this path Intent and opens the playback of the row. */
	private static CloudPlayActivity playback(Intent pathIntent) {
		login("admin", "123456");
		CloudPathActivity path = open(CloudPathActivity.class, pathIntent);
		customQuery(path);
		tap(row((ListView) path.findViewById(R.id.activity_cloudpath_listview_notes), 0)
				.findViewById(R.id.layout_path_imageview_play));
		CloudPlayActivity play = open(CloudPlayActivity.class, waitForStart(path));
		// "时间:--" is the info text after the track is drawn and before play is pressed. Tests that
		// tap play rely on starting from that state.
		waitUntil("the track drawn", () -> "时间:--".equals(text(play, R.id.activity_play_textview_info_time)));
		return play;
	}

	/** Playback of a trip: start/end and parking markers and the line, play, faster/slower, pause, map type, a marker's address. */
	@Test
	public void trackPlayback() throws JSONException {
		CloudPlayActivity play = playback(pathIntent());
		AMap map = map(play, R.id.activity_play_mapview);
		// Counts the occurrences of "x":2 in the trip's raw path JSON: a string holding two of
		// them splits into 3 parts, giving 2. The path ends in "]", so split's dropping of
		// trailing empty parts cannot hide a match.
		int parked = CloudPathActivity.listNotes.get(0).get("path").split("\"x\":2").length - 1;
		assertTrue(parked > 0);
		// One marker for the start, one for the end, plus one per parked point.
		assertEquals(2 + parked, map.getMapScreenMarkers().size());
		assertEquals(1, map.getPolylines().size());
		assertEquals("粤B10004", text(play, R.id.activity_play_textview_title));

		tap(play.findViewById(R.id.activity_play_imageview_play));
		JSONObject first = new JSONArray(CloudPathActivity.listNotes.get(0).get("path")).getJSONObject(0);
		assertEquals("时间:" + first.getString("t"), text(play, R.id.activity_play_textview_info_time));
		assertEquals("速度:0km/h", text(play, R.id.activity_play_textview_info_velocity));
		assertEquals("里程:" + first.getString("g") + "km", text(play, R.id.activity_play_textview_info_mile));
		assertEquals("状态:已定位\tACC开\t行驶", text(play, R.id.activity_play_textview_info_state));
		// Playback starts at 2×. Five taps each way check that the multiple stops at 16 going up
		// and at 1 going down.
		assertEquals("播放倍数:2倍", text(play, R.id.activity_play_textview_seekbar_multiple));
		for (int i = 0; i < 5; i++) {
			tap(play.findViewById(R.id.activity_play_imageview_fast));
		}
		assertEquals("播放倍数:16倍", text(play, R.id.activity_play_textview_seekbar_multiple));
		for (int i = 0; i < 5; i++) {
			tap(play.findViewById(R.id.activity_play_imageview_slow));
		}
		assertEquals("播放倍数:1倍", text(play, R.id.activity_play_textview_seekbar_multiple));
		// The second tap on play pauses. Five virtual seconds later the progress text must be
		// unchanged.
		tap(play.findViewById(R.id.activity_play_imageview_play));
		String progress = text(play, R.id.activity_play_textview_seekbar_progress);
		idleFor(5000);
		assertEquals(progress, text(play, R.id.activity_play_textview_seekbar_progress));

		tap(play.findViewById(R.id.activity_play_imageview_maptype));
		assertEquals("正在切换为卫星地图", lastToast());
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		tap(play.findViewById(R.id.activity_play_imageview_maptype));
		assertEquals("正在切换为普通地图", lastToast());

		Marker start = map.getMapScreenMarkers().get(0);
		map.performMarkerClick(start);
		// The address is fetched after the click. The snippet holds a placeholder first and is
		// then filled in place.
		assertTrue(start.getSnippet().contains("地址:正在获取..."));
		waitUntil("the start's address", () -> start.getSnippet().contains("地址:广东省深圳市"));
		assertTrue(start.getTitle().startsWith("状态:已定位"));
	}

	/** Playback: an A5 terminal's trip shows its points as markers, without a line. */
	@Test
	public void trackPlaybackOfA5ShowsPoints() {
		CloudPlayActivity play = playback(pathIntent().putExtra("vehId", "10201").putExtra("plate", "粤B10001")
				.putExtra("vehtype", "A5C"));
		AMap map = map(play, R.id.activity_play_mapview);
		// Counts "t": keys in the raw path, one per point. An A5 trip must draw exactly that many
		// markers.
		int points = CloudPathActivity.listNotes.get(0).get("path").split("\"t\":").length - 1;
		assertEquals(points, map.getMapScreenMarkers().size());
		assertTrue(map.getPolylines().isEmpty());
	}

	/** Historic alarms: data report → 历史报警 opens the alarms of the chosen vehicle; 自定义 (getAlarmInfo) lists them newest first, 昨天 queries again. */
	@Test
	public void historicAlarmsFromDataReport() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10004");
		tap(monitor.findViewById(R.id.activity_cloudmonitor_linear_lowpower));
		tap(popupView(R.id.datareport_alarm));
		Intent intent = waitForStart(monitor);
		assertEquals("粤B10004", intent.getStringExtra("vehicle"));
		assertEquals("10204", intent.getStringExtra("vehid"));
		CloudARActivity alarms = open(CloudARActivity.class, intent);
		assertEquals("粤B10004", text(alarms, R.id.activity_arcloud_etsearch));
		tap(alarms.findViewById(R.id.activity_arcloud_customday));
		tap(popupView(R.id.window_date_textview_sure));
		ListView list = alarms.findViewById(R.id.activity_arcloud_listview);
		waitUntil("alarm rows", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
		// "9" sorts after any time string that starts with a lower digit, so the first row passes.
		// After that, each time must be strictly earlier than the one above it, so two rows with
		// equal times fail the newest-first check.
		String previous = "9";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			assertEquals("粤B10004", text(row.findViewById(R.id.alarmdetail_item_tvplate)));
			assertEquals("福田车队", text(row.findViewById(R.id.alarmdetail_item_tvemu)));
			assertTrue(text(row.findViewById(R.id.alarmdetail_item_tvalarmtype)).matches("超速报警|低电压报警"));
			String time = text(row.findViewById(R.id.alarmdetail_item_tvtime));
			// A time on day −3 still counts as later than day(-3), because "yyyy-MM-dd HH…" sorts
			// after its own "yyyy-MM-dd" prefix.
			assertTrue(time, time.compareTo(day(-3)) > 0 && time.compareTo(previous) < 0);
			previous = time;
		}
		tap(alarms.findViewById(R.id.activity_arcloud_yestoday));
		waitUntil("the new reply", () -> alarms.findViewById(R.id.activity_arcloud_ivloading).getVisibility() == View.GONE);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertTrue(text(row(list, i).findViewById(R.id.alarmdetail_item_tvtime)).startsWith(day(-1)));
		}
		// The empty prompt shows exactly when yesterday has no alarm rows.
		assertEquals(list.getAdapter().getCount() == 0,
				alarms.findViewById(R.id.activity_arcloud_prompt).getVisibility() == View.VISIBLE);
	}

	/** Historic alarms: with no vehicle chosen the buttons (pinned ids) ask for one; the box (SearchVehicle) chooses one; no alarms gives the prompt. */
	@Test
	public void historicAlarmsNeedAVehicle() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		tap(monitor.findViewById(R.id.activity_cloudmonitor_linear_lowpower));
		tap(popupView(R.id.datareport_alarm));
		CloudARActivity alarms = open(CloudARActivity.class, waitForStart(monitor));
		for (int id : new int[] {R.id.activity_arcloud_today, R.id.activity_arcloud_yestoday, R.id.activity_arcloud_customday}) {
			ShadowToast.reset();
			tap(alarms.findViewById(id));
			assertEquals("请输入车辆资料后查询", lastToast());
		}
		tap(alarms.findViewById(R.id.activity_arcloud_etsearch));
		type(alarms.findViewById(R.id.activity_arcloud_etsearch), "粤B10002");
		pick(popupView(R.id.fragment_argroupcloud_listview), R.id.layout_cloud_search_plate, "粤B10002");
		tap(alarms.findViewById(R.id.activity_arcloud_customday));
		tap(popupView(R.id.window_date_textview_sure));
		waitUntil("the prompt", () -> "没有报警信息!".equals(text(alarms, R.id.activity_arcloud_prompt))
				&& alarms.findViewById(R.id.activity_arcloud_prompt).getVisibility() == View.VISIBLE);
	}

	/** Vehicle detail: the info window's detail button shows the vehicle, location and state fields (getVehDetail), "- -" for empty ones; a refused id toasts msg; a failing call stops the spinner and toasts. */
	@Test
	public void vehicleDetail() throws IOException {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10003");
		tap(monitor.findViewById(R.id.layout_marker_textview_detail));
		CloudDetailInfoActivity detail = open(CloudDetailInfoActivity.class, waitForStart(monitor));
		waitUntil("the detail", () -> "粤B10003".equals(text(detail, R.id.detail_vehicle_number)));
		assertEquals("粤B10003", text(detail, R.id.detail_plate));
		assertEquals("KM-01", text(detail, R.id.detail_vehicle_terminal));
		assertEquals("福田车队", text(detail, R.id.detail_vehicle_name));
		assertEquals("1010000003", text(detail, R.id.detail_termainl_number));
		assertEquals("8803", text(detail, R.id.detail_service_pwd));
		assertEquals("1440012345603", text(detail, R.id.detail_sim_number));
		assertEquals("38km/h", text(detail, R.id.detail_location_speed));
		// Empty fields from the reply show as "- -".
		assertEquals("- -", text(detail, R.id.detail_location_mileage));
		assertEquals("ACC开", text(detail, R.id.detail_state_acc));
		assertEquals("卫星定位", text(detail, R.id.detail_state_location));
		assertEquals("- -", text(detail, R.id.detail_state_location_ele));
		assertEquals("- -", text(detail, R.id.detail_alarm_info));

		// Logging in as the other account switches the session. Vehicle 10201 is then refused, and
		// the reply's msg is toasted.
		login("jiankong", "888888");
		open(CloudDetailInfoActivity.class, new Intent(app(), CloudDetailInfoActivity.class).putExtra("vehicleid", "10201")
				.putExtra("plate", "粤B10001"));
		waitForToast("车辆不存在");
		// The tracking address now points at a closed port, so the detail call fails with a
		// transport error.
		TrackingApiConfig.TRACKING_HTTP_URL = closedPort();
		CloudDetailInfoActivity failed = open(CloudDetailInfoActivity.class, new Intent(app(), CloudDetailInfoActivity.class)
				.putExtra("vehicleid", "10203").putExtra("plate", "粤B10003"));
		waitUntil("the spinner stopped", () -> failed.findViewById(R.id.activity_detail_img_loading).getVisibility() == View.GONE);
		assertEquals("网络连接超时，请重试！", lastToast());
	}

	/** Geofence: the fence icon needs a vehicle; the fence screen (GetVehicleCircle) sets a fence with the slider's radius (SetVehicleCircle), is locked, deletes it; the monitor's broadcast redraws the vehicle. */
	@Test
	public void geofence() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		tap(monitor.findViewById(R.id.activity_cloudmonitor_fence));
		assertTrue(lastToast().startsWith("请选择车辆"));
		choose(monitor, "粤B10004");
		tap(monitor.findViewById(R.id.activity_cloudmonitor_fence));
		Intent intent = waitForStart(monitor);
		CloudEnclosureActivity fence = open(CloudEnclosureActivity.class, intent);
		waitForToast("当前车辆暂未设置围栏");
		assertEquals("当前车辆暂未设置围栏", text(fence, R.id.activity_cloud_enclosure_tvsbnumber));
		SeekBar slider = fence.findViewById(R.id.activity_cloud_enclosure_progress_sb);
		slider.setProgress(6);
		assertEquals("围栏半径为:488m", text(fence, R.id.activity_cloud_enclosure_tvsbnumber));
		tap(fence.findViewById(R.id.activity_cloud_enclosure_set_tv));
		waitForToast("设置围栏成功");
		assertEquals("围栏半径:488m", text(fence, R.id.activity_cloud_enclosure_tvsbnumber));
		// Once a fence is set the slider is locked. Moving it toasts and snaps back to the stored
		// progress of 6.
		slider.setProgress(10);
		assertEquals("围栏已设置", lastToast());
		assertEquals(6, slider.getProgress());

		// A second screen for the same Intent reads the stored fence. Within ten seconds the
		// monitor's broadcast replaces the vehicle marker, and exactly one marker remains.
		CloudEnclosureActivity again = open(CloudEnclosureActivity.class, intent);
		waitUntil("the stored fence", () -> "围栏半径:488m".equals(text(again, R.id.activity_cloud_enclosure_tvsbnumber)));
		Marker vehicle = map(again, R.id.activity_cloud_enclosure_map).getMapScreenMarkers().get(0);
		idleFor(10000);
		assertFalse(map(again, R.id.activity_cloud_enclosure_map).getMapScreenMarkers().contains(vehicle));
		assertEquals(1, map(again, R.id.activity_cloud_enclosure_map).getMapScreenMarkers().size());

		tap(again.findViewById(R.id.activity_cloud_enclosure_delete_tv));
		waitForToast("删除围栏成功");
		tap(again.findViewById(R.id.activity_cloud_enclosure_query_tv));
		waitForToast("当前车辆暂未设置围栏");
		// Deleting when no fence exists is refused with a failure toast, not treated as success.
		tap(again.findViewById(R.id.activity_cloud_enclosure_delete_tv));
		waitForToast("删除围栏失败");
	}

	/** Geofence: a fence set on another screen after this one found none shows with its radius on the next query. */
	@Test
	public void geofenceSetElsewhereShowsOnQuery() {
		login("admin", "123456");
		Intent intent = new Intent(app(), CloudEnclosureActivity.class).putExtra("vehicleInfo",
				"{\"a\":10204,\"c\":\"粤B10004\",\"e\":13,\"i\":114.0271,\"j\":22.5385,\"m\":\"270\",\"p\":4}");
		CloudEnclosureActivity fence = open(CloudEnclosureActivity.class, intent);
		// Two screens on one vehicle. The fence set through the second reaches the first only when
		// the first queries again.
		CloudEnclosureActivity other = open(CloudEnclosureActivity.class, intent);
		for (CloudEnclosureActivity screen : new CloudEnclosureActivity[] {fence, other}) {
			waitUntil("no fence", () -> "当前车辆暂未设置围栏".equals(text(screen, R.id.activity_cloud_enclosure_tvsbnumber)));
		}
		((SeekBar) other.findViewById(R.id.activity_cloud_enclosure_progress_sb)).setProgress(6);
		tap(other.findViewById(R.id.activity_cloud_enclosure_set_tv));
		waitForToast("设置围栏成功");
		tap(fence.findViewById(R.id.activity_cloud_enclosure_query_tv));
		waitUntil("the fence", () -> "围栏半径:488m".equals(text(fence, R.id.activity_cloud_enclosure_tvsbnumber)));
		assertEquals(6, ((SeekBar) fence.findViewById(R.id.activity_cloud_enclosure_progress_sb)).getProgress());
	}

	/** Geofence: a failing fence query toasts "获取围栏信息失败". */
	@Test
	public void geofenceQueryError() throws IOException {
		login("admin", "123456");
		TrackingApiConfig.TRACKING_HTTP_URL = closedPort();
		open(CloudEnclosureActivity.class, new Intent(app(), CloudEnclosureActivity.class).putExtra("vehicleInfo",
				"{\"a\":10204,\"c\":\"粤B10004\",\"e\":13,\"i\":114.0271,\"j\":22.5385,\"m\":\"270\",\"p\":4}"));
		waitForToast("获取围栏信息失败");
	}

	/** Base-station positions, from the base-station icon: a vehicle without LBS data is refused; with data the screen marks its cells (MoreLBSShow) and last position (MoreLBS); a failing call toasts. */
	@Test
	public void baseStations() throws IOException {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10004");
		tap(monitor.findViewById(R.id.activity_cloudmonitor_base_station));
		assertEquals("该车没有基站位置数据", lastToast());
		choose(monitor, "粤B10001");
		tap(monitor.findViewById(R.id.activity_cloudmonitor_base_station));
		Intent intent = waitForStart(monitor);
		CloudBaseStationActivity stations = open(CloudBaseStationActivity.class, intent);
		AMap map = map(stations, R.id.activity_cloud_base_station_map);
		// Three cell markers plus the last-position marker.
		waitUntil("3 cells and the last position", () -> map.getMapScreenMarkers().size() == 4);
		assertEquals("粤B10001", text(stations, R.id.activity_base_title1_tv));

		// The base-station screen uses LBS_URL, not TRACKING_HTTP_URL, so that is the address
		// closed here.
		TrackingApiConfig.LBS_URL = closedPort();
		open(CloudBaseStationActivity.class, intent);
		waitForToast("加载基站数据出错");
	}

	/** Control centre checks: no vehicle chosen, and a terminal type without the function. */
	@Test
	public void controlCentreChecks() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		for (int id : new int[] {R.id.control_tva5return, R.id.control_tvkmreturn, R.id.control_a5m_return,
				R.id.control_acar_setting, R.id.control_tvbreak_off, R.id.control_tvrecovery, R.id.change_info}) {
			ShadowToast.reset();
			control(monitor, id);
			assertEquals("请选择车辆，如您已选请重新选择", lastToast());
		}
		// 粤B10001 is an A5C terminal, which has only the A5 return entry. 粤B10003 is KM-01, which
		// lacks it.
		choose(monitor, "粤B10001");
		for (int id : new int[] {R.id.control_tvkmreturn, R.id.control_a5m_return, R.id.control_acar_setting,
				R.id.control_tvbreak_off, R.id.control_tvrecovery}) {
			ShadowToast.reset();
			control(monitor, id);
			assertEquals("该终端类型不支持此功能", lastToast());
		}
		choose(monitor, "粤B10003");
		control(monitor, R.id.control_tva5return);
		assertEquals("该终端类型不支持此功能", lastToast());
	}

	/** Drags a PickerView by this many rows up (positive: later values). */
	private static void drag(PickerView picker, int rows) {
		// The finger moves rows × spacing pixels upward, with spacing taken as 2.8/8 of the
		// picker's height. For a 400 px picker that is 140 px a row, so rows = 3 moves from y 100
		// to y −320. A positive count moves up (y falls), which this helper calls later values.
		// All three events share one timestamp, so no fling speed is involved.
		float spacing = 2.8f * picker.getHeight() / 8f;
		long time = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 100, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, 100 - rows * spacing, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 100 - rows * spacing, 0));
	}

	/** A5 wake-up and return settings (A5PassBackInfoQuery): a clock time picked with the PickerView dialog is saved (backSet) and read back; the clock and weekday checks. */
	@Test
	public void a5Settings() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10001");
		control(monitor, R.id.control_tva5return);
		Intent intent = waitForStart(monitor);
		assertEquals("10201", intent.getStringExtra("vehid"));
		CloudA5SettingActivity settings = open(CloudA5SettingActivity.class, intent);
		waitUntil("the settings", () -> "08:30".equals(text(settings, R.id.activity_cloudmonitor_setting_first_click_tv)));
		assertEquals("12:00", text(settings, R.id.activity_cloudmonitor_setting_second_click_tv));
		assertEquals("08:30", text(settings, R.id.activity_cloudmonitor_setting_week_time_click_tv));
		assertTrue(((CheckBox) settings.findViewById(R.id.activity_cloudmonitor_setting_wednesday_cb)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.activity_cloudmonitor_setting_tuesday_cb)).isChecked());

		tap(settings.findViewById(R.id.activity_cloudmonitor_setting_third_click_tv));
		Dialog dialog = ShadowDialog.getLatestDialog();
		drag((PickerView) dialog.findViewById(R.id.activity_monitor_setting_select_hour_pv), 3);
		tap(dialog.findViewById(R.id.activity_monitor_setting_select_time_sure_tv));
		assertEquals("15:30", text(settings, R.id.activity_cloudmonitor_setting_third_click_tv));
		tap(settings.findViewById(R.id.activity_cloudmonitor_setting_clock_third_cb));
		tap(settings.findViewById(R.id.activity_cloudmonitor_setting_send_A5_setting_btn));
		waitForToast("A5回传设置下发成功");
		CloudA5SettingActivity again = open(CloudA5SettingActivity.class, intent);
		waitUntil("the saved clock", () -> "15:30".equals(text(again, R.id.activity_cloudmonitor_setting_third_click_tv)));
		assertTrue(((CheckBox) again.findViewById(R.id.activity_cloudmonitor_setting_clock_third_cb)).isChecked());

		// Unchecking all three clocks must block sending locally with no request made, hence
		// lastToast without a wait.
		for (int id : new int[] {R.id.activity_cloudmonitor_setting_clock_first_cb, R.id.activity_cloudmonitor_setting_clock_second_cb,
				R.id.activity_cloudmonitor_setting_clock_third_cb}) {
			tap(again.findViewById(id));
		}
		tap(again.findViewById(R.id.activity_cloudmonitor_setting_send_A5_setting_btn));
		assertEquals("请设置闹钟", lastToast());
		// The toggled weekdays are the three the read setting had checked, so afterwards none
		// remain and sending is refused.
		tap(again.findViewById(R.id.activity_cloudmonitor_setting_clock_first_cb));
		for (int id : new int[] {R.id.activity_cloudmonitor_setting_monday_cb, R.id.activity_cloudmonitor_setting_wednesday_cb,
				R.id.activity_cloudmonitor_setting_friday_cb}) {
			tap(again.findViewById(id));
		}
		tap(again.findViewById(R.id.activity_cloudmonitor_setting_send_A5_setting_btn));
		assertEquals("请选择星期", lastToast());
	}

	/** Return interval: the popup shows the one read (QueryIntervalTime); empty is refused, a bad value toasts msg, a good one is sent (CommandDown INTERVAL) and read back. */
	@Test
	public void returnInterval() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10003");
		control(monitor, R.id.control_tvkmreturn);
		assertEquals("请输入回传间隔(单位：s)", text(popupView(R.id.dialog_common_edit_content_tv)));
		EditText time = popupView(R.id.dialog_common_edit_time);
		waitUntil("the interval", () -> "30".equals(time.getText().toString()));
		// An empty interval is refused locally, at once. "0" passes that check and is refused by
		// the reply, hence waitForToast.
		type(time, "");
		tap(popupView(R.id.dialog_common_edit_certain_tv));
		assertEquals("请输入回传时间", lastToast());
		type(time, "0");
		tap(popupView(R.id.dialog_common_edit_certain_tv));
		waitForToast("回传间隔格式错误");
		type(time, "45");
		tap(popupView(R.id.dialog_common_edit_certain_tv));
		waitForToast("命令下发成功");
		control(monitor, R.id.control_tvkmreturn);
		EditText again = popupView(R.id.dialog_common_edit_time);
		waitUntil("the new interval", () -> "45".equals(again.getText().toString()));
	}

	/** A5M mode and interval: the popup shows mode and time (QueryA5MSetInfo); the time checks; a new mode and time are sent (CommandDown A5MSET) and read back. */
	@Test
	public void a5mModeAndInterval() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10006");
		control(monitor, R.id.control_a5m_return);
		EditText time = popupView(R.id.dialog_a5m_return_time_et);
		Spinner mode = popupView(R.id.dialog_a5m_type_sp);
		waitUntil("the setting", () -> "60".equals(time.getText().toString()));
		assertEquals("非运单模式", mode.getSelectedItem());
		// All three values are refused locally and at once. Only the empty one gets the "enter a
		// time" message.
		for (String value : new String[] {"", "0", "256"}) {
			type(time, value);
			tap(popupView(R.id.dialog_a5m_edit_certain_tv));
			assertEquals(value.isEmpty() ? "请输入回传时间" : "请输入合法时间", lastToast());
		}
		type(time, "120");
		mode.setSelection(1);
		tap(popupView(R.id.dialog_a5m_edit_certain_tv));
		waitForToast("命令下发成功");
		control(monitor, R.id.control_a5m_return);
		EditText again = popupView(R.id.dialog_a5m_return_time_et);
		waitUntil("the new setting", () -> "120".equals(again.getText().toString()));
		assertEquals("运单模式", ((Spinner) popupView(R.id.dialog_a5m_type_sp)).getSelectedItem());
	}

	/** ACAR alarm: the popup shows the setting read (QueryAcarSetInfo); with the alarm on count and interval are needed; a setting is sent (CommandDown ACARSET) and read back; a refused one fails. */
	@Test
	public void acarAlarm() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10002");
		control(monitor, R.id.control_acar_setting);
		EditText count = popupView(R.id.dialog_acar_times_et);
		EditText interval = popupView(R.id.dialog_acar_next_time_et);
		waitUntil("the setting", () -> "3".equals(count.getText().toString()) && "60".equals(interval.getText().toString()));
		type(count, "");
		tap(popupView(R.id.dialog_acar_edit_certain_tv));
		assertEquals("请输入报警次数", lastToast());
		// "x" passes the local count check. With the interval filled, the send then fails on the
		// reply, which is the refused case.
		type(count, "x");
		type(interval, "");
		tap(popupView(R.id.dialog_acar_edit_certain_tv));
		assertEquals("请输入间隔时间", lastToast());
		type(interval, "30");
		tap(popupView(R.id.dialog_acar_edit_certain_tv));
		waitForToast("下发指令失败");
		type(count, "5");
		tap(popupView(R.id.dialog_acar_edit_certain_tv));
		waitForToast("下发指令成功");
		control(monitor, R.id.control_acar_setting);
		EditText again = popupView(R.id.dialog_acar_times_et);
		waitUntil("the new setting", () -> "5".equals(again.getText().toString())
				&& "30".equals(text(popupView(R.id.dialog_acar_next_time_et))));
	}

	/** Enters a password in the oil/power popup of this control-centre entry and confirms. */
	private static void oilCommand(CloudMonitorActivity monitor, int entry, String password) {
		control(monitor, entry);
		type(popupView(R.id.dialog_common_edit_pwd), password);
		tap(popupView(R.id.dialog_common_edit_certain_tv));
	}

	/** Cut and restore oil and power: the local password check, then commandDown OFFOIL/ONOIL, whose msg is toasted; the cut shows in the vehicle's state. */
	@Test
	public void oilAndPowerCutRestore() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10002");
		oilCommand(monitor, R.id.control_tvbreak_off, "");
		assertEquals("请输入密码", lastToast());
		oilCommand(monitor, R.id.control_tvbreak_off, "000000");
		assertEquals("密码错误！", lastToast());
		oilCommand(monitor, R.id.control_tvbreak_off, "123456");
		waitForToast("断油电指令下发成功");
		// Choosing the vehicle again refreshes the info window, which then shows the cut state.
		choose(monitor, "粤B10002");
		waitUntil("the cut in the state", () -> text(monitor, R.id.layout_marker_textview_info).contains("已断油电"));
		oilCommand(monitor, R.id.control_tvrecovery, "123456");
		waitForToast("恢复油电指令下发成功");
		// 粤B10009 is offline, so the restore is refused by the reply.
		choose(monitor, "粤B10009");
		oilCommand(monitor, R.id.control_tvrecovery, "123456");
		waitForToast("车辆不在线，指令下发失败");
	}

	/** Edit vehicle info (GetVehicleInfo): the fixed fields, the install date picker, the plate checks, save (UpdateVehicleBaseInfo), the monitor's reload (LoadVehicles) and a later read. */
	@Test
	public void editVehicleInfo() {
		CloudMonitorActivity monitor = monitor("admin", "123456");
		choose(monitor, "粤B10004");
		control(monitor, R.id.change_info);
		Intent intent = waitForStart(monitor);
		assertEquals("10204", intent.getStringExtra("vehicleId"));
		assertTrue(intent.getBooleanExtra("loginTypeIsCompany", false));
		CloudChangeInfoActivity info = open(CloudChangeInfoActivity.class, intent);
		assertEquals("粤B10004", text(info, R.id.activity_base_title1_tv));
		assertEquals("保存", text(info, R.id.activity_base_right1_tv));
		waitUntil("the vehicle file", () -> "赵强".equals(text(info, R.id.activity_cloud_change_info_car_owner_et)));
		assertEquals("A5E-3", text(info, R.id.activity_cloud_change_info_device_type_tv));
		tap(info.findViewById(R.id.activity_cloud_change_info_device_type_tv));
		assertEquals("此项信息手机不支持修改", lastToast());
		tap(info.findViewById(R.id.activity_cloud_change_info_install_time_tv));
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepts the picker's default. Only the text format is checked, since the value depends
		// on the current time.
		tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(text(info, R.id.activity_cloud_change_info_install_time_tv).matches("\\d{4}年\\d{2}月\\d{2}日 \\d{2}:\\d{2}"));

		EditText plate = info.findViewById(R.id.activity_cloud_change_info_car_plate_et);
		// " " is empty once trimmed. "粤" is one character, below the two-character minimum.
		for (String value : new String[] {" ", "粤"}) {
			type(plate, value);
			tap(info.findViewById(R.id.activity_base_right1_tv));
			assertEquals(value.trim().isEmpty() ? "车牌号不能为空" : "车牌号长度不能少于俩位", lastToast());
		}
		type(plate, "粤B20004");
		type(info.findViewById(R.id.activity_cloud_change_info_car_owner_et), "钱七");
		tap(info.findViewById(R.id.activity_base_right1_tv));
		waitForToast("修改资料成功");
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(info.isFinishing());
		// The result is handed to the monitor by hand with the code the screen set on back. The
		// monitor's reload of the group depends on receiving it.
		shadowOf(monitor).receiveResult(intent, shadowOf(info).getResultCode(), null);
		waitUntil("the group reloaded", () -> CloudMonitorActivity.mapVehicle != null
				&& CloudMonitorActivity.mapVehicle.get("10204") != null
				&& "粤B20004".equals(CloudMonitorActivity.mapVehicle.get("10204").optString("c")));
		CloudChangeInfoActivity again = open(CloudChangeInfoActivity.class, intent);
		waitUntil("the saved file", () -> "钱七".equals(text(again, R.id.activity_cloud_change_info_car_owner_et)));
		assertEquals("粤B20004", text(again, R.id.activity_cloud_change_info_car_plate_et));
	}

	/** Edit vehicle info: a monitor-only account (accountType 1) may not save. */
	@Test
	public void editVehicleInfoNeedsAccountType3() {
		// This login is a monitor-only account and may read the file but not save it.
		CloudMonitorActivity monitor = monitor("jiankong", "888888");
		choose(monitor, "粤B10004");
		control(monitor, R.id.change_info);
		CloudChangeInfoActivity info = open(CloudChangeInfoActivity.class, waitForStart(monitor));
		waitUntil("the vehicle file", () -> "赵强".equals(text(info, R.id.activity_cloud_change_info_car_owner_et)));
		tap(info.findViewById(R.id.activity_base_right1_tv));
		assertEquals("当前账号为监控客户,无修改资料等权限", lastToast());
	}
}
