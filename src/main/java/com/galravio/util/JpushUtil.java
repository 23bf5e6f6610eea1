/*
 * Sets and clears the JPush alias for this device and builds the same alias string for server
 * registration. The alias is the vehicle id (type "1") or the user id (type "2") joined to the
 * device id. setAlias sends it as a message to a static Handler, which passes it to JPush with the
 * application context, and the callback only logs the outcome.
 */
package com.galravio.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApplication;

import java.util.Set;

import org.xutils.common.util.LogUtil;

/**
 * 设置别名存储
 *
 */
public class JpushUtil {

	/**
	 * Message code that mHandler turns into a JPush alias call.
	 */
	private static final int MSG_SET_ALIAS = 1001;

	// 设置别名
	public static void setAlias(Context context, String type) {
		// Any other type, such as the empty one passed by getCancelAlias, leaves the alias empty,
		// and that empty alias is sent to JPush.
		String alias = "";
		if(type.equals("1")) {
			alias = Resource.VehID + CommonUtil.getDeviceID(context);
		} else if(type.equals("2")) {
			alias = Resource.EVUid + CommonUtil.getDeviceID(context);
		}
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
	}
	
	/**
	 * 取消推送，将别名设置为空
	 * @param context
	 */
	public static void getCancelAlias(Context context) {
		// Does nothing when the stored switch is already off, so callers must call it before
		// saving the off state.
		boolean isPushState = (boolean) CommonUtil.getPreference("isPushState", Boolean.class);
		if(isPushState) {
			setAlias(context,"");
		}
	}
	
	/**
	 * 获取alias（"1"为个人版，"2"为企业版）
	 * @param context
	 * @param type
	 * @return
	 */
	public static String getAlias(Context context, String type) {
		// Built the same way as in setAlias, so the id registered with the server matches the
		// alias set after an OK response.
		String alias = "";
		if(type.equals("1")) {
			alias = Resource.VehID + CommonUtil.getDeviceID(context);
		} else if(type.equals("2")) {
			alias = Resource.EVUid + CommonUtil.getDeviceID(context);
		}
		return alias;
	}
	
	public static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				LogUtil.i("Set alias in handler.");
				// Tags are passed as null, so only the alias is set; other message codes are just
				// logged.
				JPushInterface.setAliasAndTags(TrackingApplication.getApplication(), (String) msg.obj,
				        null, mAliasCallback);
				break;
			default:
				LogUtil.i("Unhandled msg - " + msg.what);
			}
		}
	};
	
	public static final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			// Only logs the result: 0 means success and 6002 a timeout; no retry is made.
			switch (code) {
			    case 0 :
				    logs = "Set tag and alias success";
				    break;
			
			    case 6002 :
				    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				    break;
			
			    default :
				    logs = "Failed with errorCode = " + code;
			}
			LogUtil.i(logs);
		}
	};
}
