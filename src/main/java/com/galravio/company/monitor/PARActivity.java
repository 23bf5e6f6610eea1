/*
 * Shows alarm records for one plate, passed in as the "plate" intent extra, over a chosen time
 * range. The date icon toggles a popup of presets: today, yesterday, or a custom range. The custom
 * range is edited in a second, centered popup whose start and end fields open date and time
 * pickers. Each choice builds start and end strings of the form date, %20, time and hands them to
 * getAlarmRecord. That method sends them with the plate and fills the list from a JSON array
 * reply. checkDate validates custom ranges, and the shared calendar and formatTime fields are
 * reused across initWidget and the preset handlers.
 */
package com.galravio.company.monitor;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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

import com.galravio.api.TrackingRequest;
import com.galravio.api.TrackingRequest.ErrorResponseListener;
import com.galravio.api.TrackingRequest.SuccessResponseListener;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.NoticeAdapter;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_notice)
public class PARActivity extends BaseActivity implements OnClickListener {

	private Context context = this;
	
	private TextView today, yesterday, custom;
	/**
	 * Popup holding the today, yesterday and custom choices, dropped below the date icon.
	 */
	private PopupWindow windowDate;
	/**
	 * Centered popup with the editable start and end date and time fields of a custom range.
	 */
	private PopupWindow windowSelect;
	/**
	 * Its first element sets the preset popup's width.
	 */
	private int[] displayPx;
	/**
	 * Shared by initWidget and the yesterday preset; each of them sets the time to now before
	 * adding days.
	 */
	private Calendar calendar;
	/**
	 * Pattern yyyy-MM-dd HH:mm; callers split the formatted text on the space to get separate date
	 * and time parts.
	 */
	private SimpleDateFormat formatTime;
	
	
	private TextView tvStartDate;
	private TextView tvStartTime;
	private TextView tvEndDate;
	private TextView tvEndTime;
	private String plate;
	/**
	 * Replaced on every array reply, together with a new adapter.
	 */
	private JSONArray alarmArr;
	private NoticeAdapter adapter;
	
	@ViewInject(R.id.activity_notice_listview)
	ListView list;
	@ViewInject(R.id.activity_par_tvback)
	TextView tvBack;
	@ViewInject(R.id.activity_par_ivdate)
	ImageView ivDate;
	@ViewInject(R.id.activity_notice_linear)
	LinearLayout linear;
	
	/**
	 * Bound through the xUtils Event annotation; the activity's own onClick handles the choices
	 * inside the preset popup instead.
	 */
	@Event(value = { R.id.activity_par_tvback, R.id.activity_par_ivdate})
	private void onTouch(View v) {
		switch (v.getId()) {
		case R.id.activity_par_tvback:
			finish();
			showBackwardAnim();
			break;
		case R.id.activity_par_ivdate:
			// Toggles the preset popup below the date icon.
			if (windowDate.isShowing()) {
				windowDate.dismiss();
			}else{
				windowDate.showAsDropDown(ivDate);
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title text for the BaseActivity header, meaning alarm list; the other two arguments are
		// passed as null.
		super.init(true, "报警列表", null, null);
		// Status bar handling is applied only on API 19 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		// Goes into every request as Cph; it is null if the extra is absent.
		plate=getIntent().getStringExtra("plate");
		initWidget();
	}
	
	public void initWidget() {
		
		displayPx = CommonUtil.getDisplayPx(context);
		calendar = Calendar.getInstance(Locale.getDefault()); 
		formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		windowDate = new PopupWindow(context);
		View view = LinearLayout.inflate(context, R.layout.layout_selectdate, null);
		windowDate.setContentView(view);
		windowDate.setOutsideTouchable(false);
		windowDate.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		// Width comes from displayPx, while the height wraps the three choices.
		windowDate.setWidth(displayPx[0]);
		windowDate.setHeight(LayoutParams.WRAP_CONTENT);
		
		today = (TextView) view.findViewById(R.id.layout_selectdate_today);
		yesterday = (TextView) view.findViewById(R.id.layout_selectdate_yestoday);
		custom = (TextView) view.findViewById(R.id.layout_selectdate_custom);
		
		// The activity itself handles these three choices in onClick.
		today.setOnClickListener(this);
		yesterday.setOnClickListener(this);
		custom.setOnClickListener(this);
		
		windowSelect = new PopupWindow(context);
		View viewSelect = LinearLayout.inflate(context, R.layout.window_date, null);
		windowSelect.setContentView(viewSelect);
		windowSelect.setOutsideTouchable(false);
		windowSelect.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		windowSelect.setWidth(LayoutParams.MATCH_PARENT);
		windowSelect.setHeight(LayoutParams.WRAP_CONTENT);
		
		tvStartDate = (TextView) viewSelect.findViewById(R.id.window_date_textview_startdate);
		tvStartTime = (TextView) viewSelect.findViewById(R.id.window_date_textview_starttime);
		tvEndDate = (TextView) viewSelect.findViewById(R.id.window_date_textview_enddate);
		tvEndTime = (TextView) viewSelect.findViewById(R.id.window_date_textview_endtime);
		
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
				// Joins each date and time with %20, as the presets do. An invalid range stops
				// here after checkDate's toast, and both popups stay open for editing.
				String startCustom = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
				String endCustom = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
				if (!checkDate(startCustom, endCustom)) {
					return;
				}
				getAlarmRecord(startCustom, endCustom);
				windowDate.dismiss();
				windowSelect.dismiss();
			}
		});
		
