package com.aldetia.personal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.aldetia.company.main.CloudDetailInfoActivity;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;
import com.aldetia.personal.PersonalCloudTestCase;
import com.aldetia.personal.homepage.CloudCarRecordActivity;
import com.aldetia.personal.message.CloudMessageAlertActivity;
import com.aldetia.personal.setting.CloudChangePassowordActivity;
import com.aldetia.personal.setting.CloudJpushUtil;
import com.aldetia.personal.setting.CloudPushSettingActivity;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.personal.homepage.AccidentActivity;
import com.galravio.personal.homepage.AroundServiceActivity;
import com.galravio.personal.homepage.CarKnowledgeActivity;
import com.galravio.personal.homepage.EmergencyActivity;
import com.galravio.personal.homepage.IllegalQueryActivity;
import com.galravio.personal.homepage.InsureActvity;
import com.galravio.personal.homepage.NewsDetailActvity;
import com.galravio.personal.homepage.ParkingTimeActivity;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.personal.setting.AccountActivity;
import com.galravio.personal.setting.FeedbackActivity;
import com.galravio.stub.CloudApi;
import com.galravio.stub.StubServers;
import com.galravio.util.CommonUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * CloudMainActivity after a personal login: tabs, SOS call, news carousel, weather, home tiles, alarm history by type,
 * change password, settings menu and the push registration and settings.
 * The group notice and the top-up belong to other builds (app_name with "智驾" / "车安宝"); this one is "云车联".
 */
public class CloudMainJobsTest extends PersonalCloudTestCase {

	/**
	 * The stored value is cast to String, so a key that holds another type throws here.
	 */
	private static String pref(String key) {
		return (String) CommonUtil.getPreference(key, String.class);
	}

