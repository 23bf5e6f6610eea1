/*
 * Company-account login page held in the login activity's ViewPager, with a second page that the
 * switch text toggles to. After the view is created, init restores saved fields, checkbox states
 * and the switch text from preferences. Pressing login checks the inputs, locks the button and
 * shows a spinner, then posts the credentials. A successful reply saves account data and
 * remembered-user rows and opens the monitor activity; any reply or error unlocks the button.
 * Picking a remembered user from the popup fills the fields and runs the same login path.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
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
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.LoginAdapter;
import com.galravio.company.data.QueryData;
import com.galravio.company.interfas.LoginResult;
import com.galravio.main.BaseFragment;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.company.main.CloudMonitorActivity;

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
 * xUtils inflates this layout and binds the ViewInject fields and Event handlers to it, so the
 * view ids below must exist in that layout.
 */
@ContentView(R.layout.cloud_login_company)
public class CloudCompanyFragment extends BaseFragment {
    @ViewInject(R.id.activity_cloudlogin_username_linears)
    LinearLayout username;
    //账号
    @ViewInject(R.id.cloudlogin_company_acount_et)
    EditText mEtAccount;
    //密码
    @ViewInject(R.id.cloudlogin_company_password_et)
    EditText mEtPassword;
    //邀请码
    @ViewInject(R.id.cloudlogin_company_invite_et)
    EditText mEtInvite;
    //邀请码布局
    @ViewInject(R.id.activity_cloudlogin_invite_ll)
    LinearLayout mLlInvite;
    //下拉箭头
    @ViewInject(R.id.activity_cloudlogin_drop_down)
    ImageView mIvDropDown;
    //点击切换为个人登录界面和公司登录界面的TextView
    @ViewInject(R.id.activity_cloudlogin_change_personal_tv)
    TextView mTvChange;
    //logo
    @ViewInject(R.id.activity_cloudlogin_imageview_icon)
    ImageView mIvLogo;
    //记住密码CheckBox
    @ViewInject(R.id.cloudlogin_company_rember_pass_cb)
    CheckBox mCbRemberPass;
    // 自动登录CheckBox
    @ViewInject(R.id.cloudlogin_company_auto_login_cb)
    CheckBox mCbAutoLogin;
    // 登录RelativeLayout
    @ViewInject(R.id.cloudlogin_company_rl)
    RelativeLayout mRlLogin;
    // 登录加载中ImageView
    @ViewInject(R.id.cloudlogin_company_loading_iv)
    ImageView mIvLoading;
    private PopupWindow popupWindow;
    private LoginAdapter loginAdapter;
    /**
     * Built once, on the first successful login, holding the account and password as typed; it is
     * stored as the remembered-user row.
     */
    private JSONObject objectUser = null;
    /**
     * Rows read from the CloudUser table, each a JSON string with account and pwd keys, which the
     * popup adapter turns back into fields.
     */
    private List<String> users = new ArrayList<String>();
    /**
     * Screen size from CommonUtil.getDisplayPx; only the first entry is used, to size and offset
     * the popup.
     */
    private int[] displayPx = new int[2];
    /**
     * Public and static so other classes can see that a company login request is in flight. It is
     * false from the moment login is pressed until the success or error callback runs.
     */
    public static boolean isPersonCanLogin = true;//控制连续点击登录是否可用，默认可用（true）

