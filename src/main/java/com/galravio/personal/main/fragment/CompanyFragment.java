/*
 * Provides the company-account login page inside the login pager. On view creation it restores
 * saved credentials and flags; the login button validates the input and sends a "validate"
 * request. On success it stores the credentials and the session uid and token, then moves to the
 * company monitor screen. A drop-down lists accounts saved in the local "User" table, and choosing
 * one fills the fields and clicks login. requestInvite fetches server addresses for an invite
 * code, rewrites the API config and then runs the same login.
 */
package com.galravio.personal.main.fragment;

import android.annotation.SuppressLint;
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
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseFragment;
import com.galravio.main.LoginActivity;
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

/**
 * 
 * a company login
 * 
 */
@ContentView(R.layout.login_company_cd)
public class CompanyFragment extends BaseFragment {

	@ViewInject(R.id.activity_login_imageview_icon)
	ImageView mIvLogo;
	@ViewInject(R.id.login_company_acount_et)
	EditText mEtAccount;
	@ViewInject(R.id.login_company_password_et)
	EditText mEtPassword;
	@ViewInject(R.id.login_company_invite_et)
	EditText mEtInvite;
	@ViewInject(R.id.login_company_auto_login_cb)
	CheckBox mCbAutoLogin;
	@ViewInject(R.id.login_company_rember_pass_cb)
	CheckBox mCbRemberPass;
	@ViewInject(R.id.login_company_rl)
	RelativeLayout mRlLogin;
	@ViewInject(R.id.login_company_loading_iv)
	ImageView mIvLoading;
	/**
	 * Holds the JSON of account, pwd and invite written to the "User" table. It is built on the
	 * first successful login and reused after that.
	 */
	private JSONObject objectUser = null;
	/**
	 * Reset to 0 after a successful reply and after the retries give up.
	 */
	private int inviteRetries = 0; // 邀请码请求已重试的次数

	@ViewInject(R.id.activity_login_change_personal_tv)
    TextView mTvChange;
	
	@ViewInject(R.id.activity_login_invite_ll)
	LinearLayout mLlInvite;
	/**
	 * Cleared while a company login request is pending and set back when either the reply or the
	 * error arrives.
	 */
	public static boolean isPersonCanLogin = true;
	
	//PopupWindow
	@ViewInject(R.id.activity_login_username_linear)
	LinearLayout username;
	@ViewInject(R.id.activity_login_drop_down)
	ImageView dropDown;
	private PopupWindow popupWindow; 
	private LoginAdapter loginAdapter;
	/**
	 * Replaced on each drop-down click with the saved account keys from QueryData.
	 */
	private List<String> users = new ArrayList<String>();
	/**
	 * Filled in init from CommonUtil.getDisplayPx; the first entry sizes and offsets the popup.
	 */
	private int[] displayPx = new int[2];
	
	/**
	 * 下拉更多账号
	 * 
	 * @param v
	 *            点击按钮控件对象
	 */
	@Event(R.id.activity_login_drop_down)
	private void onTouch(View v){
		if(users != null) {
			users.clear();
		}
		users = new QueryData(getActivity()).select("User");
		// The popup opens only when at least one saved account exists.
		if(users != null && users.size() > 0) {
			showPopupWindow(users);
		}
	}
	
	/**
	 * 切换登录方式
	 * 
	 * @param view
	 *            点击按钮控件对象
	 */
	@Event(R.id.activity_login_change_personal_tv)
	private void switchLoginPage(View view) {
		// Toggles the shared pager between pages 0 and 1.
		int i = LoginActivity.mVpLogin.getCurrentItem();
		if (i == 0) {
			LoginActivity.mVpLogin.setCurrentItem(1);
		} else {
			LoginActivity.mVpLogin.setCurrentItem(0);
		}
	}

	/**
	 * 记住密码设置
	 * 
	 * @param view
	 *            点击按钮控件对象
	 */
	@Event(R.id.login_company_rember_pass_cb)
	private void remberPass(View view) {
		CommonUtil.setPreferences("cRemberPass", mCbRemberPass.isChecked());
	}

