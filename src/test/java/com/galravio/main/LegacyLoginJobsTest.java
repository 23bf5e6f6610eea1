package com.galravio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galravio.AppTestCase;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.personal.homepage.CarRecordActivity;
import com.galravio.personal.main.fragment.CompanyFragment;
import com.galravio.personal.main.fragment.PersonFragment;
import com.galravio.stub.CloudApi;
import com.galravio.stub.LegacyData;
import com.galravio.stub.StubServers;
import com.galravio.util.CommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The older login screen (invite, enterprise and personal login, remembered accounts) and the personal main screen with its auto-login. */
public class LegacyLoginJobsTest extends AppTestCase {
	/**
	 * Part of the push alias: vehicle id 20105 gives "20105" followed by these digits.
	 */
	public static final String DEVICE_ID = "866123456789012";

	@Before
	public void setUpPhone() {
		phone();
	}

	/** The phone's permissions and device id (the push alias and the imei of the older app's push registration use it). */
	public static void phone() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
	}

	public static Object pref(String key, Class<?> type) {
		return CommonUtil.getPreference(key, type);
	}

	public static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens the login screen and waits for its invite reply (server addresses) and its update popup. */
	public static LoginActivity openLogin() {
		// Cleared, so the wait below sees a value only after this screen's own invite reply stores
		// one.
		CommonUtil.removeKeyOfPreference("CommonUrl");
		// Kept so the wait can tell this screen's update popup from one shown earlier.
		PopupWindow before = latestPopup();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitUntil("the invite reply and the update popup",
				() -> !"".equals(pref("CommonUrl", String.class)) && latestPopup() != before);
		return login;
	}

	public static void type(Activity screen, int id, String text) {
		type(screen.getWindow().getDecorView(), id, text);
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The content of the popup window shown last. */
	public static View popup() {
		return latestPopup().getContentView();
	}

	/** Logs in on the personal page and returns the Intent of the main screen it starts. */
	public static Intent loginIntent(String plate, String password) {
		LoginActivity login = openLogin();
		type(login, R.id.login_personal_acount_et, plate);
		type(login, R.id.login_personal_password_et, password);
		tap(login.findViewById(R.id.login_personal_login_btn));
		Intent next = waitForStart(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Logs in on the personal page and opens the main screen. */
	public static MainActivity loginPersonal(String plate, String password) {
		return open(MainActivity.class, loginIntent(plate, password));
	}

	@Test
	public void loginHostShowsBothPagesAndCancellingTheUpdateClosesIt() {
		LoginActivity login = openLogin();
		ViewPager pager = login.findViewById(R.id.activity_login_vp);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(((LoginActivity.LoginAdapter) pager.getAdapter()).getItem(0) instanceof CompanyFragment);
		assertEquals("检测到新版本，是否更新？", ((TextView) popup().findViewById(R.id.dialog_common_content_tv)).getText());
		popup().findViewById(R.id.dialog_common_cancel_tv).performClick();
		// Declining the update closes the login screen.
		assertTrue(login.isFinishing());
	}

	@Test
	public void inviteSetsTheServerAddressesAndRetriesAFewTimesWhileTheNetworkIsUp() throws IOException {
		String invite = TrackingApiConfig.TRACKING_INVITE_URL;
		// The center also points at port 1, where nothing listens.
		TrackingApiConfig.TRACKING_COMMON_CENTER = "127.0.0.1:1";
		try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// accept waits at most 20 ms, so the loop keeps idling the app between connections.
			dropping.setSoTimeout(20);
			TrackingApiConfig.TRACKING_INVITE_URL = "http://127.0.0.1:" + dropping.getLocalPort() + "/invite";
			Robolectric.buildActivity(LoginActivity.class).setup();
			int links = 0;
			// until the app has left the host alone for 3 s
			for (long last = System.currentTimeMillis(); links < 50 && System.currentTimeMillis() - last < 3000; idle()) {
				if (dropLink(dropping)) {
					links++;
					last = System.currentTimeMillis();
				}
			}
			// The invite was retried, but the retries stopped well short of 50.
			assertTrue(links + " requests", links > 1 && links < 50);
		}
		// An invite that never succeeds leaves the stored address empty.
		assertEquals("", pref("CommonUrl", String.class));
		TrackingApiConfig.TRACKING_INVITE_URL = invite;
		Robolectric.buildActivity(LoginActivity.class).setup();
		waitUntil("the invite reply", () -> !"".equals(pref("CommonUrl", String.class)));
		String base = StubServers.baseUrl();
		assertEquals(base + "common/", pref("CommonUrl", String.class));
		assertEquals(base + "common/", TrackingApiConfig.TRACKING_COMMON_URL);
		assertEquals(StubServers.centerAddress(), pref("CenterAdress", String.class));
		assertEquals(StubServers.centerAddress(), TrackingApiConfig.TRACKING_COMMON_CENTER);
		assertEquals(TrackingApiConfig.COMPANY_APP_URL + "login.png", pref("AdUrl", String.class));
		assertEquals(TrackingApiConfig.COMPANY_APP_URL + "load.png", pref("StartUrl", String.class));
	}

	@Test
	public void enterpriseLoginOpensTheCompanyMonitor() {
		LoginActivity login = openLogin();
		type(login, R.id.login_company_acount_et, "admin");
		type(login, R.id.login_company_password_et, "123456");
		// Remember password must be on, or the password would not be stored below.
		tap(login.findViewById(R.id.login_company_rember_pass_cb));
		tap(login.findViewById(R.id.login_company_rl));
		Intent next = waitForStart(login);
		assertEquals(CompanyMonitorActivity.class.getName(), next.getComponent().getClassName());
		// A normal login is not a notification click; the true default makes a missing extra fail.
		assertFalse(next.getBooleanExtra("isNoticeClick", true));
		assertEquals("admin", pref("cAccount", String.class));
		assertEquals("123456", pref("cPassword", String.class));
		assertEquals("CD22", pref("cInvite", String.class));
		assertEquals(true, pref("isCompanyLogin", Boolean.class));
		assertEquals("501", Resource.EVUid);
		assertTrue(login.isFinishing());
		LoginActivity again = openLogin();
		tap(again.findViewById(R.id.activity_login_drop_down));
		ListView accounts = popup().findViewById(R.id.list);
		// The remembered account appears once in the drop-down.
		assertEquals(1, accounts.getAdapter().getCount());
	}

	@Test
	public void personalLoginOpensTheMainScreen() {
		MainActivity main = loginPersonal("粤B10005", "888888");
		assertEquals(20105, Resource.VehID);
		assertEquals("粤B10005", Resource.Cph);
		// The session is stored as well as kept in Resource, so auto-login can restore it.
		assertEquals(20105, pref("VehID", Integer.class));
		assertEquals("粤B10005", pref("Cph", String.class));
		assertEquals(Resource.Token, pref("Token", String.class));
		assertEquals(false, pref("isCompanyLogin", Boolean.class));
		assertEquals(true, pref("lastLoginTypeIsPersonal", Boolean.class));
		assertFalse(main.isFinishing());
	}

	@Test
	public void loginChecksAndTheServersErrorDetail() {
		LoginActivity login = openLogin();
		// The checks come in order: account, then password, then the server's answer.
		tap(login.findViewById(R.id.login_company_rl));
		assertEquals("请输入账户名", lastToast());
		type(login, R.id.login_company_acount_et, "admin");
		tap(login.findViewById(R.id.login_company_rl));
		assertEquals("请输入密码", lastToast());
		type(login, R.id.login_company_password_et, "654321");
		tap(login.findViewById(R.id.login_company_rl));
		waitForToast("密码错误");
		tap(login.findViewById(R.id.login_personal_login_btn));
		assertEquals("请输入账户名", lastToast());
		type(login, R.id.login_personal_acount_et, "粤B99999");
		tap(login.findViewById(R.id.login_personal_login_btn));
		assertEquals("请输入密码", lastToast());
		type(login, R.id.login_personal_password_et, "123456");
		tap(login.findViewById(R.id.login_personal_login_btn));
		waitForToast("车牌号不存在");
		// Port 1 on the loopback address makes the request fail, which shows as the timeout toast.
		TrackingApiConfig.TRACKING_COMMON_URL = "http://127.0.0.1:1/common/";
		tap(login.findViewById(R.id.login_personal_login_btn));
		waitForToast("网络连接超时，请重试！");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rememberedAccountsAndLoginOptions() {
		LoginActivity login = openLogin();
		tap(login.findViewById(R.id.login_company_auto_login_cb));
		// Turning auto-login on also turns remember password on.
		assertEquals(true, pref("cAutoLogin", Boolean.class));
		assertEquals(true, pref("cRemberPass", Boolean.class));
		tap(login.findViewById(R.id.login_parsonal_auto_login_cb));
		assertEquals(true, pref("pAutoLogin", Boolean.class));
		assertEquals(true, pref("pRemberPass", Boolean.class));
		// Personal auto-login turns company auto-login off: only one can be on.
		assertEquals(false, pref("cAutoLogin", Boolean.class));
		tap(login.findViewById(R.id.activity_login_change_personal_tv));
		// Switching to the personal page moves the pager to index 1.
		assertEquals(1, LoginActivity.mVpLogin.getCurrentItem());
		type(login, R.id.login_personal_acount_et, "粤B10005");
		type(login, R.id.login_personal_password_et, "888888");
		tap(login.findViewById(R.id.login_personal_login_btn));
		waitForStart(login);

		LoginActivity again = openLogin();
		// After a personal login, the reopened screen puts the personal page first.
		assertTrue(((LoginActivity.LoginAdapter) LoginActivity.mVpLogin.getAdapter()).getItem(0) instanceof PersonFragment);
		assertEquals("粤B10005", text(again, R.id.login_personal_acount_et));
		assertEquals("888888", text(again, R.id.login_personal_password_et));
		// Cleared, so the fields below must be refilled by picking the remembered row.
		type(again, R.id.login_personal_acount_et, "");
		type(again, R.id.login_personal_password_et, "");
		tap(again.findViewById(R.id.activity_login_personal_rl_ll_btn_ll));
		ListView accounts = popup().findViewById(R.id.list);
		View row = accounts.getAdapter().getView(0, null, accounts);
		assertEquals("粤B10005", ((TextView) row.findViewById(R.id.item_login_account_tv)).getText());
		tap(row);
		assertEquals("粤B10005", text(again, R.id.login_personal_acount_et));
		// Picking a remembered account logs in straight away.
		Intent next = waitForStart(again);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		tap(again.findViewById(R.id.activity_login_change_company_tv));
		// With the pages swapped, the company page is now at index 1.
		assertEquals(1, LoginActivity.mVpLogin.getCurrentItem());
	}

	@Test
	public void personalAutoLoginRestoresTheSessionAndRegistersPush() {
		CommonUtil.setPreferences("pAutoLogin", true);
		CommonUtil.setPreferences("CommonUrl", StubServers.baseUrl() + "common/");
		CommonUtil.setPreferences("pAccount", "粤B10005");
		CommonUtil.setPreferences("pPassword", "888888");
		CommonUtil.setPreferences("VehID", 20105);
		// A token of "0", so the wait below sees the one the login reply brings.
		CommonUtil.setPreferences("Token", "0");
		CommonUtil.setPreferences("Cph", "粤B10005");
		MainActivity main = open(MainActivity.class, new Intent());
		assertEquals(20105, Resource.VehID);
		assertEquals("粤B10005", Resource.Cph);
		waitUntil("the login reply", () -> !"0".equals(Resource.Token));
		// The new token is made from the vehicle id and the password.
		assertEquals(LegacyData.token("20105", "888888"), Resource.Token);
		String alias = "20105" + DEVICE_ID;
		waitUntil("the push registration's answer", () -> (Boolean) pref("isPushState", Boolean.class));
		assertNotNull(CloudApi.pushMask(alias));
		assertEquals(true, pref("firstPushSetting", Boolean.class));
		assertFalse(main.isFinishing());
	}

	@Test
	public void autoLoginGivesUpAfterThreeTries() {
		CommonUtil.setPreferences("pAutoLogin", true);
		CommonUtil.setPreferences("CommonUrl", StubServers.baseUrl() + "common/");
		CommonUtil.setPreferences("pAccount", "粤B10005");
		// A wrong password, so every auto-login try fails.
		CommonUtil.setPreferences("pPassword", "000000");
		MainActivity main = open(MainActivity.class, new Intent());
		waitForToast("自动登录失败，请重新登录");
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, create() alone shows the toast and goes back to login, before
		// any request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals("网络异常，请确认您的网络是否正常", lastToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void personalMainTabsAndHome() throws InterruptedException {
		// A last known GPS fix the home page's weather can use.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5400);
		fix.setLongitude(114.0500);
		fix.setTime(System.currentTimeMillis());
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity main = loginPersonal("粤B10005", "888888");
		ViewPager news = main.findViewById(R.id.homepage_news_fragment_vp);
		idleFor(100);
		waitUntil("the news", () -> news.getAdapter().getCount() == 5);
		waitUntil("the weather", () -> text(main, R.id.homepage_temperature_tv).contains("°"));
		tap(main.findViewById(R.id.homepage_query_iv));
		assertEquals("当前功能暂未开放", lastToast());
		tap(main.findViewById(R.id.homepage_record_iv));
		assertEquals(CarRecordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Real time, not scheduler time: a tab click too soon after the last one is ignored, as
		// the check after the next click shows.
		Thread.sleep(800);
		((RadioButton) main.findViewById(R.id.tab_message_bt)).performClick();
		assertEquals("消息", text(main, R.id.activity_base_title1_tv));
		((RadioButton) main.findViewById(R.id.tab_setting_bt)).performClick();
		assertTrue(((RadioButton) main.findViewById(R.id.tab_message_bt)).isChecked());
		Thread.sleep(800);
		((RadioButton) main.findViewById(R.id.tab_setting_bt)).performClick();
		idle();
		assertEquals("账户", text(main, R.id.activity_base_title1_tv));
		assertEquals("粤B10005", text(main, R.id.activity_setting_text_vehicle));
		Thread.sleep(800);
		((RadioButton) main.findViewById(R.id.tab_homepage_bt)).performClick();
		idle();
		assertEquals(main.getString(R.string.app_name), text(main, R.id.activity_base_title1_tv));
		assertFalse(main.findViewById(R.id.activity_setting_text_vehicle).isShown());
		ViewGroup content = main.findViewById(R.id.content);
		int shown = 0;
		// Exactly one of the content pages may be visible at a time.
		for (int i = 0; i < content.getChildCount(); i++) {
			shown += content.getChildAt(i).isShown() ? 1 : 0;
		}
		assertEquals("one page shown", 1, shown);
		assertTrue(news.isShown());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only warns; the screen stays open.
		assertEquals("再按一次退出程序", lastToast());
		assertFalse(main.isFinishing());
	}
}