    //点击箭头弹出记住的用户
    @Event(R.id.activity_cloudlogin_username_linears)
    private void onTouch(View v) {
        if (users != null) {
            users.clear();
        }
        try {
            // The list is replaced by a fresh query each time, so the popup always reflects the
            // table. If the query throws, the cleared old list stays and no popup is shown.
            users = new QueryData(getActivity()).select("CloudUser");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (users != null && users.size() > 0) {
            showPopupWindow(users);
        }
    }

    //记住密码的点击事件
    @Event(R.id.cloudlogin_company_rember_pass_cb)
    private void remberPass(View view) {
        // Saves only the flag; the account and password themselves are written to preferences
        // after a successful login.
        CommonUtil.setPreferences("cloudRemberPass", mCbRemberPass.isChecked());
    }

    //自动登录的点击事件
    @Event(R.id.cloudlogin_company_auto_login_cb)
    private void autoLogin(View view) {
        CommonUtil.setPreferences("cloudAutoLogin", mCbAutoLogin.isChecked());
        if (mCbAutoLogin.isChecked()) {
            // Auto login implies remembered credentials, so this box is forced on and saved with
            // it.
            mCbRemberPass.setChecked(true);
            CommonUtil.setPreferences("cloudRemberPass", mCbRemberPass.isChecked());
            // Clears the other page's auto-login key so the two pages cannot both auto-login.
            CommonUtil.setPreferences("pCloudAutoLogin", false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after xUtils has injected the views, so the fields used in init are non-null here.
        init();
    }

    /**
     * 初始化登录界面的数据.
     */
    private void init() {
        displayPx = CommonUtil.getDisplayPx(getActivity());
        // The default logo is replaced unless the app name contains a particular string.
        if (!getString(R.string.app_name).contains("悟空车联")) {
            mIvLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_tsxcl));
        }
        // Resizes the logo through calImageLayoutParams, inherited from BaseFragment.
        mIvLogo.setLayoutParams(calImageLayoutParams(getActivity(), mIvLogo, null));
        // For these two app names the text and alignment follow lastLoginTypeIsCompany; other
        // builds read lastLoginTypeIsPersonal instead. These are the keys loginCompany writes.
        if (getResources().getString(R.string.app_name).equals("智驾通17") || getResources().getString(R.string.app_name).equals("智驾云")) {
            if ((boolean) CommonUtil.getPreference("lastLoginTypeIsCompany", Boolean.class)) {
                mTvChange.setText("切换个人版  >");
                mTvChange.setGravity(Gravity.RIGHT);
            } else {
                mTvChange.setText("< 切换个人版 ");
                mTvChange.setGravity(Gravity.LEFT);
            }
        } else {
            if ((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
                mTvChange.setText("< 切换个人版");
                mTvChange.setGravity(Gravity.LEFT);
            } else {
                // Gravity is left unchanged in this branch and keeps the layout's value.
                mTvChange.setText("切换个人版 >");
            }
        }
        mLlInvite.setVisibility(View.GONE);
        // Fields are filled only when remember-password was saved, using the values stored by the
        // last successful login.
        if ((boolean) CommonUtil.getPreference("cloudRemberPass", Boolean.class)) {
            mEtAccount.setText((String) CommonUtil.getPreference("cloudAccount", String.class));
            mEtPassword.setText((String) CommonUtil.getPreference("cloudPassword", String.class));
            mCbRemberPass.setChecked(true);
        } else {
            mEtAccount.setText("");
            mEtPassword.setText("");
            mCbRemberPass.setChecked(false);
        }
        if ((boolean) CommonUtil.getPreference("cloudAutoLogin", Boolean.class)) {
            mCbAutoLogin.setChecked(true);
        } else {
            mCbAutoLogin.setChecked(false);
        }
    }

    //切换登录界面的点击事件
    @Event(R.id.activity_cloudlogin_change_personal_tv)
    private void switchLoginPage(View view) {
        // Reads the static ViewPager of the login activity, so that activity must be showing this
        // fragment. Page 0 and page 1 are swapped in either direction.
        int i = CloudLoginActivity.mVpLogin.getCurrentItem();
        if (i == 0) {
            CloudLoginActivity.mVpLogin.setCurrentItem(1);
        } else {
            CloudLoginActivity.mVpLogin.setCurrentItem(0);
        }
    }

    //登录
    @Event(R.id.cloudlogin_company_rl)
    private void loginCompany(View view) {
        // The flag is owned by CloudPersonFragment; while it is false, taps here do nothing and
        // show no message.
        if (CloudPersonFragment.isCompanyCanLogin) {
            if (TextUtils.isEmpty(mEtAccount.getText().toString())) {
                ToastUtil.showShort("请输入账户名");
            } else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
                ToastUtil.showShort("请输入密码");
            } else {
                isPersonCanLogin = false;
                // Disabling the button stops repeat taps from sending a second request until a
                // callback re-enables it.
                mRlLogin.setEnabled(false);
                showLoginProgressBar();
                login();
                // Records that the company page was used last, which init reads on the next start
                // to set the switch text.
                CommonUtil.setPreferences("lastLoginTypeIsPersonal", false);
                CommonUtil.setPreferences("lastLoginTypeIsCompany", true);
            }
        }
    }

    /**
     * Builds the form with trimmed account and password and sends it to the login endpoint through
     * CloudRequest. The result is handled in one of the two callbacks below.
     */
    private void login() {
        Map<String, String> map = new HashMap<>();
        String method = "login/AppLogin/login.json";
        map.put("user", mEtAccount.getText().toString().trim());
        map.put("psw", mEtPassword.getText().toString().trim());
        if (!TextUtils.isEmpty("6192"))
            map.put("appType", "6192");
        CloudRequest.sendRecordRequest(getActivity(), method, map, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                // The flag and button are restored before anything else, so a closed screen or a
                // failed parse still leaves login usable.
                isPersonCanLogin = true;
                mRlLogin.setEnabled(true);
                dismissLoginProgressBar();
                // The fragment may be detached when the reply arrives; without this check
                // getActivity would be null in the calls below.
                if (getActivity() == null) {//登录界面已关闭
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result);
                    // A flag of "1" means success; any other value shows the server's msg text.
                    if (object.optString("flag").equals("1")) {
                        JSONObject dataObject = object.optJSONObject("obj");
                        CommonUtil.setPreferences("cloudAccount", dataObject.optString("name"));
                        CommonUtil.setPreferences("cloudPassword", dataObject.optString("password"));
                        // Stores the user id and account type in static fields of Resource for the
                        // rest of the app.
                        Resource.cloudEVUid = dataObject.optInt("userId");
                        Resource.accountType = dataObject.optInt("accountType");
                        if (objectUser == null) {
                            objectUser = new JSONObject();
                            objectUser.putOpt("account", mEtAccount.getText().toString().trim());
                            objectUser.putOpt("pwd", mEtPassword.getText().toString().trim());
                        }
                        String contentUser = objectUser.toString();
                        // With remember-password on, the row is updated under the trimmed account;
                        // with it off, any row for that account is deleted.
                        if (mCbRemberPass.isChecked()) {//选中记住密码，将用户信息放在数据库里
                            new QueryData(getActivity()).update("CloudUser", mEtAccount.getText().toString().trim(), contentUser);
                        } else {//未选中记住密码，清除数据库里的账户信息
                            new QueryData(getActivity()).delete("CloudUser", mEtAccount.getText().toString().trim());
                        }
                        // Records the login time in Resource.LOGIN_SYSTEM_TIME.
                        Resource.LOGIN_SYSTEM_TIME = System.currentTimeMillis();
                        Intent intent = new Intent(getActivity(), CloudMonitorActivity.class);
                        // Marks that the monitor screen was opened by a manual login, not by auto
                        // login.
                        intent.putExtra("cloudAutoLogin", false);
                        startActivity(intent);
                        showForwardAnim();
                        // Closing the login activity removes it from the back stack, so back from
                        // the monitor does not return here.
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
                // Shows the error reason and unlocks the button so the user can retry.
                ToastUtil.showShort(reason);
                isPersonCanLogin = true;
                mRlLogin.setEnabled(true);
                dismissLoginProgressBar();
            }
        });
    }

