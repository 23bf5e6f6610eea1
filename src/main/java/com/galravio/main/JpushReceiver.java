package com.galravio.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.galravio.application.TrackingApplication;
import com.galravio.util.CommonUtil;
import com.galravio.util.UtilDate;
import com.aldetia.company.main.CloudMonitorActivity;
import com.aldetia.personal.main.CloudMainActivity;

public class JpushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	private PowerManager.WakeLock wakeLock;
	private PowerManager pm;
	/**
	 * A static flag set elsewhere. While true, each notification's arrival time is saved under
	 * "pushTcpTime".
	 */
	public static boolean isCacheTime = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[JpushReceiver] 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG,
					"[JpushReceiver] 接收到推送下来的自定义消息: "
							+ bundle.getString(JPushInterface.EXTRA_MESSAGE));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "[JpushReceiver] 接收到推送下来的通知");
			int notificationId = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[JpushReceiver] 接收到推送下来的通知的ID: " + notificationId);
			if (isCacheTime) {
				
				CommonUtil.setPreferences("pushTcpTime", UtilDate.getDateFormatter());
			}
			// 点亮屏幕
			pm = (PowerManager) TrackingApplication.getApplication()
					.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			// Wakes the screen only if it is off. The 10 s timeout lets the lock release itself.
			if (!isScreenOn) {
				wakeLock = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
				wakeLock.acquire(10 * 1000);
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			// Opening a notification while the app is in the foreground only logs it.
			if(!CommonUtil.isRunningForeground(context)){
			boolean isPersonalLogin = (Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",Boolean.class);
			if(!isPersonalLogin){
				String notice = intent.getExtras().getString(JPushInterface.EXTRA_ALERT);
				// An alert containing both "(" and ")" opens CloudMonitorActivity, but only if its
				// context is set. Otherwise the app's launch intent is used.
				if (notice.contains("(")&&notice.contains(")")&&CloudMonitorActivity.context!=null) {
					try{
					Intent monitorIntent = new Intent(context, CloudMonitorActivity.class);
					// NEW_TASK is required when starting an activity from a receiver context.
					// CLEAR_TOP reuses an existing instance.
					monitorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(monitorIntent);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
			try { 
			    PackageManager packageManager = context.getPackageManager(); 
			    String packageName = context.getPackageName(); 
			    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName); 
			    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    try{
			    context.startActivity(launchIntent); 
			    }catch(Exception e){
			    	e.printStackTrace();
			    }
			} catch (Exception e) { 
				e.printStackTrace();
			} }}else{
				// For a personal login, CloudMainActivity is brought forward if an instance
				// exists. Otherwise the app starts from its launch intent.
				if(CloudMainActivity.instance!=null){
					Intent mainIntent = new Intent(context, CloudMainActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(mainIntent);
				}else{
					PackageManager packageManager = context.getPackageManager();
					Intent launchIntent =packageManager.getLaunchIntentForPackage(context.getPackageName());
					context.startActivity(launchIntent);
				}
			}

			Log.d(TAG, "[JpushReceiver] 用户点击打开了通知");}

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d(TAG,
					"[JpushReceiver] 用户收到到RICH PUSH CALLBACK: "
							+ bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			// A missing extra is read as disconnected.
			boolean connected = intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[JpushReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			Log.d(TAG, "[JpushReceiver] Unhandled intent - "
					+ intent.getAction());
		}
	}
}
