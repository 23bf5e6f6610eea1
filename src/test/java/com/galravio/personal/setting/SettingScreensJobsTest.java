package com.galravio.personal.setting;

import static com.galravio.personal.homepage.HomeToolsJobsTest.cloudHome;
import static com.galravio.personal.homepage.HomeToolsJobsTest.legacyMain;
import static com.galravio.personal.homepage.HomeToolsJobsTest.openFrom;
import static com.galravio.personal.homepage.HomeToolsJobsTest.started;
import static com.galravio.personal.homepage.HomeToolsJobsTest.text;
import static com.galravio.personal.homepage.HomeToolsJobsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.galravio.AppTestCase;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.WelcomeActivity;
import com.galravio.stub.StubServers;
import com.galravio.util.CommonUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The setting screens (version information, feedback mail, about, write car info), opened from the 账户 tab of the
 * cloud home (the legacy one for write car info).
 */
public class SettingScreensJobsTest extends AppTestCase {

	/** The cloud home with its 账户 tab shown. */
	private static Activity cloudSettings() {
		// Idles after the click so the 账户 tab's entries exist before a test taps them.
		Activity home = cloudHome();
		home.findViewById(R.id.tab_setting_bt_cloud).performClick();
		idle();
		return home;
	}

	@Test
	public void versionInformation() {
		AccountActivity account = openFrom(cloudSettings(), R.id.activity_setting_linear_edition_cloud,
				AccountActivity.class);
		assertEquals("版本信息", title(account));
		assertEquals(account.getString(R.string.app_name), text(account, R.id.activity_account_name_tv));
		// Matches the version shown on the about screen.
		assertEquals("当前版本：1.0.9", text(account, R.id.activity_account_version_tv));
	}

	/**
	 * Sets the fields directly, with no key events, then taps send.
	 */
	private static void feedback(Activity screen, String qq, String title, String content, String email) {
		((EditText) screen.findViewById(R.id.feed_back_qq_et)).setText(qq);
		((EditText) screen.findViewById(R.id.feed_back_title_et)).setText(title);
		((EditText) screen.findViewById(R.id.feed_back_adivice_et)).setText(content);
		((EditText) screen.findViewById(R.id.feed_back_email_et)).setText(email);
		tap(screen.findViewById(R.id.feed_back_send_bt));
	}

	@Test
	public void feedbackMailReachesTheMailbox() throws Exception {
		FeedbackActivity screen = openFrom(cloudSettings(), R.id.activity_setting_linear_feedback_cloud,
				FeedbackActivity.class);
		assertEquals("用户反馈", title(screen));
		feedback(screen, "12345678", "定位不准", "轨迹偶尔偏移", "tester@mailbox.com");
		// The mail reaches the stub before the screen reports the result.
		waitUntil("the feedback mail", () -> StubServers.receivedMessages().length > 0);
		waitUntil("the send result", () -> {
			idleFor(500); // the screen looks at the result every 0.5 s
			return "反馈信息发送成功".equals(lastToast());
		});
		MimeMessage mail = StubServers.receivedMessages()[0];
		assertEquals("FeedBack_Android", mail.getSubject());
		assertEquals("receiver@mail.example", mail.getAllRecipients()[0].toString());
		// MIME text parts use CRLF line ends, so they are normalised before matching.
		String body = mail.getContent().toString().replace("\r\n", "\n");
		assertTrue(body, body.contains("联系人:tester@mailbox.com"));
		assertTrue(body, body.contains("反馈人QQ：12345678\n反馈标题：定位不准\n反馈内容：轨迹偶尔偏移"));
		// After a send the content is cleared and the button enabled again, so another send is
		// possible.
		assertEquals("", text(screen, R.id.feed_back_adivice_et));
		assertTrue(screen.findViewById(R.id.feed_back_send_bt).isEnabled());
	}