    /**
     * 显示登录加载动画.
     */
    private void showLoginProgressBar() {
        Animation animationRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.sw_rotate);
        animationRotate.setInterpolator(new LinearInterpolator());
        mIvLoading.setVisibility(View.VISIBLE);
        mIvLoading.setAnimation(animationRotate);
        // The rotation set with setAnimation is what spins the image; dismissLoginProgressBar
        // stops it with clearAnimation.
        mIvLoading.animate();
    }

    /**
     * 隐藏登录加载动画.
     */
    private void dismissLoginProgressBar() {
        mIvLoading.clearAnimation();
        mIvLoading.setVisibility(View.GONE);
    }

    /**
     * 显示记住的用户名和密码的列表
     *
     * @param list 记住的用户信息
     */
    private void showPopupWindow(List<String> list) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.login_popu, null);
        ListView listView = (ListView) contentView.findViewById(R.id.list);
        // The adapter gets the result callback below and calls it with a row's JSON string when a
        // user is chosen.
        loginAdapter = new LoginAdapter(getActivity(), list, result);
        listView.setAdapter(loginAdapter);
        // Half the first display value wide and focusable, so a touch outside closes it. With a
        // first entry of 1080, the popup is 540 px wide.
        popupWindow = new PopupWindow(contentView, displayPx[0] / 2, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.prompt_bg));
        // Dropped under the username row, shifted right by one fifth of the first display value,
        // 216 px for 1080.
        popupWindow.showAsDropDown(username, displayPx[0] / 5, 0);
    }

    /**
     * Callback from the remembered-user popup; content is one stored JSON row.
     */
    LoginResult result = new LoginResult() {

        @Override
        public void result(String content) {
            // Relies on popupWindow being set by showPopupWindow, which created the adapter that
            // calls this.
            popupWindow.dismiss();
            try {
                JSONObject json = new JSONObject(content);
                mEtAccount.setText(json.optString("account"));
                mEtPassword.setText(json.optString("pwd"));
                // Clicking the login layout runs loginCompany through its Event binding, so the
                // selected row goes through the same checks and request as a manual tap.
                mRlLogin.performClick();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
