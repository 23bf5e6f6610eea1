package com.aldetia.company.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldetia.company.service.EmuVehCloudService;
import com.aldetia.personal.fragment.CloudCompanyFragment;
import com.aldetia.personal.fragment.CloudPersonFragment;
import com.aldetia.personal.main.CloudMainActivity;
import com.galravio.AppTestCase;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.data.QueryData;
import com.galravio.main.StartActivity;
import com.galravio.stub.StubServers;
import com.galravio.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** 云登录页（企业/个人登录、记住的账号与选项、检测更新、崩溃日志邮件）与启动时的自动登录 */
public class CloudLoginJobsTest extends AppTestCase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static CloudLoginActivity openLogin() {
		CloudLoginActivity login = open(CloudLoginActivity.class, new Intent(app(), CloudLoginActivity.class));
		idle();
		return login;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	/**
	 * The result is unboxed, so the key must yield a Boolean.
	 */
	private static boolean pref(String key) {
		return (Boolean) CommonUtil.getPreference(key, Boolean.class);
	}

	private static String prefText(String key) {
		return (String) CommonUtil.getPreference(key, String.class);
	}

	/**
	 * Only the target class is compared; extras are checked by the callers.
	 */
	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private static PopupWindow latestPopup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	/** Points the cloud API at a closed port: every call ends in a transport error. */
	private static void cloudUnreachable() throws IOException {
		// Port 0 takes a free port, and closing the socket leaves it with no listener, so
		// connections are refused. Only TRACKING_HTTP_URL changes, and it stays changed for the
		// rest of the test.
		try (ServerSocket socket = new ServerSocket(0)) {
			TrackingApiConfig.TRACKING_HTTP_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	/** Lets bindService(EmuVehCloudService) connect to a running service, as the system would. */
	private static void serveVehicleService() {
		bindable(EmuVehCloudService.class);
	}

	/** Enterprise login with remember on saves the account and opens the monitor. */
	@Test
	public void enterpriseLoginOpensMonitor() {
		// Reset first so the checks below can only pass if the login wrote these values.
		Resource.cloudEVUid = 0;
		Resource.accountType = 0;
		CloudLoginActivity login = openLogin();
		type(login, R.id.cloudlogin_company_acount_et, "admin");
		type(login, R.id.cloudlogin_company_password_et, "123456");
		// Checks remember, which is what stores the account and password below.
		click(login, R.id.cloudlogin_company_rember_pass_cb);
		click(login, R.id.cloudlogin_company_rl);
		Intent next = waitForStart(login);
		assertOpens(CloudMonitorActivity.class, next);
		// The default of true makes a missing extra fail the check.
		assertFalse(next.getBooleanExtra("cloudAutoLogin", true));
		assertTrue(login.isFinishing());
		assertEquals("admin", prefText("cloudAccount"));
		assertEquals("123456", prefText("cloudPassword"));
		assertEquals(77, Resource.cloudEVUid);
		assertEquals(3, Resource.accountType);
		assertTrue(pref("lastLoginTypeIsCompany"));
		assertFalse(pref("lastLoginTypeIsPersonal"));
		// One row proves the account was saved once, with no duplicate.
		assertEquals(1, new QueryData(login).select("CloudUser").size());
		assertTrue(new QueryData(login).select("CloudUser", "admin"));
	}

	/** Enterprise login: the checks before the call, the server's message for a wrong password and a transport error. */
	@Test
	public void enterpriseLoginChecks() throws IOException {
		CloudLoginActivity login = openLogin();
		click(login, R.id.cloudlogin_company_rl);
		// The empty-field checks run in order, account first, and their toasts show at once
		// without waiting.
		assertEquals("请输入账户名", lastToast());
		type(login, R.id.cloudlogin_company_acount_et, "admin");
		click(login, R.id.cloudlogin_company_rl);
		assertEquals("请输入密码", lastToast());
		type(login, R.id.cloudlogin_company_password_et, "000000");
		click(login, R.id.cloudlogin_company_rl);
		// A wrong password reaches the server, and the server's own message is shown.
		waitForToast("密码错误");
		// The same form sent to a closed port shows the timeout text instead.
		cloudUnreachable();
		click(login, R.id.cloudlogin_company_rl);
		waitForToast("网络连接超时，请重试！");
		// Neither failure opens a screen or closes the login screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	/** Personal login: the switch shows the personal page; a plate login opens the personal main screen. */
	@Test
	public void personalLoginOpensMain() {
		Resource.cloudVehID = 0;
		Resource.cloudCph = "";
		Resource.cloudCarType = "";
		CloudLoginActivity login = openLogin();
		click(login, R.id.activity_cloudlogin_change_personal_tv);
		// mVpLogin is static. In the default order the enterprise page is first, so the personal
		// page is item 1.
		assertEquals(1, CloudLoginActivity.mVpLogin.getCurrentItem());
		click(login, R.id.cloudlogin_personal_rl);
		assertEquals("请输入账户名", lastToast());
		type(login, R.id.cloudlogin_personal_acount_et, "粤B12345");
		click(login, R.id.cloudlogin_personal_rl);
		assertEquals("请输入密码", lastToast());
		type(login, R.id.cloudlogin_personal_password_et, "123456");
		click(login, R.id.cloudlogin_personal_rl);
		Intent next = waitForStart(login);
		assertOpens(CloudMainActivity.class, next);
		assertFalse(next.getBooleanExtra("pCloudAutoLogin", true));
		assertEquals("粤B12345", prefText("pCloudAccount"));
		assertEquals("123456", prefText("pCloudPassword"));
		assertEquals(10234, Resource.cloudVehID);
		assertEquals("粤B12345", Resource.cloudCph);
		assertEquals("GT02D", Resource.cloudCarType);
		assertTrue(pref("lastLoginTypeIsPersonal"));
		// Remember was not checked, so no personal account is stored.
		assertTrue(new QueryData(login).select("CloudPersonalUser").isEmpty());
	}

	/** Personal login: while the enterprise login runs (its answer not yet handled) the personal button does nothing. */
	@Test
	public void runningLoginBlocksTheOtherPage() throws InterruptedException {
		CloudLoginActivity login = openLogin();
		type(login, R.id.cloudlogin_company_acount_et, "admin");
		type(login, R.id.cloudlogin_company_password_et, "123456");
		Thread.sleep(300);
		login.findViewById(R.id.cloudlogin_company_rl).performClick();
		Thread.sleep(300);
		// Pressed while the enterprise answer is still pending on the main looper.
		login.findViewById(R.id.cloudlogin_personal_rl).performClick();
		// No toast proves the personal press was ignored rather than refused with a message.
		assertNull(lastToast());
		assertOpens(CloudMonitorActivity.class, waitForStart(login));
		// Only the monitor was started; the personal press started nothing.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Enterprise and personal login: a login screen closed before the answer arrives opens nothing and shows nothing. */
	@Test
	public void loginAnsweredAfterTheScreenCloses() throws InterruptedException {
		int[][] pages = {{R.id.cloudlogin_company_acount_et, R.id.cloudlogin_company_password_et, R.id.cloudlogin_company_rl},
				{R.id.cloudlogin_personal_acount_et, R.id.cloudlogin_personal_password_et, R.id.cloudlogin_personal_rl}};
		String[][] logins = {{"admin", "123456"}, {"粤B12345", "123456"}};
		for (int i = 0; i < 2; i++) {
			// A fresh screen for each page, built by hand so it can be destroyed.
			ActivityController<CloudLoginActivity> screen = Robolectric.buildActivity(CloudLoginActivity.class).setup();
			type(screen.get(), pages[i][0], logins[i][0]);
			type(screen.get(), pages[i][1], logins[i][1]);
			Thread.sleep(300);
			screen.get().findViewById(pages[i][2]).performClick();
			screen.destroy(); // before the main looper runs the answer
			// Both flags read true only after the answer has been handled, so the checks below
			// come after it.
			waitUntil("the login's answer", () -> CloudCompanyFragment.isPersonCanLogin && CloudPersonFragment.isCompanyCanLogin);
			assertNull(shadowOf(screen.get()).getNextStartedActivity());
			assertNull(lastToast()); // nor a network error
		}
	}

	/** Remembered accounts: the account row lists the remembered accounts; a pick fills the fields and logs in. */
	@Test
	public void rememberedAccountLogsIn() {
		QueryData data = new QueryData(app());
		// Two stored accounts; the second row is expected to be jiankong.
		data.update("CloudUser", "admin", "{\"account\":\"admin\",\"pwd\":\"123456\"}");
		data.update("CloudUser", "jiankong", "{\"account\":\"jiankong\",\"pwd\":\"888888\"}");
		CloudLoginActivity login = openLogin();
		click(login, R.id.activity_cloudlogin_username_linears);
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		ListView rows = (ListView) popup.getContentView().findViewById(R.id.list);
		assertEquals(2, rows.getChildCount());
		TextView second = (TextView) rows.getChildAt(1).findViewById(R.id.item_login_account_tv);
		assertEquals("jiankong", second.getText().toString());
		// Picking a row closes the popup, fills both fields and logs in with no button press.
		tap(rows.getChildAt(1));
		assertFalse(popup.isShowing());
		assertEquals("jiankong", text(login, R.id.cloudlogin_company_acount_et));
		assertEquals("888888", text(login, R.id.cloudlogin_company_password_et));
		assertOpens(CloudMonitorActivity.class, waitForStart(login));
		assertEquals(78, Resource.cloudEVUid);
		// The row stored above is gone after this login.
		assertFalse(new QueryData(app()).select("CloudUser", "jiankong"));
	}

	/** Login options: the remember and auto-login boxes, and the page order and fields they restore. */
	@Test
	public void loginOptionsAreSavedAndRestored() {
		CloudLoginActivity login = openLogin();
		// Auto-login turns remember on with it. The enterprise and personal auto-login flags
		// exclude each other, and unchecking remember clears only remember.
		click(login, R.id.cloudlogin_company_auto_login_cb);
		assertTrue(pref("cloudAutoLogin"));
		assertTrue(pref("cloudRemberPass"));
		assertTrue(((CheckBox) login.findViewById(R.id.cloudlogin_company_rember_pass_cb)).isChecked());
		click(login, R.id.cloudlogin_parsonal_auto_login_cb);
		assertTrue(pref("pCloudAutoLogin"));
		assertTrue(pref("pCloudRemberPass"));
		assertFalse(pref("cloudAutoLogin"));
		click(login, R.id.cloudlogin_company_rember_pass_cb);
		assertFalse(pref("cloudRemberPass"));

		// With personal as the last login type, the next screen puts the personal page first and
		// restores its fields.
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		CommonUtil.setPreferences("pCloudAccount", "粤B54321");
		CommonUtil.setPreferences("pCloudPassword", "654321");
		login = openLogin();
		assertTrue(CloudLoginActivity.mVpLogin.getAdapter().instantiateItem(CloudLoginActivity.mVpLogin, 0)
				instanceof CloudPersonFragment);
		assertEquals("切换企业版 >", text(login, R.id.activity_cloudlogin_change_company_tv));
		assertEquals("粤B54321", text(login, R.id.cloudlogin_personal_acount_et));
		assertEquals("654321", text(login, R.id.cloudlogin_personal_password_et));
		assertTrue(((CheckBox) login.findViewById(R.id.cloudlogin_parsonal_auto_login_cb)).isChecked());
		assertEquals("", text(login, R.id.cloudlogin_company_acount_et));
		click(login, R.id.activity_cloudlogin_change_company_tv);
		// In this order the enterprise page is item 1.
		assertEquals(1, CloudLoginActivity.mVpLogin.getCurrentItem());
	}

	private static PopupWindow waitForUpdatePopup() {
		waitUntil("the update popup", () -> latestPopup() != null && latestPopup().isShowing());
		return latestPopup();
	}

	private static String popupText(PopupWindow popup, int id) {
		return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
	}

	/** Update check: a newer version is offered; the downloaded APK signed like the app can be installed. */
	@Test
	public void updateDownloadsAndInstalls() throws IOException {
		PackageManager pm = app().getPackageManager();
		// The app and the archive get the same signature, so the downloaded file passes the
		// signature comparison.
		Signature signature = new Signature("30820122");
		shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[] {signature};
		// Archive info is keyed by absolute path, so this must be the exact file the download
		// writes.
		File apk = new File(TrackingConfig.DOCUMENT_FILE_PATH + "/cloud_tsxcl-1.1.0.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = app().getPackageName();
		archive.signatures = new Signature[] {signature};
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

		CloudLoginActivity login = openLogin();
		PopupWindow popup = waitForUpdatePopup();
		assertEquals("温馨提示", popupText(popup, R.id.dialog_common_title_tv));
		assertEquals("检测到新版本，是否更新？", popupText(popup, R.id.dialog_common_content_tv));
		tap(popup.getContentView().findViewById(R.id.dialog_common_certain_tv));
		// After the download the confirm button reads 安装, and the second tap installs.
		waitUntil("安装", () -> popupText(popup, R.id.dialog_common_certain_tv).equals("安装"));
		assertEquals("stand-in apk 1.1.0", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		tap(popup.getContentView().findViewById(R.id.dialog_common_certain_tv));
		Intent install = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + TrackingConfig.DOCUMENT_FILE_PATH + "/cloud_tsxcl-1.1.0.apk", install.getDataString());
		// Installing also kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** Update check: cancel only closes the popup; an APK signed otherwise is refused with a retry. */
	@Test
	public void updateCancelAndForeignSignature() {
		openLogin();
		PopupWindow popup = waitForUpdatePopup();
		tap(popup.getContentView().findViewById(R.id.dialog_common_cancel_tv));
		assertFalse(popup.isShowing());

		// No archive info is registered in this test, so the downloaded file fails the signature
		// check and the popup offers a retry.
		openLogin();
		PopupWindow second = waitForUpdatePopup();
		tap(second.getContentView().findViewById(R.id.dialog_common_certain_tv));
		waitUntil("下载失败", () -> popupText(second, R.id.dialog_common_content_tv).equals("下载失败，请重试"));
		assertEquals("重试", popupText(second, R.id.dialog_common_certain_tv));
	}

	/** Update check: versions compare part by part, so the offered 1.1.0 is newer than an installed 1.0.10. */
	@Test
	public void updateComparesVersionsByPart() {
		// Compared part by part, the second parts (0 against 1) decide, whatever the 10 in the
		// third part.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0.10";
		openLogin();
		assertEquals("检测到新版本，是否更新？", popupText(waitForUpdatePopup(), R.id.dialog_common_content_tv));
	}

	/** Enterprise auto-login: with auto-login saved the start screen opens the monitor, which logs in (login/AppLogin), binds the fleet service and registers push. */
	@Test
	public void enterpriseAutoLoginFromStart() {
		CommonUtil.setPreferences("welcome", true);
		CommonUtil.setPreferences("cloudAutoLogin", true);
		CommonUtil.setPreferences("cloudAccount", "admin");
		CommonUtil.setPreferences("cloudPassword", "123456");
		Activity start = open(StartActivity.class, new Intent(app(), StartActivity.class));
		// Advances the clock 3000 ms so the start screen has started its next screen.
		idleFor(3000);
		Intent next = shadowOf(start).getNextStartedActivity();
		// Must be bindable before the monitor opens, because the monitor binds the service as it
		// starts.
		serveVehicleService();
		// Reset after the start screen, so 77 can only come from the monitor's own login.
		Resource.cloudEVUid = 0;
		CloudMonitorActivity monitor = open(CloudMonitorActivity.class, next);
		waitUntil("push registration", () -> pref("isPushState"));
		assertEquals(77, Resource.cloudEVUid);
		// Exactly one service connection is bound.
		assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
		assertFalse(monitor.isFinishing());
	}

	/** Personal auto-login: with it saved the start screen opens the main screen, which logs in (login/AppSingleLogin) and registers push. */
	@Test
	public void personalAutoLoginFromStart() {
		CommonUtil.setPreferences("welcome", true);
		CommonUtil.setPreferences("pCloudAutoLogin", true);
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		CommonUtil.setPreferences("pCloudAccount", "粤B54321");
		CommonUtil.setPreferences("pCloudPassword", "654321");
		Activity start = open(StartActivity.class, new Intent(app(), StartActivity.class));
		idleFor(3000);
		Resource.cloudVehID = 0;
		CloudMainActivity main = open(CloudMainActivity.class, shadowOf(start).getNextStartedActivity());
		waitUntil("push registration", () -> pref("isPushState"));
		// 10235 and A5C differ from the manual login's 10234 and GT02D, so they belong to this
		// saved account.
		assertEquals(10235, Resource.cloudVehID);
		assertEquals("粤B54321", Resource.cloudCph);
		assertEquals("A5C", Resource.cloudCarType);
		assertFalse(main.isFinishing());
	}

	/** Enterprise and personal auto-login: a refused auto-login toasts the server's msg, a lasting transport error toasts after the retries; both go to login. */
	@Test
	public void autoLoginFailuresReturnToLogin() throws IOException {
		CommonUtil.setPreferences("cloudAccount", "admin");
		// The refused password from enterpriseLoginChecks.
		CommonUtil.setPreferences("cloudPassword", "000000");
		Intent intent = new Intent(app(), CloudMonitorActivity.class).putExtra("cloudAutoLogin", true);
		CloudMonitorActivity monitor = open(CloudMonitorActivity.class, intent);
		waitForToast("密码错误");
		assertOpens(CloudLoginActivity.class, waitForStart(monitor));
		assertTrue(monitor.isFinishing());

		CommonUtil.setPreferences("pCloudAccount", "粤B12345");
		CommonUtil.setPreferences("pCloudPassword", "123456");
		// The port is closed only for the personal half; the enterprise half used the reachable
		// server.
		cloudUnreachable();
		intent = new Intent(app(), CloudMainActivity.class).putExtra("pCloudAutoLogin", true);
		CloudMainActivity main = open(CloudMainActivity.class, intent);
		assertOpens(CloudLoginActivity.class, waitForStart(main));
		// Read after the login screen has started, by which time the retries have run out.
		assertEquals("网络连接超时，请重试！", lastToast());
		assertTrue(main.isFinishing());
	}

	/** Crash-log mail: opening the login screen mails the crash logs to the SMTP server and then deletes them. */
	@Test
	public void crashLogsMailedAtLoginStart() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File crash = new File(Environment.getExternalStorageDirectory(), app().getPackageName() + "/crash/");
		crash.mkdirs();
		Files.write(new File(crash, "crash-1.log").toPath(), "java.lang.NullPointerException".getBytes(StandardCharsets.UTF_8));
		openLogin();
		// Waits for exactly one mail and for the crash directory to be gone, since the mail is
		// sent before the logs are deleted.
		waitUntil("the crash mail", () -> StubServers.receivedMessages().length == 1 && !crash.exists());
		MimeMessage mail = StubServers.receivedMessages()[0];
		assertTrue(mail.getSubject().startsWith("Android_"));
		assertEquals("receiver@mail.example", mail.getAllRecipients()[0].toString());
		String body = String.valueOf(mail.getContent());
		// The body carries each log's file name and its contents.
		assertTrue(body.contains("/crash-1.log"));
		assertTrue(body.contains("java.lang.NullPointerException"));
	}
}
