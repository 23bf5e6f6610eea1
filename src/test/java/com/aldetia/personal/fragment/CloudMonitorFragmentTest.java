package com.aldetia.personal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aldetia.company.main.CloudEnclosureActivity;
import com.aldetia.company.main.CloudPathActivity;
import com.aldetia.personal.PersonalCloudTestCase;
import com.aldetia.personal.main.CloudMainActivity;
import com.aldetia.personal.monitor.CloudControlActivity;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.navi.NaviOverviewActivity;

import org.junit.Test;

/** The live vehicle on the 监控中心 tab of the personal app (CloudMonitorFragment) and its buttons. */
public class CloudMonitorFragmentTest extends PersonalCloudTestCase {

	/** Marker and info window from QueryVehicleInfo, refreshed every 10 s; the buttons before and after the data; the phone's view kept through a refresh. */
	@Test
	public void liveVehicle() {
		// The fix is set before login so the phone's position already exists when the position
		// button is tapped later.
		gpsFix(22.60, 114.03);
		CloudMainActivity main = login("粤B12345", "123456");
		tab(main, R.id.tab_monitor_bt_cloud);
		// These clicks happen within the 1 s before QueryVehicleInfo, so with no vehicle data yet
		// both buttons answer only with a toast.
		main.findViewById(R.id.activity_monitor_linear_history_cloud).performClick(); // before the vehicle is queried (1 s)
		assertEquals("请先选择车组获取车辆数据", lastToast());
		tap(main, R.id.activity_monitor_personal_base_station);
		assertEquals("数据加载中，请稍后重试", lastToast());

		// The tab is tapped again here, which is harmless. The wait for the marker is what
		// matters.
		AMap map = monitor(main);
		Marker car = map.getMapScreenMarkers().get(0);
		assertEquals("粤B12345", car.getTitle());
		assertTrue(car.isInfoWindowShown());
		String info = text(main, R.id.marker_infowindow_info);
		assertTrue(info, info.startsWith("车牌:粤B12345\n速度:42km/h\n方向:"));
		assertTrue(info, info.contains("信号:强") && info.contains("状态:"));
		assertEquals("卫星", text(main, R.id.marker_infowindow_location));
		// Clicking the marker toggles its info window: the first click hides it and the second
		// shows it again.
		map.performMarkerClick(car);
		assertFalse(car.isInfoWindowShown());
		map.performMarkerClick(car);
		assertTrue(car.isInfoWindowShown());

		tap(main, R.id.activity_monitor_personal_base_station);
		assertEquals("该车没有基站位置数据", lastToast());
		tap(main, R.id.activity_monitor_img_satellite_cloud);
		assertEquals("正在切换为卫星地图", lastToast());
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		tap(main, R.id.activity_monitor_img_traffic_cloud);
		assertEquals("正在打开路况", lastToast());
		assertTrue(map.isTrafficEnabled());

		// Only the first marker's title is checked, because the phone's marker takes the vehicle's
		// place.
		tap(main, R.id.activity_monitor_img_vp_cloud); // the phone's position
		assertNotEquals("粤B12345", map.getMapScreenMarkers().get(0).getTitle());
		tap(main, R.id.activity_monitor_img_vp_cloud); // back to the vehicle
		car = map.getMapScreenMarkers().get(0);
		assertEquals("粤B12345", car.getTitle());

		tap(main, R.id.activity_monitor_linear_street_cloud);
		Intent street = next(main, StreetActivity.class);
		// The longitude is passed as text, so it must equal String.valueOf of the marker's double
		// exactly.
		assertEquals(String.valueOf(car.getPosition().longitude), street.getStringExtra("lon"));
		assertEquals("粤B12345", street.getStringExtra("plate"));
		tap(main, R.id.activity_monitor_linear_navigation_cloud);
		Intent navi = next(main, NaviOverviewActivity.class);
		assertEquals(car.getPosition(), navi.<LatLng>getParcelableExtra("vehLatlng"));
		assertEquals("1", navi.getStringExtra("naviVehState"));
		tap(main, R.id.activity_monitor_ivsetfence_cloud);
		assertTrue(next(main, CloudEnclosureActivity.class).getStringExtra("vehicleInfo").contains("粤B12345"));
		tap(main, R.id.activity_monitor_setting_linear_cloud);
		Intent control = next(main, CloudControlActivity.class);
		assertEquals("GT02D", control.getStringExtra("carType"));
		assertEquals("10234", control.getStringExtra("vehid"));

		tap(main, R.id.activity_monitor_linear_history_cloud);
		Intent history = next(main, CloudPathActivity.class);
		assertEquals("粤B12345", history.getStringExtra("plate"));
		assertFalse(history.getBooleanExtra("isCompany", true));
		CloudPathActivity path = start(CloudPathActivity.class, history);
		ListView tracks = path.findViewById(R.id.activity_cloudpath_listview_notes);
		// The empty adapter is kept so the loaded track can be detected by identity once the
		// adapter is replaced.
		ListAdapter none = tracks.getAdapter();
		path.findViewById(R.id.activity_cloudpath_yestoday).performClick();
		waitUntil("the track of the vehicle", () -> tracks.getAdapter() != none);

		Marker shown = map.getMapScreenMarkers().get(0);
		// Each refresh puts a new Marker object at index 0. A different object therefore shows the
		// query ran again, about 10 s later.
		waitUntil("QueryVehicleInfo again after 10 s", () -> map.getMapScreenMarkers().get(0) != shown);

		tap(main, R.id.activity_monitor_img_vp_cloud); // the phone's position stays through the next refresh
		// Broadcasts are counted from the start of the test. A rise shows that a refresh happened
		// while the phone's view was shown.
		long sent = carInfos();
		waitUntil("QueryVehicleInfo's position sent on to navigation", () -> carInfos() > sent);
		assertEquals(1, map.getMapScreenMarkers().size()); // the phone alone, no vehicle added back
	}

	private static long carInfos() {
		return shadowOf(app()).getBroadcastIntents().stream()
				.filter(sent -> "com.galravio.update_carinfo_broadcast_action".equals(sent.getAction())).count();
	}

	/** A vehicle never online has no position: "<plate>\n无位置信息", no marker, no base stations, no navigation, no street view. */
	@Test
	public void vehicleWithoutPosition() {
		CloudMainActivity main = login("粤B77777", "777777");
		tab(main, R.id.tab_monitor_bt_cloud);
		// The toast only appears after the delayed query, so this waits for it instead of reading
		// it straight away.
		waitForToast("粤B77777\n无位置信息");
		assertTrue(map(main).getMapScreenMarkers().isEmpty());
		tap(main, R.id.activity_monitor_personal_base_station);
		assertEquals("该车没有基站位置数据", lastToast());
		tap(main, R.id.activity_monitor_linear_navigation_cloud);
		assertEquals("正在获取数据", lastToast());
		tap(main, R.id.activity_monitor_linear_street_cloud);
		// Without a position the street view button starts no screen at all.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
