/*
 * Main screen of the personal edition: it hosts four tab fragments under a RadioGroup, a title-bar
 * button that dials the vehicle group's SOS phone, and an optional notice button. onCreate injects
 * the views, builds the tab list and shows the home fragment. It then either logs in again from
 * saved credentials through autoLogin, or registers push and fetches the SOS info directly.
 * autoLogin registers push after a successful login and requests the SOS info after any reply that
 * parses. The static instance field holds the live activity for static methods and other screens
 * and is cleared in onDestroy, while isNotice tracks whether the screen is in the foreground.
 */
package com.aldetia.personal.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.fragment.CloudHomePageFragment;
import com.aldetia.personal.fragment.CloudMessageFragment;
import com.aldetia.personal.fragment.CloudMonitorFragment;
import com.aldetia.personal.fragment.CloudSettingFragment;
import com.aldetia.personal.setting.CloudJpushUtil;
import com.aldetia.personal.setting.CloudPushRegister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 功能描述:云控个人版主界面
 */

@ContentView(R.layout.activity_main_cloudperson)
public class CloudMainActivity extends BaseActivity {

    @ViewInject(R.id.linear_cloud)
    LinearLayout linear;
    @ViewInject(R.id.main_tab_rg_cloud)
    RadioGroup mRgTab;

    private FragmentManager fragmentManager;
    /**
     * Time of the last accepted tab switch, used to ignore switches less than 800 ms apart.
     */
    private long lastClickTime = 0;

    /**
     * Set in initView and cleared in onDestroy. The static progress methods and fragments such as
     * the news page use it as a Context.
     */
    public static FragmentActivity instance;

    /**
     * Created together with the activity and kept for its lifetime. setFragmentById adds each one
     * to the container the first time its tab is chosen and afterwards only hides or shows it.
     */
    Fragment homepageFragment = new CloudHomePageFragment();
    Fragment monitorFragment = new CloudMonitorFragment();
    Fragment messageFragment = new CloudMessageFragment();
    Fragment settingFragment = new CloudSettingFragment();

    PopupWindow popupWindow;

    /**
     * 当前选中的tab 默认值
     */
    int lastCheckId = 0;

    /**
     * 当前选中车辆的SOS号
     */
    private String sosPhoneNumber;
    /**
     * 当前选中的车组
     */
    private String currentGroup;
    //是否当前在running消息界面
    public static boolean isNotice = true;


    /**
     * Holds the four tab fragments in tab order; setFragmentById hides every visible entry before
     * it shows the chosen tab.
     */
    List<Fragment> fragmentList = new ArrayList<Fragment>();

    /**
     * Read from the "pCloudAutoLogin" intent extra. When true, the activity logs in again before
     * it registers push or loads the SOS info.
     */
    private boolean isAuto = false;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        // The immersive status bar setup is only done on API 19 or above.
        if (Build.VERSION.SDK_INT >= 19) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        // The notice-button listener is passed only when the app name contains "智驾"; otherwise the
        // title bar gets a null listener there.
        if (getString(R.string.app_name).contains("智驾")) {
            super.init(false, getString(R.string.app_name), null, onNoteClickListener);
        } else {
            super.init(false, getString(R.string.app_name), null, null);
        }
        initView();
        // Puts the home fragment in the container, so the first tab shows without a click.
        setDefaultFragment();

        isAuto = getIntent().getBooleanExtra("pCloudAutoLogin", false);
        if (isAuto) {
            // 自动登录
            autoLogin();
        } else {
            getRegisterJpush();
            requestSosNumber();
        }

