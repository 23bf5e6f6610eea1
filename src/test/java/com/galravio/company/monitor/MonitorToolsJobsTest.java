package com.galravio.company.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.EnterpriseTestCase;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.stub.LegacyData;
import com.galravio.widget.MyPullUpListView;
import com.galravio.widget.PickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MonitorToolsJobsTest extends EnterpriseTestCase {
	/**
	 * Formatted once when the class loads, in day()'s "yyyy-MM-dd" form, so every row label below
	 * compares against the same day.
	 */
	private static final String YESTERDAY = day(-1);

	/** Track history: the path button; yesterday (one GetHistory page), the default 3 days (pages until IsOver). */
	@Test
	public void trackHistory() throws JSONException {
		PathActivity path = yesterdaysTrack(monitorAsAdmin());
		ListView notes = path.findViewById(R.id.activity_path_listview_notes);
		// The stub server's points for yesterday alone, read straight from the stub data so the
		// expected values follow it.
		List<LegacyData.Point> points = track("20101", 1);
		View row = row(notes, R.id.layout_path_textview_from, "起始时间:" + YESTERDAY + " 00:00");
		assertEquals("车牌:粤B10001", text(row, R.id.layout_path_textview_plate));
		assertEquals("结束时间:" + YESTERDAY + " 23:59", text(row, R.id.layout_path_textview_to));
		// The mileage is the last point's mile minus the first point's, so it is a whole-track
		// figure and not a sum over the points.
		assertEquals("行驶里程:" + (points.get(points.size() - 1).mile - points.get(0).mile) + "公里",
				text(row, R.id.layout_path_textview_mile));
		click(path, R.id.activity_path_imageview_date);
		clickInPopup(R.id.layout_selectdate_custom);
		clickInPopup(R.id.window_date_textview_sure);
		// Confirming the custom window without changing it adds a second note, the 3-day one,
		// beside yesterday's.
		waitUntil("the second track", () -> notes.getAdapter().getCount() == 2);
		// More than 100 points, so the comparison below covers a track long enough to have been
		// joined from several pages.
		assertTrue(track("20101", 3).size() > 100);
		// The newest note sits at index 0: the 3-day query, not yesterday's, must hold every point
		// of its range.
		assertEquals(track("20101", 3).size(), new JSONArray(PathActivity.listNotes.get(0).get("path")).length());
		click(row(notes, R.id.layout_path_textview_from, "起始时间:" + YESTERDAY + " 00:00"),
				R.id.layout_path_imageview_delete);
		// Deleting yesterday's row leaves only the 3-day note, whose range starts at 00:00 three
		// days ago.
		assertEquals(List.of("起始时间:" + day(-3) + " 00:00"), rows(notes, R.id.layout_path_textview_from));
		click(path, R.id.activity_path_textview_back);
		assertTrue(path.isFinishing());
		// listNotes is static, so the remaining note outlives the finished screen.
		assertEquals(1, PathActivity.listNotes.size());
	}

	/** The current vehicle's PathActivity with yesterday's track. */
	private static PathActivity yesterdaysTrack(CompanyMonitorActivity monitor) {
		click(monitor, R.id.layout_marker_textview_path);
		PathActivity path = next(monitor, PathActivity.class);
		click(path, R.id.activity_path_imageview_date);
		clickInPopup(R.id.layout_selectdate_yestoday);
		// This toast appears as soon as the date is picked, before any reply.
		assertEquals("正在获取数据", lastToast());
		waitUntil("the track", () -> PathActivity.listNotes.size() == 1);
		return path;
	}

	/** Track history: no track, the date checks, a server that cannot be reached. */
	@Test
	public void trackHistoryChecks() {
		// Opened directly, with the extras a monitor screen would pass; 20106 has no track
		// yesterday in the stub data.
		PathActivity path = launch(PathActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PathActivity.class).putExtra("vehicleid", "20106").putExtra("uid", "501")
				.putExtra("token", LegacyData.token("501", "123456")));
		click(path, R.id.activity_path_imageview_date);
		clickInPopup(R.id.layout_selectdate_yestoday);
		waitForToast("没有获取到轨迹信息");
		click(path, R.id.activity_path_imageview_date);
		clickInPopup(R.id.layout_selectdate_custom);
		// With a 3-day limit, a start 6 days before the end is refused.
		dateChecks(-6, "时间跨度不能超过3天");
		// Nothing listens on port 1 of the loopback address, so the query fails at once.
		TrackingApiConfig.TRACKING_COMMON_URL = "http://127.0.0.1:1/common/";
		// Counted before the query, so a failure toast shown more than once is caught below.
		int toasts = ShadowToast.shownToastCount();
		click(path, R.id.activity_path_imageview_date);
		clickInPopup(R.id.layout_selectdate_yestoday);
		waitForToast("获取数据失败");
		// A failed query adds no note.
		assertEquals(0, PathActivity.listNotes.size());
		assertEquals(toasts + 2, ShadowToast.shownToastCount()); // "正在获取数据", and the failure once
	}

	/** Track history: a page that fails midway leaves none of its track to the next query. */
	@Test
	public void trackHistoryPageFails() throws JSONException {
		PathActivity path = launch(PathActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PathActivity.class).putExtra("vehicleid", "20101").putExtra("uid", "501")
				.putExtra("token", LegacyData.token("501", "123456")));
		String url = TrackingApiConfig.TRACKING_COMMON_URL;
		click(path, R.id.activity_path_imageview_date);
		// The row is clicked without idling, so the address below changes while the query is
		// already under way.
		popup().findViewById(R.id.layout_selectdate_yestoday).performClick();
		TrackingApiConfig.TRACKING_COMMON_URL = "http://127.0.0.1:1/common/";
		waitForToast("获取数据失败");
		// Restored, so the second query reaches the stub server again.
		TrackingApiConfig.TRACKING_COMMON_URL = url;
		click(path, R.id.activity_path_imageview_date);
		clickInPopup(R.id.layout_selectdate_yestoday);
		waitUntil("the track", () -> PathActivity.listNotes.size() == 1);
		// Exactly one day's points: nothing the failed query had gathered was carried into this
		// note.
		assertEquals(track("20101", 1).size(), new JSONArray(PathActivity.listNotes.get(0).get("path")).length());
	}

	/** A start after the end, then one too far before it: confirming that keeps the date window open. */
	private static void dateChecks(int daysBefore, String tooLong) {
		// Day 1 after yesterday is today, which is after the end.
		pickStart(1);
		assertEquals("开始时间不能大于或等于结束时间", lastToast());
		pickStart(daysBefore);
		assertEquals(tooLong, lastToast());
		clickInPopup(R.id.window_date_textview_sure);
		// A refused range keeps the window open instead of closing it.
		assertTrue(popup().isShown());
	}

	/** Picks the start date, days after yesterday (the end), in the date dialog. */
	private static void pickStart(int days) {
		click(popup(), R.id.window_date_textview_startdate);
		Calendar day = Calendar.getInstance();
		// Offset from yesterday, the end: days = -6 gives today minus 7 days.
		day.add(Calendar.DAY_OF_MONTH, days - 1);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar and DatePickerDialog both count months from 0, so the month passes through
		// unchanged.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Track playback: an A5C track plays as points, skipping "未定位" ones; speed, map type. */
	@Test
	public void playback() {
		PlayActivity play = playYesterday(monitorAsAdmin());
		List<LegacyData.Point> points = track("20101", 1);
		assertEquals("粤B10001", text(play, R.id.activity_play_textview_title));
		// One marker per located point: points marked "未定位" get none.
		assertEquals(points.stream().filter(point -> point.located).count(),
				map(play, R.id.activity_play_mapview).getMapScreenMarkers().size());
		click(play, R.id.activity_play_imageview_play);
		// The first step of playback shows the point at index 1, not index 0.
		assertEquals("时间:" + LegacyData.format(points.get(1).time), text(play, R.id.activity_play_textview_info_time));
		assertEquals("状态:ACC开 已定位", text(play, R.id.activity_play_textview_info_state));
		click(play, R.id.activity_play_imageview_fast);
		assertEquals("播放倍数:4倍", text(play, R.id.activity_play_textview_seekbar_multiple));
		idleFor(500);
		// At 4x, 500 ms moves on two points, from index 1 to index 3.
		assertEquals("时间:" + LegacyData.format(points.get(3).time), text(play, R.id.activity_play_textview_info_time));
		click(play, R.id.activity_play_imageview_maptype);
		assertEquals("正在切换为卫星地图", lastToast());
	}

	/** Track playback: the track of other types is a line, with markers at its ends only. */
	@Test
	public void playbackAsALine() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		// Moving right twice picks the third vehicle, 粤B10005, whose track is drawn as a line.
		click(monitor, R.id.activity_monitor_imageview_right);
		click(monitor, R.id.activity_monitor_imageview_right);
		PlayActivity play = playYesterday(monitor);
		assertEquals("粤B10005", text(play, R.id.activity_play_textview_title));
		// Only the two ends get markers, however many points the line has.
		assertEquals(2, map(play, R.id.activity_play_mapview).getMapScreenMarkers().size());
	}

	private static PlayActivity playYesterday(CompanyMonitorActivity monitor) {
		PathActivity path = yesterdaysTrack(monitor);
		ListView notes = path.findViewById(R.id.activity_path_listview_notes);
		click(notes.getAdapter().getView(0, null, notes), R.id.layout_path_imageview_play);
		return next(path, PlayActivity.class);
	}

	/** Alarm records: a vehicle picked from the tree, 3 days of alarms (Install), the next pages on pulling up. */
	@Test
	public void alarmRecordsWithPaging() {
		CompanyMonitorActivity monitor = monitor("dgadmin", "654321");
		click(monitor, R.id.activity_monitor_linear_alarmrecord);
		AlarmRecordActivity records = next(monitor, AlarmRecordActivity.class);
		assertEquals("粤S20001", text(records, R.id.activity_alarmrecord_vehicle));
		tap(records, R.id.activity_alarmrecord_ivlist);
		ListView tree = popup().findViewById(R.id.fragment_argroup_listview);
		// The fleet row has to be expanded before its vehicles appear in the tree.
		clickRow(tree, R.id.layout_vehicle_textview_plate, "东莞车队");
		clickRow(tree, R.id.layout_vehicle_textview_plate, "粤S20003");
		assertEquals("粤S20003", text(records, R.id.activity_alarmrecord_vehicle));
		clickInPopup(R.id.layout_selectdate_custom);
		clickInPopup(R.id.window_date_textview_sure);
		MyPullUpListView alarms = records.findViewById(R.id.activity_alarmrecord_listview);
		// The first page holds 50 alarms.
		waitUntil("the first page", () -> rows(alarms, R.id.alarmdetail_item_tvplate).size() == 50);
		assertEquals(Collections.nCopies(50, "粤S20003"), rows(alarms, R.id.alarmdetail_item_tvplate));
		pullUp(alarms);
		// The second page adds the last 4, for 54 in all; a third pull finds nothing more.
		waitUntil("the second page", () -> rows(alarms, R.id.alarmdetail_item_tvplate).size() == 54);
		pullUp(alarms);
		waitForToast("没有下一页！");
	}

	/** What a finger's pull to the end of the list does. */
	private static void pullUp(MyPullUpListView list) {
		// Selecting the last row, then reporting an idle scroll, is what the list takes as a pull
		// past its end.
		list.setSelection(list.getCount() - 1);
		// Gives the selection time to lay out before the scroll state is reported.
		idleFor(100);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
	}

	/** Alarm records: a typed plate, a vehicle without alarms, the date checks. */
	@Test
	public void alarmRecordChecks() {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		click(monitor, R.id.activity_monitor_linear_alarmrecord);
		AlarmRecordActivity records = next(monitor, AlarmRecordActivity.class);
		tap(records, R.id.activity_alarmrecord_ivlist);
		((EditText) popup().findViewById(R.id.activity_argroup_edsearch)).setText("10006");
		clickRow(popup().findViewById(R.id.fragment_argroup_listview), R.id.layout_vehicle_textview_plate, "粤B10006");
		clickInPopup(R.id.layout_selectdate_yestoday);
		waitUntil("the prompt", () -> text(records, R.id.activity_alarmrecord_prompt).equals("没有报警信息!"));
		tap(records, R.id.activity_alarmrecord_ivdate);
		clickInPopup(R.id.layout_selectdate_custom);
		dateChecks(-6, "时间跨度不能超过3天");
	}

	/** Plate alarm query: PARActivity (opened directly: nothing starts it): a plate's alarms of 7 days (Install by Cph). */
	@Test
	public void plateAlarmQuery() {
		PARActivity par = plateAlarms("粤B10001");
		clickInPopup(R.id.layout_selectdate_custom);
		clickInPopup(R.id.window_date_textview_sure);
		// The expected count is read from the stub data for the 7-day default window, day(-7)
		// 00:00 to yesterday 23:59.
		int count = LegacyData.get().alarms(LegacyData.get().vehicle("20101"), LegacyData.parse(day(-7) + " 00:00"),
				LegacyData.parse(YESTERDAY + " 23:59"), System.currentTimeMillis()).size();
		ListView list = par.findViewById(R.id.activity_notice_listview);
		waitUntil("the alarms", () -> rows(list, R.id.alarmdetail_item_tvplate).size() == count);
		assertEquals(Collections.nCopies(count, "粤B10001"), rows(list, R.id.alarmdetail_item_tvplate));
	}

	/** Plate alarm query: "未查询到数据" and the date checks (at most 7 days). */
	@Test
	public void plateAlarmQueryChecks() {
		PARActivity par = plateAlarms("粤B10006");
		clickInPopup(R.id.layout_selectdate_yestoday);
		waitForToast("未查询到数据");
		tap(par, R.id.activity_par_ivdate);
		clickInPopup(R.id.layout_selectdate_custom);
		// With a 7-day limit, a start 10 days before the end is refused.
		dateChecks(-10, "时间跨度不能超过7天");
	}

	private static PARActivity plateAlarms(String plate) {
		PARActivity par = launch(PARActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PARActivity.class).putExtra("plate", plate));
		tap(par, R.id.activity_par_ivdate);
		return par;
	}

	/** A5 wake-up settings: 控制中心's A5 row reads and saves the wake-up settings (WakeUp). */
	@Test
	public void wakeUpSettings() throws JSONException {
		CompanyMonitorActivity monitor = monitorAsAdmin();
		click(monitor, R.id.activity_monitor_linear_control);
		ControlActivity control = next(monitor, ControlActivity.class);
		tap(control, R.id.activity_control_linear_a5reture);
		MonitorSettingActivity setting = next(control, MonitorSettingActivity.class);
		// The interval field only reads "60" once the server's settings have arrived.
		waitUntil("the settings", () -> text(setting, R.id.activity_monitor_setting_timer_et).equals("60"));
		assertEquals("08:30", text(setting, R.id.activity_monitor_setting_first_click_tv));
		assertEquals("12:00", text(setting, R.id.activity_monitor_setting_second_click_tv));
		tap(setting, R.id.activity_monitor_setting_third_click_tv);
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		drag(picker.findViewById(R.id.activity_monitor_setting_select_hour_pv), 2);
		drag(picker.findViewById(R.id.activity_monitor_setting_select_minute_pv), 15);
		click(picker, R.id.activity_monitor_setting_select_time_sure_tv);
		// Two hour rows and fifteen minute rows of dragging give 14:45.
		assertEquals("14:45", text(setting, R.id.activity_monitor_setting_third_click_tv));
		click(setting, R.id.activity_monitor_setting_clock_third_cb);
		tap(setting, R.id.activity_monitor_setting_send_A5_setting_btn);
		waitForToast("发送A5回传指令成功");
		// The three clock times are saved after "*R:" in order: 0830, 1200, then the new 1445.
		assertEquals("*R:0830,1200,1445*W:1,135,0830",
				LegacyData.get().vehicle("20101").getJSONObject("wakeUp").getString("AwakenTime"));
	}

	/** A finger dragging the picker up by some rows. */
	private static void drag(PickerView picker, int rows) {
		// One row is an eighth of the picker's height, or 40 px before layout; with 40 px and 2
		// rows, y = 1000 - 2.8 * 40 * 2 = 776.
		float y = 1000 - 2.8f * (picker.getHeight() > 0 ? picker.getHeight() / 8f : 40) * rows;
		// Down, move and up share one timestamp, so the picker sees a single drag and no fling.
		long now = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1000, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, y, 0));
	}

	/** A5 wake-up settings: the checks (20102 wakes on Mon, Wed and Fri). */
	@Test
	public void wakeUpSettingChecks() {
		// Launched directly, so the uid and vehicle a login and the monitor would set are assigned
		// here.
		Resource.EVUid = "501";
		CompanyMonitorActivity.CarID = "20102";
		MonitorSettingActivity setting = launch(MonitorSettingActivity.class, new Intent());
		waitUntil("the settings", () -> text(setting, R.id.activity_monitor_setting_timer_et).equals("30"));
		click(setting, R.id.activity_monitor_setting_clock_open_rb);
		tap(setting, R.id.activity_monitor_setting_send_A5_setting_btn);
		// Clocks switched on with none set are refused before anything is sent.
		assertEquals("请设置闹钟", lastToast());
		click(setting, R.id.activity_monitor_setting_clock_close_rb);
		EditText interval = setting.findViewById(R.id.activity_monitor_setting_timer_et);
		// An interval of 0 is refused as no interval at all.
		interval.setText("0");
		tap(setting, R.id.activity_monitor_setting_send_A5_setting_btn);
		assertEquals("请设置定时时间", lastToast());
		interval.setText("30");
		// These days were on for 20102, so clicking them clears every weekday, which is refused.
		click(setting, R.id.activity_monitor_setting_monday_cb);
		click(setting, R.id.activity_monitor_setting_wednesday_cb);
		click(setting, R.id.activity_monitor_setting_friday_cb);
		tap(setting, R.id.activity_monitor_setting_send_A5_setting_btn);
		assertEquals("请选择星期", lastToast());
	}

	private static String day(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
	}

	/** The server's track of the vehicle from 00:00, days ago, to yesterday 23:59. */
	private static List<LegacyData.Point> track(String vehicle, int days) {
		return LegacyData.get().track(LegacyData.get().vehicle(vehicle), LegacyData.parse(day(-days) + " 00:00"),
				LegacyData.parse(YESTERDAY + " 23:59"), System.currentTimeMillis());
	}
}
