package com.galravio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.company.main.CloudMonitorActivity;
import com.aldetia.personal.main.CloudMainActivity;
import com.galravio.AppTestCase;
import com.galravio.application.Resource;
import com.galravio.application.TrackingConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.stub.StubHttp;
import com.galravio.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** 启动页与跳转，引导页 */
public class StartJobsTest extends AppTestCase {

	/** Opens the app as the phone's launcher does. */
	private static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
	}

	private static int splashWidth(Activity start) {
		ImageView image = (ImageView) start.findViewById(R.id.activity_start_welcome_image_iv);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private static String nextScreen(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Splash and routing: the splash shows welcome_tsxcl, sets the screen size and after 3 s opens the guide on a first start. */
	@Test
	public void splashOpensGuideAfterThreeSeconds() {
		// Both sizes are zeroed first, so the equality checks below prove the splash itself stored
		// the screen size rather than an earlier test.
		Resource.ScreenWidth = 0;
		Resource.ScreenHeight = 0;
		Activity start = launch();
		assertEquals(CommonUtil.getScreenWidth(start), Resource.ScreenWidth);
		assertEquals(CommonUtil.getScreenHeight(start), Resource.ScreenHeight);
		assertTrue(Resource.ScreenWidth > 0);
		// A width over 1 tells the bundled splash apart from the 1-pixel stub image the next test
		// saves.
		assertTrue(splashWidth(start) > 1);
		// 2900 ms and then 100 ms bracket the 3 s delay: nothing may start before it, and the
		// guide must start once it has passed.
		idleFor(2900);
		assertNull(shadowOf(start).getNextStartedActivity());
		idleFor(100);
		assertEquals(WelcomeActivity.class.getName(), nextScreen(start));
		assertTrue(start.isFinishing());
	}

	/** Splash and routing: a saved splash image (pref StartUrl) is shown; the saved login options choose the next screen. */
	@Test
	public void splashRoutesBySavedPreferences() throws Exception {
		// The file name matches the last segment of the StartUrl preference. A width of 1 below
		// proves this saved file, not the bundled image, was shown.
		File image = new File(TrackingConfig.DOCUMENT_FILE_PATH + "start_1.png");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), StubHttp.PNG);
		CommonUtil.setPreferences("StartUrl", "http://127.0.0.1/tracking/start_1.png");
		// welcome=true marks the guide as seen, so the splash routes by the login options instead
		// of opening the guide.
		CommonUtil.setPreferences("welcome", true);
		Activity start = launch();
		assertEquals(1, splashWidth(start));
		idleFor(3000);
		assertEquals(CloudLoginActivity.class.getName(), nextScreen(start));

		// Preferences pile up across the three launches. Each launch adds one option and checks
		// which screen then wins.
		CommonUtil.setPreferences("pCloudAutoLogin", true);
		start = launch();
		idleFor(3000);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(CloudMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("pCloudAutoLogin", false));

		// pCloudAutoLogin is still true here, so this shows cloudAutoLogin takes precedence when
		// both are set.
		CommonUtil.setPreferences("cloudAutoLogin", true);
		start = launch();
		idleFor(3000);
		next = shadowOf(start).getNextStartedActivity();
		assertEquals(CloudMonitorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("cloudAutoLogin", false));
	}

	/**
	 * The guide is reached through the splash so it gets the same intent a first start gives it.
	 */
	private static WelcomeActivity openGuide() {
		Activity start = launch();
		idleFor(3000);
		return open(WelcomeActivity.class, shadowOf(start).getNextStartedActivity());
	}

	/**
	 * Exactly one of the three dots is enabled, the one for the current page.
	 */
	private static void assertDots(Activity guide, int current) {
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.activity_welcome_dot_ll);
		assertEquals(3, dots.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(i == current, dots.getChildAt(i).isEnabled());
		}
	}

	/** First-run guide: three pages with dots; "进入体验" only on the last page leads to the login screen and marks the guide seen. */
	@Test
	public void guideEntersLoginFromLastPage() {
		WelcomeActivity guide = openGuide();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.activity_welcome_view_pager);
		TextView enter = (TextView) guide.findViewById(R.id.activity_welcome_text_experience);
		TextView skip = (TextView) guide.findViewById(R.id.activity_welcome_text_skip);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("跳过", skip.getText().toString());
		assertEquals(View.VISIBLE, skip.getVisibility());
		assertEquals(View.GONE, enter.getVisibility());
		assertDots(guide, 0);
		pager.setCurrentItem(1);
		assertEquals(View.GONE, enter.getVisibility());
		assertDots(guide, 1);
		pager.setCurrentItem(2);
		assertDots(guide, 2);
		assertEquals(View.VISIBLE, enter.getVisibility());
		assertEquals("进入体验", enter.getText().toString());
		tap(enter);
		assertEquals(CloudLoginActivity.class.getName(), nextScreen(guide));
		assertTrue(guide.isFinishing());
		assertTrue((Boolean) CommonUtil.getPreference("welcome", Boolean.class));
	}

	/** First-run guide: "跳过" on the first run goes to the login screen; once the guide was seen (reopened from About) it goes to About. */
	@Test
	public void guideSkipFirstRunAndFromAbout() {
		WelcomeActivity guide = openGuide();
		tap(guide.findViewById(R.id.activity_welcome_text_skip));
		assertEquals(CloudLoginActivity.class.getName(), nextScreen(guide));
		assertTrue((Boolean) CommonUtil.getPreference("welcome", Boolean.class));

		// welcome is already true and the intent is plain, as when the guide is reopened from
		// About. With both, skip must return to About.
		guide = open(WelcomeActivity.class, new Intent(guide, WelcomeActivity.class));
		tap(guide.findViewById(R.id.activity_welcome_text_skip));
		assertEquals(AboutActivity.class.getName(), nextScreen(guide));
		assertTrue(guide.isFinishing());
	}
}
