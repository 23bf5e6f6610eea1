/*
 * Registers the device with the push server from outside the settings screen. getRegister sends
 * the caller's alias, one id under the key named by type, a device code, the alarm mask from
 * getMask and the push keys. An OK reply stores isPushState and firstPushSetting as true and then
 * sets the JPush alias for the personal or other login type; FAIL or a transport error shows a
 * toast. getMask turns the stored alarm-state JSON into a string of state flags.
 */
package com.aldetia.personal.setting;

import android.content.Context;
import android.text.TextUtils;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.ToastUtil;
import com.aldetia.api.CloudRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 推送注册
 *
 */
public class CloudPushRegister {
	/**
	 * 注册
	 * @param context
	 * @param alias
	 * @param type
	 * @param typeId
	 */
	public static void getRegister(final Context context, String alias, String type, String typeId) {
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", alias);
		// type is used as the parameter name and typeId as its value.
		map.put(type, typeId);
		String code = CommonUtil.getDeviceID(context);
		// This code takes the first three characters of the device ID plus the app key, so the ID
		// needs at least three characters.
		String imei = code.substring(0, 3) + TrackingApiConfig.PUSH_AppKey;
		map.put("imei", imei);
		map.put("mask", getMask());
		map.put("platform", "android");
		map.put("appkey", TrackingApiConfig.PUSH_AppKey);
		map.put("mastersecret", TrackingApiConfig.PUSH_MasterSecret);
		
		String methodName = "http/Push/AppRegister.json";
		CloudRequest.sendRecordRequest(context, methodName, map, new TrackingRequest.SuccessResponseListener() { 				
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);	
							 
					// A reply without "ret" is ignored without any message.
					if (jsonObject != null && jsonObject.has("ret")) {	
						if (jsonObject.optString("ret").equals("OK")) {
		
						CommonUtil.setPreferences("isPushState", true);
						CommonUtil.setPreferences("firstPushSetting", true);
						// The alias is set only after the server accepts, and its type follows the
						// last login type.
						boolean personLogin = (Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class);
						if(personLogin) {
							CloudJpushUtil.setAlias(context, "1");
						}else {
							CloudJpushUtil.setAlias(context, "2");
						}	
						
						}else if(jsonObject.optString("ret").equals("FAIL")) {
							if(jsonObject.has("msg") && !TextUtils.isEmpty(jsonObject.optString("msg"))) {
								ToastUtil.showShort(jsonObject.optString("msg"));
							}else {
								ToastUtil.showShort("开启推送功能失败");
							}
						}
					}
				} catch (Exception e) {
					// The broad catch also covers preference cast failures; everything is only
					// logged.
					e.printStackTrace();
				}
			}
		},new TrackingRequest.ErrorResponseListener() {		
			@Override
			public void onErrorResponse(String errorMsg) {
				ToastUtil.showShort("开启推送功能失败");
			}
		});
	}
	
	
	private static String getMask() {
		String cloudState = "";
		// When nothing is stored, the default alarm list is saved, so this method and the settings
		// screen read the same key.
		if(TextUtils.isEmpty(""+CommonUtil.getPreference("pushCloudalarmState", String.class))) {
			cloudState = IllegalQueryInfo.CLOUDALARM ;
			CommonUtil.setPreferences("pushCloudalarmState", cloudState);
		}else {
			cloudState = (String)CommonUtil.getPreference("pushCloudalarmState", String.class);
		}
		JSONArray  jsonarray = null;
		String mask = "";
		try {
			jsonarray = new JSONArray(cloudState);
			// Each entry's id from 1 to 26 lands in slot id-1. An entry outside that range throws
			// inside the inner try and is skipped alone.
			String[] states = new String[26];
	    	for (int j = 0; j < jsonarray.length(); j++) {	
				try {		
					states[(jsonarray.optJSONObject(j).optInt("id")-1)] = jsonarray.optJSONObject(j).optString("state");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reading backward puts id 26 first and id 1 last. For example, ids 1 and 2 with
			// states "1" and "0" make the mask end in "01".
			for (int i = states.length-1; i >= 0; i--) {
				mask = mask + states[i];
			}
			
		} catch (JSONException e) {
			// An unparsable stored string yields an empty mask.
			e.printStackTrace();
		}
		
		return mask;
	}
	
}
