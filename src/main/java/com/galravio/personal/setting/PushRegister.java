/*
 * Registers the device for push by sending the alias, a person or vehicle id, the device id, an
 * alarm mask and the platform to "AppRegister.json". When ret is "OK", it stores two preference
 * flags and sets a JPush alias of "1" or "2" according to lastLoginTypeIsPersonal. When ret is
 * "FAIL", it shows the server's msg or a fallback text. The mask is built from a stored JSON array
 * of id/state pairs and encoded as 32 hex digits. Static fields carry the context into the
 * callback and hold the mask's working state.
 */
package com.galravio.personal.setting;

import android.content.Context;
import android.text.TextUtils;

import com.galravio.api.TrackingRequest;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.JpushUtil;
import com.galravio.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushRegister {
	public static Context registerContext;
	private static JSONArray jsonarray;
	private static String alarmState;

	/**
	 * @param context
	 * @param type
	 *            :人员或者车辆
	 * @param typeid
	 *            : 人员或者车辆的ID
	 * @return void 返回类型
	 */
	public static void getRegister(Context context, String alias, String type,
			String typeid) {
		registerContext = context;
		jsonarray = null;
		alarmState = "";
		// 构建请求参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", alias);
		// The type argument is used as the parameter key and typeid as its value.
		params.put(type, typeid);
		params.put("imei", CommonUtil.getDeviceID(context));
		params.put("mask", getMask());
		params.put("platform", "android");

		// 发送请求
		TrackingRequest.sendPushRequest(context,
				"AppRegister.json", params,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String result) {
						try {
							JSONObject jsonobj = new JSONObject(result);
							if (jsonobj != null && jsonobj.has("ret")) {
								if (jsonobj.optString("ret").equals("OK")) {
									CommonUtil.setPreferences("isPushState",
											true);
									CommonUtil.setPreferences(
											"firstPushSetting", true);
									if ((Boolean) CommonUtil
											.getPreference(
													"lastLoginTypeIsPersonal",
													Boolean.class)) {
										JpushUtil.setAlias(
												PushRegister.registerContext, "1");
									} else {
										JpushUtil.setAlias(
												PushRegister.registerContext, "2");
									}
								} else if (jsonobj.optString("ret").equals(
										"FAIL")) {
									if (jsonobj.has("msg")
											&& !TextUtils.isEmpty(jsonobj
													.optString("msg"))) {
										ToastUtil.showShort(jsonobj
												.optString("msg"));
									} else {
										ToastUtil.showShort("开启推送功能失败");
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					// Transport errors are ignored, and no preference is changed.
					@Override
					public void onErrorResponse(String errorMsg) {
					}
				});
	}

	/**
	 * When the stored alarm-state string is empty, IllegalQueryInfo.BYCLALARM is saved and used
	 * instead. Each entry's state is written at the index given by its id.
	 */
	public static String getMask() {
		if (TextUtils.isEmpty(CommonUtil.getPreference("pushalarmState",
				String.class) + "")) {
			alarmState = IllegalQueryInfo.BYCLALARM;
			CommonUtil.setPreferences("pushalarmState", alarmState);
		} else {
			alarmState = (String) CommonUtil.getPreference("pushalarmState",
					String.class);
		}
		try {
			jsonarray = new JSONArray(alarmState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The array has 128 slots, so each id must be in the range 0 to 127. Slots left unset
		// count as 0.
		int[] arrayRes = new int[128];
		for (int i = 0; i < jsonarray.length(); i++) {
			JSONObject jsonobj = jsonarray.optJSONObject(i);
			arrayRes[jsonobj.optInt("id")] = jsonobj.optInt("state");
		}
		return returnMask(arrayRes, 8, "");
	}

	/**
	 * Recursion on id = 8, 16, ..., 128 reads indices id-1 down to id-8, so the lowest index of
	 * each group becomes the last bit. For example, if only slot 0 is 1, the first group is
	 * "00000001", which gives "01". Sixteen groups give 32 hex characters, and the call for id 136
	 * returns the result.
	 */
	public static String returnMask(int[] alarmid, int id, String content) {
		if (id <= alarmid.length) {
			String bits = "";
			for (int i = id - 1; i >= id - 8; i--) {
				bits += alarmid[i];
			}
			return returnMask(alarmid, id + 8, content + binaryString2hexString(bits));
		} else
			return content;
	}

	/**
	 * Each run of four characters becomes one hex digit, with the first character weighted 8.
	 * "00000001" becomes "01". It returns null for a null or empty input, or a length that is not
	 * a multiple of 8.
	 */
	public static String binaryString2hexString(String bString) {
		if (bString == null || bString.equals("") || bString.length() % 8 != 0)
			return null;
		StringBuffer tmp = new StringBuffer();
		int iTmp = 0;
		for (int i = 0; i < bString.length(); i += 4) {
			iTmp = 0;
			for (int j = 0; j < 4; j++) {
				iTmp += Integer.parseInt(bString.substring(i + j, i + j + 1)) << (4 - j - 1);
			}
			tmp.append(Integer.toHexString(iTmp));
		}
		return tmp.toString();
	}


}
