package com.aldetia.personal.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldetia.personal.PersonalCloudTestCase;
import com.aldetia.personal.main.CloudMainActivity;
import com.galravio.cloud_tsxcl.R;
import com.galravio.stub.StubServers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** The expense ledger, opened by the record tile of the personal home page. */
public class CloudCarRecordActivityTest extends PersonalCloudTestCase {

	/**
	 * The adapter is compared by identity: each month query installs a new adapter, so a changed
	 * reference means a fresh answer has arrived.
	 */
	private static ListAdapter rows(CloudCarRecordActivity ledger) {
		return ((ListView) ledger.findViewById(R.id.activity_car_record_lv_cloud)).getAdapter();
	}

	/** Waits for the month's records (getTrackRecord, a new list) and checks "总支出" against the rows. */
	private static int total(CloudCarRecordActivity ledger, ListAdapter before) {
		// With before null this waits only for the first list.
		waitUntil("getTrackRecord", () -> rows(ledger) != before);
		ListView list = ledger.findViewById(R.id.activity_car_record_lv_cloud);
		int sum = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each amount has one leading character before the number. substring(1) drops it, and
			// parseInt fails the test on an empty or decimal amount.
			sum += Integer.parseInt(text(list.getAdapter().getView(i, null, list), R.id.car_record_money_tv).substring(1));
		}
		// The label must equal the sum of the rows. For rows of 300 and 200 it reads "总支出：500元".
		assertEquals("总支出：" + sum + "元", text(ledger, R.id.activity_car_record_total_charge_tv_cloud));
		return sum;
	}

	/**
	 * Every remark is followed by '\n', so contains() on the result matches within a single row's
	 * remark.
	 */
	private static String remarks(ListView list) {
		StringBuilder remarks = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			remarks.append(text(list.getAdapter().getView(i, null, list), R.id.car_record_remark_tv)).append('\n');
		}
		return remarks.toString();
	}

	/** Month view with pie chart, ± months (not before 2016年1月), adding with its checks (addTrackRecord) and a refused amount, the month query's failure msg and empty list. */
	@Test
	public void ledger() {
		CloudMainActivity main = login("粤B12345", "123456");
		tap(main, R.id.homepage_record_iv_cloud);
		CloudCarRecordActivity ledger = start(CloudCarRecordActivity.class, next(main, CloudCarRecordActivity.class));
		assertEquals("随车记录", title(ledger));
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR) + "年", text(ledger, R.id.activity_carrecord_text_year_cloud));
		assertEquals((today.get(Calendar.MONTH) + 1) + "月", text(ledger, R.id.activity_carrecord_text_month_cloud));
		int total = total(ledger, null);
		assertTrue(total >= 300); // today's 加油 300 at least
		LinearLayout chart = ledger.findViewById(R.id.activity_carrecord_chart_cloud);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertEquals(1, chart.getChildCount());

		// Taken before the tap, so the wait below sees the start-up list replaced by the previous
		// month's list.
		ListAdapter current = rows(ledger);
		tap(ledger, R.id.activity_carrecord_img_reduce_cloud);
		today.add(Calendar.MONTH, -1);
		assertEquals((today.get(Calendar.MONTH) + 1) + "月", text(ledger, R.id.activity_carrecord_text_month_cloud));
		// Row times begin with this year-month prefix, with a two-digit month.
		String month = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(today.getTime());
		ListView list = ledger.findViewById(R.id.activity_car_record_lv_cloud);
		waitUntil("getTrackRecord " + month, () -> rows(ledger) != current);
		// getView(0) needs the previous month to have at least one record.
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.car_record_time_tv).startsWith(month));
		tap(ledger, R.id.activity_record_img_add_cloud);
		assertEquals("当前月份不能添加账单", lastToast());
		// Stepping forward returns to the current month, whose total must equal the first load.
		ListAdapter previous = rows(ledger);
		tap(ledger, R.id.activity_carrecord_img_plus_cloud);
		assertEquals(total, total(ledger, previous));

		tap(ledger, R.id.activity_record_img_add_cloud);
		assertTrue(popup().isShowing());
		View dialog = popup().getContentView();
		View sure = dialog.findViewById(R.id.record_dialog_btn_determine);
		sure.performClick();
		assertEquals("请输入金额", lastToast());
		type(dialog, R.id.record_dialog_edit_money, "200");
		sure.performClick();
		assertEquals("请选择类型", lastToast());
		((RadioGroup) dialog.findViewById(R.id.activity_car_record_type_rg)).check(R.id.activity_car_record_oil_rb);
		type(dialog, R.id.record_dialog_edit_money, "0"); // refused by the platform; the form can be sent again
		sure.performClick();
		waitForToast("请输入正确的金额");
		// The test reuses the first dialog's view, so after a refused send the same determine
		// button must still be enabled.
		tap(ledger, R.id.activity_record_img_add_cloud);
		assertTrue(sure.isEnabled());
		type(dialog, R.id.record_dialog_edit_money, "200");
		((RadioGroup) dialog.findViewById(R.id.activity_car_record_type_rg)).check(R.id.activity_car_record_oil_rb);
		assertEquals("加油", ((TextView) dialog.findViewById(R.id.record_dialog_edit_type)).getText().toString());
		type(dialog, R.id.record_dialog_edit_remarks, "高速服务区");
		// Taken just before the send, so the wait is for the list that includes the new record.
		ListAdapter beforeAdd = rows(ledger);
		sure.performClick();
		waitForToast("添加成功");
		// The new 200 is added to the month's total from the first load.
		assertEquals(total + 200, total(ledger, beforeAdd));
		assertTrue(remarks(list).contains("高速服务区"));

		// the lower bound (stepping there would take some 130 taps)
		((TextView) ledger.findViewById(R.id.activity_carrecord_text_year_cloud)).setText("2016年");
		((TextView) ledger.findViewById(R.id.activity_carrecord_text_month_cloud)).setText("1月");
		// The labels were set by hand, so the step back reads its position from these texts, and
		// at 2016年1月 it must not move.
		tap(ledger, R.id.activity_carrecord_img_reduce_cloud);
		assertEquals("1月", text(ledger, R.id.activity_carrecord_text_month_cloud));
		assertEquals("2016年", text(ledger, R.id.activity_carrecord_text_year_cloud));

		StubServers.reset(); // the session ends: getTrackRecord answers flag 0 with msg
		tap(ledger, R.id.activity_carrecord_img_plus_cloud);
		waitForToast("登录已失效，请重新登录");
		// After a failed query the old rows are hidden and the empty text is shown.
		assertEquals(View.GONE, list.getVisibility()); // not last month's rows under the new month
		assertEquals(View.VISIBLE, ledger.findViewById(R.id.activity_car_record_no_result_tv_cloud).getVisibility());
	}
}