	/** Main screen and tabs: four tabs, a switch within 800 ms is ignored, Back twice closes; no group-notice icon in this build. */
	@Test
	public void tabsAndBack() {
		CloudMainActivity main = login("粤B12345", "123456");
		RadioGroup tabs = main.findViewById(R.id.main_tab_rg_cloud);
		assertEquals("云车联", title(main));
		assertEquals(View.GONE, main.findViewById(R.id.activity_base_note_iv).getVisibility());
		// No idle runs between the two clicks, so the second falls within 800 ms and is ignored.
		main.findViewById(R.id.tab_monitor_bt_cloud).performClick();
		main.findViewById(R.id.tab_message_bt_cloud).performClick();
		idle();
		assertEquals(R.id.tab_monitor_bt_cloud, tabs.getCheckedRadioButtonId());
		assertEquals("监控中心", title(main));
		View map = main.findViewById(R.id.activity_monitor_mapview_cloud);
		View home = main.findViewById(R.id.homepage_news_fragment_vp_cloud);
		assertTrue(map.isShown());
		assertFalse(home.isShown());
		tab(main, R.id.tab_message_bt_cloud);
		assertEquals("消息", title(main));
		assertFalse(map.isShown());
		assertTrue(main.findViewById(R.id.activity_message_linear_ignition_cloud).isShown());
		tab(main, R.id.tab_setting_bt_cloud);
		assertEquals("账户", title(main));
		assertEquals("粤B12345", text(main, R.id.activity_setting_text_vehicle_cloud));
		tab(main, R.id.tab_homepage_bt_cloud);
		assertEquals("云车联", title(main));
		assertTrue(home.isShown());
		assertFalse(main.findViewById(R.id.activity_setting_text_vehicle_cloud).isShown());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back is consumed and only warns; the second one finishes the screen.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", lastToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	/** SOS call: the SOS button shows the group and phone (GetGroupInfo) and dials it; no SIM; no phone when that call fails. */
	@Test
	public void sosCall() {
		gpsFix(22.5431, 114.0579); // so the weather shows and toasts nothing
		CloudMainActivity main = login("粤B12345", "123456");
		View sos = main.findViewById(R.id.activity_base_right1_tv);
		// The click is repeated until GetGroupInfo has answered, since before that the popup lacks
		// the phone line.
		waitUntil("GetGroupInfo", () -> {
			sos.performClick();
			return text(popup().getContentView(), R.id.dialog_common_content_tv).startsWith("联系电话");
		});
		assertEquals("联系车组：个人车主", text(popup().getContentView(), R.id.dialog_common_title_tv));
		assertEquals("联系电话：0755-86003000", text(popup().getContentView(), R.id.dialog_common_content_tv));
		popup().getContentView().findViewById(R.id.dialog_common_certain_tv).performClick();
		Intent call = waitForStart(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0755-86003000", call.getDataString());

		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM, confirming toasts instead of dialing.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		sos.performClick();
		popup().getContentView().findViewById(R.id.dialog_common_certain_tv).performClick();
		assertEquals("手机未检测到SIM卡", lastToast());

		StubServers.reset(); // the session ends: GetGroupInfo answers flag 0
		// A new screen asks GetGroupInfo again, now answered with flag 0, and the popup falls back
		// to its fixed text.
		CloudMainActivity again = start(CloudMainActivity.class, main.getIntent());
		waitForToast("登录已失效，请重新登录");
		again.findViewById(R.id.activity_base_right1_tv).performClick();
		assertEquals("当前车辆暂无车组人员应急电话\r\n请到客户端车组资料添加信息",
				text(popup().getContentView(), R.id.dialog_common_content_tv));
	}

	/** News carousel: the news list 0.1 s after the home opens (cached in newsList), logo + 4 news pages every 3 s, a tap opens the news; a turned phone remakes the pages. */
	@Test
	public void newsCarousel() throws Exception {
		CloudMainActivity main = login("粤B12345", "123456");
		ViewPager pager = main.findViewById(R.id.homepage_news_fragment_vp_cloud);
		// Until the news arrives only the logo page exists.
		assertEquals(1, pager.getAdapter().getCount());
		// The news request starts 0.1 s after the home opens, so the looper clock must reach that
		// point first.
		idleFor(100);
		// Five pages means the logo plus 4 of the 7 cached news.
		waitUntil("the news", () -> pager.getAdapter().getCount() == 5);
		JSONArray cached = new JSONArray(pref("newsList"));
		assertEquals(7, cached.length());
		assertEquals("深圳周边自驾游好去处推荐", cached.getJSONObject(0).getString("title"));
		// The carousel moves one page for every 3 s of looper time.
		idleFor(3000);
		assertEquals(1, pager.getCurrentItem());
		idleFor(3000);
		assertEquals(2, pager.getCurrentItem());
		tap(newsPage(pager, "深圳周边自驾游好去处推荐").findViewById(R.id.homepage_fragment_news_iv));
		Intent detail = next(main, NewsDetailActvity.class);
		assertEquals(StubServers.baseUrl() + "news-feed/doc/1.html", detail.getStringExtra("link"));

		// With the cache emptied, a reload within 1500 s of looper time must fill it again.
		CommonUtil.setPreferences("newsList", "");
		idleFor(1500 * 1000);
		waitUntil("the news after 1500 s", () -> !pref("newsList").isEmpty());

		// This controller is not recorded by open(), so it is torn down by hand at the end.
		ActivityController<CloudMainActivity> turned = Robolectric.buildActivity(CloudMainActivity.class, main.getIntent());
		turned.setup().recreate(); // the phone turned: the screen is made again from its saved state
		idle();
		ViewPager again = turned.get().findViewById(R.id.homepage_news_fragment_vp_cloud);
		assertEquals(5, again.getAdapter().getCount());
		turned.pause().stop().destroy();
	}

	/**
	 * Only the pager's current child views are searched. An AssertionError is thrown when none
	 * shows that title.
	 */
	private static View newsPage(ViewPager pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (title.equals(text(page, R.id.homepage_fragment_news_tv))) {
				return page;
			}
		}
		throw new AssertionError("no page " + title);
	}

	/** Weather: the located city's forecast, rain is not advisable; cached in prefs; no fix: "未查询到天气数据". */
	@Test
	public void weather() {
		gpsFix(22.5431, 114.0579); // Shenzhen: 雷阵雨/阵雨 31/26
		CloudMainActivity main = login("粤B12345", "123456");
		assertEquals("31°/26°", text(main, R.id.homepage_temperature_tv_cloud));
		// The rain forecast gives 不适宜出行; clear weather gives 适宜出行.
		assertEquals("不适宜出行", text(main, R.id.homepage_is_fit_drive_tv_cloud));
		assertEquals("31°/26°", pref("temperature"));
		// The icon is cached as a drawable resource id, read back as an Integer.
		assertEquals(R.drawable.icon_rain, CommonUtil.getPreference("weatherDrawable", Integer.class));

		gpsFix(39.9087, 116.3975); // Beijing: 晴 28/16
		main = start(CloudMainActivity.class, main.getIntent());
		assertEquals("28°/16°", text(main, R.id.homepage_temperature_tv_cloud));
		assertEquals("适宜出行", text(main, R.id.homepage_is_fit_drive_tv_cloud));

		// A null last location means there is no fix.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		main = start(CloudMainActivity.class, main.getIntent());
		assertEquals("未查询到天气数据", lastToast());
		// With no fix the temperature keeps the value from the previous run.
		assertEquals("28°/16°", text(main, R.id.homepage_temperature_tv_cloud));
	}

	/** Home tiles: the 7 service tiles (second row behind 更多), the 4 tool tiles and the 4 encyclopedia tiles. */
	@Test
	public void homeTiles() {
		CloudMainActivity main = login("粤B12345", "123456");
		View secondRow = main.findViewById(R.id.homepage_fragment_poi_service_second_ll_cloud);
		assertEquals(View.GONE, secondRow.getVisibility());
		tap(main, R.id.homepage_fragment_poi_service_more_ll_cloud);
		assertEquals(View.VISIBLE, secondRow.getVisibility());
		// This array and types are parallel, and index i of one must match index i of the other.
		int[] services = {R.id.homepage_gasstation_ll_cloud, R.id.homepage_parking_ll_cloud, R.id.homepage_drive_ll_cloud,
				R.id.homepage_4sshop_ll_cloud, R.id.homepage_autoparts_ll_cloud, R.id.homepage_repair_ll_cloud,
				R.id.homepage_carwash_ll_cloud};
		String[] types = {"加油站", "停车场", "代驾服务", "4S店服务", "汽配服务", "维修服务", "洗车服务"};
		for (int i = 0; i < services.length; i++) {
			tap(main, services[i]);
			assertEquals(types[i], next(main, AroundServiceActivity.class).getStringExtra("type"));
		}
		int[] tiles = {R.id.homepage_query_iv_cloud, R.id.homepage_meter_iv_cloud, R.id.homepage_record_iv_cloud,
				R.id.homepage_insure_iv_cloud, R.id.activity_homepage_linear_emergency_cloud,
				R.id.activity_homepage_linear_fuel_cloud};
		// Parallel to tiles.
		Class<?>[] screens = {IllegalQueryActivity.class, ParkingTimeActivity.class, CloudCarRecordActivity.class,
				InsureActvity.class, AccidentActivity.class, EmergencyActivity.class};
		for (int i = 0; i < tiles.length; i++) {
			tap(main, tiles[i]);
			next(main, screens[i]);
		}
		tap(main, R.id.activity_homepage_linear_accident_cloud);
		Intent knowledge = next(main, CarKnowledgeActivity.class);
		assertEquals("省油宝典", knowledge.getStringExtra("title"));
		// A default of -1 makes a missing extra fail; the two tiles send index 1 and 0.
		assertEquals(1, knowledge.getIntExtra("index", -1));
		tap(main, R.id.activity_homepage_linear_guide_cloud);
		knowledge = next(main, CarKnowledgeActivity.class);
		assertEquals("保养指南", knowledge.getStringExtra("title"));
		assertEquals(0, knowledge.getIntExtra("index", -1));
	}

	/** Alarm history by type: 消息 tiles: 超速 (alarmQuery overSpeed) and 点火 (accQuery) rows; no 低电压 alarms; an A5 car has no 点火 list; an unreachable platform toasts and shows none. */
	@Test
	public void alarmHistoryByType() {
		CloudMainActivity main = login("粤B12345", "123456");
		tab(main, R.id.tab_message_bt_cloud);
		tap(main, R.id.activity_message_linear_speeding_cloud);
		CloudMessageAlertActivity alerts = start(CloudMessageAlertActivity.class, next(main, CloudMessageAlertActivity.class));
		assertEquals("超速提醒", title(alerts));
		View row = firstRow(alerts);
		assertEquals("超速报警", text(row, R.id.personal_alert_item_alarm_tv));
		assertTrue(text(row, R.id.personal_alert_item_speed_tv).matches("\\d+公里/小时"));
		assertTrue(text(row, R.id.personal_alert_item_address_tv).startsWith("深圳市"));
		assertFalse(text(row, R.id.personal_alert_item_angle_tv).isEmpty());

		tap(main, R.id.activity_message_linear_ignition_cloud);
		alerts = start(CloudMessageAlertActivity.class, next(main, CloudMessageAlertActivity.class));
		row = firstRow(alerts);
		// Ignition rows show the start type and hide the speed.
		assertEquals(View.VISIBLE, row.findViewById(R.id.personal_alert_item_start_type_ll).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.personal_alert_item_speed_ll).getVisibility());

		tap(main, R.id.activity_message_linear_lowvoltage_cloud);
		CloudMessageAlertActivity none = start(CloudMessageAlertActivity.class, next(main, CloudMessageAlertActivity.class));
		waitUntil("alarmQuery", () -> text(none, R.id.activity_message_no_alert_tv).equals("暂无当前类型报警"));

		// A second vehicle, of type A5, which has no ignition list.
		CloudMainActivity a5 = login("粤B54321", "654321");
		tab(a5, R.id.tab_message_bt_cloud);
		tap(a5, R.id.activity_message_linear_ignition_cloud);
		alerts = start(CloudMessageAlertActivity.class, next(a5, CloudMessageAlertActivity.class));
		assertEquals("暂无当前类型报警", text(alerts, R.id.activity_message_no_alert_tv));
		assertEquals(View.GONE, alerts.findViewById(R.id.activity_message_alert_lv).getVisibility());

		// Nothing answers on port 1 of the loopback. The field is static, so the change lasts for
		// the rest of this test.
		TrackingApiConfig.TRACKING_HTTP_URL = "http://127.0.0.1:1/"; // the platform out of reach
		tap(a5, R.id.activity_message_linear_speeding_cloud);
		CloudMessageAlertActivity failed = start(CloudMessageAlertActivity.class, next(a5, CloudMessageAlertActivity.class));
		waitForToast("网络连接超时，请重试！");
		assertEquals("暂无当前类型报警", text(failed, R.id.activity_message_no_alert_tv));
		// The loading image must be hidden after the failure as well.
		assertEquals(View.GONE, failed.findViewById(R.id.activity_base_loading1_iv).getVisibility());
	}

