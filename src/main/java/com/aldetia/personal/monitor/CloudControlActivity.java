/*
 * Presents a vehicle control screen whose rows either open other screens or show popup dialogs
 * that send commands about one vehicle to a server. Each tap is routed by onTouch, which first
 * checks substrings of the terminal type string carType and shows a "not supported" toast when the
 * type does not qualify. The three popups share the dialogView, dialogWindow, text and edit
 * fields, and each show method overwrites them with its own views. The query methods fill those
 * edit fields from the server, so each popup is built before its query is sent. Commands go out as
 * maps holding vehicleId, commandType and commandMsg, and replies are read through their flag and
 * msg fields.
 */
package com.aldetia.personal.monitor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.monitor.CloudA5SettingActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The layout is injected by the xUtils ContentView annotation, and the ViewInject fields below are
 * bound from it before onCreate's own code runs.
 */
@ContentView(R.layout.activity_control_cloud)
public class CloudControlActivity extends BaseActivity{
	/**
	 * Root layout handed to the status bar helper in onCreate.
	 */
	@ViewInject(R.id.activity_control_linear_cloud)
	LinearLayout linear;
	@ViewInject(R.id.activity_control_linear_a5reture_cloud)
	LinearLayout mLlA5;
	@ViewInject(R.id.activity_control_linear_km_setting_cloud)
	LinearLayout mLlKmSetting;
	@ViewInject(R.id.activity_control_linear_acar_setting_cloud)
	LinearLayout mLlAcarSetting;
	/**
	 * 车辆改造信息
	 */
    @ViewInject(R.id.activity_control_linear_change_info_cloud)
    LinearLayout mLlChangeInfo;
    /**
     * Divider views and the second-row container, hidden or resized in onCreate when the app name
     * matches one of two values.
     */
    @ViewInject(R.id.activity_control_linear_A5_border_v)
	View mVA5;
	@ViewInject(R.id.activity_control_linear_oil_border_v)
	View mVOil;
	@ViewInject(R.id.activity_control_linear_first_line_v)
	View mVFirstLine;
	@ViewInject(R.id.activity_control_linear_second_line_border_v)
	View mVSecondBorder;
	@ViewInject(R.id.activity_control_linear_second_line_ll)
	LinearLayout mLlSecond;
    
    /**
     * Whichever popup was shown last owns these two fields, so listeners that dismiss dialogWindow
     * act on the current popup.
     */
    private View dialogView;
    private PopupWindow dialogWindow;
    /**
     * The edit fields stay null until a popup that holds them is built, which is why requestKmTime
     * checks etTime before writing to it.
     */
    private EditText etPwd,etTime,etAcarTimes,etAcarNextTime;
    private TextView tvCancel,tvConfirm,tvContent;
    
    /**
     * These three values are read from the launching Intent's extras in onCreate.
     */
    private String vehid;
    private String carType;
    private String carPlate;
    /**
     * Its tag holds the string "true" or "false", kept in step with isAcarOpen by both the switch
     * listener and the settings query.
     */
    private ImageView ivOpenAcar;
	private boolean isAcarOpen = false;
	/**
	 * Set when either alarm field is tapped, and used by the alarm popup to decide whether closing
	 * it should toggle the soft keyboard.
	 */
	private boolean isShowKeyboard = false;
    
