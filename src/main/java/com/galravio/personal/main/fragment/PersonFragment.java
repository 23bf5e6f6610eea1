/*
 * Drives the personal-account login screen. init restores saved credentials and preferences.
 * loginPerson checks the fields, then sends a "validate" request; on success it stores the session
 * (vehicle id, token, plate) in preferences and in Resource and opens MainActivity. Saved accounts
 * live in QueryData under "PersonalUser". Tapping the account row lists them in a popup whose
 * LoginResult callback refills the fields and clicks the login button, so it reuses the same path.
 * requestInvite fetches server addresses for an invite code, saves them, then calls login.
 * isCompanyCanLogin is cleared while a validate request runs and restored in both of its
 * callbacks.
 */
package com.galravio.personal.main.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingApplication;
import com.galravio.application.TrackingConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.LoginAdapter;
import com.galravio.company.data.QueryData;
import com.galravio.company.interfas.LoginResult;
import com.galravio.main.BaseFragment;
import com.galravio.main.LoginActivity;
import com.galravio.main.MainActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.login_person_cd)
public class PersonFragment extends BaseFragment {
	@ViewInject(R.id.login_personal_acount_et)
	EditText mEtAccount;
	@ViewInject(R.id.login_personal_password_et)
	EditText mEtPassword;
	@ViewInject(R.id.login_parsonal_auto_login_cb)
	CheckBox mCbAutoLogin;
	@ViewInject(R.id.login_personal_rember_pass_cb)
	CheckBox mCbRemberPass;
	@ViewInject(R.id.login_personal_rl)
	RelativeLayout mRlLogin;
	@ViewInject(R.id.login_personal_loading_iv)
	ImageView mIvLoading;
	@ViewInject(R.id.activity_login_change_company_tv)
	TextView mTvChange;

	@ViewInject(R.id.activity_login_personal_acount_ll)
	LinearLayout username;

	@ViewInject(R.id.activity_person_login_invite_ll)
	LinearLayout mLlInvite;
	@ViewInject(R.id.login_person_invite_et)
	EditText mEtInvite;
	@ViewInject(R.id.activity_login_imageview_person_icon)
	ImageView mIvLogo;

	/**
	 * Public and static, so other classes can read it; set false only while this fragment's
	 * validate request is outstanding, and back to true in both callbacks.
	 */
	public static boolean isCompanyCanLogin = true;

	/**
	 * Replaced by a fresh QueryData read on every tap of the account row rather than accumulated.
	 */
	private List<String> users = new ArrayList<String>();
	/**
	 * Built only once, on the first successful login, from the field values at that moment; later
	 * successful logins reuse the same JSON.
	 */
	private JSONObject objectUser = null;
	/**
	 * The post-increment in the error handler allows a retry while this is 0, 1 or 2, so at most
	 * three retries follow the first failure.
	 */
	private int inviteRetries = 0; // 邀请码请求已重试的次数

	@Event(value = R.id.activity_login_personal_rl_ll_btn_ll)
	private void onTouch(View v) {

		if (users != null) {
			users.clear();
		}

		// Re-reads the saved accounts so the popup reflects records written or deleted by earlier
		// logins.
		users = new QueryData(getActivity()).select("PersonalUser");

		// With no saved accounts, no popup is shown.
		if (users != null && users.size() > 0) {
			showPopupWindow(users);
		}
	}

	@Event(value = R.id.login_personal_rember_pass_cb)
	private void remberPass(View view) {
		CommonUtil.setPreferences("pRemberPass", mCbRemberPass.isChecked());
	}

	@Event(value = R.id.login_parsonal_auto_login_cb)
	private void autoLogin(View view) {
		CommonUtil.setPreferences("pAutoLogin", mCbAutoLogin.isChecked());

		// Turning auto-login on also ticks and saves remember-password, and writes false to the
		// company auto-login preference so the two auto-login flags are not both on; turning it
		// off changes neither.
		if (mCbAutoLogin.isChecked()) {
			mCbRemberPass.setChecked(true);
			CommonUtil.setPreferences("pRemberPass", mCbRemberPass.isChecked());
			/** 关闭企业版自动登录 */
			CommonUtil.setPreferences("cAutoLogin", false);
		}
	}

