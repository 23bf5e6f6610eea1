package com.galravio.company;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.galravio.AppTestCase;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.service.DataService;
import com.galravio.company.service.DetailService;
import com.galravio.company.service.VehicleService;
import com.galravio.main.LoginActivity;
import com.galravio.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Base of the older enterprise monitor's job tests: the enterprise login in LoginActivity and the screens it opens. */
public abstract class EnterpriseTestCase extends AppTestCase {
	/**
	 * Static because launch is static; closeScreens empties it after every test, so no controller
	 * carries into the next one.
	 */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();

	/** A new app process: no login, vehicle or track list left from before. */
	@Before
	@After
	public void newProcess() {
		// This runs both before and after each test, so a test that fails midway still leaves
		// these statics cleared, and none starts with another's state.
		Resource.EVUid = "";
		Resource.EVToken = "";
		CompanyMonitorActivity.CarID = null;
		CompanyMonitorActivity.dataService = null;
		CompanyMonitorActivity.mapStatus = null;
		CompanyMonitorActivity.arrayFragment = null;
		CompanyMonitorActivity.arrayEmu = null;
		CompanyMonitorActivity.mapType = null;
		PathActivity.listNotes = null;
	}

	/** The services the screens bind are created, and handed over when bound, as the system would. */
	@Before
	public void bindableServices() {
		// Each service is registered with the binder its own onBind returns, so a screen that
		// binds it gets that binder.
		for (Class<? extends Service> type : List.of(VehicleService.class, DataService.class, DetailService.class)) {
			ServiceController<? extends Service> service = Robolectric.buildService(type).create();
			services.add(service);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
					intent.getComponent(), service.get().onBind(intent));
		}
	}

	/** The screens close and the services stop: no link or static state outlives the test. */
	@After
	public void closeScreens() {
		// Screens close newest first, the reverse of the order they opened.
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				screens.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// a second monitor finds the statics that its predecessor's onDestroy cleared
			}
		}
		screens.clear();
		// Services are destroyed only after the screens, so a screen's onDestroy still finds its
		// services running when it unbinds.
		services.forEach(ServiceController::destroy);
	}

	/** Opens a screen with this Intent (created, started, resumed); it is closed after the test. */
	protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** Opens the screen the Intent names, as the system would. */
	protected static <T extends Activity> T follow(Intent intent, Class<T> screen) {
		// Fails when the Intent names another screen, so a test never opens a screen the app did
		// not ask for.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return launch(screen, intent);
	}

	/** Opens the screen the activity starts next. */
	protected static <T extends Activity> T next(Activity activity, Class<T> screen) {
		return follow(waitForStart(activity), screen);
	}

	/** The class name of the screen the activity starts next. */
	protected static String nextScreen(Activity activity) {
		return waitForStart(activity).getComponent().getClassName();
	}

	/** Logs in on LoginActivity's enterprise page; returns the Intent of the screen it starts. */
	protected static Intent enterpriseLogin(String account, String password, boolean autoLogin) {
		LoginActivity login = launch(LoginActivity.class, new Intent());
		// The page's invite reply stores CommonUrl; tapping login before that reply has arrived
		// would be premature.
		waitUntil("the invite reply", () -> !"".equals(CommonUtil.getPreference("CommonUrl", String.class)));
		((EditText) login.findViewById(R.id.login_company_acount_et)).setText(account);
		((EditText) login.findViewById(R.id.login_company_password_et)).setText(password);
		// Without the tap the checkbox keeps the state the page gave it.
		if (autoLogin) {
			tap(login, R.id.login_company_auto_login_cb);
		}
		tap(login, R.id.login_company_rl);
		// Only the Intent is returned, not the screen, so the caller picks the class through
		// follow.
		return waitForStart(login);
	}

	/** Logs in as admin (7 vehicles in 4 groups); the map shows the first, 粤B10001. */
	protected static CompanyMonitorActivity monitorAsAdmin() {
		return monitor("admin", "123456");
	}

	protected static CompanyMonitorActivity monitor(String account, String password) {
		CompanyMonitorActivity monitor = follow(enterpriseLogin(account, password, false), CompanyMonitorActivity.class);
		// The info window starts with the plate label only once a vehicle is drawn, which is later
		// than the login itself.
		waitUntil("the vehicle on the map", () -> infoText(monitor).startsWith("车牌："));
		return monitor;
	}

	protected static AMap map(Activity activity, int mapId) {
		return ((MapView) activity.findViewById(mapId)).getMap();
	}

	/** The text of the monitor's info window ("" when none is shown). */
	protected static String infoText(CompanyMonitorActivity monitor) {
		View info = monitor.getWindow().getDecorView().findViewById(R.id.layout_marker_textview_info);
		return info == null ? "" : ((TextView) info).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	protected static void click(View parent, int id) {
		parent.findViewById(id).performClick();
		// Idling after every click runs posted work and replies queued on the main looper before
		// the next assertion.
		idle();
	}

	/** A tap on a view with an xUtils @Event handler. */
	protected static void tap(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	/** The popup window shown last. */
	protected static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	protected static void clickInPopup(int id) {
		click(popup(), id);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The text of the view with this id in each row of the list, as the adapter makes the rows. */
	protected static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter or an empty list yields an empty result rather than an exception, so
		// assertions can print what they saw.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes every row fresh, including rows that are not on screen.
			View row = adapter.getView(i, null, list);
			if (row != null && row.findViewById(textId) != null) {
				texts.add(text(row, textId));
			}
		}
		return texts;
	}

	/** The row whose view with this id shows the text. */
	protected static View row(ListView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && row.findViewById(textId) != null && text.equals(text(row, textId))) {
				return row;
			}
		}
		// The message lists the texts that were found, so a miss shows what the list held.
		throw new AssertionError(text + " not in " + rows(list, textId));
	}

	/** Taps the row whose view with this id shows the text. */
	protected static void clickRow(ListView list, int textId, String text) {
		row(list, textId, text).performClick();
		idle();
	}
}