    /**
     * Bound by the xUtils Event annotation to six rows. Support is decided with String.contains,
     * so "A5E-3" counts as both an A5 type and an A5E type.
     */
    @Event(value = {R.id.activity_control_linear_change_info_cloud,R.id.activity_control_linear_a5reture_cloud,R.id.activity_control_linear_acar_setting_cloud,R.id.activity_control_linear_km_setting_cloud,R.id.activity_control_linear_break_off_cloud,R.id.activity_control_linear_break_recovery_cloud})
	private void onTouch(View v) {
		Intent intent = null;

		switch (v.getId()) {
		/*
		 * 车辆信息
		 */
			case R.id.activity_control_linear_change_info_cloud:
                intent = new Intent(this, CloudChangeInfoActivity.class);
                intent.putExtra("vehicleId", vehid);
                intent.putStringArrayListExtra("fatherGroupList", null);
				intent.putExtra("loginTypeIsCompany", false);
                intent.putExtra("carPlate", carPlate);
				startActivity(intent);
				showForwardAnim();
            	break;
         /*
        * A5回传
        */
		case R.id.activity_control_linear_a5reture_cloud:
                // Example: "A5" qualifies, "A5E-3" does not because it contains "A5E", and any
                // type containing "ACAR" qualifies whatever else it contains.
                if((carType.contains("A5")&&!carType.contains("A5E"))||carType.contains("ACAR")){
                    intent = new Intent(this, CloudA5SettingActivity.class);
                    intent.putExtra("vehid", vehid);
                    startActivity(intent);
                    showForwardAnim();
                }else{
                    ToastUtil.showShort("该终端类型不支持此功能");
                }
			break;
		
		// Any type containing "A5" is refused here, including the A5E variants.
		case R.id.activity_control_linear_break_off_cloud://断油电
            if(carType.contains("A5")){
                ToastUtil.showShort("该终端类型不支持此功能");
                break;
            }
			// false asks for the oil cut-off command. Recovery below passes true.
			showPopupWindow(false);
            break;
		case R.id.activity_control_linear_break_recovery_cloud://恢复油电
            if(carType.contains("A5")){
                ToastUtil.showShort("该终端类型不支持此功能");
                break;
            }
			showPopupWindow(true);
            break;
         /**
          * 	回传间隔设置
          */
         case R.id.activity_control_linear_km_setting_cloud:
                // Example: "A5E-3" and "GT02" open the interval popup. Plain "A5" does not.
                if(carType.contains("A5E-3")||carType.contains("KM")||carType.contains("GT02")){
                    // The popup is shown first so that etTime exists when requestKmTime's reply
                    // arrives.
                    showKmPopupWindow();
                    requestKmTime();
                }else{
                    ToastUtil.showShort("该终端类型不支持此功能");
                }
            break;
         /**
          * 	告警设置
          */
         case R.id.activity_control_linear_acar_setting_cloud:
                if(carType.contains("ACAR")){
                    showAcarPopupWindow();
                    requestAcarTime();
                }else{
                    ToastUtil.showShort("该终端类型不支持此功能");
                }
            break;
        default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title extra is passed to the base class init.
		String title = getIntent().getStringExtra("title");
		super.init(true, title, null, null);
		// Makes the status bar transparent on KitKat and later, using the root layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4以上
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);// 设置状态栏透明、
		}

		// The screen size is stored in static fields on Resource, so other code reading them sees
		// these values.
		Resource.ScreenWidth = CommonUtil.getScreenWidth(this);
		Resource.ScreenHeight = CommonUtil.getScreenHeight(this);

        carType = getIntent().getExtras().getString("carType");
        vehid = getIntent().getExtras().getString("vehid");
        carPlate = getIntent().getExtras().getString("carPlate");