	@Event(value = R.id.login_personal_login_btn)
	private void loginPerson(View view) {
		// Ignores the tap while CompanyFragment.isPersonCanLogin is false.
		if (CompanyFragment.isPersonCanLogin) {
			if (TextUtils.isEmpty(mEtAccount.getText().toString())) {
				ToastUtil.showShort("请输入账户名");
			} else if (TextUtils
					.isEmpty(mEtPassword.getText().toString())) {
				ToastUtil.showShort("请输入密码");
			} else {
					// Blocks the company flag and the login layout until a response arrives; both
					// callbacks in login undo this.
					isCompanyCanLogin = false;
					mRlLogin.setEnabled(false);
					showLoginProgressBar();
					login();
				// Recorded at submission, before any response, so a failed attempt still marks
				// personal as the last login type.
				CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
			}
		}
	}

	@Event(value = R.id.activity_login_change_company_tv)
	private void switchLoginPage(View view) {
		// Any page index other than 0 goes to 0, so this toggles between the first two pages.
		int i = LoginActivity.mVpLogin.getCurrentItem();
		if (i == 0) {
			LoginActivity.mVpLogin.setCurrentItem(1);
		} else {
			LoginActivity.mVpLogin.setCurrentItem(0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	private int[] displayPx = new int[2];

	private void init() {

		// The first entry later sizes and offsets the account popup in showPopupWindow.
		displayPx = CommonUtil.getDisplayPx(getActivity());


		mLlInvite.setVisibility(View.GONE);
		// The bundled logo is shown first and is replaced below only if a cached advert image
		// decodes.
		mIvLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_tsxcl));
		/* 广告 */
		String url = (String) CommonUtil.getPreference("AdUrl", String.class);
		// Keeps the text after the last "/" as the file name, e.g. ".../img/login.png" gives
		// "login.png"; with no "/", lastIndexOf returns -1 and the whole string is used.
		String imageName = url.substring(url.lastIndexOf("/") + 1, url.length());
		mIvLogo.setLayoutParams(calImageLayoutParams(getActivity(), mIvLogo, imageName));

		// Reads the copy already on disk before the download call below; if the file is absent or
		// does not decode, decodeFile returns null and the bundled logo stays.
		Bitmap bitmap = BitmapFactory.decodeFile(TrackingConfig.DOCUMENT_FILE_PATH + imageName);
		if(bitmap != null){
			mIvLogo.setImageBitmap(bitmap);
		}
		// 下载广告图片
		CommonUtil.DownLoadFile(url, imageName);

		/* 过渡页 */
		String startImageUrl = (String) CommonUtil.getPreference("StartUrl", String.class);
		// Same file-name rule as the advert URL; this image is only downloaded here, not
		// displayed.
		String startImageName = startImageUrl.substring(startImageUrl.lastIndexOf("/") + 1, startImageUrl.length());
		CommonUtil.DownLoadFile(startImageUrl, startImageName);
		/** 切换 */
		if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
			mTvChange.setText("切换企业版 >");
			mTvChange.setGravity(Gravity.RIGHT);
		} else {
			mTvChange.setText("< 切换企业版");
		}

        /* 记住密码 */
        if ((Boolean) CommonUtil.getPreference("pRemberPass", Boolean.class)) {
            mEtAccount.setText((String) CommonUtil.getPreference("pAccount", String.class));
            mEtPassword.setText((String) CommonUtil.getPreference("pPassword", String.class));
			mEtInvite.setText((String) CommonUtil.getPreference("pInvite", String.class));
            mCbRemberPass.setChecked(true);
        } else {
            mEtAccount.setText("");
            mEtPassword.setText("");
            mEtInvite.setText("CD22");
            mCbRemberPass.setChecked(false);
        }

        /* 自动登录 */
        if ((Boolean) CommonUtil.getPreference("pAutoLogin", Boolean.class)) {
			mCbAutoLogin.setChecked(true);
        } else {
			mCbAutoLogin.setChecked(false);
        }

		// For two specific app_name values, an empty invite field gets a preset code; a remembered
		// invite is kept.
		if(getString(R.string.app_name).equals("博云V3") && TextUtils.isEmpty(mEtInvite.getText())){
			mEtInvite.setText("by01");
		}

		if(getString(R.string.app_name).equals("星唯车管家") && TextUtils.isEmpty(mEtInvite.getText())){
			mEtInvite.setText("cy10");
		}
	}

