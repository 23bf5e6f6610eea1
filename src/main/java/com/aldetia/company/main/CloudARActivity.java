/*
 * Lets the user look up alarm records for one vehicle over a chosen time window from a cloud
 * service and shows them in a pull-up list. The vehicle comes from the launching intent or from a
 * search popup: typing at least two characters after tapping the field calls getSearchVeh, and
 * picking a result stores its id in vehicleId. The Today, Yesterday and Custom buttons, or the
 * confirm button of the date popup, set the shared startTime and endTime fields and call
 * getAlarmRecord. The pull-up list's bottom callback reuses those fields for later requests.
 * initWidget must run before any click handler, because it builds both popups and the date
 * formatter they rely on.
 */
package com.aldetia.company.main;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.api.TrackingRequest;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.ARClick;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.MyPullUpListView;
import com.aldetia.adapter.CloudARAdapter;
import com.aldetia.adapter.CloudARSearchAdapter;
import com.aldetia.api.CloudRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 报警记录查询(云平台)
 */
@ContentView(R.layout.activity_ar_cloud)
public class CloudARActivity extends BaseActivity {
	/**
	 * These six views live inside the date popup's layout, so initWidget assigns them by hand
	 * instead of through injection.
	 */
	public TextView tvStart;
	public TextView tvStartDate;
	public TextView tvStartTime;
	public TextView tvEnd;
	public TextView tvEndDate;
	public TextView tvEndTime;
	@ViewInject(R.id.activity_arcloud_prompt)
	TextView tvPrompt;
	@ViewInject(R.id.activity_arcloud_ivloading)
	ImageView ivloading;
	@ViewInject(R.id.activity_arcloud_radiogroup)
	RadioGroup radiogroup;
	@ViewInject(R.id.activity_arcloud_alarm_border)
	View vBorder;
	@ViewInject(R.id.activity_arcloud_tvback)
	TextView tvback;
	@ViewInject(R.id.activity_arcloud_etsearch)
	EditText etsearch;
	@ViewInject(R.id.activity_arcloud_listview)
	MyPullUpListView alarmListview;
	@ViewInject(R.id.activity_arcloud_today)
	RadioButton todayBtn;
	@ViewInject(R.id.activity_arcloud_yestoday)
	RadioButton yestodayBtn;
	@ViewInject(R.id.activity_arcloud_customday)
	RadioButton customdayBtn;
	@ViewInject(R.id.activity_arcloud_linear)
	LinearLayout linear;
	public int index = 0;
	/**
	 * windowEmu shows vehicle search results and windowSelect holds the date range picker; both
	 * are built in initWidget and dismissed in onDestroy.
	 */
	private PopupWindow windowEmu, windowSelect;
	private ListView listView;
	private TextView tvSearchPrompt;
	private int[] displayPx;
	private SimpleDateFormat formatTime;
	private Calendar calendar;
	private CloudARSearchAdapter adapter;
	private CloudARAdapter alarmAdapter;
	public JSONArray arraySelect;
	/**
	 * Updated by the list's scroll callback with the first visible item position.
	 */
	public int listViewPosition = 0;

	/**
	 * Set true only when the search field is tapped and false once a result is picked, so that
	 * writing the chosen plate into the field does not start another search.
	 */
	private boolean isRequest = false;// 判断是否通知搜索
	private Context context = this;
	/**
	 * While empty, the three query buttons only show a prompt to enter vehicle data and send
	 * nothing.
	 */
	private String vehicleId;// 车辆id

