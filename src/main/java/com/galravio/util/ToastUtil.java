/*
 * Shows short or long messages through one Toast, built from the application context on first use
 * and then reused with new text and duration.
 */
package com.galravio.util;

import android.widget.Toast;

import com.galravio.application.TrackingApplication;

/**
 * Toast单例类，复用同一个Toast显示消息
 */
public class ToastUtil {

	/**
	 * Shared by both methods; stays null until the first message.
	 */
	private static Toast toast = null;

	// 显示短消息
	public static void showShort(String str) {
		if (toast == null) {
			toast = Toast.makeText(TrackingApplication.getApplication(), str, Toast.LENGTH_SHORT);
		} else {
			toast.setText(str);//设置新消息
			toast.setDuration(Toast.LENGTH_SHORT);//设置显示时间
		}
		toast.show();
	}
	// 显示长消息
	public static void showLong(String str) {
		if (toast == null) {
			toast = Toast.makeText(TrackingApplication.getApplication(), str, Toast.LENGTH_LONG);
		} else {
			toast.setText(str);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}
}