		//智驾云、智驾通17 版本不需要这些功能
		if (getResources().getString(R.string.app_name).equals("智驾云")
				||getResources().getString(R.string.app_name).equals("智驾通17")) {
			mVA5.setVisibility(View.GONE);
			mLlA5.setVisibility(View.GONE);
			mVOil.setVisibility(View.VISIBLE);

			setWidthHeight(mVFirstLine, Resource.ScreenWidth * 2 / 3, 1);//中间分割线宽度
			mLlSecond.setVisibility(View.GONE);
			mLlChangeInfo.setVisibility(View.GONE);
			mLlKmSetting.setVisibility(View.GONE);
			mLlAcarSetting.setVisibility(View.GONE);
			mVSecondBorder.setVisibility(View.GONE);
		}
	}
	/**
	 * Changes the view's current layout params in place and sets them back, so the parent lays the
	 * view out again at the new size.
	 */
	private void setWidthHeight(View view,int width,int height){
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = height;
		lp.width = width;
		view.setLayoutParams(lp);
	}

	/**
	 * Password dialog for the oil commands. The typed password is compared with the stored
	 * "pCloudPassword" preference, and only a match sends the command.
	 */
	private void showPopupWindow(final boolean isOilOn) {
		dialogView = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);
		// The popup is 80% of the screen width, for example 864 on a screen 1080 wide, with height
		// wrapping its content.
		dialogWindow = new PopupWindow(dialogView, (int) (CommonUtil.getScreenWidth(this)*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
		etPwd = (EditText) dialogView.findViewById(R.id.dialog_common_edit_pwd);
		etTime = (EditText) dialogView.findViewById(R.id.dialog_common_edit_time);
		tvCancel = (TextView) dialogView.findViewById(R.id.dialog_common_edit_cancel_tv);
		tvConfirm = (TextView) dialogView.findViewById(R.id.dialog_common_edit_certain_tv);
		dialogWindow.setOutsideTouchable(true);
		// Focusable lets the EditText receive typing, and together with outside touch it lets a
		// tap outside close the popup.
		dialogWindow.setFocusable(true);
		dialogWindow.setContentView(dialogView);
		// The shared dialog layout holds both fields. Only the password field is shown here.
		etPwd.setVisibility(View.VISIBLE);
		etTime.setVisibility(View.GONE);
		dialogWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialogWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);

		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogWindow.dismiss();
				// toggleSoftInput flips the keyboard state. This pairs with the toggle at the end
				// of the method, which opened the keyboard when the popup appeared.
				InputMethodManager inputManager=(InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput ( InputMethodManager.SHOW_FORCED, 0 );
			}
		});
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes as soon as a non-empty password is confirmed, before it is
				// checked, so a wrong password means opening the popup again.
				if(!TextUtils.isEmpty(etPwd.getText().toString().trim())){
					if (dialogWindow.isShowing()) {
						dialogWindow.dismiss();
						InputMethodManager inputManager=(InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE);
						inputManager.toggleSoftInput ( InputMethodManager.SHOW_FORCED, 0 );
					}

					String pwd = (String) CommonUtil.getPreference("pCloudPassword", String.class);
					if(!etPwd.getText().toString().trim().equals(pwd)){
						ToastUtil.showShort("密码错误！");
					}else{
						if(isOilOn){
							getOilElectricity(isOilOn);
						}else{
							getOilElectricity(isOilOn);
						}
					}
				}else{
					ToastUtil.showShort("请输入密码");
				}
			}
		});
		// Opens the keyboard together with the popup. Every close path toggles it again.
		InputMethodManager inputManager=(InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput ( InputMethodManager.SHOW_FORCED, 0 );
	}
	
	/**
	 * Sends ONOIL or OFFOIL with an empty commandMsg through CloudRequest, which takes a relative
	 * method path. Success and failure replies both toast the server's msg.
	 */
	private void getOilElectricity(boolean isOilOn) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("commandMsg", "");
		if (isOilOn)
			map.put("commandType", "ONOIL");
		else
			map.put("commandType", "OFFOIL");
		map.put("vehicleId", vehid);
		String method = "app/App/commandDown.json";
		CloudRequest.sendRecordRequest(this, method, map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// optInt gives 0 when flag is absent, which falls into the else branch.
					int flag = json.optInt("flag");
					if (flag == 1) {
						ToastUtil.showShort(json.optString("msg"));
					} else {
						ToastUtil.showShort(json.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String reason) {
				ToastUtil.showShort(reason);
			}
		});
	}

	/**
	 * Reads the vehicle's current reporting interval and prefills etTime when flag is "1". A null
	 * error listener is passed.
	 */
	private void requestKmTime() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("vehicleId", vehid);
		TrackingRequest.sendRecordRequest(this,TrackingApiConfig.TRACKING_HTTP_URL, "http/Monitor/QueryIntervalTime.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject object = new JSONObject(result);
					if(etTime!=null&&object.optString("flag").equals("1")){
						etTime.setText(object.optString("obj"));
						// Moves the cursor to the end of the filled text.
						etTime.setSelection(etTime.getText().length());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);
	}

	/**
	 * Reuses the common edit layout but shows the interval field and hides the password field,
	 * with a prompt asking for seconds.
	 */
	private void showKmPopupWindow() {
		dialogView = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);
		dialogWindow = new PopupWindow(dialogView, (int) (CommonUtil.getScreenWidth(this)*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
		etPwd = (EditText) dialogView.findViewById(R.id.dialog_common_edit_pwd);
		etTime = (EditText) dialogView.findViewById(R.id.dialog_common_edit_time);
		tvContent = (TextView) dialogView.findViewById(R.id.dialog_common_edit_content_tv);
		tvCancel = (TextView) dialogView.findViewById(R.id.dialog_common_edit_cancel_tv);
		tvConfirm = (TextView) dialogView.findViewById(R.id.dialog_common_edit_certain_tv);
		dialogWindow.setOutsideTouchable(true);
		dialogWindow.setFocusable(true);
		dialogWindow.setContentView(dialogView);
		dialogWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialogWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
		tvContent.setText("请输入回传间隔(单位：s)");
		etPwd.setVisibility(View.GONE);
		etTime.setVisibility(View.VISIBLE);
		etTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field is made focusable on tap before the CommonUtil keyboard helper is
				// called with it.
				etTime.setFocusable(true);
				etTime.setFocusableInTouchMode(true);
				etTime.requestFocus();
				CommonUtil.hiddenKeyboard(CloudControlActivity.this, true, etTime);
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogWindow.dismiss();
				InputMethodManager inputManager=(InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput ( InputMethodManager.SHOW_FORCED, 0 );
			}
		});
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only emptiness is checked. The text is sent as typed with "|" appended, for
				// example "30" becomes "30|".
				if(TextUtils.isEmpty(etTime.getText().toString())){
					ToastUtil.showShort("请输入回传时间");
					return;
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("commandMsg", etTime.getText().toString()+"|");
				map.put("commandType", "INTERVAL");
				map.put("vehicleId", vehid);
				// Unlike the oil commands, this goes through TrackingRequest with
				// TRACKING_HTTP_URL as the base.
				TrackingRequest.sendRecordRequest(CloudControlActivity.this,TrackingApiConfig.TRACKING_HTTP_URL, "app/App/CommandDown.json", map, new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String result) {
						try {
							JSONObject object = new JSONObject(result);
							// The popup closes only on flag "1". Any other flag leaves it open
							// with the server's msg, so the user can retry.
							if(object.optString("flag").equals("1")){
								ToastUtil.showShort("命令下发成功");
								dialogWindow.dismiss();
								InputMethodManager inputManager=(InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE);
								inputManager.toggleSoftInput ( InputMethodManager.SHOW_FORCED, 0 );
							}else{
								ToastUtil.showShort(object.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					@Override
					public void onErrorResponse(String reason) {
						ToastUtil.showShort(reason);						
					}
				});
			}
		});
		
		InputMethodManager inputManager=(InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput ( InputMethodManager.SHOW_FORCED, 0 );
	}
	
	/**
	 * Reads the alarm settings and fills the alarm popup. A btIsOn value of "0" means on, which
	 * matches the leading "0" in the ACARSET message.
	 */
	private void requestAcarTime() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("vehicleId", vehid);
		TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL, "http/Monitor/QueryAcarSetInfo.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject object = new JSONObject(result);
					if(object.optString("flag").equals("1")){
						// obj is expected to be a JSON object holding btIsOn, alarmCount and
						// alarmInterval.
						JSONObject acarSetting = (JSONObject) object.opt("obj");
						if(acarSetting.has("btIsOn")){
							// The switch image, tag and isAcarOpen are all updated together so
							// that later taps and the confirm step agree.
							int status = Integer.valueOf(acarSetting.optString("btIsOn"));
							if(status==0){
								ivOpenAcar.setImageResource(R.drawable.ic_open);
								ivOpenAcar.setTag("true");
								isAcarOpen = true;
							}
							else {
								ivOpenAcar.setImageResource(R.drawable.ic_close);
								ivOpenAcar.setTag("false");
								isAcarOpen = false;
							}
							// Count and interval are filled only when btIsOn is present, with the
							// cursor placed at the end.
							etAcarTimes.setText(acarSetting.optString("alarmCount")+"");
							etAcarTimes.setSelection(etAcarTimes.getText().length());
							etAcarNextTime.setText(acarSetting.optString("alarmInterval")+"");
							etAcarNextTime.setSelection(etAcarNextTime.getText().length());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);
	}
	
	/**
	 * Alarm settings popup built from its own layout, with an on/off switch image and two number
	 * fields.
	 */
	private void showAcarPopupWindow() {
		dialogView = LinearLayout.inflate(this, R.layout.dialog_acar_edit, null);
		dialogWindow = new PopupWindow(dialogView, (int) (CommonUtil.getScreenWidth(this)*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
		ivOpenAcar = (ImageView) dialogView.findViewById(R.id.dialog_acar_open_iv);
		etAcarTimes = (EditText) dialogView.findViewById(R.id.dialog_acar_times_et);
		etAcarNextTime = (EditText) dialogView.findViewById(R.id.dialog_acar_next_time_et);
		tvCancel = (TextView) dialogView.findViewById(R.id.dialog_acar_edit_cancel_tv);
		tvConfirm = (TextView) dialogView.findViewById(R.id.dialog_acar_edit_certain_tv);
		dialogWindow.setOutsideTouchable(true);
		dialogWindow.setFocusable(true);
		dialogWindow.setContentView(dialogView);
		dialogWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialogWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);

		// Tapping either field marks that the keyboard may be showing, so closing the popup
		// toggles it.
		etAcarTimes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShowKeyboard = true;
			}
		});
		etAcarNextTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShowKeyboard = true;
			}
		});
		//开关
		ivOpenAcar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Boolean.valueOf on a missing tag gives false. So if the query has not answered
				// yet, the first tap switches the image to open.
				if (!Boolean.valueOf((String) ivOpenAcar.getTag())) {
					ivOpenAcar.setImageResource(R.drawable.ic_open);
					ivOpenAcar.setTag("true");
					isAcarOpen = true;
				} else {
					ivOpenAcar.setImageResource(R.drawable.ic_close);
					ivOpenAcar.setTag("false");
					isAcarOpen = false;
				}
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogWindow.dismiss();
				InputMethodManager inputManager=(InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE);
				// The keyboard is toggled only when a field was tapped, and the flag is reset for
				// the next popup.
				if(isShowKeyboard){
					inputManager.toggleSoftInput ( InputMethodManager.SHOW_FORCED, 0 );
				}
				isShowKeyboard = false;
			}
		});
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The count and interval are required only while the switch is open.
				if (isAcarOpen){
					if(TextUtils.isEmpty(etAcarTimes.getText().toString())){
						ToastUtil.showShort("请输入报警次数");
						return;
					}
					if(TextUtils.isEmpty(etAcarNextTime.getText().toString())){
						ToastUtil.showShort("请输入间隔时间");
						return;
					}
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("vehicleId", vehid);
				map.put("commandType", "ACARSET");
				//msg: 开关(0开启),报警次数,间隔时间
				String msg;
				if (isAcarOpen){
					// Example: open with 3 alarms every 60 gives "0,3,60". Closed always sends "1,
					// , " with the fields ignored.
					msg  = ("0,"+etAcarTimes.getText().toString().trim() + "," + etAcarNextTime.getText().toString().trim());
				} else {
					msg  = ("1," + " , ");
				}
				map.put("commandMsg", msg);
				TrackingRequest.sendRecordRequest(CloudControlActivity.this,TrackingApiConfig.TRACKING_HTTP_URL,"app/App/CommandDown.json", map, new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String result) {
						try {
							JSONObject object = new JSONObject(result);
							// Success closes the popup and resets the keyboard flag. Failure and
							// network errors both show the same generic failure toast and leave
							// the popup open.
							if(object.optString("flag").equals("1")){
								ToastUtil.showShort("下发指令成功");

								dialogWindow.dismiss();
								InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								if(isShowKeyboard){
									inputManager.toggleSoftInput ( InputMethodManager.SHOW_FORCED, 0 );
								}
								isShowKeyboard = false;
							}else{
								ToastUtil.showShort("下发指令失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					@Override
					public void onErrorResponse(String reason) {
						ToastUtil.showShort("下发指令失败");
					}
				});
			}
		});
	}
}