	/**
	 * These hold the latest parsed response and are overwritten by each search or alarm response.
	 */
	private JSONArray jsonArray = null;
	private JSONObject object = null;
	private JSONArray arr = null;
	/**
	 * Stored as "yyyy-MM-dd HH:mm" without seconds; getAlarmRecord appends the seconds.
	 */
	private String startTime, endTime;// 开始结束时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Status bar handling is applied to the root layout only from KitKat upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		initWidget();
		// The vehicle is prefilled and the paging callbacks are attached only when the activity
		// was started with extras. isRequest is still false here, so setting the text does not
		// trigger a search.
		if (getIntent().getExtras() != null) {
			vehicleId = getIntent().getStringExtra("vehid");
			etsearch.setText(getIntent().getStringExtra("vehicle"));
			etsearch.setSelection(etsearch.getText().toString().length());

			// Reaching the bottom repeats the request with the last stored window.
			alarmListview
					.setMyPullUpListViewCallBack(new MyPullUpListView.MyPullUpListViewCallBack() {

						@Override
						public void scrollBottomState() {
							getAlarmRecord(startTime, endTime);
						}
					});
			alarmListview.setMyPullSelection(new MyPullUpListView.MyPullSelection() {

				@Override
				public void scrollSelection(int firstitem) {
					listViewPosition = firstitem;
				}
			});
		}
	}

	/**
	 * 初始化控件
	 */
	public void initWidget() {
		// Index 0 is the screen width and index 1 the height excluding the status bar; both popups
		// size themselves from these.
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
		calendar = Calendar.getInstance(Locale.getDefault());
		// Formatting with this pattern and splitting on the space gives [date, time], which
		// several handlers below depend on.
		formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
		etsearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				if (isRequest) {
					String key = etsearch.getText().toString();
					if (!TextUtils.isEmpty(key)) {
						// A search runs only when the key has at least two characters and the
						// field was tapped first.
						if (key.length() >= 2) {
							getSearchVeh(key);
						}
					}
				}
			}
		});

		windowEmu = new PopupWindow(context);
		View viewEmu = LinearLayout.inflate(context, R.layout.fragment_argroup_cloud, null);
		windowEmu.setContentView(viewEmu);
		// 获取屏幕的宽度和高度
		int width = displayPx[0];
		// The results popup spans the full width and 40% of the height, for example 768 px on a
		// 1920 px tall display, until getSearchVeh resizes it.
		int height = (int) (displayPx[1] * 0.4); // 弹出窗口的高度
		// 设置弹出窗口的宽度和高度
		windowEmu.setOutsideTouchable(false);
		windowEmu.setBackgroundDrawable(context.getResources().getDrawable(
				R.color.white));
		windowEmu.setWidth(width);
		windowEmu.setHeight(height);

		// getSearchVeh switches between this list and the prompt text depending on whether results
		// came back.
		listView = (ListView) viewEmu
				.findViewById(R.id.fragment_argroupcloud_listview);
		tvSearchPrompt = (TextView) viewEmu
				.findViewById(R.id.fragment_argroupcloud_tvPrompt);// 提示文字

		windowSelect = new PopupWindow(context);
		View viewSelect = LinearLayout.inflate(context, R.layout.window_date, null);
		windowSelect.setContentView(viewSelect);
		windowSelect.setOutsideTouchable(false);
		windowSelect.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_trans));
		windowSelect.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		windowSelect.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		tvStart = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_start);// 开始时间
		tvStartDate = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_startdate);// 开始日期
		tvStartTime = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_starttime);// 开始时间
		tvEnd = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_end);// 结束时间
		tvEndDate = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_enddate);// 结束日期
		tvEndTime = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_endtime);// 结束时间
		TextView tvCancel = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_cancel);// 取消
		tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				windowSelect.dismiss();
			}
		});
		TextView tvSure = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_sure);// 确认
		tvSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both ends are built from the popup's date and time texts. The local endTime
				// hides the field, so the field is set through CloudARActivity.this to keep paging
				// on the same window.
				String startDate = tvStartDate.getText().toString() + " "
						+ tvStartTime.getText().toString();
				String endTime = tvEndDate.getText().toString() + " "
						+ tvEndTime.getText().toString();
				startTime = startDate;
				CloudARActivity.this.endTime = endTime;

				// The spinner stays visible until the success or error listener of getAlarmRecord
				// clears it.
				ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
				ivloading.animate();
				ivloading.setVisibility(View.VISIBLE);

				getAlarmRecord(startDate, endTime);
				windowSelect.dismiss();
			}
		});
		String date;
		calendar.setTime(new Date());
		calendar.add(Calendar.DATE, -3);
		String[] dateStart = formatTime.format(calendar.getTime()).split(" ");
		date = dateStart[0];
		tvStartDate.setText(date);
		tvStartTime.setText("00:00");
		tvStartDate.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The date is split at the first and last hyphen, so single-digit or padded parts
				// both parse. For a month text of "03" the dialog gets 2, because DatePickerDialog
				// months are zero-based.
				String date = tvStartDate.getText().toString();
				// 解析文本中的年月日

				int year = Integer.parseInt(date.substring(0,
						date.indexOf("-")));

				int month = Integer
						.parseInt(date.substring(date.indexOf("-") + 1, date
								.lastIndexOf("-")));

				int day = Integer.parseInt(date.substring(
						date.lastIndexOf("-") + 1, date.length()));

				// 显示日期选择框
				DatePickerDialog dialog = new DatePickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int month, int dayOfMonth) {
								String changeDate;
								// month + 1 turns the picker's zero-based month back into 1–12,
								// and a value of 9 or less gets a leading zero. For example, month
								// index 2 and day 5 give year + "-03-05", which matches the format
								// the click handler parses.
								if ((month + 1) <= 9 && dayOfMonth <= 9) {
									changeDate = year + "-0" + (month + 1)
											+ "-0" + dayOfMonth;
								} else if ((month + 1) > 9 && dayOfMonth <= 9) {
									changeDate = year + "-" + (month + 1)
											+ "-0" + dayOfMonth;
								} else if ((month + 1) <= 9 && dayOfMonth > 9) {
									changeDate = year + "-0" + (month + 1)
											+ "-" + dayOfMonth;
								} else {
									changeDate = year + "-" + (month + 1) + "-"
											+ dayOfMonth;
								}
								tvStartDate.setText(changeDate);
								String startDate = tvStartDate.getText()
										.toString()
										+ " "
										+ tvStartTime.getText().toString();
								String endTime = tvEndDate.getText().toString()
										+ " "
										+ tvEndTime.getText().toString();
								// The edited range is checked after the text is updated, so an
								// invalid choice stays on screen and only produces a warning
								// toast.
								checkDate(startDate, endTime);
							}
						}, year, month - 1, day);
				dialog.show();
			}
		});
		tvStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String time = tvStartTime.getText().toString();
				// 解析文本中的时分

				int hour = Integer.parseInt(time.substring(0,
						time.indexOf(":")));

				int min = Integer.parseInt(time.substring(
						time.indexOf(":") + 1, time.length()));

				// 显示时间选择框
				TimePickerDialog dialog = new TimePickerDialog(context,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hour,
									int minute) {
								String changeTime;
								// Each part is padded to two digits: hour 7 and minute 5 become
								// "07:05", and hour 14 with minute 5 becomes "14:05".
								if (hour <= 9 && minute <= 9) {
									changeTime = "0" + hour + ":0" + minute;
								} else if (hour <= 9 && minute > 9) {
									changeTime = "0" + hour + ":" + minute;
								} else if (hour > 9 && minute <= 9) {
									changeTime = hour + ":" + "0" + minute;
								} else {
									changeTime = hour + ":" + minute;
								}
								tvStartTime.setText(changeTime);
								String startDate = tvStartDate.getText()
										.toString()
										+ " "
										+ tvStartTime.getText().toString();
								String endTime = tvEndDate.getText().toString()
										+ " "
										+ tvEndTime.getText().toString();
								checkDate(startDate, endTime);
							}
						}, hour, min, true);
				dialog.show();
			}
		});
		calendar.add(Calendar.DATE, +2);
		String[] dateEnd = formatTime.format(calendar.getTime()).split(" ");
		date = dateEnd[0];
		tvEndDate.setText(date);
		tvEndTime.setText("23:59");
		tvEndDate.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				String date = tvEndDate.getText().toString();
				// 解析文本中的年月日

				int year = Integer.parseInt(date.substring(0,
						date.indexOf("-")));

				int month = Integer
						.parseInt(date.substring(date.indexOf("-") + 1, date
								.lastIndexOf("-")));

				int day = Integer.parseInt(date.substring(
						date.lastIndexOf("-") + 1, date.length()));

				// 显示日期选择框
				DatePickerDialog dialog = new DatePickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int month, int dayOfMonth) {
								String changeDate;
								if ((month + 1) <= 9 && dayOfMonth <= 9) {
									changeDate = year + "-0" + (month + 1)
											+ "-0" + dayOfMonth;
								} else if ((month + 1) > 9 && dayOfMonth <= 9) {
									changeDate = year + "-" + (month + 1)
											+ "-0" + dayOfMonth;
								} else if ((month + 1) <= 9 && dayOfMonth > 9) {
									changeDate = year + "-0" + (month + 1)
											+ "-" + dayOfMonth;
								} else {
									changeDate = year + "-" + (month + 1) + "-"
											+ dayOfMonth;
								}
								tvEndDate.setText(changeDate);
								String startDate = tvStartDate.getText()
										.toString()
										+ " "
										+ tvStartTime.getText().toString();
								String endTime = tvEndDate.getText().toString()
										+ " "
										+ tvEndTime.getText().toString();
								checkDate(startDate, endTime);
							}
						}, year, month - 1, day);
				dialog.show();
			}
		});
		// Unlike the other three pickers, this one only updates the end time text and runs no
		// range check.
		tvEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String time = tvEndTime.getText().toString();
				// 解析文本中的时分

				int hour = Integer.parseInt(time.substring(0,
						time.indexOf(":")));

				int min = Integer.parseInt(time.substring(
						time.indexOf(":") + 1, time.length()));

				// 显示时间选择框
				TimePickerDialog dialog = new TimePickerDialog(context,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hour,
									int minute) {
								String changeTime;
								if (hour <= 9 && minute <= 9) {
									changeTime = "0" + hour + ":0" + minute;
								} else if (hour <= 9 && minute > 9) {
									changeTime = "0" + hour + ":" + minute;
								} else if (hour > 9 && minute <= 9) {
									changeTime = hour + ":" + "0" + minute;
								} else {
									changeTime = hour + ":" + minute;
								}
								tvEndTime.setText(changeTime);
							}
						}, hour, min, true);
				dialog.show();
			}
		});
	}

	/**
	 * xUtils binds clicks on these ids to this method. The root layout and prompt ids have no case
	 * in the switch, so tapping them does nothing.
	 */
	@Event(value = { R.id.activity_arcloud_tvback, R.id.activity_arcloud_etsearch, R.id.activity_arcloud_linear, R.id.activity_arcloud_prompt,
			R.id.activity_arcloud_today, R.id.activity_arcloud_yestoday, R.id.activity_arcloud_customday })
	private void onTouch(View v) {
		switch (v.getId()) {
		case R.id.activity_arcloud_tvback:
			finish();
			showBackwardAnim();
			break;
		case R.id.activity_arcloud_etsearch:
			// This enables searching for later text changes and gives the field focus so the
			// keyboard can open.
			isRequest = true;
			etsearch.setFocusable(true);
			etsearch.setFocusableInTouchMode(true);
			etsearch.requestFocus();
			break;
		case R.id.activity_arcloud_today:
			if (TextUtils.isEmpty(vehicleId)) {
				ToastUtil.showShort("请输入车辆资料后查询");
				return;
			}
			// An open date popup is closed before a preset query replaces the window.
			if (windowSelect.isShowing()) {
				windowSelect.dismiss();
			}
			tvPrompt.setVisibility(View.GONE);
			ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
			ivloading.animate();
			ivloading.setVisibility(View.VISIBLE);

			// Today runs from midnight to the current minute. For example, at 14:37 the window is
			// 00:00 to 14:37 on today's date.
			String startHour = "00:00";
			String[] timeT = formatTime.format(new Date()).split(" ");
			String startToday = timeT[0] + " " + startHour;
			String endToday = timeT[0] + " " + timeT[1];
			startTime = startToday;
			endTime = endToday;
			getAlarmRecord(startToday, endToday);
			break;
		case R.id.activity_arcloud_yestoday:
			if (TextUtils.isEmpty(vehicleId)) {
				ToastUtil.showShort("请输入车辆资料后查询");
				return;
			}
			if (windowSelect.isShowing()) {
				windowSelect.dismiss();
			}
			tvPrompt.setVisibility(View.GONE);
			ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
			ivloading.animate();
			ivloading.setVisibility(View.VISIBLE);

			String startMinute = "00:00";
			String endMinute = "23:59";
			// Yesterday covers 00:00 to 23:59. This moves the shared calendar, which the default
			// dates were computed from earlier.
			calendar.setTime(new Date());
			calendar.add(Calendar.DATE, -1);
			String[] timeY = formatTime.format(calendar.getTime()).split(" ");
			String startYestoday = timeY[0] + " " + startMinute;
			String endYestoday = timeY[0] + " " + endMinute;
			startTime = startYestoday;
			endTime = endYestoday;
			getAlarmRecord(startYestoday, endYestoday);
			break;
		case R.id.activity_arcloud_customday:
			if (TextUtils.isEmpty(vehicleId)) {
				ToastUtil.showShort("请输入车辆资料后查询");
				return;
			}
			if (windowSelect.isShowing()) {
				windowSelect.dismiss();
			}
			// Custom only opens the date popup with its current values; the query is sent later by
			// its confirm button.
			customdayBtn.setChecked(true);
			index = 0;
			tvPrompt.setVisibility(View.GONE);
			// A detached inflated view is passed as the parent argument that showAtLocation
			// requires.
			ViewGroup rootView = new LinearLayout(this);
			View view = this.getLayoutInflater().inflate(
					R.layout.activity_alarmrecord, rootView, false);
			windowSelect.showAtLocation(view, Gravity.CENTER, 0, 0);
			break;
		}
	}

	/**
	 * 检查时间范围是否有效
	 * 
	 * @param startTime
	 * @param endTime
	 */
	private boolean checkDate(String startTime, String endTime) {
		// Both strings are parsed with the "yyyy-MM-dd HH:mm" pattern. The day count uses integer
		// division, so partial days are cut off: 00:00 on the 1st to 23:59 on the 4th gives 3 and
		// passes, while 00:00 on the 5th gives 4 and is rejected. Equal or reversed times are
		// rejected first. A ParseException is only logged, and the method then returns true.
		boolean isok = false;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
		try {
			Date start = df.parse(startTime.replace(" ", " "));
			Date end = df.parse(endTime.replace(" ", " "));
			int days = (int) ((end.getTime() - start.getTime()) / (1000 * 60 * 60 * 24));

			if (start.getTime() >= end.getTime()) {
				ToastUtil.showShort("开始时间不能大于或等于结束时间");
				return isok;
			} else if (days > 3) {
				ToastUtil.showShort("时间跨度不能超过3天");
				return isok;
			}
		} catch (ParseException e) {
			Log.e("onClick", "ParseException", e);
		}
		return true;
	}

	/**
	 * Handed to each CloudARSearchAdapter to receive the picked row. isRequest is cleared before
	 * the plate is written so the TextWatcher ignores that change, and vehicleId is then used by
	 * all later queries.
	 */
	ARClick searchClick = new ARClick() {

		@Override
		public void content(int state, JSONObject json) {
			if (windowEmu.isShowing()) {
				windowEmu.dismiss();
			}
			isRequest = false;
			vehicleId = json.optString("vehicleId");
			etsearch.setText(json.optString("plate"));
			etsearch.setSelection(json.optString("plate").length());
			CommonUtil.hiddenKeyboard(context, false, etsearch);
		}
	};

	/**
	 * 获取报警记录
	 */
	public void getAlarmRecord(String startTime, String endTime) {
		// The service receives the vehicle id and both ends with ":00" seconds appended, so
		// "2024-03-07 23:59" is sent as "2024-03-07 23:59:00".
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", vehicleId);
		map.put("startTime", startTime + ":00");
		map.put("endTime", endTime + ":00");
		String method = "app/App/getAlarmInfo.json";
		CloudRequest.sendRecordRequest(context, method, map,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String response) {
						ivloading.clearAnimation();
						ivloading.setVisibility(View.GONE);
						alarmListview.setDissFooter();
						try {
							object = new JSONObject(response);
							// Here flag is read as an int and 1 means success. The obj string is
							// parsed as an array, and each response builds a new adapter that
							// replaces the whole list. An empty array shows the no-alarm prompt
							// above an empty list.
							if (object.optInt("flag") == 1) {
								jsonArray = new JSONArray(object
										.optString("obj"));
								if (jsonArray != null
										&& jsonArray.length() == 0) {
									tvPrompt.setVisibility(View.VISIBLE);
									tvPrompt.setText("没有报警信息!");
								}
								alarmAdapter = new CloudARAdapter(context,
										jsonArray);
								alarmListview.setAdapter(alarmAdapter);
							} else {
								// On any other flag the server's msg is shown and the list is left
								// unchanged.
								ToastUtil.showShort(object.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String errorData) {
						// On a failed request the spinner is stopped and nothing else changes.
						ivloading.clearAnimation();
						ivloading.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * 获取车辆信息
	 * 
	 * @param charSeq
	 *            搜索的关键字
	 */
	private void getSearchVeh(String charSeq) {
		// Here flag is compared as the string "1". A missing obj array or a malformed reply ends
		// in the catch block, which only prints the stack trace, and the popup stays closed.
		Map<String, String> map = new HashMap<String, String>();
		map.put("charSeq", charSeq);
		String method = "app/App/SearchVehicle.json";
		CloudRequest.sendRecordRequest(context, method, map,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String response) {
						try {
							object = new JSONObject(response);
							if (object.optString("flag").equals("1")) {
								if (object.optJSONArray("obj").length() > 0) {
									// With results, the popup shrinks to 28.5% of the screen
									// height. With none, a prompt is shown in a wrap-content popup
									// with an empty adapter. In both cases the popup opens below
									// the vBorder view.
									windowEmu
											.setHeight((int) (displayPx[1] * 0.285));
									tvSearchPrompt.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									adapter = new CloudARSearchAdapter(context,
											object.optJSONArray("obj"),
											searchClick);
								} else {
									listView.setVisibility(View.GONE);
									tvSearchPrompt.setVisibility(View.VISIBLE);
									windowEmu
											.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
									arr = new JSONArray();
									adapter = new CloudARSearchAdapter(context,
											arr, searchClick);
								}
								listView.setAdapter(adapter);
								windowEmu.showAsDropDown(vBorder);
							} else {
								ToastUtil.showShort(object.optString("msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String errorData) {
						// The error text from the request layer is shown as a toast.
						ToastUtil.showShort(errorData);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Open popups are dismissed so they do not remain attached after the activity is
		// destroyed.
		super.onDestroy();
		if (windowEmu.isShowing()) {
			windowEmu.dismiss();
		}
		if (windowSelect.isShowing()) {
			windowSelect.dismiss();
		}
	}

}
