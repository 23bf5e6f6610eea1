package com.aldetia.personal.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.aldetia.company.main.CloudBaseStationActivity;
import com.aldetia.company.main.monitor.CloudA5SettingActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;
import com.aldetia.personal.PersonalCloudTestCase;
import com.aldetia.personal.main.CloudMainActivity;
import com.galravio.cloud_tsxcl.R;

import org.junit.Test;

/** The control menu CloudControlActivity, opened by the control button of the 监控中心 tab. */
public class CloudControlActivityTest extends PersonalCloudTestCase {

	/**
	 * The toast for rows the vehicle's terminal type does not offer.
	 */
	private static final String NOT_SUPPORTED = "该终端类型不支持此功能";

	/**
	 * The menu is reached only through the 监控中心 tab's control button.
	 */
	private CloudControlActivity control(CloudMainActivity main) {
		monitor(main);
		tap(main, R.id.activity_monitor_setting_linear_cloud);
		CloudControlActivity control = start(CloudControlActivity.class, next(main, CloudControlActivity.class));
		assertEquals("控制", title(control));
		return control;
	}

	/** Types the password into the oil popup of the row and confirms it. */
	private static void oil(CloudControlActivity control, int row, String password) {
		tap(control, row);
		View dialog = popup().getContentView();
		type(dialog, R.id.dialog_common_edit_pwd, password);
		dialog.findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		// The idle lets the toast from the password check be shown before the caller reads it.
		idle();
	}

	/** GT02D: oil cut/restore with the local password check (commandDown), interval (QueryIntervalTime/CommandDown), vehicle info; no A5/ACAR rows. */
	@Test
	public void oilAndInterval() {
		CloudControlActivity control = control(login("粤B12345", "123456"));
		tap(control, R.id.activity_control_linear_a5reture_cloud);
		assertEquals(NOT_SUPPORTED, lastToast());
		tap(control, R.id.activity_control_linear_acar_setting_cloud);
		assertEquals(NOT_SUPPORTED, lastToast());

		// An empty password is refused before anything is sent.
		oil(control, R.id.activity_control_linear_break_off_cloud, "");
		assertEquals("请输入密码", lastToast());
		// Dismissed here so the next tap opens the popup afresh.
		popup().dismiss();
		// A wrong password is refused by the local check, with no command sent.
		oil(control, R.id.activity_control_linear_break_off_cloud, "000000");
		assertEquals("密码错误！", lastToast());
		oil(control, R.id.activity_control_linear_break_off_cloud, "123456");
		waitForToast("断油电指令下发成功");
		oil(control, R.id.activity_control_linear_break_recovery_cloud, "123456");
		waitForToast("恢复油电指令下发成功");

		tap(control, R.id.activity_control_linear_km_setting_cloud);
		View dialog = popup().getContentView();
		assertEquals("请输入回传间隔(单位：s)", text(dialog, R.id.dialog_common_edit_content_tv));
		// The popup opens empty of data; QueryIntervalTime then fills in the current interval, 30.
		waitUntil("QueryIntervalTime", () -> text(dialog, R.id.dialog_common_edit_time).equals("30"));
		type(dialog, R.id.dialog_common_edit_time, "");
		dialog.findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		assertEquals("请输入回传时间", lastToast());
		type(dialog, R.id.dialog_common_edit_time, "45");
		dialog.findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		waitForToast("命令下发成功");
		// A successful send closes the popup.
		assertFalse(popup().isShowing());
		tap(control, R.id.activity_control_linear_km_setting_cloud);
		View again = popup().getContentView();
		// Reopening queries again and must show the 45 just sent.
		waitUntil("QueryIntervalTime after CommandDown", () -> text(again, R.id.dialog_common_edit_time).equals("45"));
		popup().dismiss();

		tap(control, R.id.activity_control_linear_change_info_cloud);
		Intent info = next(control, CloudChangeInfoActivity.class);
		assertEquals("10234", info.getStringExtra("vehicleId"));
		assertEquals("粤B12345", info.getStringExtra("carPlate"));
		assertFalse(info.getBooleanExtra("loginTypeIsCompany", true));
	}

	/** ACAR: the alarm popup (QueryAcarSetInfo, then CommandDown ACARSET with its checks), A5 return settings; no interval; offline oil cut. */
	@Test
	public void acarAlarm() {
		CloudControlActivity control = control(login("粤B66666", "666666"));
		tap(control, R.id.activity_control_linear_acar_setting_cloud);
		View dialog = popup().getContentView();
		// QueryAcarSetInfo fills the count (2) and the interval (120) after the popup opens.
		waitUntil("QueryAcarSetInfo", () -> text(dialog, R.id.dialog_acar_times_et).equals("2"));
		assertEquals("120", text(dialog, R.id.dialog_acar_next_time_et));
		// The count is checked before the interval.
		type(dialog, R.id.dialog_acar_times_et, "");
		dialog.findViewById(R.id.dialog_acar_edit_certain_tv).performClick();
		assertEquals("请输入报警次数", lastToast());
		type(dialog, R.id.dialog_acar_times_et, "3");
		type(dialog, R.id.dialog_acar_next_time_et, "");
		dialog.findViewById(R.id.dialog_acar_edit_certain_tv).performClick();
		assertEquals("请输入间隔时间", lastToast());
		type(dialog, R.id.dialog_acar_next_time_et, "60");
		dialog.findViewById(R.id.dialog_acar_edit_certain_tv).performClick();
		waitForToast("下发指令成功");
		tap(control, R.id.activity_control_linear_acar_setting_cloud);
		View again = popup().getContentView();
		waitUntil("QueryAcarSetInfo after CommandDown", () -> text(again, R.id.dialog_acar_times_et).equals("3"));
		assertEquals("60", text(again, R.id.dialog_acar_next_time_et));
		popup().dismiss();

		tap(control, R.id.activity_control_linear_km_setting_cloud);
		assertEquals(NOT_SUPPORTED, lastToast());
		tap(control, R.id.activity_control_linear_a5reture_cloud);
		// The vehid carries this vehicle's id, which differs per login.
		assertEquals("10236", next(control, CloudA5SettingActivity.class).getStringExtra("vehid"));
		oil(control, R.id.activity_control_linear_break_off_cloud, "666666");
		// The password passes here; the refusal comes from the platform because the car is
		// offline.
		waitForToast("车辆不在线，指令下发失败");
	}

	/** A5 (parked, with base-station data): the base-station screen (from the 监控中心 tab); no oil rows; A5 return settings. */
	@Test
	public void a5Terminal() {
		CloudMainActivity main = login("粤B54321", "654321");
		monitor(main);
		tap(main, R.id.activity_monitor_personal_base_station);
		// The base-station screen receives the vehicle's JSON, which contains an "r" key.
		assertTrue(next(main, CloudBaseStationActivity.class).getStringExtra("vehicleInfo").contains("\"r\":"));
		tap(main, R.id.activity_monitor_setting_linear_cloud);
		CloudControlActivity control = start(CloudControlActivity.class, next(main, CloudControlActivity.class));
		tap(control, R.id.activity_control_linear_break_off_cloud);
		assertEquals(NOT_SUPPORTED, lastToast());
		tap(control, R.id.activity_control_linear_break_recovery_cloud);
		assertEquals(NOT_SUPPORTED, lastToast());
		tap(control, R.id.activity_control_linear_a5reture_cloud);
		assertEquals("10235", next(control, CloudA5SettingActivity.class).getStringExtra("vehid"));
	}
}
