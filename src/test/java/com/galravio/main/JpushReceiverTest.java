package com.galravio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.aldetia.company.main.CloudMonitorActivity;
import com.galravio.company.EnterpriseTestCase;
import com.galravio.util.CommonUtil;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class JpushReceiverTest extends EnterpriseTestCase {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Opening a push notification: after an enterprise login a notification wakes the screen for ten seconds; opened in the background, it opens the app. */
	@Test
	public void aNotificationWakesTheScreenAndOpensTheApp() {
		enterpriseLogin("admin", "123456", false);
		// The screen is off, so the notification has to wake it.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "粤B10003(超速报警)");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// 11 s passes the ten seconds, after which the wake lock must have been released.
		idleFor(11000);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The launcher on top means this app is in the background.
		inBackground("com.android.launcher");
		Intent started = push(JPushInterface.ACTION_NOTIFICATION_OPENED, "粤B10003(超速报警)");
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		// The flags must be exactly these two, with nothing more set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
	}

	/** Opening a push notification: nothing opens in the foreground; the cloud monitor when it runs and the alert names a vehicle; personal. */
	@Test
	public void whereAnOpenedNotificationLeads() {
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", false);
		inBackground(app.getPackageName());
		// With the app's own task on top, opening a notification starts nothing.
		assertNull(push(JPushInterface.ACTION_NOTIFICATION_OPENED, "粤B10003(超速报警)"));
		inBackground("com.android.launcher");
		// Setting this static field marks the cloud monitor as running; the finally block clears
		// it so later tests do not see it running.
		CloudMonitorActivity.context = app;
		try {
			assertEquals(CloudMonitorActivity.class.getName(),
					push(JPushInterface.ACTION_NOTIFICATION_OPENED, "粤B10003(超速报警)").getComponent().getClassName());
			// An alert without a vehicle goes to StartActivity even while the cloud monitor runs.
			assertEquals(StartActivity.class.getName(),
					push(JPushInterface.ACTION_NOTIFICATION_OPENED, "系统通知").getComponent().getClassName());
		} finally {
			CloudMonitorActivity.context = null;
		}
		// After a personal login, even a vehicle alert leads to StartActivity.
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		assertEquals(StartActivity.class.getName(),
				push(JPushInterface.ACTION_NOTIFICATION_OPENED, "粤B10003(超速报警)").getComponent().getClassName());
	}

	/** JPush delivers the notification as a broadcast to the app; returns the screen it started, if any. */
	private Intent push(String action, String alert) {
		// setPackage limits the broadcast to this app's own receivers.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_ALERT, alert));
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The task on top of the phone's screen belongs to this package. */
	private void inBackground(String topPackage) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(topPackage, topPackage + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}
}
