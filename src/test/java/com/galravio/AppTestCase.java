package com.galravio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;

import com.galravio.company.data.DataProvider;
import com.galravio.stub.StubServers;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Base of the job tests: the stand-in servers run with fresh data, the app under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Static, so shared by every test in the JVM. closeScreens empties both lists after each test.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<>();
	private static final List<ServiceController<?>> services = new ArrayList<>();

	@Before
	public void startStandIns() {
		StubServers.reset();
	}

	/** What a phone has and Robolectric lacks: the manifest's content provider, and an ANDROID_ID (push aliases use it). */
	@Before
	public void phoneState() {
		// The authority must match the provider's in the manifest, or the app's queries find
		// nothing.
		Robolectric.setupContentProvider(DataProvider.class, "com.galravio.cloud_tsxcl");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"9774d56d682e549c");
	}

	/** Screens opened by the test are closed after it, so their polling timers stop with them. */
	@After
	public void closeScreens() {
		// Closed newest first. A failure on one screen does not stop the others from being closed.
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished, or its onDestroy met statics that another screen cleared
			}
		}
		opened.clear();
		services.forEach(ServiceController::destroy);
		services.clear();
	}

	/** The service is created and handed over when the app binds it, as the system does (Robolectric does not). */
	protected static <S extends Service> S bindable(Class<S> type) {
		ServiceController<S> controller = Robolectric.buildService(type).create();
		services.add(controller);
		Application app = RuntimeEnvironment.getApplication();
		// Any bindService with an Intent for this class receives this binder. onBind gets null,
		// not the app's Intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
				controller.get().onBind(null));
		return controller.get();
	}

	/** MailSender sets a VM policy that kills the process on a leaked SQLite object: later tests must not inherit it. */
	@After
	public void laxVmPolicy() {
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on, firing postDelayed work. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Takes one connection from a host that answers nothing and drops it; false when none came in its timeout. */
	protected static boolean dropLink(ServerSocket host) {
		try {
			// accept() blocks until a connection arrives or the socket's SO_TIMEOUT passes. With
			// no timeout set it blocks for good.
			host.accept().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Idles the main looper until the condition holds (answers of x.http() and the TCP link arrive on other threads). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// The limit is 15 s of wall clock. A condition that already holds returns after a single
		// idle.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// The sleep gives the network threads time to post their answers to the main
				// looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A user's tap: xUtils' @Event handlers drop a click that comes sooner than 300 ms (wall clock) after the last one. */
	protected static void tap(View view) {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		view.performClick();
		idle();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(lastToast()));
	}

	/** Waits for the activity to start another screen and returns its Intent. */
	protected static Intent waitForStart(Activity activity) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the Intent it returns, so each call yields the next
		// started screen once.
		waitUntil("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens a screen as the app would with this Intent (created, started, resumed). */
	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		// Recorded so that closeScreens destroys it after the test.
		opened.add(controller);
		return controller.setup().get();
	}
}