	private static View firstRow(CloudMessageAlertActivity alerts) {
		ListView list = alerts.findViewById(R.id.activity_message_alert_lv);
		// getView(0) below assumes the list has at least one alarm.
		waitUntil("the alarms", () -> list.getAdapter() != null);
		return list.getAdapter().getView(0, null, list);
	}

	/** Change password: 账户 → 修改密码: the field checks, a wrong old password, then modifyPwd changes it and reopens the login. */
	@Test
	public void changePassword() {
		CloudMainActivity main = login("粤B54321", "654321");
		tab(main, R.id.tab_setting_bt_cloud);
		tap(main, R.id.activity_setting_linear_modifypwd_cloud);
		CloudChangePassowordActivity change = start(CloudChangePassowordActivity.class,
				next(main, CloudChangePassowordActivity.class));
		assertEquals("修改密码", title(change));
		int submit = R.id.change_password_sumbit_btn_cloud;
		// The fields are checked in order: old, new, confirm, then whether the two match. Only
		// after that is the platform asked.
		tap(change, submit);
		assertEquals("请输入原密码", lastToast());
		type(change, R.id.change_password_old_password_et_cloud, "000000");
		tap(change, submit);
		assertEquals("请输入新密码", lastToast());
		type(change, R.id.change_password_new_password_et_cloud, "112233");
		tap(change, submit);
		assertEquals("请确认输入新密码", lastToast());
		type(change, R.id.change_password_repeat_new_password_et_cloud, "112234");
		tap(change, submit);
		assertEquals("新密码与确认密码不相同", lastToast());
		type(change, R.id.change_password_repeat_new_password_et_cloud, "112233");
		tap(change, submit);
		waitForToast("原密码错误");
		type(change, R.id.change_password_old_password_et_cloud, "654321");
		tap(change, submit);
		waitForToast("密码修改成功，请重新登录");
		next(change, CloudLoginActivity.class);
		// On success both the change screen and the main screen finish.
		assertTrue(change.isFinishing());
		assertTrue(main.isFinishing());
		login("粤B54321", "112233"); // the personal login takes the new password
	}

