/*
 * Lets the user change the account password. The submit handler runs check() on the three fields
 * and shows any error it returns as a toast; otherwise it calls requestChangePas(), which posts
 * the old and new password with Resource.cloudVehID. On a reply with flag 1 the screen opens the
 * login activity and closes itself and any live CloudMainActivity instance; any other reply shows
 * the server's msg. Both listeners restore the progress bar and submit button that the request
 * turned off.
 */
package com.aldetia.personal.setting;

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
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.main.CloudMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改密码
 */
@ContentView(R.layout.activity_cloudchange_password)
public class CloudChangePassowordActivity extends BaseActivity{

	@ViewInject(R.id.change_password_new_password_et_cloud)
	EditText mEtNewPassword;
	@ViewInject(R.id.change_password_repeat_new_password_et_cloud)
	EditText mEtReNewPassword;
	@ViewInject(R.id.change_password_old_password_et_cloud)
	EditText mEtOldPassword;
	@ViewInject(R.id.activity_change_password_linear_cloud)
	LinearLayout linear;
	@ViewInject(R.id.change_password_sumbit_btn_cloud)
	Button mBtCertain;
	private String title;
	
	@Event(value=R.id.change_password_sumbit_btn_cloud)
	private void submit(View view) {
		// A null or empty result from check() means every field passed.
		String error = check();
		if(!TextUtils.isEmpty(error)){
			ToastUtil.showShort(error);
			return;
		}else {
			requestChangePas();
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The immersive status bar is only set up on API 19 and above.
		if(Build.VERSION.SDK_INT >= 19){
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		// The header title comes from the launching intent's "title" extra.
		title = getIntent().getStringExtra("title");
		super.init(true, title, "", null);
	}
	
	/**
	 * Later tests overwrite earlier ones, so the message returned is from the last test that
	 * fails. An empty old password outranks empty new fields, and a mismatch outranks everything
	 * when both new fields are filled. With all three fields empty, for example, it returns the
	 * old-password prompt.
	 */
	private String check() {
		String check = null;
		if(TextUtils.isEmpty(mEtReNewPassword.getText().toString())) {
			check = "请确认输入新密码";
		}if(TextUtils.isEmpty(mEtNewPassword.getText().toString())) {
			check = "请输入新密码";
		}if(TextUtils.isEmpty(mEtOldPassword.getText().toString())) {
			check = "请输入原密码";
		}
		// The single & evaluates both sides. The mismatch test runs only when both new-password
		// fields are non-empty, so an empty field reports its own prompt instead.
		boolean isNew = !TextUtils.isEmpty(mEtReNewPassword.getText().toString()) 
		& !TextUtils.isEmpty(mEtNewPassword.getText().toString());
		if(isNew) {
			if(!mEtNewPassword.getText().toString().equals(mEtReNewPassword.getText().toString())) {
				check = "新密码与确认密码不相同";
			}
		}
		return check;
	}
	
	private void requestChangePas(){
		showProgressBar();
		// The button stays disabled until one of the two listeners re-enables it, so this button
		// can only have one request pending.
		mBtCertain.setEnabled(false);
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("vid", String.valueOf(Resource.cloudVehID));
		map.put("oldPwd", mEtOldPassword.getText().toString());
		map.put("newPwd", mEtNewPassword.getText().toString());
		String methodName = "app/AppSingle/modifyPwd.json";
		CloudRequest.sendRecordRequest(CloudChangePassowordActivity.this, methodName, map,
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String response) {
						// The progress bar and button are restored before parsing, so the screen
						// is usable whatever the reply contains.
						disMissProgressBar();
						mBtCertain.setEnabled(true);
						
						try {
							// A flag of 1 counts as success; a missing flag reads as 0 and takes
							// the else branch.
							if(new JSONObject(response).optInt("flag") == 1) {
								ToastUtil.showShort(new JSONObject(response).optString("msg"));
								startActivity(new Intent(CloudChangePassowordActivity.this, CloudLoginActivity.class));
								finish();
								// The main screen is closed too if an instance is alive, leaving
								// only the login screen.
								if(CloudMainActivity.instance != null) {
									CloudMainActivity.instance.finish();
								}							
								showForwardAnim();
							}else {
								ToastUtil.showShort(new JSONObject(response).optString("msg"));
							}
						} catch (JSONException e) {
							// A malformed reply is only logged; the user sees no message.
							e.printStackTrace();
						}	
					}
				}, new TrackingRequest.ErrorResponseListener() {					
					@Override
					public void onErrorResponse(String errorMsg) {
						disMissProgressBar();
						mBtCertain.setEnabled(true);
						ToastUtil.showShort(errorMsg);
					}
				});
	}
	
}
