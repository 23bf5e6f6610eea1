package com.galravio.personal.homepage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.main.CloudMainActivity;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.galravio.AppTestCase;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.MainActivity;
import com.galravio.navi.NaviActivity;
import com.galravio.personal.service.ParkingTimeService;
import com.galravio.stub.StubServers;
import com.galravio.util.CommonUtil;
import com.galravio.widget.PickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home tools (nearby services, violation query, parking countdown, insurance pages, accident and emergency wiki,
 * car knowledge, news detail), each opened from its tile on the cloud home page after a personal login (news detail:
 * legacy home).
 */
public class HomeToolsJobsTest extends AppTestCase {

	/** Logs in as the personal user 粤B12345 on the cloud login screen and opens the home page it starts. */
	public static CloudMainActivity cloudHome() {
		// Permissions are granted before any screen starts, so no screen opened here meets a
		// denied location or phone-state permission.
		phone();
		Activity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.cloudlogin_personal_acount_et)).setText("粤B12345");
		((EditText) login.findViewById(R.id.cloudlogin_personal_password_et)).setText("123456");
		tap(login.findViewById(R.id.cloudlogin_personal_rl));
		// The home page is built from the very intent the login started, so any extras the login
		// set reach it.
		CloudMainActivity home = open(CloudMainActivity.class, started(login, CloudMainActivity.class));
		// Runs pending tasks so the home page has finished loading before a test taps its tiles.
		idle();
		return home;
	}

	/** The permissions the app asks for. */
	private static void phone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}

	/** Gives the phone a GPS fix (WGS-84 degrees). */
	static void gpsFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is stamped with the current time, so it is as fresh as the test clock.
		fix.setTime(System.currentTimeMillis());
		// Only the GPS provider gets a last known location.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Taps the view and opens the screen it starts, which must be of the given class. */
	public static <T extends Activity> T openFrom(Activity from, int id, Class<T> expected) {
		tap(from.findViewById(id));
		return open(expected, started(from, expected));
	}

	/** The next Intent the activity started, which must be for the given screen. */
	public static Intent started(Activity from, Class<?> expected) {
		Intent next = waitForStart(from);
		// Class names are compared, so the started intent only needs to name the right component.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String title(Activity activity) {
		return text(activity, R.id.activity_base_title1_tv);
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, which works even when the list
		// has not been laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static AroundServiceActivity nearbyGasStations() {
		gpsFix(22.5460, 114.0540);
		AroundServiceActivity around = openFrom(cloudHome(), R.id.homepage_gasstation_ll_cloud,
				AroundServiceActivity.class);
		ListView list = around.findViewById(R.id.activity_home_around_service_lv);
		// The adapter is set only once the POI reply has arrived.
		waitUntil("POI rows", () -> list.getAdapter() != null);
		return around;
	}

	@Test
	public void nearbyServicesListMapAndNavigation() {
		AroundServiceActivity around = nearbyGasStations();
		assertEquals("加油站", title(around));
		ListView list = around.findViewById(R.id.activity_home_around_service_lv);
		assertEquals(3, list.getAdapter().getCount()); // within 5 km, nearest first
		View first = row(list, 0);
		assertEquals("中国石化福华加油站", text(first, R.id.around_service_name_tv));
		assertEquals("福华三路与益田路交汇处", text(first, R.id.around_service_address_tv));
		assertEquals("0755-82000101", text(first, R.id.around_service_tel_tv));
		assertEquals("0.76km", text(first, R.id.around_service_distance_tv));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.around_service_tel_tv).getVisibility());

		// An item click opens a dialog with map and navigation choices. Each path below opens it
		// anew.
		list.performItemClick(first, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_overview_map_tv).performClick();
		ServiceMapActivity map = open(ServiceMapActivity.class, started(around, ServiceMapActivity.class));
		assertEquals("中国石化福华加油站", title(map));
		LatLng marker = ((MapView) map.findViewById(R.id.activity_service_map_mv)).getMap().getMapScreenMarkers().get(0)
				.getPosition();
		// The marker sits at the POI's own position, not at the user's fix.
		assertEquals(new LatLng(22.5375, 114.0552), marker);

		// Navigation needs the GPS provider enabled; the next test covers the case without it.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		list.performItemClick(first, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_map_nvai_tv).performClick();
		NaviActivity navi = open(NaviActivity.class, started(around, NaviActivity.class));
		assertEquals("全程约757.4米", text(navi, R.id.activity_navi_distance_tv));
	}

	@Test
	public void nearbyNavigationNeedsNetworkAndGps() {
		AroundServiceActivity around = nearbyGasStations();
		ListView list = around.findViewById(R.id.activity_home_around_service_lv);
		ConnectivityManager connectivity = (ConnectivityManager) around.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after simulating no network with null.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		list.performItemClick(row(list, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_map_nvai_tv).performClick();
		// The network is checked before GPS: with no network, its toast is shown and nothing else
		// happens.
		assertEquals("网络异常，请确认您的网络是否正常", lastToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The same dialog stays open after the failed attempt, so it is tapped again.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_map_nvai_tv).performClick();
		assertEquals("请开启GPS功能", lastToast());
		// With GPS off, the screen also opens the location source settings.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(around).getNextStartedActivity().getAction());
	}

	@Test
	public void nearbyServicesWaitForAFix() {
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null); // no fix yet
		AroundServiceActivity around = openFrom(cloudHome(), R.id.homepage_gasstation_ll_cloud,
				AroundServiceActivity.class);
		gpsFix(22.5460, 114.0540);
		idleFor(3000); // the screen asks for a fix again every 3 s
		ListView list = around.findViewById(R.id.activity_home_around_service_lv);
		// Waiting for three rows shows the repeated request picked up the late fix.
		waitUntil("POI rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
	}

	private static IllegalQueryActivity illegalQuery(CloudMainActivity home) {
		IllegalQueryActivity query = openFrom(home, R.id.homepage_query_iv_cloud, IllegalQueryActivity.class);
		// This toast appears on every open of the query screen, so each call here checks it.
		assertEquals("数据来源免费接口,仅作参考!", lastToast());
		return query;
	}

	private static void fill(Activity query, String plate, String engine, String frame) {
		((EditText) query.findViewById(R.id.activity_illegalquery_car_head)).setText(plate);
		((EditText) query.findViewById(R.id.activity_illegalquery_enginenumber)).setText(engine);
		((EditText) query.findViewById(R.id.activity_illegalquery_framenumber)).setText(frame);
		tap(query.findViewById(R.id.illegal_query_btn));
	}

	@Test
	public void violationQueryOfTheLocatedCity() {
		gpsFix(22.5460, 114.0540);
		IllegalQueryActivity query = illegalQuery(cloudHome());
		// The city is filled in from the GPS fix.
		assertEquals("深圳市", text(query, R.id.activity_illegalquery_city));
		fill(query, "粤B10001", "D5123456", "LSVAB2BR5DN123456");
		ListView list = query.findViewById(R.id.activity_illegal_query_ll);
		waitUntil("violation rows", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(3, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("2024-03-12 08:41:00", text(first, R.id.item_illegal_query_time_tv));
		assertEquals("3分", text(first, R.id.item_illegal_query_value_tv));
		assertEquals("机动车违反禁止标线指示的", text(first, R.id.item_illegal_query_detail_tv));
		assertEquals("深圳", text(first, R.id.item_illegal_query_city_tv));
		assertEquals("深南大道科技园路段", text(first, R.id.item_illegal_query_address_tv));
		// The three inputs are stored under these preference keys for the next visit.
		assertEquals("粤B10001", CommonUtil.getPreference("car_number", String.class));
		assertEquals("D5123456", CommonUtil.getPreference("engine_number", String.class));
		assertEquals("LSVAB2BR5DN123456", CommonUtil.getPreference("class_number", String.class));

		// the reply is kept: the next visit shows the list again without asking
		IllegalQueryActivity again = illegalQuery(cloudHome());
		// The fields are refilled from the stored preferences.
		assertEquals("粤B10001", text(again, R.id.activity_illegalquery_car_head));
		assertEquals(3, ((ListView) again.findViewById(R.id.activity_illegal_query_ll)).getAdapter().getCount());
	}

	@Test
	public void violationQueryChecksAndReplies() {
		gpsFix(22.5460, 114.0540);
		IllegalQueryActivity query = illegalQuery(cloudHome());
		// Fields are checked in order: plate, engine, frame. Each empty field gives its own toast
		// and sends no query.
		fill(query, "", "D5123456", "LSVAB2BR5DN123456");
		assertEquals("请输入车牌号", lastToast());
		fill(query, "粤B10001", "", "LSVAB2BR5DN123456");
		assertEquals("请输入发动机号", lastToast());
		fill(query, "粤B10001", "D5123456", "");
		assertEquals("请输入车架号", lastToast());
		fill(query, "粤B10001", "D5000000", "LSVAB2BR5DN123456");
		// A wrong engine number comes back in the server reply, so the toast is awaited rather
		// than read at once.
		waitForToast("发动机号不正确");
		fill(query, "粤B10005", "EA888123", "LFV3A23C8J3012345");
		View noResult = query.findViewById(R.id.activity_illegal_query_no_result_ll);
		// A plate with no violations shows the no-result view instead of the list.
		waitUntil("no-result view", () -> noResult.getVisibility() == View.VISIBLE);

		gpsFix(18.3029, 109.4122); // 三亚: no violation data for this city
		fill(illegalQuery(cloudHome()), "粤B10001", "D5123456", "LSVAB2BR5DN123456");
		assertEquals("当前城市暂不支持违章查询", lastToast());

		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null); // no fix: no city
		fill(illegalQuery(cloudHome()), "粤B10001", "D5123456", "LSVAB2BR5DN123456");
		// The city is checked only after all three fields pass.
		assertEquals("请输入城市", lastToast());
	}

	/** Drags the picker down by the given number of items (one item every 2.8 small text sizes, an eighth of its height). */
	private static void dragDown(PickerView picker, int items) {
		// Example: with a picker 400 px high, one item is 2.8 × 50 = 140 px, so 12 items make a
		// 1680 px drag.
		float distance = items * 2.8f * picker.getHeight() / 8f;
		// Down, move and up at x = 10, 10 ms apart. Dragging down steps the values backwards.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, distance, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, distance, 0));
	}

	@Test
	public void parkingCountdownPauseAndAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		ParkingTimeActivity parking = openFrom(cloudHome(), R.id.homepage_meter_iv_cloud, ParkingTimeActivity.class);
		assertEquals("停车计时", title(parking));
		tap(parking.findViewById(R.id.activity_parking_time_play_vibrator_iv));
		assertEquals(true, CommonUtil.getPreference("isPlayVibrator", Boolean.class));
		dragDown(parking.findViewById(R.id.activity_parkingtime_hour_pv), 12); // 12 -> 00
		dragDown(parking.findViewById(R.id.activity_parkingtime_minute_pv), 29); // 30 -> 01
		tap(parking.findViewById(R.id.activity_parking_time_start_cancle_tv));
		assertEquals("取消", text(parking, R.id.activity_parking_time_start_cancle_tv));
		Intent start = shadowOf(app).getNextStartedService();
		// The picked 00:01 is sent as 60 seconds.
		assertEquals(60, start.getIntExtra("time", 0));
		assertEquals(ParkingTimeService.class.getName(),
				app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		ServiceController<ParkingTimeService> service = Robolectric.buildService(ParkingTimeService.class, start)
				.create().startCommand(0, 1);
		idle();
		// One tick has passed: 60 s becomes 00:59.
		assertEquals("00:59", text(parking, R.id.activity_parkingtime_lefttime_tv));
		idleFor(10000);
		// 10 s of clock time gives 10 one-second ticks: 59 − 10 = 49.
		assertEquals("00:49", text(parking, R.id.activity_parkingtime_lefttime_tv));

		tap(parking.findViewById(R.id.activity_parking_time_pause_continue_tv));
		assertEquals("继续", text(parking, R.id.activity_parking_time_pause_continue_tv));
		idleFor(5000);
		// While paused, no ticks are counted.
		assertEquals("00:49", text(parking, R.id.activity_parkingtime_lefttime_tv));
		tap(parking.findViewById(R.id.activity_parking_time_pause_continue_tv));
		Intent resume = shadowOf(app).getNextStartedService();
		// Resuming starts the service again with the 49 s left, not the original 60.
		assertEquals(49, resume.getIntExtra("time", 0));
		// The same service instance receives the resume as a second start command (start id 2).
		service.withIntent(resume).startCommand(0, 2);
		// 60 s is longer than the 49 s left, so the countdown ends and the screen resets.
		idleFor(60000);
		assertEquals("开始计时", text(parking, R.id.activity_parking_time_start_cancle_tv));
		assertEquals(View.VISIBLE, parking.findViewById(R.id.activity_parkingtime_pickerview_rl).getVisibility());
		assertEquals("停车倒计时结束",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_content_tv)).getText().toString());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The alarm vibrates because isPlayVibrator was switched on at the start.
		assertArrayEquals(new long[] { 100, 400, 100, 400 }, shadowOf(vibrator).getPattern());
	}

	@Test
	public void parkingDefaultsToTwelveAndAHalfHoursAndCancels() {
		Application app = RuntimeEnvironment.getApplication();
		ParkingTimeActivity parking = openFrom(cloudHome(), R.id.homepage_meter_iv_cloud, ParkingTimeActivity.class);
		tap(parking.findViewById(R.id.activity_parking_time_start_cancle_tv));
		Intent start = shadowOf(app).getNextStartedService();
		// The untouched pickers mean 12:30, that is 12 × 3600 + 30 × 60 = 45000 s.
		assertEquals(12 * 3600 + 30 * 60, start.getIntExtra("time", 0));
		tap(parking.findViewById(R.id.activity_parking_time_start_cancle_tv));
		// Cancelling stops the service that was started, matched by its action.
		assertEquals(start.getAction(), shadowOf(app).getNextStoppedService().getAction());
		assertEquals("开始计时", text(parking, R.id.activity_parking_time_start_cancle_tv));
		assertEquals(View.VISIBLE, parking.findViewById(R.id.activity_parkingtime_pickerview_rl).getVisibility());
		assertEquals(false, CommonUtil.getPreference("isInTiming", Boolean.class));
	}

	@Test
	public void parkingCancelledWhilePausedStaysCancelled() {
		CloudMainActivity home = cloudHome();
		ParkingTimeActivity parking = openFrom(home, R.id.homepage_meter_iv_cloud, ParkingTimeActivity.class);
		tap(parking.findViewById(R.id.activity_parking_time_start_cancle_tv));
		tap(parking.findViewById(R.id.activity_parking_time_pause_continue_tv));
		ParkingTimeActivity again = openFrom(home, R.id.homepage_meter_iv_cloud, ParkingTimeActivity.class);
		// A fresh screen still shows the paused state, so that state outlives the screen that set
		// it.
		assertEquals("继续", text(again, R.id.activity_parking_time_pause_continue_tv));
		tap(again.findViewById(R.id.activity_parking_time_start_cancle_tv));
		ParkingTimeActivity next = openFrom(home, R.id.homepage_meter_iv_cloud, ParkingTimeActivity.class);
		// Cancelling while paused clears the timing, so the next screen starts over.
		assertEquals("开始计时", text(next, R.id.activity_parking_time_start_cancle_tv));
		assertEquals(View.VISIBLE, next.findViewById(R.id.activity_parkingtime_pickerview_rl).getVisibility());
	}

	@Test
	public void insurancePagesOfTheSixInsurers() {
		InsureActvity insure = openFrom(cloudHome(), R.id.homepage_insure_iv_cloud, InsureActvity.class);
		assertEquals("汽车保险", title(insure));
		int[] tiles = { R.id.activity_insuer_linear_pingan, R.id.activity_insuer_linear_taipingyang,
				R.id.activity_insuer_linear_renmin, R.id.activity_insuer_linear_pingan_claim,
				R.id.activity_insuer_linear_taipingyang_claim, R.id.activity_insuer_linear_renmin_claim };
		String[] titles = { "平安车险", "太平洋车险", "中国人民车险", "平安理赔", "太平洋理赔", "中国人保理赔" };
		String[] urls = { "http://u.pingan.com/upingan/insure/insureOfferCustomer.html?mediasource=SC03-Direct-00002",
				"http://m.ecpic.com.cn/mobilecar/sales/businessCollect/quickQuote?sourceType=T&otherSource=&channel=01",
				"http://www.epicc.com.cn/wap/views/carProposal/carIndex.jsp",
				"http://u.pingan.com/upingan/upingan/helperAmendsProcess.html",
				"http://service1.cpic.com.cn/xlj/pages/lipei/danzhang_lipei.html",
				"http://www.epicc.com.cn/wap/views/policyClaim/claimPolicy.jsp" };
		for (int i = 0; i < tiles.length; i++) {
			InsuranceActvity page = openFrom(insure, tiles[i], InsuranceActvity.class);
			assertEquals(titles[i], title(page));
			assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.activity_insurance_web)).getLastLoadedUrl());
		}
		InsuranceActvity page = openFrom(insure, tiles[0], InsuranceActvity.class);
		// The insurer pages must not let the WebView save passwords.
		assertFalse(((WebView) page.findViewById(R.id.activity_insurance_web)).getSettings().getSavePassword());
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// A key other than back must not close the page.
		assertFalse(page.isFinishing());
	}

	@Test
	public void accidentAndEmergencyWiki() {
		// A ready SIM is needed for the call step; the SIM-less case is tested separately.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		CloudMainActivity home = cloudHome();
		AccidentActivity accident = openFrom(home, R.id.activity_homepage_linear_emergency_cloud, AccidentActivity.class);
		assertEquals("事故法规", title(accident));
		CarWikiDetailActivity rule = openFrom(accident, R.id.activity_accident_linear_rj, CarWikiDetailActivity.class);
		assertEquals("责任判定", title(rule));
		assertTrue(text(rule, R.id.activity_car_wiki_detail_tv).startsWith("发生交通事故后，交警部门根据当事人的行为"));

		ContactInsuranceActvity contact = openFrom(accident, R.id.activity_accident_linear_ic,
				ContactInsuranceActvity.class);
		ListView insurers = contact.findViewById(R.id.activity_ci_listview);
		assertEquals(12, insurers.getAdapter().getCount());
		// Rows read as name, colon, tab, number. The dialog below shows the number alone.
		assertEquals("中国平安保险:\t95511", text(row(insurers, 1), R.id.contactinsurance));
		row(insurers, 1).performClick();
		assertEquals("95511", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ci_phone)).getText()
				.toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ci_call).performClick();
		Intent call = shadowOf(contact).getNextStartedActivity();
		// ACTION_CALL places the call directly rather than opening the dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:95511", call.getDataString());

		EmergencyActivity emergency = openFrom(home, R.id.activity_homepage_linear_fuel_cloud, EmergencyActivity.class);
		assertEquals("应急自助", title(emergency));
		CarWikiDetailActivity jump = openFrom(emergency, R.id.activity_emergency_linear_electric,
				CarWikiDetailActivity.class);
		assertEquals("搭电", title(jump));
		// The jump-start page shows entry 8 of car_wiki_texts.
		assertEquals(jump.getResources().getStringArray(R.array.car_wiki_texts)[8],
				text(jump, R.id.activity_car_wiki_detail_tv));
	}

	@Test
	public void insurerCallNeedsASimCard() {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// The contact screen is opened directly; no login is needed to test the SIM check.
		ContactInsuranceActvity contact = open(ContactInsuranceActvity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactInsuranceActvity.class));
		ListView insurers = contact.findViewById(R.id.activity_ci_listview);
		row(insurers, 0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ci_call).performClick();
		assertEquals("手机未检测到SIM卡", lastToast());
		// Without a SIM, no call intent is started.
		assertEquals(null, shadowOf(contact).getNextStartedActivity());
	}

	@Test
	public void carKnowledgeMaintenanceAndFuelTips() {
		CloudMainActivity home = cloudHome();
		CarKnowledgeActivity guide = openFrom(home, R.id.activity_homepage_linear_guide_cloud, CarKnowledgeActivity.class);
		assertEquals("保养指南", title(guide));
		assertKnowledge(guide, R.array.car_knowledge_maintain_titles, R.array.car_knowledge_maintain_texts);
		CarKnowledgeActivity fuel = openFrom(home, R.id.activity_homepage_linear_accident_cloud, CarKnowledgeActivity.class);
		assertEquals("省油宝典", title(fuel));
		assertKnowledge(fuel, R.array.car_knowledge_fuel_titles, R.array.car_knowledge_fuel_texts);
	}

	private static void assertKnowledge(Activity screen, int titlesId, int textsId) {
		String[] titles = screen.getResources().getStringArray(titlesId);
		ListView list = screen.findViewById(R.id.activity_car_knowledge_lv);
		assertEquals(titles.length, list.getAdapter().getCount());
		View first = row(list, 0);
		// Rows are numbered from 1 with the prefix 1、.
		assertEquals("1、" + titles[0], text(first, android.R.id.text1));
		assertEquals(screen.getResources().getStringArray(textsId)[0], text(first, android.R.id.text2));
	}

	/** Opens the legacy personal main screen as the legacy personal login does (vehicle 20101, 粤B10001). */
	public static MainActivity legacyMain() {
		phone();
		// These statics are what the legacy login leaves set before the main screen opens.
		Resource.VehID = 20101;
		Resource.Cph = "粤B10001";
		MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		idle();
		return main;
	}

	@Test
	public void newsDetailFromTheLegacyHomeCarousel() {
		MainActivity main = legacyMain();
		ViewPager pager = main.findViewById(R.id.homepage_news_fragment_vp);
		idleFor(100);
		// More than one page must exist before page 1 can be selected.
		waitUntil("news pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
		pager.setCurrentItem(1);
		idle();
		View page = ((NewsAdapter) pager.getAdapter()).getItem(1).getView();
		assertEquals("深圳周边自驾游好去处推荐", text(page, R.id.homepage_fragment_news_tv));
		tap(page.findViewById(R.id.homepage_fragment_news_iv));
		NewsDetailActvity detail = open(NewsDetailActvity.class, started(main, NewsDetailActvity.class));
		assertEquals("新闻详情", title(detail));
		// The detail loads the news document from the stub server's base URL.
		assertEquals(StubServers.baseUrl() + "news/doc/1.html",
				shadowOf((WebView) detail.findViewById(R.id.activity_news_detail_web)).getLastLoadedUrl());
	}
}
