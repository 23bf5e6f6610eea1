/*
 * Shows the push master switch and the per-alarm toggles. onCreate restores the switch from
 * isPushState and loads the alarm-state JSON array, seeding a default, which backs the list
 * adapter and is shared with alarmStateListener. Turning the switch on, or changing an alarm,
 * builds a mask from that array and re-registers through this class's getRegister; on OK that
 * shows the list and sets the JPush alias. Turning the switch off clears the alias and hides the
 * list locally without a server call. Alarm changes also persist the array under
 * pushCloudalarmState.
 */
package com.aldetia.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.PushSettingAdapter;
import com.galravio.company.interfas.PushAlarmID;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 消息中心
 *
 */
@ContentView(R.layout.activity_push)
public class CloudPushSettingActivity extends BaseActivity {
	/**
	 * The adapter reports a tapped alarm with its current state. The first entry with the same
	 * alarmType gets the opposite state, so "1" becomes "0" and anything else becomes "1".
	 */
	PushAlarmID alarmStateListener = new PushAlarmID()  {
		
		@Override
		public void state(JSONObject object) {
			
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject alarm = jsonarray.optJSONObject(i);
				if (!object.optString("alarmType").equals(
						alarm.optString("alarmType"))) {			
					continue;
				} else {
					try {
						if (object.optString("state").equals("1")) {
							alarm.put("state", "0");
						} else {
							alarm.put("state", "1");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			
			String mask = "";
	    	// This loop has no try, so every id must be between 1 and 28 or the listener throws
	    	// before registering.
	    	String[] states = new String[28];
	    	for (int j = 0; j < jsonarray.length(); j++) {		
					states[(jsonarray.optJSONObject(j).optInt("id")-1)] = jsonarray.optJSONObject(j).optString("state");
			}  
	        // Slot 26 (id 27) is forced to "0" after filling, so the mask's second character is
	        // always 0 here. touchRegister does not do this.
	        states[26] = "0";
			for (int i = states.length-1; i >= 0; i--) {
				mask = mask + states[i];
			}
			
			// Registration follows the current login type: vehicle id for personal logins, user id
			// otherwise.
			boolean personLogin = (Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class);
			if(personLogin) {
				getRegister(CloudJpushUtil.getAlias(CloudPushSettingActivity.this, "1"), "vehicleId",String.valueOf(Resource.cloudVehID), mask);
			}else {
				getRegister(CloudJpushUtil.getAlias(CloudPushSettingActivity.this, "2"), "userId",String.valueOf(Resource.cloudEVUid), mask);
			}	
			
			// The array is persisted once the request is sent, whatever the reply, so the toggled
			// states survive a failed registration.
			CommonUtil.setPreferences("pushCloudalarmState", jsonarray.toString());
			// This redraws the list so the toggled entry shows its new state.
			adapter.notifyDataSetChanged();
		}
	};
	
	
	private PushSettingAdapter adapter;
	private String alarmState;
	private JSONArray jsonarray;
	
	@ViewInject(R.id.activity_push_list)
	ListView pushlist;
	@ViewInject(R.id.activity_push_register_iv)
	ImageView register;
	@ViewInject(R.id.activity_push_linear)
	LinearLayout linear;
	/**
	 * This mirrors the isPushState preference and becomes true only in an OK registration reply.
	 */
	private boolean isPushState = false;
	
	@Event(value = {R.id.activity_push_register_iv}, type = ImageView.OnClickListener.class)
	private void touchRegister(View v) {
		switch (v.getId()) {
		  case R.id.activity_push_register_iv:
			  // getCancelAlias runs before the preference is set to false, because it only acts
			  // while the stored value is true.
			  if(isPushState) {
				  register.setImageResource(R.drawable.ic_close);
				  isPushState = false;
				  CloudJpushUtil.getCancelAlias(this);
				  CommonUtil.setPreferences("isPushState", isPushState);
				  pushlist.setVisibility(View.GONE);
			  }else {
				  //注册
				  String mask = "";
				  // The mask is built the same way as in the listener, but slot 26 is not forced.
				  String[] states = new String[28];
				  for (int j = 0; j < jsonarray.length(); j++) {	
						states[(jsonarray.optJSONObject(j).optInt("id")-1)] = jsonarray.optJSONObject(j).optString("state");
					}	  
				
					for (int i = states.length-1; i >= 0; i--) {
						mask = mask + states[i];
				    }
					
					boolean personLogin = (Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class);
					if(personLogin) {
						getRegister(CloudJpushUtil.getAlias(CloudPushSettingActivity.this, "1"), "vehicleId",String.valueOf(Resource.cloudVehID), mask);
					}else {
						getRegister(CloudJpushUtil.getAlias(CloudPushSettingActivity.this, "2"), "userId",String.valueOf(Resource.cloudEVUid), mask);
					}	
			  }
			  break;
		default:
			break;
		}
	}
	private void getRegister(String alias, String type, String typeId, String mask) {
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", alias);
		map.put(type, typeId);
		String code = CommonUtil.getDeviceID(this);
		// This code takes ten characters of the device ID, so the ID must be at least that long.
		String imei = code.substring(0, 10) + TrackingApiConfig.PUSH_AppKey;
		map.put("imei", imei);
		map.put("mask", mask);
		map.put("appkey", TrackingApiConfig.PUSH_AppKey);
		map.put("mastersecret", TrackingApiConfig.PUSH_MasterSecret);
		map.put("platform", "android");
		
		String methodName = "http/Push/AppRegister.json";
		CloudRequest.sendRecordRequest(this, methodName, map, new TrackingRequest.SuccessResponseListener() { 		
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);	
							 
					if (jsonObject != null && jsonObject.has("ret")) {	
				
						// The switch, list and preference change only on OK, so a failed
						// registration leaves the switch off.
						if (jsonObject.optString("ret").equals("OK")) {
							pushlist.setVisibility(View.VISIBLE);
							register.setImageResource(R.drawable.ic_open);
							isPushState = true;
							CommonUtil.setPreferences("isPushState", isPushState);
                              
							boolean personLogin = (Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class);
							if(personLogin) {
								CloudJpushUtil.setAlias(CloudPushSettingActivity.this, "1");
							} else {
							    CloudJpushUtil.setAlias(CloudPushSettingActivity.this, "2");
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
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= 19){
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "消息中心", "", null);
		// 获取推送开关状态
		isPushState = (Boolean)CommonUtil.getPreference("isPushState", Boolean.class);
		// This makes the switch icon and list visibility match the stored state before any user
		// action.
		if(isPushState) {
			register.setImageResource(R.drawable.ic_open);
			pushlist.setVisibility(View.VISIBLE);
		}else {
			register.setImageResource(R.drawable.ic_close);
			pushlist.setVisibility(View.GONE);
		}
		// This seeding matches CloudPushRegister.getMask, so both share one stored alarm list.
		if(TextUtils.isEmpty(""+CommonUtil.getPreference("pushCloudalarmState", String.class))) {
			alarmState = IllegalQueryInfo.CLOUDALARM ;
			CommonUtil.setPreferences("pushCloudalarmState", alarmState);
		}else {
			alarmState = (String)CommonUtil.getPreference("pushCloudalarmState", String.class);
		}
		
		// If parsing fails, no adapter is set, the list stays empty, and the error is only logged.
		try {
			jsonarray = new JSONArray(alarmState);
           adapter = new PushSettingAdapter(this, jsonarray, alarmStateListener);
		   pushlist.setAdapter(adapter);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
	}
	
}
