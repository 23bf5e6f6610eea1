/*
 * Formats the current time, or a millisecond timestamp, in fixed patterns using the China locale
 * and the device's default time zone; each call creates a new SimpleDateFormat.
 */
package com.galravio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间格式工具
 */
public class UtilDate {

	// 当前日期 yyyyMMdd
	public static String getDate() {
		return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
	}

	// 当前时间 HHmmss（视频请求的会话号）
	public static String getTime() {
		return new SimpleDateFormat("HHmmss", Locale.CHINA).format(new Date());
	}

	// 当前日期时间 yyyy-MM-dd HH:mm:ss
	public static String getDateFormatter() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
				.format(new Date());
	}

	// 当前日期时间 yyyy年MM月dd日 HH:mm（日期时间选择框的格式）
	public static String getDateFormatterNoSepWithChineses() {
		return new SimpleDateFormat(DateTimePickDialogUtil.FORMAT, Locale.CHINA)
				.format(new Date());
	}

	// 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss（车辆定位时间 PT）
	public static String changeMsecToTime(Long msec) {
		// msec is a boxed Long, so a null argument throws NullPointerException when it is unboxed.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
				.format(new Date(msec));
	}
}
