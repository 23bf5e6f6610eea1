package com.galravio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择对话框，选中的值以 yyyy年MM月dd日 HH:mm 写入文本框
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	/**
	 * FORMAT both parses the initial value and writes the result, so the two always agree.
	 */
	public static final String FORMAT = "yyyy年MM月dd日 HH:mm";

	private Activity activity;
	private String initDateTime;
	private String dateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;

	/**
	 * @param activity
	 * @param initDateTime 初始日期时间，格式 yyyy年MM月dd日 HH:mm
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 弹出日期时间选择框，点击设置后把选中的日期时间写入 inputDate
	 */
	public AlertDialog dateTimePickDialog(final TextView inputDate) {
		Calendar calendar = Calendar.getInstance();
		try {
			// A value that does not match FORMAT is only logged, and the pickers then start at the
			// current time.
			calendar.setTime(new SimpleDateFormat(FORMAT, Locale.CHINA)
					.parse(initDateTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		LinearLayout dateTimeLayout = new LinearLayout(activity);
		dateTimeLayout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(activity);
		// Calendar.MONTH is zero-based like DatePicker's month, so no shift is needed.
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker = new TimePicker(activity);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
		dateTimeLayout.addView(datePicker);
		dateTimeLayout.addView(timePicker);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(dateTimeLayout);

		ad = new AlertDialog.Builder(activity).setTitle(initDateTime)
				.setView(scrollView)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(dateTime);
					}
				}).setNegativeButton("取消", null).show();
		// This must run after show() has assigned ad, because onDateChanged sets its title. It
		// also fills dateTime, so pressing 设置 with no change writes the initial value reformatted.
		onDateChanged(null, 0, 0, 0);
		return ad;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Time changes reuse the date handler. That handler reads both pickers itself and ignores
		// its arguments.
		onDateChanged(null, 0, 0, 0);
	}

	// 日期或时间改变时，记下选中的值并显示在标题上
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Seconds and milliseconds keep the current clock's values, but FORMAT drops them.
		calendar.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());
		dateTime = new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar
				.getTime());
		ad.setTitle(dateTime);
	}
}