		// Default range: the start is 00:00 seven days ago. Later the same calendar moves forward
		// six days, so the default end is yesterday at 23:59, a span of 6 days 23 hours 59 minutes
		// that checkDate counts as 6 days.
		calendar.setTime(new Date());
		calendar.add(Calendar.DATE, -7);
		String[] date = formatTime.format(calendar.getTime()).split(" ");
		tvStartDate.setText(date[0]);
		tvStartTime.setText("00:00");
		
		tvStartDate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String date = tvStartDate.getText().toString();
				// Splits yyyy-MM-dd at the first and last hyphen; the dialog takes a zero-based
				// month, hence month - 1 when it is opened.
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
				new DatePickerDialog(context, new OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int month,
							int day) {
						// The picker reports a zero-based month, so month + 1 is shown, and month
						// and day are zero-padded; month index 0 and day 7 give -01-07.
						String changeDate;
						if ((month + 1) <= 9 && day <= 9) {
							changeDate = year + "-0" + (month + 1) + "-0" + day;
						}else if ((month + 1) > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-0" + day;
						}else if ((month + 1) <= 9 && day > 9) {
							changeDate = year + "-0" + (month + 1) + "-" + day;
						}else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvStartDate.setText(changeDate);
						// Rechecks the range only to show a warning toast; the result is ignored
						// and the field keeps the new date.
						String startCustom = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						checkDate(startCustom, endCustom);
					}
				}, year, month -1, day).show();
			}
		});
		
		tvStartTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String time = tvStartTime.getText().toString();
				// Splits HH:mm at the colon to seed the picker.
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(time.indexOf(":")+1, time.length()));
				new TimePickerDialog(context, new OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hour, int mini) {
						String changeTime;
						// Pads hour and minute to two digits, so hour 7 and minute 5 give 07:05;
						// the dialog is opened in 24-hour mode.
						if (hour <= 9 && mini <= 9) {
							changeTime = "0" + hour + ":0" + mini;
						}else if (hour <= 9 && mini > 9) {
							changeTime = "0" + hour + ":" + mini;
						}else if (hour > 9 && mini <= 9) {
							changeTime = hour + ":" + "0" + mini;
						}else{
							changeTime = hour + ":" + mini;
						}
						tvStartTime.setText(changeTime);
						String startCustom = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						checkDate(startCustom, endCustom);
					}
				}, hour, mini, true).show();
			}
		});
		
		
		// The calendar still holds the start date from seven days ago, so adding six lands on
		// yesterday.
		calendar.add(Calendar.DATE, 6);
		date = formatTime.format(calendar.getTime()).split(" ");
		tvEndDate.setText(date[0]);
		tvEndTime.setText("23:59");
		
		tvEndDate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same parsing, zero-padding and recheck as the start date picker, but writing to
				// the end field.
				String date = tvEndDate.getText().toString();
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
				new DatePickerDialog(context, new OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int month,
							int day) {
						String changeDate;
						if ((month + 1) <= 9 && day <= 9) {
							changeDate = year + "-0" + (month + 1) + "-0" + day;
						}else if ((month + 1) > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-0" + day;
						}else if ((month + 1) <= 9 && day > 9) {
							changeDate = year + "-0" + (month + 1) + "-" + day;
						}else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvEndDate.setText(changeDate);
						String startCustom = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
						String endCustom = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						checkDate(startCustom, endCustom);
					}
				}, year, month -1, day).show();
			}
		});
		tvEndTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same HH:mm parsing and padding as the start time picker, writing to the end
				// field.
				String time = tvEndTime.getText().toString();
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(time.indexOf(":")+1, time.length()));
				new TimePickerDialog(context, new OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hour, int mini) {
						String changeTime;
						if (hour <= 9 && mini <= 9) {
							changeTime = "0" + hour + ":0" + mini;
						}else if (hour <= 9 && mini > 9) {
							changeTime = "0" + hour + ":" + mini;
						}else if (hour > 9 && mini <= 9) {
							changeTime = hour + ":" + "0" + mini;
						}else{
							changeTime = hour + ":" + mini;
						}
						tvEndTime.setText(changeTime);
					}
				}, hour, mini, true).show();
			}
		});
	
	}
	
	/**
	 * Sends the plate and range through TrackingRequest under the name Install. Start and end
	 * arrive already joined with %20 and are put in the map as given.
	 */
	public void getAlarmRecord(String startTime ,String endTime ) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Cph", plate);
		map.put("from", startTime);
		map.put("to", endTime);
		// The type parameter is always sent as an empty string.
		map.put("type","");

		TrackingRequest.sendRequest(this, "Install", map, new SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				try {
					// The reply is classified by its outer characters. An object counts as no data
					// when it has IsOver, an array is the record list, and any other shape is
					// ignored.
					if (result.startsWith("{") && result.endsWith("}")) {
						JSONObject obj=new JSONObject(result);
						if (obj.has("IsOver")) {
							// Shows a no-data toast, and the list keeps whatever adapter it
							// already had.
							ToastUtil.showShort("未查询到数据");
						}
					}else if (result.startsWith("[") && result.endsWith("]")) {
						// Each array reply replaces the list's adapter outright rather than
						// updating the old one.
						alarmArr=new JSONArray(result);
						adapter=new NoticeAdapter(PARActivity.this,alarmArr);
						list.setAdapter(adapter);
					}
				} catch (Exception e) {
					// JSON parse failures are only printed, and the list is left unchanged.
					e.printStackTrace();
				}
				
			}
		}, new ErrorResponseListener() {
			
			@Override
			public void onErrorResponse(String reason) {
				// Shows the reason passed to the error listener as a toast.
				ToastUtil.showShort(reason);
			}
		});
	}
	
	// Start must be before end and the range may span at most 7 days.
	private boolean checkDate(String startDate , String endDate){
		// Uses a fresh formatter per call; the %20 joins are turned back into spaces before
		// parsing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		try {
			Date dateStart = sdf.parse(startDate.replace("%20", " "));
			Date dateEnd = sdf.parse(endDate.replace("%20", " "));
			// Counts whole days by truncating division, so 7 days 23 hours 59 minutes counts as 7
			// and passes, while exactly 8 days fails. A negative value never reaches the span
			// check, because the order check below returns first.
			int days=(int) ((dateEnd.getTime() - dateStart.getTime()) / (1000*3600*24));
			// Equal start and end times are rejected as well.
			if (dateStart.getTime() >= dateEnd.getTime()) {
				ToastUtil.showShort("开始时间不能大于或等于结束时间");
				return false;
			}
			if (days>7) {
				ToastUtil.showShort("时间跨度不能超过7天");
				return false;
			}
		} catch (ParseException e) {
			// A parse failure is logged and falls through to return true.
			Log.e("onClick", "ParseException", e);
		}
		return true;
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_selectdate_today:
			// Today runs from 00:00 to the current minute, both taken from one formatted reading
			// of now.
			String[] timeT = formatTime.format(new Date()).split(" ");
			String startToday = timeT[0] + "%20" + "00:00";
			String endToday = timeT[0] + "%20" + timeT[1];
			getAlarmRecord(startToday, endToday);
			windowDate.dismiss();
			break;
		case R.id.layout_selectdate_yestoday:
			// Yesterday covers the full day from 00:00 to 23:59.
			calendar.setTime(new Date());
			calendar.add(Calendar.DATE, -1);
			String[] timeY = formatTime.format(calendar.getTime()).split(" ");
			String startYestoday = timeY[0] + "%20" + "00:00";
			String endYestoday = timeY[0] + "%20" + "23:59";
			getAlarmRecord(startYestoday, endYestoday);
			windowDate.dismiss();
			break;
		case R.id.layout_selectdate_custom:
			// Closes the presets and shows the custom popup centered; the inflated view only
			// serves as the parent argument to showAtLocation.
			windowDate.dismiss();
			ViewGroup root=new LinearLayout(context);
			View view=getLayoutInflater().inflate(R.layout.activity_alarmrecord, root, false);
			windowSelect.showAtLocation(view, Gravity.CENTER, 0, 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any popup still showing, so none stays up after the activity is destroyed.
		if (windowDate.isShowing()) {
			windowDate.dismiss();
		}
		if (windowSelect.isShowing()) {
			windowSelect.dismiss();
		}
	}
	
}
