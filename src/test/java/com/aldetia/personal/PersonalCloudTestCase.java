package com.aldetia.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.main.CloudMainActivity;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.galravio.AppTestCase;
import com.galravio.cloud_tsxcl.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Personal cloud app: a phone with an IMEI and SIM, a personal login on the cloud login screen, and the helpers of these tests. */
public abstract class PersonalCloudTestCase extends AppTestCase {
	/**
	 * Every screen opened through start() is kept here so closeScreens can tear it down after the
	 * test.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void phone() {
		// Runs before every test and ahead of any screen, so the permissions and the device ID are
		// already in place when a screen asks for them.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866123456789012");
	}

	/** Closes the screens opened here (the live-vehicle tab refreshes on its own thread until then). */
	@After
	public void closeScreens() {
		// Screens close in the order they were opened. A screen that fails to close is skipped so
		// the rest still close.
		for (ActivityController<?> screen : screens) {
			try {
				// setup() leaves each screen resumed, so this walks back down the lifecycle from
				// there.
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
	}

	/** Logs in on the personal page of the cloud login screen and opens the main screen with the Intent it starts. */
	protected CloudMainActivity login(String plate, String password) {
		// The main screen is not built directly. next() first checks that the login screen really
		// started it, and its Intent, with its extras, is then reused.
		CloudLoginActivity login = start(CloudLoginActivity.class, new Intent(app(), CloudLoginActivity.class));
		type(login, R.id.cloudlogin_personal_acount_et, plate);
		type(login, R.id.cloudlogin_personal_password_et, password);
		tap(login.findViewById(R.id.cloudlogin_personal_rl));
		return start(CloudMainActivity.class, next(login, CloudMainActivity.class));
	}

	/** Opens a screen with the Intent the app built (created, started, resumed). */
	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		// The screen is added before setup(), so one whose setup throws is still closed
		// afterwards.
		screens.add(controller);
		controller.setup();
		idle();
		return controller.get();
	}

	/** The Intent of the screen the activity starts next, which must be the expected one. */
	protected static Intent next(Activity from, Class<?> expected) {
		Intent intent = waitForStart(from);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps a bottom tab (a switch within 800 ms of the last one is ignored, so this waits first). */
	protected static void tab(Activity main, int id) {
		// A wait of 850 ms clears the 800 ms guard with a 50 ms margin. A shorter wait would leave
		// the click silently ignored.
		pause(850);
		main.findViewById(id).performClick();
		idle();
	}

	protected static void tap(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		// The search starts from the decor view, so views outside the content layout, such as the
		// title bar, are found too.
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String title(Activity activity) {
		return text(activity, R.id.activity_base_title1_tv);
	}

	protected static PopupWindow popup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	/** The map of the 监控中心 tab. */
	protected static AMap map(Activity main) {
		return ((TextureMapView) main.findViewById(R.id.activity_monitor_mapview_cloud)).getMap();
	}

	/** Opens the 监控中心 tab and waits for the vehicle's marker (QueryVehicleInfo is asked 1 s after the tab opens). */
	protected static AMap monitor(Activity main) {
		tab(main, R.id.tab_monitor_bt_cloud);
		AMap map = map(main);
		// The marker list stays empty until QueryVehicleInfo has answered.
		waitUntil("the vehicle (QueryVehicleInfo)", () -> !map.getMapScreenMarkers().isEmpty());
		return map;
	}

	/** Gives the phone a GPS fix (WGS-84). */
	protected static void gpsFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	protected static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The exception is rethrown unchecked so the helpers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