	/**
	 * 自动登录设置
	 * 
	 * @param view
	 *            点击按钮控件对象
	 */
	@Event(R.id.login_company_auto_login_cb)
	private void autoLogin(View view) {
		CommonUtil.setPreferences("cAutoLogin", mCbAutoLogin.isChecked());
		// 为避免同时进行两个账号的自动登录，需要执行以下代码
		if (mCbAutoLogin.isChecked()) {
			// Auto-login needs the stored password, so remember-password is forced on and saved as
			// well.
			mCbRemberPass.setChecked(true);
			CommonUtil.setPreferences("cRemberPass", mCbRemberPass.isChecked());
			CommonUtil.setPreferences("pAutoLogin", false);
		}
	}

	/**
	 * 企业用户登录
	 * 
	 * @param view
	 */
	@Event(R.id.login_company_rl)
	private void loginCompany(View view) {
		// Clicks are ignored while PersonFragment.isCompanyCanLogin is false. The account is
		// checked before the password, so only one toast shows.
		if (PersonFragment.isCompanyCanLogin) {
			if (TextUtils.isEmpty(mEtAccount.getText().toString())) {
				ToastUtil.showShort("请输入账户名");
			} else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
				ToastUtil.showShort("请输入密码");
			} else {
				// Blocks the personal page and disables this button until login's success or error
				// listener restores both and hides the spinner.
				isPersonCanLogin = false;
				mRlLogin.setEnabled(false);
				showLoginProgressBar();
				login();
				CommonUtil.setPreferences("lastLoginTypeIsPersonal", false);//每次登录修改登录方式
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	/**
	 * 页面初始化
	 */
	private void init() {
		displayPx = CommonUtil.getDisplayPx(getActivity());
		// The invite row is hidden, but mEtInvite is still filled below and saved into objectUser.
		mLlInvite.setVisibility(View.GONE);
		mIvLogo.setImageBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_face_tsxcl));
		String url = (String) CommonUtil.getPreference("AdUrl", String.class);
		// The image name is the last path segment of AdUrl, so "a/b/logo.png" gives "logo.png".
		// With no slash, lastIndexOf returns -1 and the whole string is kept.
		String imageName = url.substring(url.lastIndexOf("/") + 1, url.length());
		mIvLogo.setLayoutParams(calImageLayoutParams(getActivity(), mIvLogo,imageName));
		// The cached copy under DOCUMENT_FILE_PATH replaces the bundled logo only if it decodes;
		// otherwise the default set above stays.
		Bitmap bitmap = BitmapFactory.decodeFile(TrackingConfig.DOCUMENT_FILE_PATH+ imageName);
		if (bitmap != null) {
			mIvLogo.setImageBitmap(bitmap);
		}

		// Both images are downloaded again on every init, so a changed URL shows up on a later
		// start.
		CommonUtil.DownLoadFile(url, imageName);
		String startImageUrl = (String) CommonUtil.getPreference("StartUrl",String.class);
		String startImageName = startImageUrl.substring(startImageUrl.lastIndexOf("/") + 1, startImageUrl.length());
		CommonUtil.DownLoadFile(startImageUrl, startImageName);

		// The switch label's text and gravity depend on which login type was used last.
		if((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)){
			mTvChange.setText("< 切换个人版");
			mTvChange.setGravity(Gravity.LEFT);
		}else{
			mTvChange.setText("切换个人版 >");
		}
		
		if(getResources().getString(R.string.app_name).trim().equals("丰乾管家")){
			mTvChange.setVisibility(View.GONE);
		}
		// With remember-password on, the saved account, password and invite are restored.
		// Otherwise the fields are cleared and the invite gets a fixed default.
		if ((boolean) CommonUtil.getPreference("cRemberPass", Boolean.class)) {
			mEtAccount.setText((String) CommonUtil.getPreference("cAccount",
					String.class));
			mEtPassword.setText((String) CommonUtil.getPreference("cPassword",
					String.class));
			mEtInvite.setText((String) CommonUtil.getPreference("cInvite",
					String.class));
			mCbRemberPass.setChecked(true);
		} else {
			mEtAccount.setText("");
			mEtPassword.setText("");
			mEtInvite.setText("CD22");
			mCbRemberPass.setChecked(false);
		}

		if ((boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
			mCbAutoLogin.setChecked(true);
		} else {
			mCbAutoLogin.setChecked(false);
		}
		
		// These app-name checks take effect only when a restored invite is empty, since the other
		// branch already sets a non-empty default.
		if(getString(R.string.app_name).equals("博云V3") && TextUtils.isEmpty(mEtInvite.getText())){
			mEtInvite.setText("by01");
		}
		if(getString(R.string.app_name).equals("星唯车管家") && TextUtils.isEmpty(mEtInvite.getText())){
			mEtInvite.setText("cy10");
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		// Only the trimmed account and password are sent, as "user" and "psw"; the invite is not
		// part of this request.
		Map<String, String> map = new HashMap<String, String>();
		map.put("user", mEtAccount.getText().toString().trim());
		map.put("psw", mEtPassword.getText().toString().trim());
		TrackingRequest.sendRequest(getActivity(), "validate", map,
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String result) {
						isPersonCanLogin = true;
						mRlLogin.setEnabled(true);
						dismissLoginProgressBar();
						try {
							JSONObject object = new JSONObject(result);
							// Any reply containing "ErrorCode" is treated as a failure. Its Detail
							// is toasted only when the code is 0, and other codes show nothing.
							// Replies without it count as success.
							if (result.contains("ErrorCode")) {
								if (object.getInt("ErrorCode") == 0) {
									ToastUtil.showShort(object.getString("Detail"));
								}
							} else {
								if (objectUser == null) {
									objectUser = new JSONObject();
									objectUser.putOpt("account",mEtAccount.getText().toString().trim());
									objectUser.putOpt("pwd",mEtPassword.getText().toString().trim());
									objectUser.putOpt("invite",mEtInvite.getText().toString().trim());
								}
								String contentUser = objectUser.toString();
								// When remember is checked, the account's row is updated with the
								// JSON. Otherwise the row is deleted, so the drop-down no longer
								// offers it.
								if (mCbRemberPass.isChecked()) {
									new QueryData(getActivity()).update("User", mEtAccount.getText().toString().trim(),contentUser);
								} else {
									new QueryData(getActivity()).delete("User",mEtAccount.getText().toString().trim());
								}

								// These preferences are written whatever the checkbox says; init
								// reads them back only when cRemberPass is true.
								CommonUtil.setPreferences("cAccount", mEtAccount.getText().toString().trim());
								CommonUtil.setPreferences("cPassword", mEtPassword.getText().toString().trim());
								CommonUtil.setPreferences("cInvite", mEtInvite.getText().toString().trim());
								// The session uid and token are kept in static fields of Resource;
								// missing keys become empty strings through optString.
								Resource.EVUid = object.optString("Uid");
								Resource.EVToken = object.optString("Token");
								CommonUtil.setPreferences("isCompanyLogin", true);
								
								// 登录成功后，跳转到企业监控页面
								Intent intent = new Intent(getActivity(),CompanyMonitorActivity.class);
								intent.putExtra("isNoticeClick", false);
								intent.putExtra("plate", "");
								startActivity(intent);
								showForwardAnim();
								// Finishing the host activity removes the login screen from the
								// back stack.
								getActivity().finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					@Override
					public void onErrorResponse(String reason) {
						// Restores the same state as the success path before showing the reason.
						mRlLogin.setEnabled(true);
						isPersonCanLogin = true;
						dismissLoginProgressBar();
						ToastUtil.showShort(reason);
					}
				});
	}

	/**
	 * 出现加载动画
	 */
	private void showLoginProgressBar() {
		Animation animationRotate = AnimationUtils.loadAnimation(getActivity(),
				R.anim.sw_rotate);
		// The linear interpolator keeps the loading spinner turning at a constant speed.
		animationRotate.setInterpolator(new LinearInterpolator());
		mIvLoading.setVisibility(View.VISIBLE);
		mIvLoading.setAnimation(animationRotate);
		mIvLoading.animate();
	}

	/**
	 * 隐藏加载动画
	 */
	private void dismissLoginProgressBar() {
		mIvLoading.clearAnimation();
		mIvLoading.setVisibility(View.GONE);
	}

	/**
	 * Called by LoginAdapter when a history row is picked. The content is the JSON saved by login,
	 * and performClick goes through loginCompany, so the same checks and flags apply.
	 */
	LoginResult result = new LoginResult() {
		
		@Override
		public void result(String content) {
			popupWindow.dismiss();
			JSONObject json;
			try {
				json = new JSONObject(content);
				mEtAccount.setText(json.optString("account"));
				mEtPassword.setText(json.optString("pwd"));
				mEtInvite.setText(json.optString("invite"));
				mRlLogin.performClick();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/***
	 * 请求邀请码
	 */
	public void requestInvite(final String invite) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Invite", invite);
		TrackingRequest.sendInviteRequest(TrackingApplication.getApplication(),
				map, new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String result) {
						inviteRetries = 0;
						dismissLoginProgressBar();
						try {
							JSONObject object = new JSONObject(result);
							
							CommonUtil.setPreferences("CommonUrl",object.getString("web"));
							// 设置中心地址
							CommonUtil.setPreferences("CenterAdress",object.getString("center"));
							// The image URLs are stored as TRACKING_APP_URL plus the returned
							// relative paths, and init reads them on the next creation.
							CommonUtil.setPreferences("AdUrl", TrackingApiConfig.TRACKING_APP_URL + object.getString("login"));
							CommonUtil.setPreferences("StartUrl", TrackingApiConfig.TRACKING_APP_URL + object.getString("load"));
							
							// 切换中心
							TrackingApiConfig.TRACKING_COMMON_URL = object.getString("web");
							TrackingApiConfig.TRACKING_COMMON_CENTER = object.getString("center");
							// 视频端口号
							TrackingApiConfig.TRACKING_COMMON_VIDEO = object.getString("VideoPort");
							// The button is disabled and the spinner shown again, because the
							// dismiss call above hid the spinner before login starts.
							mRlLogin.setEnabled(false);
							showLoginProgressBar();
							login();
							CommonUtil.setPreferences("lastLoginTypeIsPersonal", false);//每次登录修改登录方式
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					@Override
					public void onErrorResponse(String reason) {
						// The post-increment compares the old value, so failures at counts 0, 1
						// and 2 retry and the fourth failure gives up: four requests in all.
						// Without a network connection it gives up at once.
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
	
	/**
	 * 历史账号 PopupWindow 
	 */
	@SuppressLint("NewApi")
	private void showPopupWindow(List<String> list){
		// one 一个contentView
	    View contentView = LayoutInflater.from(getActivity()).inflate(
	    		R.layout.login_popu, null);
	    // listview对象
	    ListView mListview = (ListView) contentView.findViewById(R.id.list);
	    // The adapter gets the result callback, so a tap on a row fills the form and logs in.
	    loginAdapter = new LoginAdapter(getActivity(), list, result);
	    mListview.setAdapter(loginAdapter);
	    // two 构造函数 ,第一个参数为 contentView
	    popupWindow = new PopupWindow(contentView,
	    displayPx[0] / 2, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	    // three 设置 PopupWindow 背景
	    popupWindow.setBackgroundDrawable(getResources().getDrawable(
	    R.drawable.prompt_bg));
	    // four 在 username 控件的正下方显示
	    popupWindow.showAsDropDown(username, displayPx[0] / 5, 0);
	}

}
