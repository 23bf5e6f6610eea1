/*
 * Shows the recorded tracks of one vehicle for a chosen time range, fetched from the cloud
 * service, and in company mode lets the user search for another vehicle by plate. onCreate reads
 * the vehicle id, plate, terminal type and company flag from the Intent, then builds the views in
 * initWidget and the popups and adapters in initData; that order matters because initData uses
 * displayPx and views from initWidget. A range button or the custom-range popup calls getNotes,
 * whose response goes to refreshListView, which puts one summary row into the static listNotes
 * shown by PathAdapter. Row callbacks either delete a row or open CloudPlayActivity with the row
 * index.
 */
package com.aldetia.company.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.api.TrackingRequest.ErrorResponseListener;
import com.galravio.api.TrackingRequest.SuccessResponseListener;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.PathAdapter;
import com.galravio.company.interfas.ARClick;
import com.galravio.company.net.ListListener;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.adapter.CloudARSearchAdapter;
import com.aldetia.api.CloudRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudPathActivity extends BaseActivity implements OnClickListener {

	private LinearLayout linear;
	private LinearLayout searchLinear;

	private ImageView tvBack;
	private ImageView ivLoading;

	private ListView listView;
	private ListView vagueList;
	private EditText etsearch;

	private TextView tvprompt;

	private RadioButton rbToday;
	private RadioButton rbYesday;
	private RadioButton rbCustomday;

	private Calendar calendar;

	private PathAdapter adapter;

	/**
	 * Static, so the track rows outlive this activity and are shared with whatever else reads this
	 * field; it is created once in initData and cleared only on back navigation when the last
	 * login was not a company login, or before a successful fetch is added.
	 */
	public static List<Map<String, String>> listNotes;

	/**
	 * vehID, plate and vehtype start from the Intent extras and are replaced when the user picks a
	 * vehicle from the search popup; vehtype must be non-null because the range checks call
	 * contains on it.
	 */
	private String vehID;
	private String plate;
	private String vehtype;
	// 搜索
	private PopupWindow vagueSelect;
	private CloudARSearchAdapter adapterSearch;
	private View etSearchBorder;
	private TextView tvSearchPrompt;
	private JSONObject object;
	/**
	 * Screen size in pixels without the status bar: index 0 is the width and index 1 the height;
	 * it sizes the popups and the date-window text.
	 */
	private int displayPx[];
	/**
	 * Gates the TextWatcher: searches run only after the user taps the search box and stop once a
	 * result is picked.
	 */
	private boolean isRequest = false;
	private final Context context = this;

	private PopupWindow windowSelect;
	private TextView tvStart;
	private TextView tvStartDate;
	private TextView tvStartTime;
	private TextView tvEnd;
	private TextView tvEndDate;
	private TextView tvEndTime;

	/**
	 * Pattern "yyyy-MM-dd HH:mm", so splitting its output on the space gives the date in [0] and
	 * the time in [1].
	 */
	private SimpleDateFormat formatTime;

	/**
	 * Picks between the company and single-user request paths and controls whether the vehicle
	 * search bar is shown.
	 */
	private boolean isCompany;

	/**
	 * Order is fixed: the extras must be read before initWidget, which calls vehtype.contains, and
	 * initWidget must run before initData, which needs displayPx and the views it finds.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path_cloud);
		vehID = getIntent().getStringExtra("vehId");
		plate = getIntent().getStringExtra("plate");
		vehtype = getIntent().getStringExtra("vehtype");
		isCompany = getIntent().getBooleanExtra("isCompany", false);
		initWidget();
		initData();
	}
	
	/**
	 * Runs when a row in the search popup is picked: it closes the popup and makes the picked
	 * vehicle the one that later track requests use.
	 */
	ARClick searchClick = new ARClick() {

		@Override
		public void content(int index, JSONObject object) {
			if (vagueSelect.isShowing()) {
				vagueSelect.dismiss();
			}
			// Cleared before setText so the TextWatcher does not start another search for the
			// plate just filled in.
			isRequest = false;
			etsearch.setText(object.optString("plate"));
			etsearch.setSelection(object.optString("plate").length());
			vehtype = object.optString("terminalType");
			vehID = object.optString("vehicleId");
			plate = object.optString("plate");
			CommonUtil.hiddenKeyboard(context, false, etsearch);
		}
	};

	/**
	 * Handles the back button, the search box and the three range buttons; each range button
	 * builds a start and end in "yyyy-MM-dd HH:mm" and passes them to getNotes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_cloudpath_textview_back:
			// The stored preference is cast to Boolean with no null check, and the shared rows are
			// emptied only when it is false.
			if(!(Boolean)CommonUtil.getPreference("lastLoginTypeIsCompany", Boolean.class)){
				if (listNotes != null && listNotes.size() > 0) {
					listNotes.clear();
				}
			}
			finish();
			showBackwardAnim();
			break;
		case R.id.activity_pathcloud_etsearch:
			// Tapping the box enables search-as-you-type and gives it focus.
			isRequest = true;
			etsearch.setFocusable(true);
			etsearch.setFocusableInTouchMode(true);
			etsearch.requestFocus();
			break;
		case R.id.activity_cloudpath_today:
			// Default is today from 00:00 up to the current minute; for example at 14:25 the range
			// is D 00:00 to D 14:25.
			String[] timeT = formatTime.format(new Date()).split(" ");
			String startToday = timeT[0] + " " + "00:00";
			String endToday = timeT[0] + " " + timeT[1];
			// For a vehtype containing A5 but not A5E under either of the two app_name values,
			// this button covers the last week: its start moves back seven days to 00:00 and its
			// end stays at now, matching the label set in initWidget.
			if (vehtype.contains("A5") && !vehtype.contains("A5E")
					&& (getResources().getString(R.string.app_name).equals("智驾通17") || getResources().
							getString(R.string.app_name).equals("智驾云"))) {
				calendar.setTime(new Date());
				calendar.add(Calendar.DATE, -7);
				String[] timeY = formatTime.format(calendar.getTime()).split(" ");
				startToday = timeY[0] + " " + "00:00";
			}
			getNotes(new String[] { startToday, endToday }, 0);
			break;
		case R.id.activity_cloudpath_yestoday:
			// Default is the whole of yesterday, 00:00 to 23:59.
			calendar.setTime(new Date());
			calendar.add(Calendar.DATE, -1);
			String[] timeY = formatTime.format(calendar.getTime()).split(" ");
			String startYestoday = timeY[0] + " " + "00:00";
			String endYestoday = timeY[0] + " " + "23:59";
			// Same A5 condition: the range becomes fifteen days ago at 00:00 up to now, matching
			// the relabelled button.
			if (vehtype.contains("A5") && !vehtype.contains("A5E")
					&& (getResources().getString(R.string.app_name).equals("智驾通17") 
							|| getResources().getString(R.string.app_name).equals("智驾云"))) {
				calendar.setTime(new Date());
				calendar.add(Calendar.DATE, -15);
				timeY = formatTime.format(calendar.getTime()).split(" ");
				startYestoday = timeY[0] + " " + "00:00";
				String[] tempToday = formatTime.format(new Date()).split(" ");
				endYestoday = tempToday[0] + " " + tempToday[1];
			}
			getNotes(new String[] { startYestoday, endYestoday }, 0);
			break;
		case R.id.activity_cloudpath_customday:
			// The inflated view is used only as the anchor whose window token showAtLocation
			// needs; the date popup itself was built in initData.
			ViewGroup root = new LinearLayout(context);
			View view = getLayoutInflater().inflate(R.layout.activity_path, root, false);
			windowSelect.showAtLocation(view, Gravity.CENTER, 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the views, applies the status-bar helper on KitKat and later, wires click listeners
	 * and sets up search-as-you-type; it reads vehtype, so the extra must already be set.
	 */
	private void initWidget() {
		linear = (LinearLayout) findViewById(R.id.activity_cloudpath_linear);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear); 
		}
		searchLinear = (LinearLayout) findViewById(R.id.activity_cloudpath_layout_search);

		tvBack = (ImageView) findViewById(R.id.activity_cloudpath_textview_back);
		ivLoading = (ImageView) findViewById(R.id.activity_cloudpath_imageview_loading);
		tvprompt = (TextView) findViewById(R.id.activity_cloudpath_tvprompt);
		ivLoading.setVisibility(View.GONE);
		// 车辆搜索
		etsearch = (EditText) findViewById(R.id.activity_pathcloud_etsearch);
		etSearchBorder = findViewById(R.id.activity_pathcloud_etsearch_border_view);

		listView = (ListView) findViewById(R.id.activity_cloudpath_listview_notes);

		rbToday = (RadioButton) findViewById(R.id.activity_cloudpath_today);
		rbYesday = (RadioButton) findViewById(R.id.activity_cloudpath_yestoday);
		rbCustomday = (RadioButton) findViewById(R.id.activity_cloudpath_customday);
		// Filled here because initData sizes both popups from it.
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);

		tvBack.setOnClickListener(this);
		rbToday.setOnClickListener(this);
		rbYesday.setOnClickListener(this);
		rbCustomday.setOnClickListener(this);
		// Relabels the Today and Yesterday buttons for the same A5 condition that onClick and
		// checkDate use, so the labels agree with the wider ranges those methods apply.
		if (vehtype.contains("A5") && !vehtype.contains("A5E")
				&& (getResources().getString(R.string.app_name).equals("智驾通17") 
						|| getResources().getString(R.string.app_name).equals("智驾云"))) {
			rbToday.setText("近一周");
			rbYesday.setText("近半月");
		}
		etsearch.setOnClickListener(this);
		etsearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				// Searches only while isRequest is set, so text set from code does not start a
				// request.
				if (isRequest) {
					String key = etsearch.getText().toString();
					// Needs at least two characters before it asks the server, so a single typed
					// letter sends nothing.
					if (!TextUtils.isEmpty(key) && key.length() >= 2) {
						getSearchVeh(key);
					}
				}
			}
		});
	}

	/**
	 * Builds the date formatter, the search popup, the list adapter and the custom-range popup,
	 * and fills the start and end fields with their defaults.
	 */
	private void initData() {
		calendar = Calendar.getInstance(Locale.getDefault());
		etsearch.setText(plate);
		// plate must be non-null here; the cursor is placed after the last character.
		etsearch.setSelection(plate.length());
		// Outside company mode the search bar is hidden, so the search popup is never reached.
		if (!isCompany) {
			searchLinear.setVisibility(View.GONE);
		}
		formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		// 车辆搜索框
		vagueSelect = new PopupWindow(context);
		View searchView = LinearLayout.inflate(context, R.layout.fragment_argroup_cloud, null);
		vagueSelect.setContentView(searchView);
		int width = displayPx[0];
		// The search popup starts at 40% of the usable height, e.g. 720 px on a 1800 px screen;
		// getSearchVeh resizes it later.
		int height = (int) (displayPx[1] * 0.4);
		vagueSelect.setOutsideTouchable(false);
		vagueSelect.setBackgroundDrawable(context.getResources().getDrawable(R.color.white));
		vagueSelect.setWidth(width);
		vagueSelect.setHeight(height);
		vagueList = (ListView) searchView.findViewById(R.id.fragment_argroupcloud_listview);
		tvSearchPrompt = (TextView) searchView.findViewById(R.id.fragment_argroupcloud_tvPrompt);
		// 行程初始化
		if (listNotes == null) {
			listNotes = new ArrayList<Map<String, String>>();
		}
		adapter = new PathAdapter(context, listNotes);
		listView.setAdapter(adapter);
		adapter.setListener(listener);
		// 自定义时间选择
		windowSelect = new PopupWindow(context);
		View viewSelect = LinearLayout.inflate(context, R.layout.window_date, null);
		windowSelect.setContentView(viewSelect);
		windowSelect.setOutsideTouchable(false);
		windowSelect.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		windowSelect.setWidth(LayoutParams.MATCH_PARENT);
		windowSelect.setHeight(LayoutParams.WRAP_CONTENT);
		windowSelect.setOutsideTouchable(true);
		tvStart = (TextView) viewSelect.findViewById(R.id.window_date_textview_start);
		// Text size is one 45th of the usable height, e.g. 1800 / 15 / 3 = 40 px, the same for all
		// six fields.
		tvStart.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvStartDate = (TextView) viewSelect.findViewById(R.id.window_date_textview_startdate);
		tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvStartTime = (TextView) viewSelect.findViewById(R.id.window_date_textview_starttime);
		tvStartTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvEnd = (TextView) viewSelect.findViewById(R.id.window_date_textview_end);
		tvEnd.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvEndDate = (TextView) viewSelect.findViewById(R.id.window_date_textview_enddate);
		tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvEndTime = (TextView) viewSelect.findViewById(R.id.window_date_textview_endtime);
		tvEndTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		TextView tvCancel = (TextView) viewSelect.findViewById(R.id.window_date_textview_cancel);
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				windowSelect.dismiss();
			}
		});
		TextView tvSure = (TextView) viewSelect.findViewById(R.id.window_date_textview_sure);
		tvSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String startDate = tvStartDate.getText().toString() + " " + tvStartTime.getText().toString();
				String endDate = tvEndDate.getText().toString() + " " + tvEndTime.getText().toString();
				if (checkDate(startDate, endDate)) {
					getNotes(new String[] { startDate, endDate }, 0);
					windowSelect.dismiss();
				}
			}
		});
		// The default custom range begins three days back at 00:00; calendar is moved on by two
		// days further down for the end.
		calendar.setTime(new Date());
		calendar.add(Calendar.DATE, -3);
		String[] date = formatTime.format(calendar.getTime()).split(" ");
		tvStartDate.setText(date[0]);
		tvStartTime.setText("00:00");
		tvStartDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String date = tvStartDate.getText().toString();
				// Parses "yyyy-MM-dd" by its first and last hyphen to seed the picker with the
				// date now shown.
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
				// The picker takes a 0-based month, hence month - 1 as the initial value and month
				// + 1 when formatting the result.
				new DatePickerDialog(context, new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						String changeDate = "";
						// Zero-pads month and day to two digits so the text still parses with the
						// "yyyy-MM-dd HH:mm" pattern; for example month 2 and day 5 give
						// "Y-03-05".
						if ((month + 1) <= 9 && day <= 9) {
							changeDate = year + "-0" + (month + 1) + "-0" + day;
						} else if ((month + 1) > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-0" + day;
						} else if ((month + 1) <= 9 && day > 9) {
							changeDate = year + "-0" + (month + 1) + "-" + day;
						} else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvStartDate.setText(changeDate);
						String startDate = tvStartDate.getText().toString() + " " + tvStartTime.getText().toString();
						String endDate = tvEndDate.getText().toString() + " " + tvEndTime.getText().toString();
						// Its result is ignored here; a bad range only shows a toast, and the sure
						// button checks again before fetching.
						checkDate(startDate, endDate);
					}
				}, year, month - 1, day).show();
			}
		});
		tvStartTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String time = tvStartTime.getText().toString();
				// Reads "HH:mm" by splitting at the colon to seed the 24-hour time picker.
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));
				new TimePickerDialog(context, new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						String changeTime = "";
						// Same two-digit padding for hours and minutes; hour 7 and minute 5 give
						// "07:05".
						if (hour <= 9 && minute <= 9) {
							changeTime = "0" + hour + ":" + "0" + minute;
						} else if (hour <= 9 && minute > 9) {
							changeTime = "0" + hour + ":" + minute;
						} else if (hour > 9 && minute <= 9) {
							changeTime = hour + ":" + "0" + minute;
						} else {
							changeTime = hour + ":" + minute;
						}
						tvStartTime.setText(changeTime);
						String startDate = tvStartDate.getText().toString() + " " + tvStartTime.getText().toString();
						String endDate = tvEndDate.getText().toString() + " " + tvEndTime.getText().toString();
						checkDate(startDate, endDate);
					}
				}, hour, minute, true).show();
			}
		});
		// Three days back plus two leaves the end date one day before today, at 23:59, so the
		// default covers three whole days ending yesterday.
		calendar.add(Calendar.DATE, 2);
		date = formatTime.format(calendar.getTime()).split(" ");
		tvEndDate.setText(date[0]);
		tvEndTime.setText("23:59");
		tvEndDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String date = tvEndDate.getText().toString();
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
				new DatePickerDialog(context, new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						String changeDate = "";
						if ((month + 1) <= 9 && day <= 9) {
							changeDate = year + "-0" + (month + 1) + "-0" + day;
						} else if ((month + 1) > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-0" + day;
						} else if ((month + 1) <= 9 && day > 9) {
							changeDate = year + "-0" + (month + 1) + "-" + day;
						} else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvEndDate.setText(changeDate);
						String startDate = tvStartDate.getText().toString() + " " + tvStartTime.getText().toString();
						String endDate = tvEndDate.getText().toString() + " " + tvEndTime.getText().toString();
						checkDate(startDate, endDate);
					}
				}, year, month - 1, day).show();
			}
		});
		tvEndTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String time = tvEndTime.getText().toString();
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));
				new TimePickerDialog(context, new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						String changeTime = "";
						if (hour <= 9 && minute <= 9) {
							changeTime = "0" + hour + ":" + "0" + minute;
						} else if (hour <= 9 && minute > 9) {
							changeTime = "0" + hour + ":" + minute;
						} else if (hour > 9 && minute <= 9) {
							changeTime = hour + ":" + "0" + minute;
						} else {
							changeTime = hour + ":" + minute;
						}
						// Unlike the other three pickers, this one only updates the text; the
						// range is checked when sure is pressed.
						tvEndTime.setText(changeTime);
					}
				}, hour, minute, true).show();
			}
		});
	}

	/**
	 * Shows a toast and a spinning loader, then asks the server for the track between date[0] and
	 * date[1]; the response replaces listNotes through refreshListView, and an error only stops
	 * the loader and shows the message.
	 */
	private void getNotes(String[] date, int index) {
		ToastUtil.showShort("正在获取数据");
		ivLoading.setAnimation(CommonUtil.getRotateAnimation(context));
		ivLoading.animate();
		ivLoading.setVisibility(View.VISIBLE);
		Map<String, String> map = new HashMap<String, String>();
		// The UI times carry only minutes, so ":00" is added to send full "yyyy-MM-dd HH:mm:ss"
		// values.
		map.put("from", date[0] + ":00");
		map.put("to", date[1] + ":00");
		map.put("vehicleId", vehID );
		map.put("plate", plate );
		String method;
		// Company and single-user logins use different endpoints with the same parameters.
		if(isCompany){
			method = "http/Vehicle/getVehTrackMongo.json";
		}else{
			method = "app/AppSingle/getVehTrackMongo.json";
		}
		CloudRequest.sendRecordRequest(context, method, map, new SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				// A successful reply empties the shared rows first, so after refreshListView the
				// list holds at most the one new row.
				if (listNotes != null && listNotes.size() > 0) {
					listNotes.clear();
				}
				refreshListView(date, result);
			}
		}, new ErrorResponseListener() {

			@Override
			public void onErrorResponse(String error) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				ToastUtil.showShort(error);
			}
		});
	}

	/**
	 * Parses the reply; on flag 1 with a non-empty obj array it builds one summary row for the
	 * whole range and puts it at the top of listNotes, and on any other flag it shows the server's
	 * msg. Parse errors are only logged.
	 */
	private void refreshListView(String[] date, String path) {
		try {
			JSONObject object = new JSONObject(path);
			if (object.optInt("flag") == 1) {
				JSONArray array = object.optJSONArray("obj");
				// An empty result shows the no-data prompt and rebinds the adapter to the now
				// empty list.
				if ((array == null) || (array.length() == 0)) {
					tvprompt.setVisibility(View.VISIBLE);
					adapter = new PathAdapter(context, listNotes);
					listView.setAdapter(adapter);
					return;
				} else {
					tvprompt.setVisibility(View.GONE);
				}
				// Scans forward for the first point whose g is above zero; points with g missing
				// or zero are skipped, since optDouble gives NaN or 0 and neither passes the test.
				String gStar = "0";
				for (int i = 0; i < array.length(); i++) {
					if (array.optJSONObject(i).optDouble("g") > 0.0) {
						gStar = array.optJSONObject(i).optDouble("g") + "";
						break;
					}
				}
				// Scans backward for the last positive g, so trailing zero points do not lower the
				// end value.
				String gTo = "0";
				for (int i = array.length() - 1; i >= 0; i--) {
					if (array.optJSONObject(i).optDouble("g") > 0.0) {
						gTo = array.optJSONObject(i).optDouble("g") + "";
						break;
					}
				}
				// Mileage is last minus first positive g, clamped at zero; for example first
				// 1200.5 and last 1250.25 give 49.75, and if no point has a positive g both stay
				// "0" and the result is 0.
				Double gSum = Double.valueOf(gTo) - Double.valueOf(gStar);
				if (gSum < 0.0) {
					gSum = 0.0;
				}
				Map<String, String> item = new HashMap<String, String>();
				item.put("plate", plate);
				item.put("from", date[0]);
				item.put("to", date[1]);
				item.put("path", array.toString());
				// Formatted with two decimals in the default locale, e.g. 49.75 becomes "49.75".
				item.put("mile", String.format("%.2f", gSum));
				// The raw point array is kept as a string in the row along with the plate, the
				// requested range and the mileage.
				listNotes.add(0, item);
				adapter = new PathAdapter(context, listNotes);
				listView.setAdapter(adapter);
				adapter.setListener(listener);
			} else {
				ToastUtil.showShort(object.optString("msg"));
			}
		} catch (Exception e) {
			Log.e("refreshListView", "Exception", e);
		}
	}

	/**
	 * Row callbacks from PathAdapter: type 0 removes the row at index, type 1 opens playback for
	 * it; other types do nothing.
	 */
	ListListener listener = new ListListener() {

		@Override
		public void result(int type, int index) {
			if (type == 0) {
				listNotes.remove(index);
				adapter.notifyDataSetChanged();
			} else if (type == 1) {
				// Only the row index and vehtype are passed; the track data itself stays in the
				// static listNotes.
				Intent intent = new Intent(context, CloudPlayActivity.class);
				intent.putExtra("index", index);
				intent.putExtra("vehtype", vehtype);
				startActivity(intent);
				showForwardAnim();
			}

		}
	};

	/**
	 * Returns false with a toast when the start is not before the end or the span is too long, and
	 * true otherwise, including when either string fails to parse, since the ParseException is
	 * only logged.
	 */
	private boolean checkDate(String startDate, String endDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		try {
			Date dateStart = sdf.parse(startDate);
			Date dateEnd = sdf.parse(endDate);
			// Whole days by integer division of the millisecond gap; 3 days 23 hours gives 3 and
			// passes the 3-day limit, while exactly 4 days gives 4 and fails.
			int days = (int) ((dateEnd.getTime() - dateStart.getTime()) / (60 * 60 * 24 * 1000));
			// Equal times count as invalid as well as a start after the end.
			if (dateStart.getTime() >= dateEnd.getTime()) {
				ToastUtil.showShort("开始时间不能大于或等于结束时间");
				return false;
			}
			// An A5 vehtype other than A5E may span up to 30 days under either of the two app_name
			// values and has no limit under any other app_name; all other vehtypes are limited to
			// 3 days.
			if (vehtype.contains("A5") && !vehtype.contains("A5E")) {
				if ((getResources().getString(R.string.app_name).equals("智驾通17") 
						|| getResources().getString(R.string.app_name).equals("智驾云")) && days > 30) {
					ToastUtil.showShort("时间跨度不能超过30天");
					return false;
				}
			} else {
				if (days > 3) {
					ToastUtil.showShort("时间跨度不能超过3天");
					return false;
				}
			}
		} catch (ParseException e) {
			Log.e("onClick", "ParseException", e);
		}
		// Also reached after a ParseException, so text that cannot be parsed passes this check.
		return true;
	}

	/**
	 * Sends the typed characters to the vehicle search endpoint and shows the matches in the
	 * drop-down under the search box; picks go to searchClick.
	 */
	private void getSearchVeh(String charSeq) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("charSeq", charSeq);
		String method = "app/App/SearchVehicle.json";
		CloudRequest.sendRecordRequest(context, method, map, new SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				try {
					object = new JSONObject(result);
					// flag is compared as the string "1" here, while refreshListView reads it with
					// optInt.
					if (object.optString("flag").equals("1")) {
						// With matches the popup is set to 28.5% of the usable height, e.g. 513 px
						// on 1800 px, and shows the list; otherwise it wraps a "no result" prompt
						// and gets an empty adapter.
						if (object.optJSONArray("obj").length() > 0) {
							vagueSelect.setHeight((int) (displayPx[1] * 0.285));
							tvSearchPrompt.setVisibility(View.GONE);
							vagueList.setVisibility(View.VISIBLE);
							adapterSearch = new CloudARSearchAdapter(context, object.optJSONArray("obj"),
									searchClick);
						} else {
							vagueList.setVisibility(View.GONE);
							tvSearchPrompt.setVisibility(View.VISIBLE);
							vagueSelect.setHeight(LayoutParams.WRAP_CONTENT);
							adapterSearch = new CloudARSearchAdapter(context, new JSONArray(), searchClick);
						}
						vagueList.setAdapter(adapterSearch);
						// Opened under the border view rather than the EditText itself.
						vagueSelect.showAsDropDown(etSearchBorder);
					} else {
						ToastUtil.showShort(object.optString("msg"));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}, new ErrorResponseListener() {
			
			@Override
			public void onErrorResponse(String error) {
				ToastUtil.showShort(error);	
			}
		});
	}

	/**
	 * Hardware back clears the shared rows under the same preference rule as the on-screen back
	 * button, then finishes with the backward animation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!(Boolean)CommonUtil.getPreference("lastLoginTypeIsCompany", Boolean.class)){
				if (listNotes != null && listNotes.size() > 0) {
					listNotes.clear();
				}
			}
			finish();
			showBackwardAnim();
		}
		// The event is still passed to the superclass after finish, for back and for all other
		// keys.
		return super.onKeyDown(keyCode, event);
	}
}
