package com.galravio.personal.main.fragment;

import static com.galravio.main.LegacyLoginJobsTest.DEVICE_ID;
import static com.galravio.main.LegacyLoginJobsTest.loginIntent;
import static com.galravio.main.LegacyLoginJobsTest.loginPersonal;
import static com.galravio.main.LegacyLoginJobsTest.popup;
import static com.galravio.main.LegacyLoginJobsTest.pref;
import static com.galravio.main.LegacyLoginJobsTest.text;
import static com.galravio.main.LegacyLoginJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galravio.AppTestCase;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.main.DetailInfoActivity;
import com.galravio.company.monitor.MonitorSettingActivity;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.main.LegacyLoginJobsTest;
import com.galravio.main.LoginActivity;
import com.galravio.main.MainActivity;
import com.galravio.personal.homepage.CarRecordActivity;
import com.galravio.personal.message.MessageAlertActivity;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.personal.monitor.EnclosureActivity;
import com.galravio.personal.monitor.VideosActivity;
import com.galravio.personal.service.HTdataService;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.personal.setting.AccountActivity;
import com.galravio.personal.setting.ChangePassowordActivity;
import com.galravio.personal.setting.FeedbackActivity;
import com.galravio.personal.setting.PushSettingActivity;
import com.galravio.personal.setting.WriteCarInfoActivity;
import com.galravio.stub.CloudApi;
import com.galravio.stub.LegacyData;
import com.galravio.stub.StubServers;
import com.galravio.util.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The older app's personal main screen's monitor, control, fence, video, messages, push, password, ledger, settings. */
public class LegacyPersonalJobsTest extends AppTestCase {
	/**
	 * Set only by serviceForBind. JUnit makes a new instance for each test, so tests that never
	 * open the monitor tab leave it null.
	 */
	private ServiceController<HTdataService> htData;

	@Before
	public void setUpPhone() {
		LegacyLoginJobsTest.phone();
	}

	/**
	 * Runs after every test, so a service built for the monitor tab never outlives its test.
	 */
	@After
	public void stopService() {
		if (htData != null) {
			htData.destroy();
		}
	}

