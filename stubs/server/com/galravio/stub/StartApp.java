/*
 * Stand-in for a phone's launcher (the app cannot be run on a device here): starts the stand-in servers and opens the
 * app's launcher screen under Robolectric, lets the splash finish and prints each screen reached.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.galravio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.galravio.cloud_tsxcl.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 像手机桌面一样启动应用：启动页 3 秒后到引导页，引导页最后一页点“进入体验”到登录页 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServers.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity start = open(launcher);
		// The looper clock jumps 3 seconds at once, while on a phone the splash waits real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity welcome = open(shadowOf(start).getNextStartedActivity());
		((ViewPager) welcome.findViewById(R.id.activity_welcome_view_pager)).setCurrentItem(2);
		welcome.findViewById(R.id.activity_welcome_text_experience).performClick();
		open(shadowOf(welcome).getNextStartedActivity());
	}

	/** 按 Intent 打开界面并打印它 */
	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException {
		String screen = intent.getComponent().getClassName();
		System.out.println("screen: " + screen);
		return Robolectric.buildActivity((Class<Activity>) Class.forName(screen), intent).setup().get();
	}
}