        // 设置SOS按钮的图标
        setSosDrawable();
    }

    private void initView() {
        instance = this;
        /** 初始化fragment */
        fragmentList.add(homepageFragment);
        fragmentList.add(monitorFragment);
        fragmentList.add(messageFragment);
        fragmentList.add(settingFragment);
        // 得到fragment管理者对象
        fragmentManager = getSupportFragmentManager();

        // 添加radioGroup切换监听事件
        mRgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Example: a tab tapped at 1000 ms, after one accepted at 500 ms, is 500 ms later,
                // which is under 800. The group is set back to lastCheckId and no fragment switch
                // happens; a tap at 1400 ms would be accepted.
                if (System.currentTimeMillis() - lastClickTime > 800) {
                    lastCheckId = checkedId;
                    lastClickTime = System.currentTimeMillis();
                    setFragmentById(checkedId);
                } else {
                    // 触发事件频繁，设置上次选中的ID
                    mRgTab.check(lastCheckId);
                }

            }
        });
    }

    /**
     * 注册推送别名或标签
     */
    public void getRegisterJpush() {

        // If firstPushSetting is true, registration only happens when isPushState is true;
        // otherwise registration always runs. The alias comes from CloudJpushUtil.getAlias with
        // "1", and the tag pair is "vehicleId" with the current cloudVehID as text.
        if ((Boolean) CommonUtil.getPreference("firstPushSetting", Boolean.class)) {
            if ((Boolean) CommonUtil.getPreference("isPushState", Boolean.class)) {
                CloudPushRegister.getRegister(this, CloudJpushUtil.getAlias(this, "1"), "vehicleId",
                        Resource.cloudVehID + "");
            }
        } else {
            CloudPushRegister.getRegister(this, CloudJpushUtil.getAlias(this, "1"), "vehicleId",
                    Resource.cloudVehID + "");
        }

    }

    /**
     * 显示加载动画
     */
    public static void showMainProgressBar() {
        // Static so other screens can call it. It uses instance as the Context, so the activity
        // must still be alive.
        Animation animationRotate = AnimationUtils.loadAnimation(instance, R.anim.sw_rotate);
        animationRotate.setInterpolator(new LinearInterpolator());
        mIvProgress.setVisibility(View.VISIBLE);
        mIvProgress.setAnimation(animationRotate);
        mIvProgress.animate();
    }

    /**
     * 结束加载动画
     */
    public static void disMissMainProgressBar() {
        mIvProgress.clearAnimation();
        mIvProgress.setVisibility(View.GONE);
    }

    /**
     * 设置标题栏SOS按钮的图标
     */
    private void setSosDrawable() {
        Drawable img = getResources().getDrawable(R.drawable.cloud_personal_sos);
        // The bounds are half the drawable's minimum size, so a 64×64 icon is drawn at 32×32.
        img.setBounds(0, 0, img.getMinimumWidth() / 2, img.getMinimumHeight() / 2);
        mTvRight.setCompoundDrawables(img, null, null, null);
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sosPhoneNumber is filled by requestSosNumber. Until that reply arrives, or if
                // the server sent an empty phone, a tap shows a hint dialog instead of the call
                // dialog.
                if (!TextUtils.isEmpty(sosPhoneNumber)) {
                    popupWindow = CommonUtil.showDialogWithCustomSure(CloudMainActivity.this,
                            "联系车组：" + currentGroup,
                            "联系电话：" + sosPhoneNumber, "拨打",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The call starts only when getSimState returns "SIM_OK"; in
                                    // either case the dialog is closed afterwards.
                                    if (new CommonUtil().getSimState(CloudMainActivity.this).equals("SIM_OK")) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_CALL,
                                                Uri.parse("tel:" + sosPhoneNumber));
                                        startActivity(intent);
                                    } else {
                                        ToastUtil.showShort("手机未检测到SIM卡");
                                    }

                                    popupWindow.dismiss();
                                }
                            }, true);
                    popupWindow.showAtLocation(linear, Gravity.CENTER, 0, 0);
                } else {
                    popupWindow = CommonUtil.showDialogPopupWindow(
                            CloudMainActivity.this, "温馨提示",
                            "当前车辆暂无车组人员应急电话\r\n请到客户端车组资料添加信息",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupWindow.dismiss();
                                }
                            });
                    popupWindow.showAtLocation(linear, Gravity.CENTER,
                            0, 0);
                }
            }
        });
    }

    /**
     * 设置默认的fragment
     */
    private void setDefaultFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace fills the container on first start, committed allowing state loss; later tab
        // changes go through add, hide and show in setFragmentById.
        transaction.replace(R.id.content, homepageFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 根据选择不同的按钮加载不同的fragment
     *
     * @param checkedId
     */
    public void setFragmentById(int checkedId) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Hiding every visible fragment first leaves only the chosen tab showing after the commit.
        for (int i = 0; i < fragmentList.size(); i++) {
            if (!fragmentList.get(i).isHidden()) {
                transaction.hide(fragmentList.get(i));
            }
        }

        // Each case adds its fragment on first use and otherwise just shows it, then resets the
        // title bar with that tab's title. An unknown id only hides the fragments.
        switch (checkedId) {
            case R.id.tab_homepage_bt_cloud:
                /** 主页 */
                if (!homepageFragment.isAdded()) {
                    transaction.add(R.id.content, homepageFragment).show(homepageFragment);
                } else {
                    transaction.show(homepageFragment);
                }
                if (getString(R.string.app_name).contains("智驾")) {
                    super.init(false, getString(R.string.app_name), null, onNoteClickListener);
                } else {
                    super.init(false, getString(R.string.app_name), null, null);
                }
                // The home tab calls setSosDrawable after init, so the SOS button's icon,
                // visibility and click handler are set again.
                setSosDrawable();
                break;

            case R.id.tab_monitor_bt_cloud:
                /** 监控中心 */
                transaction.show(fragmentList.get(1));
                if (!monitorFragment.isAdded()) {
                    transaction.add(R.id.content, monitorFragment).show(monitorFragment);
                } else {
                    transaction.show(monitorFragment);
                }
                super.init(false, "监控中心", null, null);
                break;

            case R.id.tab_message_bt_cloud:
                /** 消息中心 */
                if (!messageFragment.isAdded()) {
                    transaction.add(R.id.content, messageFragment).show(messageFragment);
                } else {
                    transaction.show(messageFragment);
                }
                super.init(false, "消息", null, null);
                break;

            case R.id.tab_setting_bt_cloud:
                /** 账户 */
                if (!settingFragment.isAdded()) {
                    transaction.add(R.id.content, settingFragment).show(settingFragment);
                } else {
                    transaction.show(settingFragment);
                }
                super.init(false, "账户", null, null);
                break;

            default:
                break;
        }
        transaction.commit();
    }

    /**
     * 通知
     */
    private View.OnClickListener onNoteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 获取公告
            mIvNote.setEnabled(false);
            showProgressBar();
            Map<String, String> params = new HashMap<String, String>();
            String url = "app/AppSingle/GetGroupNote.json";
            CloudRequest.sendRecordRequest(CloudMainActivity.this, url, params, new TrackingRequest.SuccessResponseListener() {
                @Override
                public void onResponse(String responseText) {
                    // Both outcomes re-enable the notice icon, which was disabled on tap so a
                    // second request cannot start while one is pending.
                    mIvNote.setEnabled(true);
                    disMissMainProgressBar();
                    // This text is shown when the reply has no "obj", no "notice" or an empty
                    // notice, or cannot be parsed.
                    String content = "暂无公告";
                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        JSONObject obj = jsonObject.optJSONObject("obj");

                        if (obj != null && obj.has("notice")
                                && !TextUtils.isEmpty(obj.optString("notice"))) {
                            content = obj.optString("notice");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PopupWindow popupWindow = CommonUtil
                            .showDialogWithCustomSure(CloudMainActivity.this, "公告信息",
                                    content, "我知道了", null, false);
                    popupWindow.showAtLocation(mRgTab, Gravity.CENTER, 0, 0);

                }
            }, new TrackingRequest.ErrorResponseListener() {
                @Override
                public void onErrorResponse(String msg) {
                    mIvNote.setEnabled(true);
                    disMissMainProgressBar();
                    ToastUtil.showShort(msg);
                }
            });

        }
    };

    /**
     * 自动登录
     */
    private void autoLogin() {
        Map<String, String> params = new HashMap<String, String>();
        // The login request is built from the saved "pCloudAccount" and "pCloudPassword"
        // preferences.
        params.put("plate",
                (String) CommonUtil.getPreference("pCloudAccount", String.class));
        params.put("psw",
                (String) CommonUtil.getPreference("pCloudPassword", String.class));
        if (!TextUtils.isEmpty("6192")) {
            params.put("appType", "6192");
        }
        String url = "login/AppSingleLogin/login.json";
        CloudRequest.sendRecordRequest(this, url, params,
                new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String responseText) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseText);
                            String flag = jsonObject.optString("flag");
                            // On flag "1", the vehicle id, the plate (the saved account) and the
                            // car type are stored in Resource before push registration, because
                            // getRegisterJpush reads cloudVehID.
                            if (flag.equals("1")) {
                                JSONObject obj = jsonObject.optJSONObject("obj");
                                Resource.cloudVehID = obj.optInt("VehID");
                                Resource.cloudCph = (String) CommonUtil.getPreference(
                                        "pCloudAccount", String.class);
                                Resource.cloudCarType = obj.optString("CarType");
                                getRegisterJpush();
                            } else {
                                // Any other flag shows the server message and replaces this screen
                                // with the login screen.
                                ToastUtil.showShort(jsonObject.optString("msg"));
                                startActivity(new Intent(CloudMainActivity.this,
                                        CloudLoginActivity.class));
                                showBackwardAnim();
                                finish();
                            }
                            // Runs after either branch, as long as the reply parsed as JSON.
                            requestSosNumber();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new TrackingRequest.ErrorResponseListener() {
                    @Override
                    public void onErrorResponse(String msg) {
                        // Each network error retries at once. On the sixth consecutive failure the
                        // count reaches 6, which is over 5, so the user is sent to the login
                        // screen after six attempts in total.
                        autoLoginFailures++;
                        if (autoLoginFailures > 5) {
                            ToastUtil.showShort(msg);
                            startActivity(new Intent(CloudMainActivity.this, CloudLoginActivity.class));
                            showBackwardAnim();
                            finish();
                        } else {
                            autoLogin();
                        }

                    }
                });

    }

    /**
     * 用车组信息拨打sos电话
     */
    private void requestSosNumber() {
        Map<String, String> params = new HashMap<String, String>();
        String url = "app/AppSingle/GetGroupInfo.json";
        CloudRequest.sendRecordRequest(this, url, params, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String responseText) {
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    // On flag 1, the group name and phone feed the SOS dialog. A request error is
                    // only logged, which leaves the SOS button in hint mode.
                    if (jsonObject.optInt("flag") == 1) {
                        JSONObject obj = jsonObject.optJSONObject("obj");
                        currentGroup = obj.optString("groupName");
                        sosPhoneNumber = obj.optString("phone");
                    } else {
                        ToastUtil.showShort(jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String msg) {
                LogUtil.e(msg);

            }
        });
    }

    /**
     * Counts failed auto-login requests for the retry limit in autoLogin.
     */
    private int autoLoginFailures = 0;

    /**
     * 重写返回按键事件
     */

    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a first back press at 10000 ms shows the toast and stores 10000. A second
            // press at 11500 ms is within 2000 ms and finishes the activity. Returning true
            // consumes the key in both cases.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtil.showShort("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isNotice is true only between onResume and onPause.
        isNotice = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isNotice = false;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so the static field does not keep pointing at a destroyed
        // activity.
        instance = null;
        super.onDestroy();
    }
}