	/** What the system does when the monitor tab binds HTdataService: the service is created and hands its binder. */
	private void serviceForBind() {
		// This must be registered before the monitor tab is clicked. The shadow hands this binder
		// to every bindService for HTdataService, and without it the bind gets no connection.
		htData = Robolectric.buildService(HTdataService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), HTdataService.class), htData.get().onBind(null));
	}

	/**
	 * Idles after the click so the tab's fragment and its posted work have run before the caller
	 * looks at its views.
	 */
	private static void tab(MainActivity main, int id) {
		((RadioButton) main.findViewById(id)).performClick();
		idle();
	}

	/**
	 * Gives "" until the info window is inflated, so wait conditions can call startsWith or
	 * contains without a null check.
	 */
	private static String infoWindow(Activity main) {
		TextView info = main.findViewById(R.id.marker_infowindow_info);
		return info == null ? "" : info.getText().toString();
	}

	/** The monitor tab of a personal login, once its vehicle is on the map. */
	private MainActivity monitor(String plate, String password) {
		// The order matters: login, then the bind answer, then the tab, because the tab binds the
		// service when it opens.
		MainActivity main = loginPersonal(plate, password);
		serviceForBind();
		tab(main, R.id.tab_monitor_bt);
		waitUntil("the vehicle", () -> infoWindow(main).startsWith("车牌:" + plate));
		return main;
	}

	/** Taps the view and returns the Intent of the screen it starts, checking its class. */
	private static Intent started(Activity from, int id, Class<? extends Activity> screen) {
		// getNextStartedActivity takes the oldest start not yet read, so each call sees the screen
		// this tap opened.
		tap(from.findViewById(id));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static JSONObject vehicle(String id) {
		return LegacyData.get().vehicle(id);
	}

	/**
	 * Used to tell whether the stub still serves a stream: 200 while it plays, 404 once it is
	 * stopped.
	 */
	private static int status(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void liveVehicleConnectsRetriesAndRefreshes() throws Exception {
		Intent next = loginIntent("粤B10005", "888888");
		// Removed before the main screen opens, so the wait below ends only on the value this
		// screen fetches.
		CommonUtil.removeKeyOfPreference("CenterAdress");
		MainActivity main = open(MainActivity.class, next);
		waitUntil("the invite of the main screen", () -> !"".equals(pref("CenterAdress", String.class)));
		// Port 1 on the loopback refuses the connection, so the first connect fails. The tap then
		// finds no data yet and the info window stays empty.
		TrackingApiConfig.TRACKING_COMMON_CENTER = "127.0.0.1:1";
		serviceForBind();
		tab(main, R.id.tab_monitor_bt);
		tap(main.findViewById(R.id.activity_monitor_ivsetfence));
		assertEquals("数据加载中，请稍后重试", lastToast());
		assertEquals("", infoWindow(main));
		// The stub address is restored, then the clock moves 10 s so a connect scheduled after the
		// failure can run.
		TrackingApiConfig.TRACKING_COMMON_CENTER = StubServers.centerAddress();
		idleFor(10000);
		waitUntil("the vehicle", () -> infoWindow(main).startsWith("车牌:粤B10005"));
		// Plate 粤B10005 is vehicle 20105 in LegacyData, as the history extra below asserts.
		assertTrue(infoWindow(main).contains("速度:36\n"));
		assertTrue(infoWindow(main).contains("行驶:"));
		assertEquals("GPS", text(main, R.id.marker_infowindow_location));

		// Changes the stub's record so the next realtime data reports the car parked at speed 0.
		// The clock then moves 30 s to make a refresh due.
		LegacyData.get().oil(vehicle("20105"), true);
		idleFor(30000);
		waitUntil("the next realtime data", () -> infoWindow(main).contains("停车:"));
		assertTrue(infoWindow(main).contains("速度:0\n"));

		// No phone position is known in the test, so both entries answer with a toast.
		tap(main.findViewById(R.id.activity_monitor_img_vp));
		assertEquals("正在获取当前位置", lastToast());
		tap(main.findViewById(R.id.activity_monitor_linear_navigation));
		assertEquals("正在获取数据", lastToast());
		Intent street = started(main, R.id.activity_monitor_linear_street, StreetActivity.class);
		assertEquals("粤B10005", street.getStringExtra("plate"));
		// Loose tolerances check only that the point is near the vehicle, not its digits.
		assertEquals(22.5, Double.parseDouble(street.getStringExtra("lat")), 0.1);
		assertEquals(114.0, Double.parseDouble(street.getStringExtra("lon")), 0.2);
		assertEquals("20105", started(main, R.id.activity_monitor_linear_history, PathActivity.class)
				.getStringExtra("vehicleid"));
	}

	@Test
	public void controlCutsAndRestoresOilOverTcp() {
		MainActivity main = monitor("粤B10005", "888888");
		Intent intent = started(main, R.id.activity_monitor_setting_linear, ControlActivity.class);
		// For this type the push row is hidden and the A5 return entry is refused.
		assertEquals("EVO-3G", intent.getStringExtra("type"));
		ControlActivity control = open(ControlActivity.class, intent);
		assertEquals(View.GONE, control.findViewById(R.id.activity_control_linear_push).getVisibility());
		tap(control.findViewById(R.id.activity_control_linear_a5reture));
		assertEquals("该终端类型不支持此功能", lastToast());

		tap(control.findViewById(R.id.activity_control_linear_break_off));
		// The empty and the wrong password are answered at once, with no wait, so they are turned
		// away before any command is sent.
		popup().findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		assertEquals("请输入密码", lastToast());
		((TextView) popup().findViewById(R.id.dialog_common_edit_pwd)).setText("123456");
		popup().findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		assertEquals("密码错误！", lastToast());
		// The dialog is opened again and given the login password 888888.
		tap(control.findViewById(R.id.activity_control_linear_break_off));
		((TextView) popup().findViewById(R.id.dialog_common_edit_pwd)).setText("888888");
		popup().findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		waitForToast("断油电指令下发成功");
		// oilCutTime in the stub record shows the cut reached the server. Restoring removes it.
		assertTrue(vehicle("20105").has("oilCutTime"));

		tap(control.findViewById(R.id.activity_control_linear_break_recovery));
		((TextView) popup().findViewById(R.id.dialog_common_edit_pwd)).setText("888888");
		popup().findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		waitForToast("恢复油电指令下发成功");
		assertFalse(vehicle("20105").has("oilCutTime"));
	}

	@Test
	public void controlOfAnA5Terminal() {
		// 粤B10001 is an A5 terminal: cut and restore are refused, and only the A5 return entry
		// opens a screen.
		MainActivity main = monitor("粤B10001", "123456");
		ControlActivity control = open(ControlActivity.class,
				started(main, R.id.activity_monitor_setting_linear, ControlActivity.class));
		tap(control.findViewById(R.id.activity_control_linear_break_off));
		assertEquals("该终端类型不支持此功能", lastToast());
		tap(control.findViewById(R.id.activity_control_linear_break_recovery));
		assertEquals("该终端类型不支持此功能", lastToast());
		started(control, R.id.activity_control_linear_a5reture, MonitorSettingActivity.class);
	}

	@Test
	public void geofenceIsDeletedAfterTheTcpCancelAndSetAgain() {
		MainActivity main = monitor("粤B10005", "888888");
		EnclosureActivity fence = open(EnclosureActivity.class,
				started(main, R.id.activity_monitor_ivsetfence, EnclosureActivity.class));
		View delete = fence.findViewById(R.id.activity_enclosure_tvdelete);
		// Delete shows only once a fence has loaded. Before that the radius label has no loaded
		// value.
		waitUntil("the fence", () -> delete.getVisibility() == View.VISIBLE);
		assertEquals("围栏半径:560m", text(fence, R.id.activity_enclosure_tvsbnumber));
		SeekBar slider = fence.findViewById(R.id.activity_enclosure_sbprogress);
		// While a fence is set, moving the slider is refused with a toast and the slider goes back
		// to 20.
		slider.setProgress(5);
		assertEquals("围栏已设置", lastToast());
		assertEquals(20, slider.getProgress());

		tap(delete);
		waitForToast("取消围栏成功");
		// The cancel must remove the fence from the stub record before a new one can be set.
		assertFalse(vehicle("20105").has("fence"));
		slider.setProgress(10);
		// With no fence, the slider sets the radius: progress 10 gives 380 m, the value saved
		// below.
		assertEquals("围栏半径为:380m", text(fence, R.id.activity_enclosure_tvsbnumber));
		tap(fence.findViewById(R.id.activity_enclosure_tvsetting));
		waitForToast("设置围栏成功");
		assertEquals(380, vehicle("20105").optJSONObject("fence").optInt("Radius"));
		assertEquals(View.VISIBLE, delete.getVisibility());
	}

	@Test
	public void geofenceErrorsOfferRetryAndBack() throws Exception {
		MainActivity main = monitor("粤B10005", "888888");
		Intent intent = started(main, R.id.activity_monitor_ivsetfence, EnclosureActivity.class);
		String server = TrackingApiConfig.TRACKING_COMMON_URL;
		// The URL is broken before the screen opens, so its first fence load fails and shows the
		// error popup.
		TrackingApiConfig.TRACKING_COMMON_URL = "http://127.0.0.1:1/common/";
		EnclosureActivity fence = open(EnclosureActivity.class, intent);
		waitUntil("the error popup", () -> LegacyLoginJobsTest.latestPopup() != null
				&& "获取围栏信息失败".equals(text(popup(), R.id.dialog_common_content_tv)));
		// It is restored before pressing the popup's cancel button, which loads the fence again.
		// Delete then shows.
		TrackingApiConfig.TRACKING_COMMON_URL = server;
		popup().findViewById(R.id.dialog_common_cancel_tv).performClick();
		View delete = fence.findViewById(R.id.activity_enclosure_tvdelete);
		waitUntil("the fence", () -> delete.getVisibility() == View.VISIBLE);

		// With no fence in the stub, the cancel fails. The confirm button of that popup closes the
		// screen.
		LegacyData.get().setFence(vehicle("20105"), null);
		tap(delete);
		waitUntil("the delete popup", () -> "取消围栏失败".equals(text(popup(), R.id.dialog_common_content_tv)));
		popup().findViewById(R.id.dialog_common_certain_tv).performClick();
		assertTrue(fence.isFinishing());
	}

	@Test
	public void liveVideoOpensPlaysAndStops() throws Exception {
		MainActivity main = monitor("粤B10005", "888888");
		ControlActivity control = open(ControlActivity.class,
				started(main, R.id.activity_monitor_setting_linear, ControlActivity.class));
		Intent intent = started(control, R.id.activity_control_play_video_ll, VideosActivity.class);
		// Four cameras. The fifth line has no stream, so it only gives a toast.
		assertEquals("4", intent.getStringExtra("CameraNum"));
		VideosActivity video = open(VideosActivity.class, intent);
		tap(video.findViewById(R.id.activity_videos_fifth_line_ll));
		assertEquals("当前线路无视频资源", lastToast());

		tap(video.findViewById(R.id.activity_videos_first_line_ll));
		waitForToast("请求视频成功 , 正在加载");
		// The stream path holds the terminal number and channel 0. Status 200 proves the stub is
		// serving it.
		String stream = StubServers.baseUrl() + "video/live/860000010005/0.m3u8";
		assertEquals(stream, shadowOf((VideoView) video.findViewById(R.id.first_video_view)).getVideoURIString());
		assertEquals(200, status(stream));
		// Lets playback run before the second tap on the same line stops it.
		idleFor(10000);
		tap(video.findViewById(R.id.activity_videos_first_line_ll));
		waitUntil("the stop", () -> {
			// The condition cannot throw status's checked exception, so it is rethrown unchecked.
			try {
				return status(stream) == 404;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void alarmRemindersOfTheLastWeek() {
		MainActivity main = loginPersonal("粤B10005", "888888");
		tab(main, R.id.tab_message_bt);
		Intent intent = started(main, R.id.activity_message_linear_speeding, MessageAlertActivity.class);
		assertEquals("超速提醒", intent.getStringExtra("title"));
		MessageAlertActivity alerts = open(MessageAlertActivity.class, intent);
		ListView list = alerts.findViewById(R.id.activity_message_alert_lv);
		waitUntil("the reminders", () -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("超速报警", text(row, R.id.personal_alert_item_alarm_tv));
		assertTrue(text(row, R.id.personal_alert_item_speed_tv).endsWith("公里/小时"));

		// Port 1 refuses the connection, so the offline list times out and shows its empty text.
		TrackingApiConfig.TRACKING_COMMON_URL = "http://127.0.0.1:1/common/";
		MessageAlertActivity offline = open(MessageAlertActivity.class,
				started(main, R.id.activity_message_linear_offline, MessageAlertActivity.class));
		waitForToast("网络连接超时，请重试！");
		assertEquals("暂无当前类型报警", text(offline, R.id.activity_message_no_alert_tv));
	}

	@Test
	public void pushSettingsSwitchAndAlarmMask() {
		MainActivity main = loginPersonal("粤B10005", "888888");
		// The push alias is the vehicle id followed by the device id.
		String alias = "20105" + DEVICE_ID;
		waitUntil("the push registration's answer", () -> (Boolean) pref("isPushState", Boolean.class));
		assertTrue(CloudApi.pushMask(alias).startsWith("87"));
		tab(main, R.id.tab_setting_bt);
		PushSettingActivity push = open(PushSettingActivity.class,
				started(main, R.id.activity_setting_linear_push, PushSettingActivity.class));
		ListView alarms = push.findViewById(R.id.activity_push_list);
		assertEquals(View.VISIBLE, alarms.getVisibility());
		// Switching off is applied at once, with no server answer awaited. Switching on waits for
		// the registration answer.
		tap(push.findViewById(R.id.activity_push_register_iv));
		assertEquals(false, pref("isPushState", Boolean.class));
		assertEquals(View.GONE, alarms.getVisibility());
		tap(push.findViewById(R.id.activity_push_register_iv));
		waitUntil("the registration", () -> (Boolean) pref("isPushState", Boolean.class));
		assertEquals(View.VISIBLE, alarms.getVisibility());

		// Row 1 is the speeding alarm. Its switch changes the mask kept for the alias and the
		// stored state.
		View speeding = alarms.getAdapter().getView(1, null, alarms);
		assertEquals("超速报警", text(speeding, R.id.pushalarm_type));
		speeding.findViewById(R.id.pushalarm_switch).performClick();
		waitUntil("the new mask", () -> CloudApi.pushMask(alias).startsWith("85"));
		assertTrue(((String) pref("pushalarmState", String.class)).contains("\"alarmType\":\"超速报警\",\"state\":\"0\""));
	}

	@Test
	public void changePasswordThenLoginAgain() {
		MainActivity main = loginPersonal("粤B10005", "888888");
		tab(main, R.id.tab_setting_bt);
		ChangePassowordActivity change = open(ChangePassowordActivity.class,
				started(main, R.id.activity_setting_linear_modifypwd, ChangePassowordActivity.class));
		assertEquals("修改密码", text(change, R.id.activity_base_title1_tv));
		type(change, R.id.change_password_old_password_et, "888888");
		type(change, R.id.change_password_new_password_et, "666666");
		type(change, R.id.change_password_repeat_new_password_et, "666666");
		tap(change.findViewById(R.id.change_password_sumbit_btn));
		waitForToast("密码修改成功");
		// After a change the app goes back to login and finishes the main screen. Logging in with
		// the new password proves it was stored.
		assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("666666", vehicle("20105").optString("password"));
		loginPersonal("粤B10005", "666666");
	}

	@Test
	public void changePasswordChecks() {
		MainActivity main = loginPersonal("粤B10005", "888888");
		tab(main, R.id.tab_setting_bt);
		ChangePassowordActivity change = open(ChangePassowordActivity.class,
				started(main, R.id.activity_setting_linear_modifypwd, ChangePassowordActivity.class));
		View submit = change.findViewById(R.id.change_password_sumbit_btn);
		// The checks come in this order: old, new, confirm, then a match. Only then does the
		// server judge the old password, and on that failure the stored one is unchanged.
		tap(submit);
		assertEquals("请输入原密码", lastToast());
		type(change, R.id.change_password_old_password_et, "000000");
		tap(submit);
		assertEquals("请输入新密码", lastToast());
		type(change, R.id.change_password_new_password_et, "666666");
		tap(submit);
		assertEquals("请确认输入新密码", lastToast());
		type(change, R.id.change_password_repeat_new_password_et, "666665");
		tap(submit);
		assertEquals("新密码与确认密码不相同", lastToast());
		type(change, R.id.change_password_repeat_new_password_et, "666666");
		tap(submit);
		waitForToast("原密码错误");
		assertEquals("888888", vehicle("20105").optString("password"));
	}

	@Test
	public void expenseLedgerListsAddsAndChecks() {
		MainActivity main = loginPersonal("粤B10005", "888888");
		CarRecordActivity ledger = open(CarRecordActivity.class,
				started(main, R.id.homepage_record_iv, CarRecordActivity.class));
		TextView total = ledger.findViewById(R.id.activity_car_record_total_charge_tv);
		// This month holds two stub entries totalling 380 元. The chart container holds a single
		// view.
		waitUntil("this month", () -> "总支出：380元".equals(total.getText().toString()));
		ListView list = ledger.findViewById(R.id.activity_car_record_lv);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(1, ((android.view.ViewGroup) ledger.findViewById(R.id.activity_carrecord_chart)).getChildCount());

		tap(ledger.findViewById(R.id.activity_record_img_add));
		tap(ledger.findViewById(R.id.activity_record_img_add)); // the second tap closes the form: the screen is lit again
		// Alpha 1 means the dim laid over the window while the form was open is gone.
		assertEquals(1f, ledger.getWindow().getAttributes().alpha, 0f);
		tap(ledger.findViewById(R.id.activity_record_img_add));
		View dialog = popup();
		dialog.findViewById(R.id.record_dialog_btn_determine).performClick();
		assertEquals("请输入金额", lastToast());
		type(dialog, R.id.record_dialog_edit_money, "50");
		dialog.findViewById(R.id.record_dialog_btn_determine).performClick();
		assertEquals("请选择类型", lastToast());
		((RadioButton) dialog.findViewById(R.id.activity_car_record_repair_rb)).performClick();
		// Both an amount and a type are needed. Adding 50 to 380 gives 430 and a third row.
		dialog.findViewById(R.id.record_dialog_btn_determine).performClick();
		waitForToast("添加成功");
		waitUntil("the new total", () -> "总支出：430元".equals(total.getText().toString()));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("维修", vehicle("20105").optJSONArray("tallyAdded").optJSONObject(0).optString("Type"));

		// Last month totals 60 元, and bills can be added only to the current month.
		tap(ledger.findViewById(R.id.activity_carrecord_img_reduce));
		waitUntil("last month", () -> "总支出：60元".equals(total.getText().toString()));
		tap(ledger.findViewById(R.id.activity_record_img_add));
		assertEquals("当前月份不能添加账单", lastToast());
	}

	@Test
	public void settingsEntriesAndLogout() {
		MainActivity main = loginPersonal("粤B10005", "888888");
		tab(main, R.id.tab_setting_bt);
		assertEquals("粤B10005", text(main, R.id.activity_setting_text_vehicle));
		started(main, R.id.activity_setting_linear_write_car_info, WriteCarInfoActivity.class);
		// The account screen gets the vehicle id 20105 after "2,".
		assertEquals("2,20105", started(main, R.id.activity_setting_linear_account, DetailInfoActivity.class)
				.getStringExtra("loginTcp"));
		started(main, R.id.activity_setting_linear_edition, AccountActivity.class);
		started(main, R.id.activity_setting_linear_feedback, FeedbackActivity.class);
		started(main, R.id.activity_setting_linear_obout, AboutActivity.class);
		started(main, R.id.activity_setting_exit_ll, LoginActivity.class);
		// Logging out opens login and finishes the main screen.
		assertTrue(main.isFinishing());
	}
}