	@Test
	public void feedbackIsSentOnceAndEachSendHasItsOwnResult() {
		// Opened directly, with only the title extra the settings entry would pass.
		FeedbackActivity screen = open(FeedbackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class).putExtra("title", "用户反馈"));
		for (int sent = 1; sent <= 2; sent++) {
			// Clears the toasts so the previous round's success cannot satisfy this round.
			ShadowToast.reset();
			feedback(screen, "12345678", "定位不准", "轨迹偶尔偏移", "");
			idleFor(1000); // the first look at the result, while the mail is still on its way
			final int expected = sent; // success is shown only once the mail is sent
			// Success must never come before the mail is counted: either no toast yet, or this
			// send's mail already arrived.
			assertTrue(lastToast() == null || StubServers.receivedMessages().length == expected);
			waitUntil("the feedback mail", () -> StubServers.receivedMessages().length >= expected);
			waitUntil("the send result", () -> {
				idleFor(500);
				return "反馈信息发送成功".equals(lastToast());
			});
			assertEquals(sent, StubServers.receivedMessages().length);
		}
	}

	@Test
	public void feedbackChecks() {
		FeedbackActivity screen = open(FeedbackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class).putExtra("title", "用户反馈"));
		// Whitespace-only content counts as empty.
		feedback(screen, "12345678", "定位不准", " ", "tester@mailbox.com");
		assertEquals("请输入反馈信息", lastToast());
		// "tester@mailbox" is refused, but an empty email is allowed, as the later sends show.
		feedback(screen, "12345678", "定位不准", "轨迹偶尔偏移", "tester@mailbox");
		assertEquals("请输入正确的email", lastToast());
		ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the send stops at a toast, and no mail reaches the stub.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		feedback(screen, "12345678", "定位不准", "轨迹偶尔偏移", "");
		assertEquals("网络异常，请确认您的网络是否正常", lastToast());
		assertEquals(0, StubServers.receivedMessages().length);
	}

	@Test
	public void aboutVersionIntroductionAndGuide() {
		CommonUtil.setPreferences("welcome", true); // the first-run guide has been seen
		AboutActivity about = openFrom(cloudSettings(), R.id.activity_setting_linear_obout_cloud, AboutActivity.class);
		assertEquals("关于", title(about));
		assertEquals("1.0.9", text(about, R.id.activity_about_verson_name_tv));
		AboutBsjActivity intro = openFrom(about, R.id.activity_about_relative_explain, AboutBsjActivity.class);
		assertEquals("版本介绍", title(intro));
		assertTrue(text(intro, R.id.about_content).startsWith("\t\t\"" + intro.getString(R.string.app_name) + "\"是我司"));

		WelcomeActivity guide = openFrom(about, R.id.activity_about_relative_welcome, WelcomeActivity.class);
		// Opening the guide finishes the about screen. Both skip and enter lead back to a new one.
		assertTrue(about.isFinishing());
		guide.findViewById(R.id.activity_welcome_text_skip).performClick();
		assertEquals("关于", title(open(AboutActivity.class, started(guide, AboutActivity.class))));

		guide = open(WelcomeActivity.class, new Intent(about, WelcomeActivity.class));
		((ViewPager) guide.findViewById(R.id.activity_welcome_view_pager)).setCurrentItem(2);
		idle();
		View enter = guide.findViewById(R.id.activity_welcome_text_experience);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		assertEquals("关于", title(open(AboutActivity.class, started(guide, AboutActivity.class))));
	}

	private static void carInfo(Activity screen, String plate, String engine, String frame) {
		((EditText) screen.findViewById(R.id.write_car_info_car_number_et)).setText(plate);
		((EditText) screen.findViewById(R.id.write_car_info_engine_number_et)).setText(engine);
		((EditText) screen.findViewById(R.id.write_car_info_class_number_et)).setText(frame);
		tap(screen.findViewById(R.id.write_car_info_save));
	}

	@Test
	public void writeCarInfoFromTheLegacySettings() {
		Activity main = legacyMain();
		main.findViewById(R.id.tab_setting_bt).performClick();
		idle();
		WriteCarInfoActivity screen = openFrom(main, R.id.activity_setting_linear_write_car_info,
				WriteCarInfoActivity.class);
		assertEquals("完善车辆资料", title(screen));
		carInfo(screen, "粤B10001", "D5123456", "LSVAB2BR5DN123456");
		// Saved values are written to preferences and read back into a reopened screen.
		assertEquals("保存车辆资料成功", lastToast());
		assertEquals("粤B10001", CommonUtil.getPreference("car_number", String.class));
		assertEquals("D5123456", CommonUtil.getPreference("engine_number", String.class));
		assertEquals("LSVAB2BR5DN123456", CommonUtil.getPreference("class_number", String.class));
		WriteCarInfoActivity again = open(WriteCarInfoActivity.class, new Intent(main, WriteCarInfoActivity.class));
		assertEquals("LSVAB2BR5DN123456", text(again, R.id.write_car_info_class_number_et));
	}

	@Test
	public void writeCarInfoChecks() {
		WriteCarInfoActivity screen = open(WriteCarInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WriteCarInfoActivity.class));
		carInfo(screen, "", "", "");
		assertEquals("请输入车牌号", lastToast());
		carInfo(screen, "粤B10001", "", "");
		assertEquals("请输入发动机号", lastToast());
		carInfo(screen, "粤B10001", "D5123456", "");
		assertEquals("请输入车架号", lastToast());
		// A failed check saves nothing, so the plate still reads "".
		assertEquals("", CommonUtil.getPreference("car_number", String.class));
	}
}