	private void login() {

		// 传递参数
		Map<String, String> map = new HashMap<String, String>();
		// Both values are trimmed here and again when saved, so the stored credentials match what
		// was sent.
		map.put("cph", mEtAccount.getText().toString().trim());
		map.put("psw", mEtPassword.getText().toString().trim());

		TrackingRequest.sendRequest(getActivity(), "validate", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String result) {

				// Runs before parsing, so the flag, layout and spinner are restored even when the
				// JSON is malformed and the catch is hit.
				isCompanyCanLogin = true;
				mRlLogin.setEnabled(true);
				dismissLoginProgressBar();

				try {
					JSONObject object = new JSONObject(result);

					// Any response text containing "ErrorCode" is treated as a failure; Detail is
					// shown only when that code is 0, otherwise nothing is shown.
					if (result.contains("ErrorCode")) {
						if (object.getInt("ErrorCode") == 0) {
							ToastUtil.showShort(object.getString("Detail"));
						}
					} else {
						if (objectUser == null) {
							objectUser = new JSONObject();
							objectUser.putOpt("account", mEtAccount.getText().toString().trim());
							objectUser.putOpt("pwd", mEtPassword.getText().toString().trim());
							objectUser.putOpt("invite", mEtInvite.getText().toString().trim());
						}

						String contentUser = objectUser.toString();

						// The saved-account record is written under the account name when
						// remember-password is on and removed otherwise; this controls what the
						// account popup lists.
						if (mCbRemberPass.isChecked()) {
							new QueryData(getActivity()).update("PersonalUser", mEtAccount.getText().toString().trim(), contentUser);
						} else {
							new QueryData(getActivity()).delete("PersonalUser", mEtAccount.getText().toString().trim());
						}

						// The last credentials go to preferences whatever the checkbox says; init
						// reads them back only when remember-password is on.
						CommonUtil.setPreferences("pAccount", mEtAccount.getText().toString().trim());
						CommonUtil.setPreferences("pPassword", mEtPassword.getText().toString().trim());
						CommonUtil.setPreferences("pInvite", mEtInvite.getText().toString().trim());

						CommonUtil.setPreferences("VehID", object.getInt("VehID"));
						CommonUtil.setPreferences("Token", object.getString("Token"));
						CommonUtil.setPreferences("Cph", object.getString("Cph"));

						// The same session values are kept in Resource for in-memory use;
						// SettingFragment reads Resource.Cph and Resource.VehID.
						Resource.VehID = object.getInt("VehID");
						Resource.Token = object.getString("Token");
						Resource.Cph = object.getString("Cph");

						CommonUtil.setPreferences("isCompanyLogin", false);

						Intent intent = new Intent(getActivity(), MainActivity.class);
						startActivity(intent);
						showForwardAnim();
						// Finishing the host activity takes the login screen off the back stack.
						getActivity().finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String reason) {
				// The failure path restores the flag and the layout, then shows the reason text.
				isCompanyCanLogin = true;
				mRlLogin.setEnabled(true);
				dismissLoginProgressBar();
				ToastUtil.showShort(reason);
			}
		});
	}

