/*
 * Validates the old, new and repeated passwords, then posts a password change request through
 * TrackingRequest to "Vehicle". The request carries the uid and token held in Resource. On a
 * response containing "true", it opens the login screen and closes both this screen and
 * MainActivity. Otherwise it shows the server's Detail text or the transport error. While a
 * request is in flight, the submit button is disabled, and both listeners turn it back on.
 */
package com.galravio.personal.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.main.LoginActivity;
import com.galravio.main.MainActivity;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_change_password)
public class ChangePassowordActivity extends BaseActivity {

	@ViewInject(R.id.change_password_old_password_et)
	EditText mEtOldPassword;
	@ViewInject(R.id.change_password_new_password_et)
	EditText mEtNewPassword;
	@ViewInject(R.id.change_password_repeat_new_password_et)
	EditText mEtReNewPassword;
	@ViewInject(R.id.change_password_sumbit_btn)
	Button mBtCertain;
	@ViewInject(R.id.activity_change_password_linear)
	LinearLayout linear;
	// 提交
	@Event(value = { R.id.change_password_sumbit_btn })
	private void submit(View v) {
		String msg = check();

		if (!TextUtils.isEmpty(msg)) {
			ToastUtil.showShort(msg);
		} else {
			requestChangePas();
		}
	}

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		title = getIntent().getStringExtra("title");
		super.init(true, title, "", null);

	}

	/**
	 * @Title: check
	 * @Description: 检测是否存在不合乎规范的情况
	 * @return String 返回类型
	 */
	private String check() {
		// Each later check overwrites msg, so the last failing rule wins. With all fields empty,
		// the old-password prompt is shown. If the old password is empty and the two new ones
		// differ, the mismatch message is shown.
		String msg = null;

		if (TextUtils.isEmpty((mEtReNewPassword.getText().toString()))) {
			msg = "请确认输入新密码";
		}

		if (TextUtils.isEmpty((mEtNewPassword.getText().toString()))) {
			msg = "请输入新密码";
		}

		if (TextUtils.isEmpty((mEtOldPassword.getText().toString()))) {
			msg = "请输入原密码";
		}

		// The mismatch rule applies only when both new-password fields are non-empty. The
		// non-short-circuit & still evaluates both sides, which has no side effects here.
		if (!TextUtils.isEmpty((mEtReNewPassword.getText().toString()))
				& !TextUtils.isEmpty((mEtNewPassword.getText().toString()))) {
			if (!mEtNewPassword.getText().toString()
					.equals(mEtReNewPassword.getText().toString())) {
				msg = "新密码与确认密码不相同";
			}
		}
		return msg;
	}

	/**
	 * @Title: requestChangePas
	 * @Description: 发送修改密码请求
	 * @return void 返回类型
	 */
	private void requestChangePas() {
		showProgressBar();
		// Disabling the button blocks a second submit until a listener turns it back on.
		mBtCertain.setEnabled(false);
		// 构建请求参数
		Map<String, String> params = new HashMap<String, String>();
		// The uid comes from Resource.VehID and the token from Resource.Token, so both must be set
		// before this screen is used.
		params.put("uid", String.valueOf(Resource.VehID));
		params.put("oldpassword", mEtOldPassword.getText().toString());
		params.put("newpassword", mEtNewPassword.getText().toString());
		params.put("token", Resource.Token);
		// 发送请求
		TrackingRequest.sendRequest(ChangePassowordActivity.this,
				"Vehicle", params,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String result) {
						disMissProgressBar();
						mBtCertain.setEnabled(true);
						// Success is decided by the substring "true" appearing anywhere in the raw
						// response text.
						if (result.contains("true")) {

							ToastUtil.showShort("密码修改成功");
							// 关闭主界面并且跳转至登录界面
							Intent intent = new Intent(
									ChangePassowordActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
							// MainActivity is closed only when its static reference is set, so the
							// login screen opens without the main screen behind it.
							if (MainActivity.instance != null) {
								MainActivity.instance.finish();
							}
							showForwardAnim();
						} else {
							try {
								// A non-success response is parsed as JSON, and Detail is shown
								// only when ErrorCode is 0. A parse failure is only printed, and
								// the user sees no message.
								JSONObject jsonObject = new JSONObject(result);
								if (result != null) {
									if (result.contains("ErrorCode")) {
										int errCode = jsonObject
												.getInt("ErrorCode");
										if (errCode == 0) {
											ToastUtil.showShort(jsonObject
													.getString("Detail"));
										}
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String errorMsg) {
						// The transport error path restores the progress bar and button, then
						// shows the error text.
						disMissProgressBar();
						mBtCertain.setEnabled(true);
						ToastUtil.showShort(errorMsg);
					}
				});
	}
}
