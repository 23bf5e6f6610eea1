/*
 * Builds a control menu for one terminal, whose type, SIM, plate and channel arrive as intent
 * extras in onCreate and are kept in fields for the click handler. Each menu row either opens
 * another screen, passing those values on, or is refused with a toast depending on the terminal
 * type. The two break rows open a password popup; a matching password is reported through the
 * static OnSettingChangedListener as code 1 or 2, so a listener must be registered before that
 * popup is confirmed.
 */
package com.galravio.personal.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.monitor.MonitorSettingActivity;
import com.galravio.main.BaseActivity;
import com.galravio.personal.setting.PushSettingActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_control)
public class ControlActivity extends BaseActivity {
	
	@ViewInject(R.id.activity_control_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_control_linear_push)
	LinearLayout push;
	@ViewInject(R.id.activity_control_play_video_ll)
	LinearLayout mLlVideo;
	@ViewInject(R.id.activity_control_bottom_border_line_v)
	View mVBorder;
	// 存储终端类型
	private  String carType;
	//SIM卡号
	private  String sim;
	//车牌号码
	private String carPlate;
	//通道
	private String cameraNum;
	/**
	 * Static, so one registration is shared by every instance of this screen and outlives any
	 * single one.
	 */
	private static OnSettingChangedListener listener;
	private PopupWindow verifyPwdWindow;
	private EditText etPwd;
	private TextView tvCancel;
	private TextView tvConfirm;
	private View popupView;
	@ViewInject(R.id.activity_control_play_video_line)
	View mVideoLine;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		super.init(true,title,null,null);

		// The immersive status bar setup is applied only on API 19 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		// Stores the screen size in shared static fields on Resource for other code to read.
		Resource.ScreenWidth = CommonUtil.getScreenWidth(this);
		Resource.ScreenHeight = CommonUtil.getScreenHeight(this);
		carType = this.getIntent().getExtras().getString("type");
		sim = this.getIntent().getExtras().getString("SIM");
		carPlate = getIntent().getExtras().getString("CarPlate");
		cameraNum = getIntent().getExtras().getString("CameraNum");

		// Company logins lose the video row and other logins lose the push row, so exactly one of
		// the two is hidden here.
		if((Boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class)){//企业登录
			mLlVideo.setVisibility(View.GONE);
		}else{
			push.setVisibility(View.GONE);
		}
		// Because one row is always hidden above, the border disappears only if the other row was
		// already gone from the layout.
		if(push.getVisibility() == View.GONE && mLlVideo.getVisibility() == View.GONE){
			mVBorder.setVisibility(View.GONE);
		}

	}

	@Event({ R.id.activity_control_linear_break_off, R.id.activity_control_linear_break_recovery,
			R.id.activity_control_linear_a5reture, R.id.activity_control_linear_push, R.id.activity_control_play_video_ll})
	private void onTouch(View v) {
		switch (v.getId()) {
		case R.id.activity_control_linear_break_off:
			// The check is a substring match, so types such as "A5E" are refused here too.
			if(carType.contains("A5")){
				ToastUtil.showShort("该终端类型不支持此功能");
			}else{
				showPopupWindow(false);
			}
			break;
		case R.id.activity_control_linear_break_recovery:
			if(carType.contains("A5")){
				ToastUtil.showShort("该终端类型不支持此功能");
			}else{
				showPopupWindow(true);
			}
			break;
		case R.id.activity_control_linear_a5reture:
			// Unlike the break rows, this row is allowed only for A5 types and refused for any
			// type containing "A5E".
			if(carType.contains("A5") && !(carType.contains("A5E"))) {
				Intent intentA5 = new Intent(ControlActivity.this, MonitorSettingActivity.class);
				startActivity(intentA5);
				showForwardAnim();
			}else{
				ToastUtil.showShort("该终端类型不支持此功能");
			}
			break;
			case R.id.activity_control_play_video_ll:
				Intent intentVideo = new Intent(ControlActivity.this, VideosActivity.class);
				intentVideo.putExtra("SIM",sim);
				intentVideo.putExtra("CarPlate",carPlate);
				intentVideo.putExtra("SIM",sim);
				intentVideo.putExtra("DevType",carType);
				intentVideo.putExtra("CameraNum",cameraNum);
				startActivity(intentVideo);
				showForwardAnim();
				break;
			case R.id.activity_control_linear_push:
				Intent intent = new Intent(ControlActivity.this, PushSettingActivity.class);
				startActivity(intent);
				showForwardAnim();
				break;
		default:
			break;
		}
	}
	
	public void setOnSettingChangedListener(OnSettingChangedListener listener) {
		ControlActivity.listener = listener;
	}

	/**
	 * Each call inflates a new view and popup and overwrites the view fields, so the listeners
	 * below act on the newest popup. The width is 80% of the screen, e.g. 864 px on a 1080 px
	 * screen, and the popup sits centred, raised 100 px.
	 */
	private void showPopupWindow(final boolean isRecovery) {
		popupView = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);
		verifyPwdWindow = new PopupWindow(popupView,(int)(CommonUtil.getScreenWidth(this) * 0.8),LayoutParams.WRAP_CONTENT);
		etPwd = (EditText) popupView.findViewById(R.id.dialog_common_edit_pwd);
		tvCancel = (TextView) popupView.findViewById(R.id.dialog_common_edit_cancel_tv);
		tvConfirm = (TextView) popupView.findViewById(R.id.dialog_common_edit_certain_tv);
		verifyPwdWindow.setOutsideTouchable(true);
		// The popup must be focusable for the EditText to receive typed input.
		verifyPwdWindow.setFocusable(true);
		verifyPwdWindow.setContentView(popupView);
		verifyPwdWindow.showAtLocation(linear,Gravity.CENTER , 0, -100);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyPwdWindow.dismiss();
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard state, so this hides the keyboard that was
				// shown when the popup opened.
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			}
		});
		tvConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input that is blank after trimming keeps the popup open and only shows a prompt.
				if(!TextUtils.isEmpty(etPwd.getText().toString().trim())){
					if(verifyPwdWindow.isShowing()){
						// The popup closes before the password is checked, so a wrong password
						// also closes it and the user must tap the row again.
						verifyPwdWindow.dismiss();
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					}
					if(isRecovery) {
						// The stored password to compare against is chosen by the last login type:
						// pPassword for personal logins, cPassword otherwise. A match sends 2 for
						// recovery; the else branch sends 1 for break off.
						if((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
							if (etPwd.getText().toString().trim().equals(CommonUtil.getPreference("pPassword", String.class)))
								listener.onSet(2);
							else
								ToastUtil.showShort("密码错误！");
						}else{
							if(etPwd.getText().toString().trim().equals(CommonUtil.getPreference("cPassword", String.class)))
								listener.onSet(2);
							else
								ToastUtil.showShort("密码错误！");
						}
					} else {
						if((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
							if (etPwd.getText().toString().trim().equals(CommonUtil.getPreference("pPassword", String.class)))
								listener.onSet(1);
							else
								ToastUtil.showShort("密码错误！");
						}else {
							if(etPwd.getText().toString().trim().equals(CommonUtil.getPreference("cPassword", String.class)))
								listener.onSet(1);
							else
								ToastUtil.showShort("密码错误！");
						}
					}
				}else{
					ToastUtil.showShort("请输入密码");
				}
			}
		});
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Opens the keyboard as the popup appears; the cancel and confirm handlers toggle it back.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}

	/**
	 * Receives 1 after a verified break-off request and 2 after a verified recovery request.
	 */
	public interface OnSettingChangedListener {
		void onSet(int which);
	}
}