	/** 显示进度框 */
	private void showLoginProgressBar() {
		Animation animationRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.sw_rotate);
		// Linear interpolation keeps the rotation speed constant instead of easing in and out.
		animationRotate.setInterpolator(new LinearInterpolator());
		mIvLoading.setVisibility(View.VISIBLE);
		mIvLoading.setAnimation(animationRotate);
		mIvLoading.animate();
	}

	/** 隐藏进度框 */
	private void dismissLoginProgressBar() {
		// Clearing the animation before hiding stops the rotation.
		mIvLoading.clearAnimation();
		mIvLoading.setVisibility(View.GONE);
	}

	/**
	 * Resolves an invite code to server settings, then logs in with whatever the account and
	 * password fields hold.
	 */
	public void requestInvite(final String invite) {
		// 传递参数
		Map<String, String> map = new HashMap<String, String>();
		map.put("Invite", invite);

		TrackingRequest.sendInviteRequest(TrackingApplication.getApplication(), map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String result) {
				inviteRetries = 0;
				dismissLoginProgressBar();

				// 保存邀请码配置信息
				try {
					JSONObject object = new JSONObject(result);
					// Server addresses are saved to preferences and also to TrackingApiConfig's
					// static fields for the running process.
					CommonUtil.setPreferences("CommonUrl", object.getString("web"));
					CommonUtil.setPreferences("CenterAdress", object.getString("center"));

					// The advert and start-image URLs are built by prefixing TRACKING_APP_URL;
					// init reads them back to derive file names.
					CommonUtil.setPreferences("AdUrl", TrackingApiConfig.TRACKING_APP_URL + object.getString("login"));
					CommonUtil.setPreferences("StartUrl", TrackingApiConfig.TRACKING_APP_URL + object.getString("load"));

					TrackingApiConfig.TRACKING_COMMON_URL = object.getString("web");
					TrackingApiConfig.TRACKING_COMMON_CENTER = object.getString("center");
					TrackingApiConfig.TRACKING_COMMON_VIDEO = object.getString("VideoPort");

					mRlLogin.setEnabled(false);
					showLoginProgressBar();
					login();

					CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String reason) {
				// Retries only while a network connection is reported. Failures seen with the
				// counter at 0, 1 and 2 retry, leaving it at 1, 2 and 3. The next failure sees 3 <
				// 3 false, resets the counter to 0 and reports the reason.
				if (CommonUtil.isNetworkConnected(TrackingApplication.getApplication()) && inviteRetries++ < 3) {// 服务器出错时最多重试3次
					requestInvite(invite);
				} else {
					inviteRetries = 0;
					ToastUtil.showShort(reason);
					dismissLoginProgressBar();

					mRlLogin.setEnabled(true);
				}
			}
		});
	}

	private PopupWindow popupWindow;
	private LoginAdapter loginAdapter;

	private void showPopupWindow(List<String> users) {

		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.login_popu, null);
		ListView mListview = (ListView) contentView.findViewById(R.id.list);
		// The adapter receives result, so choosing an entry calls back into the LoginResult below.
		loginAdapter = new LoginAdapter(getActivity(), users,result);
		mListview.setAdapter(loginAdapter);

		// Half of displayPx[0] wide and focusable; e.g. 1080 gives 540 px, and the drop-down under
		// the account row is shifted right by 1080 / 5 = 216 px.
		popupWindow = new PopupWindow(contentView, displayPx[0] / 2,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.prompt_bg));

		popupWindow.showAsDropDown(username, displayPx[0] / 5, 0);
	}

	/**
	 * Receives a saved account's JSON with the keys account, pwd and invite, as written in login.
	 * It dismisses the popup, fills the fields and clicks the login button, so loginPerson checks
	 * and submits as usual. Missing keys become empty strings through optString, and an empty
	 * account or password then stops at a toast.
	 */
	LoginResult result = new LoginResult() {
		@Override
		public void result(String content) {
			popupWindow.dismiss();
			try {
				JSONObject json = new JSONObject(content);
				mEtAccount.setText(json.optString("account"));
				mEtPassword.setText(json.optString("pwd"));
				mEtInvite.setText(json.optString("invite"));
				getView().findViewById(R.id.login_personal_login_btn).performClick();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
