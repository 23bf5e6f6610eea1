/*
 * Hosts the main screen with four tabs switched by a RadioGroup and runs the saved auto-login.
 * onCreate injects views, sets up the tabs and shows the home fragment. It clears the EV values in
 * Resource, loads saved credentials when auto-login is on, then registers for push using
 * Resource.VehID. The server reply to login fills VehID, Token and Cph in Resource and registers
 * push again. After three failed tries it returns to LoginActivity. The static instance and
 * isNotice follow this activity's lifecycle for code that has no reference to it.
 */
package com.galravio.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.personal.main.fragment.HomePageFragment;
import com.galravio.personal.main.fragment.MessageFragment;
import com.galravio.personal.main.fragment.MonitorFragment;
import com.galravio.personal.main.fragment.SettingFragment;
import com.galravio.personal.setting.PushRegister;
import com.galravio.util.CommonUtil;
import com.galravio.util.JpushUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

	/**
	 * Set in initView and cleared in onDestroy; the static progress-bar methods use it as their
	 * Context.
	 */
	public static FragmentActivity instance;
	/**
	 * True while the activity is resumed and false while it is paused; starts true before the
	 * first onResume.
	 */
	public static boolean isNotice = true;

	private FragmentManager fragmentManager;

	@ViewInject(R.id.linear)
	LinearLayout linear;
	@ViewInject(R.id.main_tab_rg)
	RadioGroup mRgTab;

	Fragment homepageFragment = new HomePageFragment();
	Fragment monitorFragment = new MonitorFragment();
	Fragment messageFragment = new MessageFragment();
	Fragment settingFragment = new SettingFragment();

	List<Fragment> fragmentList = new ArrayList<Fragment>();

	/**
	 * The last accepted tab id and the time it was accepted, used by the 800 ms tap guard.
	 */
	int lastCheckId = 0;
	private long lastClickTime = 0;
	/**
	 * Counts failed auto-login attempts from both the success and error listeners together.
	 */
	private int times = 0; // 登录次数
	private long exitTime = 0;

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come first, because linear and mRgTab are used right after it.
		x.view().inject(this);

		// 修改状态栏颜色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}

		/*** 初始化titlebar ***/
		super.init(false, getString(R.string.app_name), null, null);

		// initView must run before setDefaultFragment, because it sets fragmentManager.
		initView();

		// 初始化首页界面
		setDefaultFragment();

		// 初始化车辆信息
		Resource.EVehID = "";
		Resource.EVToken = "";
		Resource.EVUid = "";

		// requestLogin runs before getRegisterJpush, so with auto-login on, VehID already holds
		// the saved value when push is registered.
		requestInvite("CD22");

		// 判断是否自动登录
		requestLogin();
		
		// 注册极光
		getRegisterJpush();
	}

	/**
	 * Restores the common URL, vehicle id, token and plate from preferences before login; without
	 * auto-login nothing is loaded or sent.
	 */
	private void requestLogin() {
		if ((Boolean) CommonUtil.getPreference("pAutoLogin", Boolean.class)) {
			TrackingApiConfig.TRACKING_COMMON_URL = (String) CommonUtil.getPreference("CommonUrl", String.class);

			Resource.VehID = (Integer) CommonUtil.getPreference("VehID", Integer.class);
			Resource.Token = (String) CommonUtil.getPreference("Token", String.class);
			Resource.Cph = (String) CommonUtil.getPreference("Cph", String.class);
			showProgressBar();
			login();
		}
	}

	private void initView() {
		instance = this;

		fragmentList.add(homepageFragment);
		fragmentList.add(monitorFragment);
		fragmentList.add(messageFragment);
		fragmentList.add(settingFragment);

		fragmentManager = getSupportFragmentManager();

		// A change within 800 ms of the last accepted one checks the previous tab again. A switch
		// accepted at t=1000 with another tap at t=1500 (500 ms) reverts it; a tap at t=1900 is
		// accepted.
		mRgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// 防止多次快速点击
				if (System.currentTimeMillis() - lastClickTime > 800L) {
					lastCheckId = checkId;
					lastClickTime = System.currentTimeMillis();
					setFragmentById(checkId);
				} else {
					mRgTab.check(lastCheckId);
				}
			}
		});
	}

	/**
	 * 注册极光推送 默认是推送开启状态
	 */
	public void getRegisterJpush() {
		// Once firstPushSetting is set, registration follows the stored isPushState; before that,
		// it always registers. The alias comes from JpushUtil with "1", and the tag is the vehicle
		// id as text.
		if ((Boolean) CommonUtil.getPreference("firstPushSetting", Boolean.class)) {
			if ((Boolean) CommonUtil.getPreference("isPushState", Boolean.class)) {
				PushRegister.getRegister(this, JpushUtil.getAlias(this, "1"), "vehicleId", Resource.VehID + "");
			}
		} else {
			PushRegister.getRegister(this, JpushUtil.getAlias(this, "1"), "vehicleId", Resource.VehID + "");
		}
	}

	/**
	 * Needs instance to be non-null, so it only works between initView and onDestroy.
	 */
	public static void showMainProgressBar() {
		// 设置动画效果
		Animation animationRotate = AnimationUtils.loadAnimation(instance, R.anim.sw_rotate);
		animationRotate.setInterpolator(new LinearInterpolator()); // 不停顿
		mIvProgress.setVisibility(View.VISIBLE);
		mIvProgress.setAnimation(animationRotate);
		mIvProgress.animate();
	}

	public static void disMissMainProgressBar() {
		mIvProgress.clearAnimation();
		mIvProgress.setVisibility(View.GONE);
	}

	/**
	 * Puts the home fragment in the content container; commitAllowingStateLoss lets the commit go
	 * through even after state has been saved.
	 */
	private void setDefaultFragment() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content, homepageFragment);
		transaction.commitAllowingStateLoss();
	}

	public void setFragmentById(int checkId) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Hides every visible tab fragment first, so only the one chosen below ends up visible; an
		// unknown id leaves all of them hidden.
		for (int i = 0; i < fragmentList.size(); i++) {
			if (!fragmentList.get(i).isHidden()) {
				transaction.hide(fragmentList.get(i));
			}
		}
		// Each tab fragment is added on first use and only shown after that, which keeps its state
		// across switches; the title bar text changes with the tab.
		switch (checkId) {
		case R.id.tab_homepage_bt:
			if (!homepageFragment.isAdded()) {
				transaction.add(R.id.content, homepageFragment).show(homepageFragment);
			} else {
				transaction.show(homepageFragment);
			}

			/*** 初始化titlebar ***/
			super.init(false, getString(R.string.app_name), null, null);

			break;
		case R.id.tab_monitor_bt:
			transaction.show(fragmentList.get(1));
			if (!monitorFragment.isAdded()) {
				transaction.add(R.id.content, monitorFragment).show(monitorFragment);
			} else {
				transaction.show(monitorFragment);
			}

			/*** 初始化titlebar ***/
			super.init(false, "监控中心", null, null);

			break;
		case R.id.tab_message_bt:
			if (!messageFragment.isAdded()) {
				transaction.add(R.id.content, messageFragment).show(messageFragment);
			} else {
				transaction.show(messageFragment);
			}

			/*** 初始化titlebar ***/
			super.init(false, "消息", null, null);

			break;
		case R.id.tab_setting_bt:
			if (!settingFragment.isAdded()) {
				transaction.add(R.id.content, settingFragment).show(settingFragment);
			} else {
				transaction.show(settingFragment);
			}

			/*** 初始化titlebar ***/
			super.init(false, "账户", null, null);

			break;
		default:
			break;
		}
		transaction.commit();
	}

	/**
	 * 登录
	 */
	private void login() {
		// Sends the saved account as cph and the saved password as psw to "validate".
		Map<String, String> map = new HashMap<String, String>();
		String pAccount = (String) CommonUtil.getPreference("pAccount", String.class);
		String pPassword = (String) CommonUtil.getPreference("pPassword", String.class);
		map.put("cph", pAccount);
		map.put("psw", pPassword);

		TrackingRequest.sendRequest(this, "validate", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String result) {
				disMissProgressBar();
				JSONObject object;
				try {
					// A reply that is not JSON is dropped after the progress bar has been hidden,
					// with no retry.
					object = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				if (result.contains("ErrorCode")) {

					int errorCode;
					try {
						errorCode = object.getInt("ErrorCode");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}

					// Only ErrorCode 0 counts as a failed try; other codes do nothing. Tries one
					// and two retry, and the third failure (times 3 > 2) opens LoginActivity and
					// finishes this one.
					if (errorCode == 0) {
						times++;
						if (times > 2) {
							ToastUtil.showShort("自动登录失败，请重新登录");
							startActivity(new Intent(MainActivity.this, LoginActivity.class));
							finish();
							showBackwardAnim();
						} else {
							login();
						}
					}
				} else {

					try {
						// A reply without ErrorCode is a success, and its values replace the ones
						// loaded from preferences.
						Resource.VehID = object.getInt("VehID");
						Resource.Token = object.getString("Token");
						Resource.Cph = object.getString("Cph");

						CommonUtil.setPreferences("isCompanyLogin", false);

						// 注册极光
						getRegisterJpush();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String reason) {
				// Network errors share the counter with ErrorCode 0 replies, so mixed failures
				// also stop after three.
				times++;
				if (times > 2) {
					ToastUtil.showShort(reason);
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
					finish();
					showBackwardAnim();
				} else {
					login();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first back press always shows the toast. A second press
			// within 2000 ms finishes the activity and ends the process; at t=10000 then t=11500
			// it exits, and at t=12500 it shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ToastUtil.showShort("再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isNotice = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isNotice = false;
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy, so any later call to the static progress-bar methods has
		// no Context.
		instance = null;
		super.onDestroy();
	}
}
