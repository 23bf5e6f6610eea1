/*
 * Loads a vehicle's wake-up schedule and timed report interval from a cloud service and lets the
 * user edit and send them back. On creation the activity groups the four clock slots and seven
 * weekday boxes into arrays, then queries the stored settings and parses the returned AwakenTime
 * string into those widgets. The send button stays disabled until that query answers. Time fields
 * are filled through a picker dialog that writes into the static hour and minute fields. Sending
 * checks the selections, rebuilds AwakenTime plus a three-digit BackInterval, and posts them with
 * the vehicle id taken from the intent.
 */
package com.aldetia.company.main.monitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.PickerView;
import com.aldetia.api.CloudRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_monitor_cloudsetting)
public class CloudA5SettingActivity extends BaseActivity {

	@ViewInject(R.id.activity_cloudmonitor_setting_A5_setting_ll)
	LinearLayout mLlA5;
	@ViewInject(R.id.activity_cloudmonitor_setting_both_ll)
	LinearLayout mLlBoth;
	
	@ViewInject(R.id.activity_cloudmonitor_setting_first_click_tv)
	TextView mTvFirstGroup;
	@ViewInject(R.id.activity_cloudmonitor_setting_second_click_tv)
	TextView mTvSecondGroup;
	@ViewInject(R.id.activity_cloudmonitor_setting_third_click_tv)
	TextView mTvThirdGroup;
	@ViewInject(R.id.activity_cloudmonitor_setting_fourth_click_tv)
	TextView mTvFourthGroup;
	@ViewInject(R.id.activity_cloudmonitor_setting_week_time_click_tv)
	TextView mTvWeekTime;
	
	@ViewInject(R.id.activity_cloudmonitor_setting_clock_first_cb)
	CheckBox mCbFirstGroup;
	@ViewInject(R.id.activity_cloudmonitor_setting_clock_second_cb)
	CheckBox mCbSecondGroup;
	@ViewInject(R.id.activity_cloudmonitor_setting_clock_third_cb)
	CheckBox mCbThirdGroup;
	@ViewInject(R.id.activity_cloudmonitor_setting_clock_fourth_cb)
	CheckBox mCbFourthGroup;
	
	@ViewInject(R.id.activity_cloudmonitor_setting_monday_cb)
	CheckBox mCbMonday;
	@ViewInject(R.id.activity_cloudmonitor_setting_tuesday_cb)
	CheckBox mCbTuesday;
	@ViewInject(R.id.activity_cloudmonitor_setting_wednesday_cb)
	CheckBox mCbWednesday;
	@ViewInject(R.id.activity_cloudmonitor_setting_thursday_cb)
	CheckBox mCbThursday;
	@ViewInject(R.id.activity_cloudmonitor_setting_friday_cb)
	CheckBox mCbFriday;
	@ViewInject(R.id.activity_cloudmonitor_setting_saturday_cb)
	CheckBox mCbSaturday;
	@ViewInject(R.id.activity_cloudmonitor_setting_sunday_cb)
	CheckBox mCbSunday;
	
	@ViewInject(R.id.activity_cloudmonitor_setting_timer_et)
	EditText mEtTimerTime;
	
	@ViewInject(R.id.activity_cloudmonitor_setting_clock_close_rb)
	RadioButton mRbClose;
	@ViewInject(R.id.activity_cloudmonitor_setting_clock_open_rb)
	RadioButton mRbOpen;
	@ViewInject(R.id.activity_cloudmonitor_setting_week_close_rb)
	RadioButton mRbWeekClose;
	@ViewInject(R.id.activity_cloudmonitor_setting_week_open_rb)
	RadioButton mRbWeekOpen;
	
	@ViewInject(R.id.activity_cloudmonitor_setting_send_A5_setting_btn)
	Button mBtSendA5;
	
	

