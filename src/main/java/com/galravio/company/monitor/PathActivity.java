/*
 * Lets the user query a vehicle's track history for a time range and lists each result. The user
 * picks today, yesterday or a custom start/end range from popups, and a custom range must pass
 * checkDate before getNotes sends a GetHistory request. getNotes asks for pages in turn, raising
 * index by one each time. addDataToArray merges each JSON array page into the shared builder until
 * a reply without array brackets ends the query. refreshListView then turns the merged array into
 * a list row with a mileage figure, and listNotes is static, so rows outlive this screen and are
 * handed to PlayActivity only by index.
 */
package com.galravio.company.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.PathAdapter;
import com.galravio.company.net.HttpRequest;
import com.galravio.company.net.HttpResult;
import com.galravio.company.net.ListListener;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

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

public class PathActivity extends BaseActivity implements OnClickListener {
	private final Context context = PathActivity.this;     // 上下文对象
	private ImageView tvBack, ivDate, ivLoading;           // 返回，日期按钮，加载图标
	private LinearLayout linear;
	private TextView tvStart, tvStartDate, tvStartTime;
	private TextView tvEnd, tvEndDate, tvEndTime;
	private String vehicleid, uid, token, plate;           // 车辆ID，用户ID，token值，车牌
	private PopupWindow windowDate;                        // 下拉列表窗口
	private PopupWindow windowSelect;                      // 自定义时间的窗口
	/**
	 * Filled by CommonUtil with the usable screen size: [0] is the width, used for the drop-down
	 * width, and [1] is the height, used to size popup text.
	 */
	private int[] displayPx;                               // 屏幕宽高像素点
	/**
	 * Shared by the yesterday query and the default custom range in initData; each user resets it
	 * to now with setTime before shifting days.
	 */
	private Calendar calendar;                             // 时间对象
	private SimpleDateFormat formatTime;                   // 时间格式化对象
	private ListView listView;                             // 信息列表
	/**
	 * Static, so records survive this activity being finished and recreated; the back button
	 * clears it only when the isCompanyLogin preference is false.
	 */
	public static List<Map<String, String>> listNotes;     // 轨迹消息集合
	private PathAdapter adapter;                           // 轨迹消息列表适配器
	/**
	 * Null means no paged query is in progress; it collects array pages of one query and is set
	 * back to null when that query ends or fails.
	 */
	private StringBuilder builder;                         // 拼接历史轨迹字符串
	/**
	 * Created lazily on the first getNotes call and reused for every page after that.
	 */
	private HttpRequest httpRequest;


	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path);
		initWidget();
		initData();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Opens the range drop-down by itself the first time the window gains focus while there
		// are no records; by then the ivDate anchor is on screen.
		if (hasFocus) {
			if ((listNotes == null) || (listNotes.isEmpty())) {
				if (ivDate.getTag() == null) {
					windowDate.showAsDropDown(ivDate);
					// The empty tag on ivDate marks the automatic popup as shown, so later focus
					// changes, such as closing a dialog, do not open it again.
					ivDate.setTag("");
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_path_textview_back:     // 返回
				Boolean isCompanyLogin = (Boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class);
				// Without company login the stored records are dropped on leaving; with company
				// login they stay in the static list for the next visit.
				if (!isCompanyLogin) {
					if ((listNotes != null) && (listNotes.size() > 0)) {
						listNotes.clear();
					}
				}
				((Activity) context).finish();
				showBackwardAnim();
				break;
			case R.id.activity_path_imageview_date:     // 显示下拉列表
				if (!windowDate.isShowing()) {
					windowDate.showAsDropDown(ivDate);
				} else {
					windowDate.dismiss();
				}
				break;
			case R.id.layout_selectdate_today:          // 查询本天记录
				// formatTime gives "yyyy-MM-dd HH:mm", so splitting on the space yields the date
				// part and the HH:mm part; today runs from midnight up to the current minute.
				String[] timeT = formatTime.format(new Date()).split(" ");
				// "%20" stands for the space because these strings are pasted straight into the
				// request URL's query text; checkDate turns it back into a space.
				String startToday = timeT[0] + "%20" + "00:00";
				String endToday = timeT[0] + "%20" + timeT[1];
				getNotes(new String[]{startToday, endToday}, 0);
				windowDate.dismiss();
				break;
			case R.id.layout_selectdate_yestoday:       // 查询昨天记录
				// calendar is shared, so it is reset to now before going back one day.
				calendar.setTime(new Date());
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				String[] timeY = formatTime.format(calendar.getTime()).split(" ");
				String startYestoday = timeY[0] + "%20" + "00:00";
				// Times have minute precision, so 23:59 is the last moment of yesterday that can
				// be expressed.
				String endYestoday = timeY[0] + "%20" + "23:59";
				getNotes(new String[]{startYestoday, endYestoday}, 0);
				windowDate.dismiss();
				break;
			case R.id.layout_selectdate_custom:         // 查询自定义时间
				windowDate.dismiss();
				ViewGroup root = new LinearLayout(context);
				View view = getLayoutInflater().inflate(R.layout.activity_path, root, false);
				windowSelect.showAtLocation(view, Gravity.CENTER, 0, 0);
				break;
			default:
				break;
		}
	}


	/**
	 * 初始化控件
	 */
	@SuppressLint("InlinedApi")
	private void initWidget() {
		linear = (LinearLayout) findViewById(R.id.activity_path_linear);
		// The immersive status bar setup is only done on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		tvBack = (ImageView) findViewById(R.id.activity_path_textview_back);
		ivDate = (ImageView) findViewById(R.id.activity_path_imageview_date);
		ivLoading = (ImageView) findViewById(R.id.activity_path_imageview_loading);
		// The spinner stays hidden until a first-page request starts in getNotes.
		ivLoading.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.activity_path_listview_notes);
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
	}


	/**
	 * 初始化应用数据
	 */
	@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
	private void initData() {
		calendar = Calendar.getInstance(Locale.getDefault());
		vehicleid = getIntent().getStringExtra("vehicleid");
		uid = getIntent().getStringExtra("uid");
		token = getIntent().getStringExtra("token");
		plate = getIntent().getStringExtra("plate");
		// Every range string and checkDate use this same pattern, so the date and time halves can
		// be split and joined without conversion.
		formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		ivLoading = (ImageView) findViewById(R.id.activity_path_imageview_loading);
		// -----------------------初始化控件----------------------------------
		tvBack.setOnClickListener(this);
		ivDate.setOnClickListener(this);
		// -----------------------初始化下拉列表------------------------------
		windowDate = new PopupWindow(context);
		View view = LinearLayout.inflate(context, R.layout.layout_selectdate, null);
		windowDate.setContentView(view);
		windowDate.setOutsideTouchable(false);
		windowDate.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		// Integer division runs first: a width of 1080 gives 1080 / 3 * 2 = 720 pixels.
		windowDate.setWidth(displayPx[0] / 3 * 2);
		windowDate.setHeight(LayoutParams.WRAP_CONTENT);
		TextView tvToday = (TextView) view.findViewById(R.id.layout_selectdate_today);
		// Text size in pixels is height / 30 with integer division; for example, a height of 1800
		// gives 1800 / 15 / 2 = 60 px.
		tvToday.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvToday.setOnClickListener(this);
		TextView tvYestoday = (TextView) view.findViewById(R.id.layout_selectdate_yestoday);
		tvYestoday.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvYestoday.setOnClickListener(this);
		TextView tvCustom = (TextView) view.findViewById(R.id.layout_selectdate_custom);
		tvCustom.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvCustom.setOnClickListener(this);
		// ----------------------初始化历史轨迹列表---------------------------
		if (listNotes == null) {
			listNotes = new ArrayList<>();
		}
		adapter = new PathAdapter(context, listNotes);
		listView.setAdapter(adapter);
		// Row callbacks from the adapter: a delete removes that row and refreshes the list; a play
		// opens PlayActivity and passes only the row index.
		adapter.setListener(new ListListener() {
			@Override
			public void result(int type, int index) {
				if (type == PathAdapter.Type_Delete) {
					listNotes.remove(index);
					adapter.notifyDataSetChanged();
				} else if (type == PathAdapter.Type_Play) {
					Intent intent = new Intent(context, PlayActivity.class);
					// Any failure while launching the player is logged rather than allowed to end
					// the screen.
					try {
						intent.putExtra("index", index);
						startActivity(intent);
						showForwardAnim();
					} catch (Exception e) {
						Log.e("result", "Exception", e);
					}
				}
			}
		});
		// ----------------------初始化自定义时间弹窗-------------------------
		windowSelect = new PopupWindow(context);
		View viewSelect = LinearLayout.inflate(context, R.layout.window_date, null);
		windowSelect.setContentView(viewSelect);
		windowSelect.setOutsideTouchable(false);
		windowSelect.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		windowSelect.setWidth(LayoutParams.MATCH_PARENT);
		windowSelect.setHeight(LayoutParams.WRAP_CONTENT);
		tvStart = (TextView) viewSelect.findViewById(R.id.window_date_textview_start);
		tvStart.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvStartDate = (TextView) viewSelect.findViewById(R.id.window_date_textview_startdate);
		tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvStartTime = (TextView) viewSelect.findViewById(R.id.window_date_textview_starttime);
		tvStartTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEnd = (TextView) viewSelect.findViewById(R.id.window_date_textview_end);
		tvEnd.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEndDate = (TextView) viewSelect.findViewById(R.id.window_date_textview_enddate);
		tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEndTime = (TextView) viewSelect.findViewById(R.id.window_date_textview_endtime);
		tvEndTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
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
				// Joins the date and time fields into the same "date%20HH:mm" form that the preset
				// ranges use.
				String startCustom = tvStartDate.getText().toString()
						+ "%20" + tvStartTime.getText().toString();
				String endCustom = tvEndDate.getText().toString()
						+ "%20" + tvEndTime.getText().toString();
				// The request is sent and both popups close only if checkDate accepts the range;
				// otherwise its warning toast is shown and the popup stays open.
				boolean res = checkDate(startCustom, endCustom);
				if (res) {
					getNotes(new String[]{startCustom, endCustom}, 0);
					windowDate.dismiss();
					windowSelect.dismiss();
				}
			}
		});
		// Default custom range: the start is three days ago at 00:00, and the end (set below) is
		// two days after that at 23:59. If today is the 10th, that gives the 7th 00:00 to the 9th
		// 23:59, which checkDate accepts as a two-day span.
		calendar.setTime(new Date());
		calendar.add(Calendar.DAY_OF_MONTH, -3);
		String[] date = formatTime.format(calendar.getTime()).split(" ");
		tvStartDate.setText(date[0]);
		tvStartTime.setText("00:00");
		tvStartDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = tvStartDate.getText().toString();
				// Splits the "yyyy-MM-dd" text at the first and last hyphen; the text month is
				// 1-based, so month - 1 is passed because DatePickerDialog counts months from 0.
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
				new DatePickerDialog(context, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						String changeDate;
						// Pads the month and day to two digits so the text keeps the yyyy-MM-dd
						// form; for example, month index 2 and day 5 become "-03-05".
						if ((month + 1) <= 9 && day <= 9) {
							changeDate = year + "-" + 0 + (month + 1) + "-" + 0 + day;
						} else if ((month + 1) > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-" + 0 + day;
						} else if ((month + 1) <= 9 && day > 9) {
							changeDate = year + "-" + 0 + (month + 1) + "-" + day;
						} else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvStartDate.setText(changeDate);
						String startCustom = tvStartDate.getText().toString()
								+ "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString()
								+ "%20" + tvEndTime.getText().toString();
						// The result is not used here; the call only shows a warning toast at once
						// if the new range is invalid.
						checkDate(startCustom, endCustom);
					}
				}, year, month-1, day).show();
			}
		});
		tvStartTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String time = tvStartTime.getText().toString();
				// Splits "HH:mm" at the colon to start the 24-hour picker at the current value.
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));
				new TimePickerDialog(context, new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						String changeTime;
						// Pads hour and minute to two digits; for example, 7 and 5 become "07:05".
						if (hourOfDay <= 9 && minute <= 9) {
							changeTime = "0" + hourOfDay + ":0" + minute;
						} else if (hourOfDay <= 9 && minute > 9) {
							changeTime = "0" + hourOfDay + ":" + minute;
						} else if (hourOfDay > 9 && minute <= 9) {
							changeTime = hourOfDay + ":" + 0 + minute;
						} else {
							changeTime = hourOfDay + ":" + minute;
						}
						tvStartTime.setText(changeTime);
						String startCustom = tvStartDate.getText().toString()
								+ "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString()
								+ "%20" + tvEndTime.getText().toString();
						checkDate(startCustom, endCustom);
					}
				}, hour, mini, true).show();
			}
		});
		// calendar still holds the start date set above, so adding two days gives the default end
		// date.
		calendar.add(Calendar.DAY_OF_MONTH, 2);
		date = formatTime.format(calendar.getTime()).split(" ");
		tvEndDate.setText(date[0]);
		tvEndTime.setText("23:59");
		tvEndDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = tvEndDate.getText().toString();
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
				new DatePickerDialog(context, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						String changeDate;
						if ((month + 1) <= 9 && day <= 9) {
							changeDate = year + "-" + 0 + (month + 1) + "-" + 0 + day;
						} else if ((month + 1) > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-" + 0 + day;
						} else if ((month + 1) <= 9 && day > 9) {
							changeDate = year + "-" + 0 + (month + 1) + "-" + day;
						} else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvEndDate.setText(changeDate);
						String startCustom = tvStartDate.getText().toString()
								+ "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString()
								+ "%20" + tvEndTime.getText().toString();
						checkDate(startCustom, endCustom);
					}
				}, year, month - 1, day).show();
			}
		});
		tvEndTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String time = tvEndTime.getText().toString();
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));
				new TimePickerDialog(context, new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						String changeTime;
						if (hourOfDay <= 9 && minute <= 9) {
							changeTime = "0" + hourOfDay + ":0" + minute;
						} else if (hourOfDay <= 9 && minute > 9) {
							changeTime = "0" + hourOfDay + ":" + minute;
						} else if (hourOfDay > 9 && minute <= 9) {
							changeTime = hourOfDay + ":" + 0 + minute;
						} else {
							changeTime = hourOfDay + ":" + minute;
						}
						// The new end time is stored without a check here; the range is checked
						// when confirm is pressed.
						tvEndTime.setText(changeTime);
					}
				}, hour, mini, true).show();
			}
		});
	}


	/**
	 * 获取轨迹记录
	 */
	private void getNotes(final String[] date, final int index) {
		// index selects the server page, starting at 0; the random r value makes each request URL
		// different.
		String address = TrackingApiConfig.TRACKING_COMMON_URL + "GetHistory?";
		address += "&uid=" + uid;
		address += "&from=" + date[0];
		address += "&to=" + date[1];
		address += "&ID=" + vehicleid;
		address += "&token=" + token;
		address += "&index=" + index;
		address += "&r=" + Math.random();
		if (httpRequest == null) {
			httpRequest = new HttpRequest(context);
		}
		// Only the first page shows the toast and starts the spinner; the page requests that
		// follow reuse the spinner already running.
		if (index == 0) {
			ToastUtil.showShort("正在获取数据");
			ivLoading.setAnimation(CommonUtil.getRotateAnimation(context));
			ivLoading.animate();
			ivLoading.setVisibility(View.VISIBLE);
		}
		httpRequest.doSend(address, new HttpResult() {
			@Override
			public void result(int state, String content) {
				// A null from addDataToArray means a page was merged and more may follow, so the
				// next page is requested; any other value ends the query and goes to
				// refreshListView.
				if (state == HttpRequest.HTTP_DONE) {
					String path = addDataToArray(content);
					if (path == null) {
						getNotes(date, index + 1);
					} else {
						refreshListView(date, path);
						ivLoading.clearAnimation();
						ivLoading.setVisibility(View.GONE);
					}
				} else {
					// After a failed request the partial pages are thrown away, so the next query
					// starts from an empty builder.
					builder = null;
					ToastUtil.showShort("获取数据失败");
					ivLoading.clearAnimation();
					ivLoading.setVisibility(View.GONE);
				}
			}
		});
	}


	/**
	 * 拼接历史轨迹字符串
	 */
	private String addDataToArray(String content) {
		// Stays null to tell getNotes to request another page.
		String result = null;
		try {
			// The first reply of a query is stored as it is, whatever its shape.
			if (builder == null) {
				builder = new StringBuilder();
				builder.append(content);
			} else {
				// Pages that are JSON arrays are merged into one array; for example, "[a]"
				// followed by "[b,c]" becomes "[a,b,c]".
				if (content.startsWith("[") && content.endsWith("]")) {
					// 把结尾的 "]" 换成 ","，再接上去掉 "[" 的新数据
					builder.replace(builder.length() - 1, builder.length(), ",");
					builder.append(content.substring(1, content.length()));
				} else {
					// 结束标记带回拼好的轨迹，别的回复（如出错信息）原样带回：都结束这次查询
					JSONObject jsonObject = new JSONObject(content);
					result = jsonObject.has("IsOver") ? builder.toString() : content;
					builder = null;
				}
			}
		} catch (Exception e) {
			// If the reply cannot be parsed, the raw reply is returned and the builder is reset,
			// which ends the query in getNotes.
			Log.e("addToVehicleArray", "拼接车辆数组出错", e);
			result = content;
			builder = null;
		}
		return result;
	}


	/**
	 * 刷新轨迹列表
	 */
	private void refreshListView(String[] date, String path) {
		try {
			// Anything not wrapped in braces is parsed as an array; a JSON object reply means no
			// track, and an array parse failure is only logged.
			if (!path.startsWith("{") || !path.endsWith("}")) {
				JSONArray array = new JSONArray(path);
				int startMile = 0;
				int endMile = 0;
				// Mileage is the last positive RunMile minus the first positive one; a missing
				// value reads as -1 and is skipped. For example, readings of 0, 120, 135 and 0
				// give 135 - 120 = 15.
				for (int i = 0; i < array.length(); i++) {
					int mile = array.optJSONObject(i).optInt("RunMile", -1);
					if (mile > 0) {
						startMile = array.optJSONObject(i).optInt("RunMile");
						break;
					}
				}
				for (int i = array.length() - 1; i >= 0; i--) {
					int mile = array.optJSONObject(i).optInt("RunMile", -1);
					if (mile > 0) {
						endMile = array.optJSONObject(i).optInt("RunMile");
						break;
					}
				}
				int sumMile = endMile - startMile;
				// A negative difference, such as when no positive reading is found, is shown as 0.
				if (sumMile < 0) {
					sumMile = 0;
				}
				Map<String, String> item = new HashMap<>();
				item.put("plate", plate);
				item.put("from", date[0]);
				item.put("to", date[1]);
				item.put("path", array.toString());
				item.put("mile", sumMile + "");
				// New results go to the top of the list.
				listNotes.add(0, item);
				adapter.notifyDataSetChanged();
			} else {
				ToastUtil.showShort("没有获取到轨迹信息");
			}
		} catch (Exception e) {
			Log.e("refreshListView", "Exception", e);
		}
	}


	/**
	 * 校验时间范围
	 */
	@SuppressWarnings("deprecation")
	private boolean checkDate(String startDate, String endDate) {
		// A local formatter is used so this check does not share formatTime's state.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		try {
			Date dateStart = sdf.parse(startDate.replace("%20", " "));
			Date dateEnd = sdf.parse(endDate.replace("%20", " "));
			// Whole days are truncated, so a span of 3 days and 23:59 counts as 3 and is accepted;
			// only spans of four or more full days are refused.
			int days = (int) ((dateEnd.getTime() - dateStart.getTime()) / (1000 * 3600 * 24));
			// The start must be strictly before the end; equal times are refused as well.
			if (dateStart.getTime() < dateEnd.getTime()) {
				if (days <= 3) {
					return true;
				} else {
					ToastUtil.showShort("时间跨度不能超过3天");
					return false;
				}
			} else {
				ToastUtil.showShort("开始时间不能大于或等于结束时间");
				return false;
			}
		} catch (ParseException e) {
			Log.e("onClick", "ParseException", e);
		}
		// If either date cannot be parsed, the error is logged and the range is treated as
		// accepted.
		return true;
	}

}
