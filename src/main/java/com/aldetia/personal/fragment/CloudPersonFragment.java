/*
 * Runs the personal-account login page. It checks the account and password fields, then posts them
 * through CloudRequest. On success it saves the credentials to preferences and to the local
 * "CloudPersonalUser" table, fills the shared Resource statics and opens CloudMainActivity. A
 * dropdown of saved users fills the fields through the LoginResult callback and then clicks the
 * login button. The static isCompanyCanLogin flag is cleared while this page's request is pending,
 * and a login starts only while CloudCompanyFragment.isPersonCanLogin is true. init restores the
 * saved fields and checkbox states from preferences when the view is created.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.LoginAdapter;
import com.galravio.company.data.QueryData;
import com.galravio.company.interfas.LoginResult;
import com.galravio.main.BaseFragment;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.main.CloudMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.cloud_login_person)
public class CloudPersonFragment extends BaseFragment {
    @ViewInject(R.id.cloudlogin_personal_acount_et)
    EditText mEtAccount;
    @ViewInject(R.id.cloudlogin_personal_password_et)
    EditText mEtPassword;
    @ViewInject(R.id.cloudlogin_person_invite_et)
    EditText mEtInvite;
    @ViewInject(R.id.cloudlogin_parsonal_auto_login_cb)
    CheckBox mCbAutoLogin;
    @ViewInject(R.id.cloudlogin_personal_rember_pass_cb)
    CheckBox mCbRemberPass;
    @ViewInject(R.id.cloudlogin_personal_rl)
    RelativeLayout mRlLogin;
    @ViewInject(R.id.cloudlogin_personal_loading_iv)
    ImageView mIvLoading;
    @ViewInject(R.id.activity_cloudlogin_change_company_tv)
    TextView mTvChange;
    @ViewInject(R.id.activity_cloudlogin_imageview_person_icon)
    ImageView mIvLogo;
    @ViewInject(R.id.activity_cloudperson_login_invite_ll)
    LinearLayout mLlInvite;
    /**
     * Rebuilt each time the dropdown opens, over the user list just read from the table.
     */
    private LoginAdapter loginAdapter;
    /**
     * Assigned in showPopupWindow; the result callback dismisses it, so the callback can only run
     * while a popup built there exists.
     */
    private PopupWindow popupWindow;
    @ViewInject(R.id.activity_cloudlogin_personal_acount_ll)
    LinearLayout username;
    /**
     * Replaced on each tap of the dropdown icon with a fresh read of the saved-user table.
     */
    private List<String> users = new ArrayList<String>();
    /**
     * Screen size from CommonUtil.getDisplayPx; only index 0 is used, to size and offset the
     * dropdown.
     */
    private int[] displayPx = new int[2];

    /**
     * Set to false while this page's login request is pending and back to true on both the success
     * and the error response.
     */
    public static boolean isCompanyCanLogin = true;

    /**
     * Receives one saved user as a JSON string with the keys account, pwd and invite, the same
     * shape that login writes on success. optString yields an empty string for a missing key.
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

                // Routes through loginPerson, so a picked user still passes the empty-field checks
                // and the isPersonCanLogin gate.
                mRlLogin.performClick();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reloads the saved users on every tap and shows the dropdown only if at least one is stored.
     */
    @Event(R.id.activity_cloudlogin_personal_acount_iv)
    private void onTouch(View v) {
        if (users != null)
            users.clear();
        users = new QueryData(getActivity()).select("CloudPersonalUser");
        if (users != null && users.size() > 0) {
            showPopupWindow(users);
        }
    }

    @Event(R.id.cloudlogin_personal_rember_pass_cb)
    private void remberPass(View view) {
        CommonUtil.setPreferences("pCloudRemberPass", mCbRemberPass.isChecked());
    }

    /**
     * Turning auto-login on also forces remember-password on and turns off the company page's
     * "cloudAutoLogin" preference. Turning it off leaves both of those settings as they are.
     */
    @Event(R.id.cloudlogin_parsonal_auto_login_cb)
    private void autoLogin(View view) {
        CommonUtil.setPreferences("pCloudAutoLogin", mCbAutoLogin.isChecked());
        if (mCbAutoLogin.isChecked()) {

            mCbRemberPass.setChecked(true);
            CommonUtil.setPreferences("pCloudRemberPass", mCbRemberPass.isChecked());

//            自动登陆时，屏蔽企业版的自动登录
            CommonUtil.setPreferences("cloudAutoLogin", false);
        }
    }

    /**
     * Does nothing while isPersonCanLogin is false. The empty checks use the untrimmed text, but
     * login sends the trimmed values.
     */
    @Event(R.id.cloudlogin_personal_rl)
    private void loginPerson(View view) {
        if (CloudCompanyFragment.isPersonCanLogin) {
            if (TextUtils.isEmpty(mEtAccount.getText().toString())) {
                ToastUtil.showShort("请输入账户名");
            } else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
                ToastUtil.showShort("请输入密码");
            } else {
                // The button is disabled and the flag cleared before the request, so further taps
                // do nothing until a response re-enables it.
                isCompanyCanLogin = false;
                mRlLogin.setEnabled(false);
                showLoginProgressBar();
                login();
                // The last-login-type preferences are written as soon as the request starts,
                // before its outcome is known.
                CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
                CommonUtil.setPreferences("lastLoginTypeIsCompany", false);
            }
        }
    }

    /**
     * Toggles the login activity's static ViewPager: page 0 goes to 1, and any other page goes to
     * 0.
     */
    @Event(R.id.activity_cloudlogin_change_company_tv)
    private void switchLoginPage(View view) {
        int i = CloudLoginActivity.mVpLogin.getCurrentItem();
        if (i == 0) {
            CloudLoginActivity.mVpLogin.setCurrentItem(1);
        } else {
            CloudLoginActivity.mVpLogin.setCurrentItem(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        // Must run before showPopupWindow, which divides displayPx[0] for the popup width and
        // offset.
        displayPx = CommonUtil.getDisplayPx(getActivity());

//        悟空车联匹配图标
        if (!getString(R.string.app_name).contains("悟空车联")) {
            // Swaps in a different logo unless the app name contains one specific name.
            mIvLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_tsxcl));
        }

//        适配登陆图标大小
        mIvLogo.setLayoutParams(calImageLayoutParams(getActivity(), mIvLogo, null));

//         个人版登陆屏蔽邀请码功能
        mLlInvite.setVisibility(View.GONE);

        // The label text and its gravity depend on the app name and on which login type was used
        // last.
        if (!getResources().getString(R.string.app_name).equals("智驾通17") && !getResources().getString(R.string.app_name).equals("智驾云")) {

            // The cast unboxes the returned Boolean, so a null result would throw a
            // NullPointerException here.
            if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
                mTvChange.setText("切换企业版 >");
                mTvChange.setGravity(Gravity.RIGHT);
            } else {
                mTvChange.setText("< 切换企业版");
            }
        } else {

            if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsCompany", Boolean.class)) {
                mTvChange.setText("< 切换企业版 ");
                mTvChange.setGravity(Gravity.LEFT);
            } else {
                mTvChange.setText("切换企业版 >");
                mTvChange.setGravity(Gravity.RIGHT);
            }
        }

        // Restores the stored account and password only when remember-password was on; otherwise
        // the fields and the invite code are cleared.
        if ((Boolean) CommonUtil.getPreference("pCloudRemberPass", Boolean.class)) {
            mEtAccount.setText((String) CommonUtil.getPreference("pCloudAccount", String.class));
            mEtPassword.setText((String) CommonUtil.getPreference("pCloudPassword", String.class));

            mCbRemberPass.setChecked(true);
        } else {
            mEtAccount.setText("");
            mEtPassword.setText("");
            mEtInvite.setText("");
            mCbRemberPass.setChecked(false);
        }

        if ((Boolean) CommonUtil.getPreference("pCloudAutoLogin", Boolean.class)) {
            mCbAutoLogin.setChecked(true);
        } else {
            mCbAutoLogin.setChecked(false);
        }
    }

    /**
     * 登录系统
     */
    private void login() {
        // The account is sent under "plate" and the password under "psw", both trimmed.
        Map<String, String> map = new HashMap<>();
        map.put("plate", mEtAccount.getText().toString().trim());
        map.put("psw", mEtPassword.getText().toString().trim());
        if (!TextUtils.isEmpty("6192")) {
            map.put("appType", "6192");
        }

        String method = "login/AppSingleLogin/login.json";
        CloudRequest.sendRecordRequest(getActivity(), method, map, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                // The button, flag and spinner are reset before the detached check, so their state
                // recovers even if the page has already closed.
                mRlLogin.setEnabled(true);
                isCompanyCanLogin = true;
                dismissLoginProgressBar();
                if (getActivity() == null) {//登录界面已关闭
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result);
                    // A "flag" of "1" means success; any other response shows the server's "msg"
                    // text.
                    if (object.optString("flag").equals("1")) {

                        JSONObject dataObject = object.optJSONObject("obj");

                        CommonUtil.setPreferences("pCloudAccount", mEtAccount.getText().toString().trim());
                        CommonUtil.setPreferences("pCloudPassword", mEtPassword.getText().toString().trim());

                        // These statics are shared state; the settings fragment later reads
                        // cloudVehID and cloudCph for its rows and title.
                        Resource.cloudVehID = dataObject.optInt("VehID");
                        Resource.cloudCph = mEtAccount.getText().toString().trim();
                        Resource.cloudCarType = dataObject.optString("CarType");
                        // Builds the same JSON shape that the dropdown callback parses back into
                        // the fields.
                        JSONObject objectUser = new JSONObject();
                        objectUser.putOpt("account", mEtAccount.getText().toString().trim());
                        objectUser.putOpt("pwd", mEtPassword.getText().toString().trim());
                        objectUser.putOpt("invite", mEtInvite.getText().toString().trim());

                        String contentUser = objectUser.toString();
                        // With remember-password on, the user row is written under the trimmed
                        // account as key; with it off, any stored row for that account is deleted.
                        if (mCbRemberPass.isChecked()) {
                            new QueryData(getActivity()).update("CloudPersonalUser", mEtAccount.getText().toString().trim(), contentUser);
                        } else {
                            new QueryData(getActivity()).delete("CloudPersonalUser", mEtAccount.getText().toString().trim());
                        }


                        /** 登录成功，记录登录时间 */
                        Resource.LOGIN_SYSTEM_TIME = System.currentTimeMillis();

                        Intent intent = new Intent(getActivity(), CloudMainActivity.class);
                        intent.putExtra("pCloudAutoLogin", false);
                        startActivity(intent);
                        showForwardAnim();
                        // The host activity is closed after the main activity starts, so going
                        // back does not return to this login page.
                        getActivity().finish();
                    } else {
                        ToastUtil.showShort(object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String reason) {
                // Restores the same state as the success path and shows the error reason.
                isCompanyCanLogin = true;
                mRlLogin.setEnabled(true);
                dismissLoginProgressBar();
                ToastUtil.showShort(reason);
            }
        });
    }

    /**
     * 显示登录进度条
     */
    private void showLoginProgressBar() {

        Animation animationRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.sw_rotate);
        // A linear interpolator keeps the spinner turning at a constant speed.
        animationRotate.setInterpolator(new LinearInterpolator());

        mIvLoading.setVisibility(View.VISIBLE);
        mIvLoading.setAnimation(animationRotate);
        mIvLoading.animate();
    }

    /**
     * 隐藏登录进度条
     */
    private void dismissLoginProgressBar() {
        // clearAnimation stops the rotation before the view is hidden.
        mIvLoading.clearAnimation();
        mIvLoading.setVisibility(View.GONE);
    }

    /**
     * show PopupWindow
     */
    private void showPopupWindow(List<String> list) {
        // Inflated with no parent because the view is handed to the PopupWindow.
        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.login_popu, null);
        ListView listView = (ListView) contentView.findViewById(R.id.list);
        loginAdapter = new LoginAdapter(getActivity(), list, result);
        listView.setAdapter(loginAdapter);
        // 创建一个PopupWindow对象
        popupWindow = new PopupWindow(contentView, displayPx[0] / 2,
                LayoutParams.WRAP_CONTENT, true);
        //设置背景
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.prompt_bg));

        // 显示PopupWindow
        popupWindow.showAsDropDown(username, displayPx[0] / 5, 0);
    }
}