	/**
	 * Holds the picker dialog opened by clockTimeClick, so the confirm listener can cancel it;
	 * showDialog's local variable of the same name covers only the cancel button.
	 */
	private Dialog dialog;
	/**
	 * Static, so it is shared by every instance. The picker's select callbacks overwrite it, and
	 * clockTimeClick resets it before each dialog.
	 */
	private static int hour = 12;
	private static int minute = 30;
	
	private String vehid;
	/**
	 * Built in init before requestSetting runs, because the response callback indexes these
	 * arrays. Clock slot i pairs mCbClock[i] with mTvClock[i]; mCbWeek[0..6] runs Monday to
	 * Sunday.
	 */
	private CheckBox[] mCbClock = null;
	private TextView[] mTvClock = null;
	private CheckBox[] mCbWeek = null;
	/**
	 * Opens the time picker for whichever time field was tapped, then writes the chosen time into
	 * that same field on confirm.
	 */
	@Event({R.id.activity_cloudmonitor_setting_first_click_tv, R.id.activity_cloudmonitor_setting_second_click_tv, 
		R.id.activity_cloudmonitor_setting_third_click_tv, R.id.activity_cloudmonitor_setting_fourth_click_tv,
		R.id.activity_cloudmonitor_setting_week_time_click_tv})
	private void clockTimeClick(final View view) {
		// Resetting to 12:30 means a confirm with no select callback writes 12:30 rather than the
		// last dialog's choice.
		hour = 12;
		minute = 30;
		dialog = showDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (view.getId()) {
				case R.id.activity_cloudmonitor_setting_first_click_tv:
					// The hour is not padded but the minute is: hour 8, minute 5 gives "8:05".
					// clickSendA5Btn pads the 3-digit form back to "0805".
					mTvFirstGroup.setText(String.format(hour + ":%s", minute <= 9 ? "0" + minute : minute + ""));
					break;
				case R.id.activity_cloudmonitor_setting_second_click_tv:
					mTvSecondGroup.setText(String.format(hour + ":%s", minute <= 9 ? "0" + minute : minute + ""));
					break;
				case R.id.activity_cloudmonitor_setting_third_click_tv:
					mTvThirdGroup.setText(String.format(hour + ":%s", minute <= 9 ? "0" + minute : minute + ""));
					break;
				case R.id.activity_cloudmonitor_setting_fourth_click_tv:
					mTvFourthGroup.setText(String.format(hour + ":%s", minute <= 9 ? "0" + minute : minute + ""));
					break;
				case R.id.activity_cloudmonitor_setting_week_time_click_tv:
					mTvWeekTime.setText(String.format(hour + ":%s", minute <= 9 ? "0" + minute : minute + ""));
					break;
				default:
					break;
				}
				dialog.cancel();
			}
		});
	}
	
	@Event(R.id.activity_cloudmonitor_setting_send_A5_setting_btn)
	private void sendA5(View view) {
		clickSendA5Btn();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the screen title; on KitKat and later the status bar is then laid out against
		// mLlBoth.
		super.init(true, "A5回传设置", null, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, mLlBoth);
		}
		init();
	}

	/**
	 * Both schedules start closed, so they stay closed if the query fails or returns no
	 * AwakenTime.
	 */
	private void init() {
		mRbClose.setChecked(true);
		mRbWeekClose.setChecked(true);
		mCbClock = new CheckBox[]{mCbFirstGroup, mCbSecondGroup, mCbThirdGroup, mCbFourthGroup};
		mTvClock = new TextView[]{mTvFirstGroup, mTvSecondGroup, mTvThirdGroup, mTvFourthGroup};
		mCbWeek = new CheckBox[]{mCbMonday, mCbTuesday, mCbWednesday, mCbThursday, mCbFriday, mCbSaturday, mCbSunday};
		requestSetting();
	}
	
	private void requestSetting() {
		showProgressBar();
		mBtSendA5.setEnabled(false);
		// vehid is kept in a field because clickSendA5Btn sends it later as "vehId"; the query
		// sends it as "id".
		vehid = getIntent().getStringExtra("vehid");
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", vehid);
		String method = "app/App/A5PassBackInfoQuery.json";
		CloudRequest.sendRecordRequest(this, method, map , new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String result) {
				try {
					// The progress bar is hidden and the button re-enabled before parsing, so a
					// malformed reply caught below still leaves the screen usable.
					disMissProgressBar();
					mBtSendA5.setEnabled(true);
					JSONObject response = new JSONObject(result);
					if (response.optInt("flag") == 1) {
						JSONObject obj = new JSONObject(response.optString("obj"));
						//设置定时回传时间
						String timeBackInterval = obj.optString("TimeBackInterval");
						mEtTimerTime.setText(timeBackInterval);
						Editable etext = mEtTimerTime.getText();  
						// Moves the cursor to the end of the restored interval text.
						Selection.setSelection(etext, etext.length());  
						//设置唤醒时间
						String awakenTime = obj.optString("AwakenTime");
						// An AwakenTime of just "*R" holds no clock entries, so nothing is
						// restored and the closed defaults remain.
						if (!TextUtils.isEmpty(awakenTime) && !awakenTime.equals("*R")) {
							// Example "*R:0830,1200*W:1,135,0700": dropping the first '*' and
							// splitting on '*' gives ["R:0830,1200", "W:1,135,0700"]. substring(2)
							// later strips each "R:" or "W:" tag.
							String[] awaken = awakenTime.substring(1).split("\\*");
							// A weekday-only string such as "*W:1,24,0900" becomes the single part
							// "W:1,24,0900", so the week fields sit in awaken[0].
							if (awakenTime.contains("*W") && !awakenTime.contains("*R")) {
								String[] weekSettings = awaken[0].substring(2).split("\\,");
								// The first field is the on/off flag: "1" selects week open,
								// anything else selects week closed.
								if (weekSettings[0].equals("1")) {
									mRbWeekOpen.setChecked(true);
								} else {
									mRbWeekClose.setChecked(true);
								}
								// With only the flag present there are no days or time, so parsing
								// stops here.
								if (weekSettings.length == 1) {
									return;
								}
								// The day field is a run of digits: "24" gives chars '2' and '4',
								// which check mCbWeek[1] and mCbWeek[3], Tuesday and Thursday.
								// Each digit d checks mCbWeek[d-1].
								char[] week = String.valueOf(Integer.parseInt(weekSettings[1])).toCharArray();
								for (int i = 0; i < week.length; i++) {
									mCbWeek[Integer.parseInt(String.valueOf(week[i])) - 1].setChecked(true);
								}
								// The last field is an HHMM time: "0900" becomes "09:00".
								mTvWeekTime.setText(new StringBuilder(weekSettings[weekSettings.length - 1]).insert(2, ":"));
							} else {
								// For "R:0830,1200" this gives ["0830", "1200"]. Entries fill
								// clock slots from the first onward, so more than four would
								// exceed the arrays.
								String[] clock = awaken[0].substring(2).split("\\,");
								if (clock.length == 0) {
									mRbClose.setChecked(true);
								} else {
									mRbOpen.setChecked(true);
									for (int i = 0; i < clock.length; i++) {
										mCbClock[i].setChecked(true);
										mTvClock[i].setText(new StringBuilder(clock[i]).insert(2, ":"));
									}
								}
								// No "*W" part follows the clock list, so the week widgets keep
								// their defaults.
								if (awaken.length == 1) {
									return;
								}
								// Same layout as the weekday-only branch: for "W:1,135,0700" the
								// flag is "1", days "135" check Monday, Wednesday and Friday, and
								// "0700" becomes "07:00".
								String[] weekSetting = awaken[1].substring(2).split("\\,");
								if (weekSetting[0].equals("1")) {
									mRbWeekOpen.setChecked(true);
								} else {
									mRbWeekClose.setChecked(true);
								}
								if (weekSetting.length == 1) {
									return;
								}
								char[] week = String.valueOf(Integer.parseInt(weekSetting[1])).toCharArray();
								for (int i = 0; i < week.length; i++) {
									mCbWeek[Integer.parseInt(String.valueOf(week[i])) - 1].setChecked(true);
								}
								mTvWeekTime.setText(new StringBuilder(weekSetting[weekSetting.length - 1]).insert(2, ":"));
							}
						}
					} else {
						// A flag other than 1 means the query was refused; the server's message is
						// shown and the widgets keep their defaults.
						ToastUtil.showShort(response.optString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} , new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String reason) {
				ToastUtil.showShort(reason);
				disMissProgressBar();
				mBtSendA5.setEnabled(true);
			}
		});
	}
	
	/**
	 * Validates the selections, encodes AwakenTime from the radio and checkbox states, and posts
	 * it with the padded interval.
	 */
	private void clickSendA5Btn() {
		int clockLength = 0;
		for (int i = 0; i < mCbClock.length; i++) {
			if (mCbClock[i].isChecked()) {
				clockLength ++;
			}
		}
		int weekLength = 0;
		for (int i = 0; i < mCbWeek.length; i++) {
			if (mCbWeek[i].isChecked()) {
				// Only used as a nonzero test. Summing i+1 stays above zero whenever any day is
				// checked.
				weekLength += i + 1;
			}
		}
		if (clockLength == 0 && mRbOpen.isChecked()) {
			ToastUtil.showShort("请设置闹钟");
			return;
		}
		if (weekLength == 0 && mRbWeekOpen.isChecked()) {
			ToastUtil.showShort("请选择星期");
			return;
		}
		mBtSendA5.setEnabled(false);
		// Example: slots one and two checked with "8:30" and "12:00" give "*R:0830,1200," here;
		// the substring below then drops the trailing comma. With no slot checked, it trims "*R:"
		// to "*R".
		String clockTime = "*R:";
		for (int i = 0; i < mCbClock.length; i++) {
			if (mCbClock[i].isChecked()) {
				String mClockTime = mTvClock[i].getText().toString().replace(":", "");
				if (mClockTime.length() == 3) {
					 mClockTime = 0 + mClockTime;
				}
				clockTime += mClockTime + ",";
			}
		}
		clockTime = clockTime.substring(0, clockTime.length()-1);
		// Clock closed but week open discards the clock list: Monday and Friday at "7:05" give
		// "*W:1,15,0705".
		if (mRbClose.isChecked() && mRbWeekOpen.isChecked()) {
			clockTime = "*W:1,";
			for (int i = 0; i < mCbWeek.length; i++) {
				if (mCbWeek[i].isChecked()) {
					clockTime += i + 1;
				}
			}
			String mWeekTime = mTvWeekTime.getText().toString().replace(":", "");
			if (mWeekTime.length() == 3) {
				 mWeekTime = 0 + mWeekTime;
			}
			clockTime += "," + mWeekTime;
		} else if (mRbOpen.isChecked() && mRbWeekOpen.isChecked()) {
			clockTime += "*W:1,";
			for (int i = 0; i < mCbWeek.length; i++) {
				if (mCbWeek[i].isChecked()) {
					clockTime += i + 1;
				}
			}
			String mWeekTime = mTvWeekTime.getText().toString().replace(":", "");
			if (mWeekTime.length() == 3) {
				 mWeekTime = 0 + mWeekTime;
			}
			clockTime += "," + mWeekTime;
		} else if (mRbClose.isChecked() && mRbWeekClose.isChecked()) {
			clockTime = "*D:000*W:0";
		} else if (mRbOpen.isChecked() && mRbWeekClose.isChecked()) {
			clockTime += "*W:0";
		}
		if (clockTime.equals("*D:000*W:0") && !TextUtils.isEmpty(mEtTimerTime.getText().toString()) && Integer.valueOf(mEtTimerTime.getText().toString()) > 0) {
			clockTime = "*W:0";
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("vehId", vehid);
		map.put("AwakenTime", clockTime);
		// BackInterval is left-padded to three digits: empty gives "000", "5" gives "005", "45"
		// gives "045". Three or more characters are sent unchanged.
		if (TextUtils.isEmpty(mEtTimerTime.getText().toString())) {
			map.put("BackInterval", "000");
		} else if (mEtTimerTime.getText().toString().length() == 1){
			map.put("BackInterval", "00" + mEtTimerTime.getText().toString());
		} else if (mEtTimerTime.getText().toString().length() == 2){
			map.put("BackInterval", "0" + mEtTimerTime.getText().toString());
		} else {
			map.put("BackInterval", mEtTimerTime.getText().toString());
		}
		showProgressBar();
		String method = "app/App/backSet.json";
		CloudRequest.sendRecordRequest(this, method, map , new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String result) {
				try {
					// The button is re-enabled on every reply, and the server's message is shown
					// whether or not flag is 1.
					mBtSendA5.setEnabled(true);
					disMissProgressBar();
					JSONObject response = new JSONObject(result);
					if (response.optInt("flag") == 1) {
						ToastUtil.showShort(response.optString("msg"));
					} else {
						ToastUtil.showShort(response.optString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println(result);
			}
		} , new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String reason) {
				ToastUtil.showShort(reason);
				mBtSendA5.setEnabled(true);
				disMissProgressBar();
			}
		});
	}
	
	/**
	 * Builds and shows the time picker with 00–23 hours and 00–59 minutes. Each selection writes
	 * the static hour or minute. The caller's listener is attached to the confirm text; cancel
	 * only closes the dialog.
	 */
	private Dialog showDialog(final View.OnClickListener listener) {
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_monitor_setting_time_picker, null); // 获取自定义布局
		final Dialog dialog = new Dialog(this, R.style.dialog); // 创建Dialog并设置样式主题
		dialog.setContentView(layout);
		final Window dialogWindow = dialog.getWindow();
		PickerView mPvHour = (PickerView) dialogWindow.findViewById(R.id.activity_monitor_setting_select_hour_pv);
		PickerView mPvMinute = (PickerView) dialogWindow.findViewById(R.id.activity_monitor_setting_select_minute_pv);
		TextView mTvCancel = (TextView) dialogWindow.findViewById(R.id.activity_monitor_setting_select_time_cancel_tv);
		TextView mTvSure = (TextView) dialogWindow.findViewById(R.id.activity_monitor_setting_select_time_sure_tv);
		
		List<String> hours = new ArrayList<String>();
		List<String> minutes = new ArrayList<String>();
		for (int i = 0; i < 24; i++) { // 时
			hours.add(i < 10 ? "0" + i : i + "");
		}
		for (int i = 0; i < 60; i++) {
			minutes.add(i < 10 ? "0" + i : i + "");
		}
        mPvHour.setData(hours);
        mPvHour.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				hour = Integer.valueOf(text);
			}
		});
        mPvMinute.setData(minutes);
        mPvMinute.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				minute = Integer.valueOf(text);
			}
		});
        // Not cancelable, so the dialog closes only through the confirm or cancel text.
        dialog.setCancelable(false);
		mTvSure.setOnClickListener(listener);
		mTvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		int parentWidth = Resource.ScreenWidth;
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The dialog takes 90% of Resource.ScreenWidth, e.g. 972 pixels on a 1080-pixel-wide
		// screen.
		layoutParams.width = (int) (parentWidth * 0.9);
		dialogWindow.setAttributes(layoutParams);
		dialog.show();
		return dialog;
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard so it does not stay open after the activity leaves the
		// foreground.
		hideKeyboard();
		super.onPause();
	}
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				// Hides the keyboard for the focused view's window, then for the interval field's
				// window as well.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.hideSoftInputFromWindow(mEtTimerTime.getWindowToken(), 0);
			}
		}
	}
}