	/** Settings menu: 账户 shows the plate; its rows open their screens; 退出 opens the login and keeps pCloudAutoLogin. */
	@Test
	public void settingsMenu() {
		CloudMainActivity main = login("粤B12345", "123456");
		tab(main, R.id.tab_setting_bt_cloud);
		assertEquals(View.GONE, main.findViewById(R.id.activity_setting_linear_charge_cloud).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.activity_setting_linear_phone_cloud).getVisibility());
		tap(main, R.id.activity_setting_linear_write_car_info_cloud);
		Intent info = next(main, CloudChangeInfoActivity.class);
		assertEquals("10234", info.getStringExtra("vehicleId"));
		assertEquals("粤B12345", info.getStringExtra("carPlate"));
		// A default of true makes a missing extra fail the check.
		assertFalse(info.getBooleanExtra("loginTypeIsCompany", true));
		tap(main, R.id.activity_setting_linear_account_cloud);
		Intent archive = next(main, CloudDetailInfoActivity.class);
		// This screen takes lowercase keys, "vehicleid" and "plate", unlike the info screen's
		// keys.
		assertEquals("10234", archive.getStringExtra("vehicleid"));
		assertEquals("粤B12345", archive.getStringExtra("plate"));
		int[] rows = {R.id.activity_setting_linear_modifypwd_cloud, R.id.activity_setting_linear_edition_cloud,
				R.id.activity_setting_linear_feedback_cloud, R.id.activity_setting_linear_push_cloud,
				R.id.activity_setting_linear_obout_cloud};
		Class<?>[] screens = {CloudChangePassowordActivity.class, AccountActivity.class, FeedbackActivity.class,
				CloudPushSettingActivity.class, AboutActivity.class};
		// Parallel to rows and screens.
		String[] titles = {"修改密码", "版本信息", "用户反馈", "消息中心", "关于"};
		for (int i = 0; i < rows.length; i++) {
			tap(main, rows[i]);
			assertEquals(titles[i], next(main, screens[i]).getStringExtra("title"));
		}
		// Set to true just before exit, so the check below shows that exit leaves it untouched.
		CommonUtil.setPreferences("pCloudAutoLogin", true);
		tap(main, R.id.activity_setting_exit_ll_cloud);
		next(main, CloudLoginActivity.class);
		assertTrue(main.isFinishing());
		assertTrue((Boolean) CommonUtil.getPreference("pCloudAutoLogin", Boolean.class));
	}

	/** Push registration and settings for a personal user: AppRegister.json registers the vehicle's alias at start; 消息中心 switches an alarm and push. */
	@Test
	public void pushSettings() {
		CloudMainActivity main = login("粤B12345", "123456");
		String alias = CloudJpushUtil.getAlias(main, "1");
		assertEquals("10234866", alias.substring(0, 8));
		// isPushState turns true once AppRegister has answered.
		waitUntil("AppRegister's answer at start", () -> (Boolean) CommonUtil.getPreference("isPushState", Boolean.class));
		// The mask has 26 characters, all '1' after registration.
		assertEquals("1".repeat(26), CloudApi.pushMask(alias));
		tab(main, R.id.tab_setting_bt_cloud);
		tap(main, R.id.activity_setting_linear_push_cloud);
		CloudPushSettingActivity push = start(CloudPushSettingActivity.class, next(main, CloudPushSettingActivity.class));
		ListView list = push.findViewById(R.id.activity_push_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		View speeding = list.getAdapter().getView(0, null, list);
		assertEquals("超速报警", text(speeding, R.id.pushalarm_type));
		ImageView register = push.findViewById(R.id.activity_push_register_iv);
		Drawable open = register.getDrawable();
		speeding.findViewById(R.id.pushalarm_switch).performClick();
		// The wait is for a different Drawable object, which appears once the answer resets the
		// image.
		waitUntil("AppRegister's answer, which sets the switch's image again", () -> register.getDrawable() != open);
		// Switching off the first row clears the mask's last character.
		assertTrue(CloudApi.pushMask(alias).endsWith("0"));
		assertTrue(pref("pushCloudalarmState").startsWith("[{\"id\":1,\"alarmType\":\"超速报警\",\"state\":\"0\""));

		// Turning push off hides the list and clears isPushState at once, without waiting for an
		// answer.
		tap(push, R.id.activity_push_register_iv);
		assertEquals(View.GONE, list.getVisibility());
		assertFalse((Boolean) CommonUtil.getPreference("isPushState", Boolean.class));
		tap(push, R.id.activity_push_register_iv);
		// Turning it on again waits for AppRegister before the list shows.
		waitUntil("AppRegister", () -> list.getVisibility() == View.VISIBLE);
		assertTrue((Boolean) CommonUtil.getPreference("isPushState", Boolean.class));
	}
}
