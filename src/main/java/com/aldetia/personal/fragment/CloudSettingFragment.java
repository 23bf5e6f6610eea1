/*
 * Shows the personal-account settings screen as a list of rows. One click handler maps each row id
 * to a target activity, adds the extras that screen expects, and then starts it with the forward
 * animation. The phone row instead shows a confirm dialog and returns without starting an
 * activity. The exit row finishes the host and opens the login activity. Vehicle id and plate come
 * from the Resource statics filled at personal login, and the charge and phone rows appear only
 * for one specific app name.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.personal.setting.AccountActivity;
import com.galravio.personal.setting.FeedbackActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.aldetia.company.main.CloudDetailInfoActivity;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;
import com.aldetia.personal.setting.CloudChangePassowordActivity;
import com.aldetia.personal.setting.CloudChargeActivity;
import com.aldetia.personal.setting.CloudPushSettingActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 个人中心（设置fragment）
 */
@ContentView(R.layout.fragment_setting_cloud)
public class CloudSettingFragment extends BaseFragment {


    /**
     * Also serves as the anchor view when the phone dialog is shown at the centre of the screen.
     */
    @ViewInject(R.id.activity_setting_linear_push_cloud)
    LinearLayout linear_push;
    /**
     * Shows Resource.cloudCph and is refreshed in onResume.
     */
    @ViewInject(R.id.activity_setting_text_vehicle_cloud)
    TextView username;
    @ViewInject(R.id.activity_setting_linear_charge_cloud)
    LinearLayout mLlCharge;
    @ViewInject(R.id.activity_setting_linear_phone_cloud)
    LinearLayout mLlPhone;
    @ViewInject(R.id.activity_setting_linear_charge_cloud_border_v)
    View mVChargeBorder;
    @ViewInject(R.id.activity_setting_linear_phone_cloud_border_v)
    View mVPhoneBorder;


    /**
     * Every listed id has its own case below, and all cases except the phone row fall through to
     * the shared startActivity call.
     */
    @Event({R.id.activity_setting_linear_write_car_info_cloud, R.id.activity_setting_linear_account_cloud,
            R.id.activity_setting_linear_modifypwd_cloud, R.id.activity_setting_linear_edition_cloud,
            R.id.activity_setting_linear_feedback_cloud, R.id.activity_setting_linear_push_cloud,
            R.id.activity_setting_linear_obout_cloud, R.id.activity_setting_exit_ll_cloud, R.id.activity_setting_linear_charge_cloud, R.id.activity_setting_linear_phone_cloud})
    private void touchSetting(View view) {

        // Each case sets the target class and its extras on this one intent.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.activity_setting_linear_write_car_info_cloud:
                intent.setClass(getActivity(), CloudChangeInfoActivity.class);
                // The int id is turned into a string by concatenation, so 42 becomes "42".
                intent.putExtra("vehicleId", "" + Resource.cloudVehID);
                // loginTypeIsCompany false and a null group list mark a personal-account edit.
                intent.putStringArrayListExtra("fatherGroupList", null);
                intent.putExtra("loginTypeIsCompany", false);
                intent.putExtra("carPlate", Resource.cloudCph);
                break;
            case R.id.activity_setting_linear_account_cloud:
                intent.setClass(getActivity(), CloudDetailInfoActivity.class);
                intent.putExtra("vehicleid", "" + Resource.cloudVehID);
                intent.putExtra("plate", Resource.cloudCph);
                break;
            case R.id.activity_setting_linear_modifypwd_cloud:
                intent.setClass(getActivity(), CloudChangePassowordActivity.class);
                intent.putExtra("title", "修改密码");
                break;
            case R.id.activity_setting_linear_edition_cloud:
                intent.setClass(getActivity(), AccountActivity.class);
                intent.putExtra("title", "版本信息");
                break;
            case R.id.activity_setting_linear_feedback_cloud:
                intent.setClass(getActivity(), FeedbackActivity.class);
                intent.putExtra("title", "用户反馈");
                break;
            case R.id.activity_setting_linear_push_cloud:
                intent.setClass(getActivity(), CloudPushSettingActivity.class);
                intent.putExtra("title", "消息中心");
                break;
            case R.id.activity_setting_linear_charge_cloud:
                intent.setClass(getActivity(), CloudChargeActivity.class);
                intent.putExtra("title", "流量续费");
                break;
            case R.id.activity_setting_linear_phone_cloud:

                // The dialog is kept in a field so the confirm listener can dismiss it after it
                // runs.
                popupWindow = CommonUtil.showDialogWithCustomSure(getActivity(), "温馨提示", "联系电话：400-000-0000", "拨打", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The call starts only when the SIM state is "SIM_OK"; ACTION_CALL dials
                        // directly instead of opening the dialer.
                        if (new CommonUtil().getSimState(getActivity()).equals("SIM_OK")) {
                            Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + "4000000000"));
                            // 启动
                            startActivity(phoneIntent);
                        } else {
                            ToastUtil.showShort("手机未检测到SIM卡");
                        }
                        // Dismissed whether or not the call was started.
                        popupWindow.dismiss();
                    }
                }, true);

                popupWindow.showAtLocation(linear_push, Gravity.CENTER, 0, 0);

                // Returns so the empty intent is not started.
                return;
            case R.id.activity_setting_linear_obout_cloud:
                intent.setClass(getActivity(), AboutActivity.class);
                intent.putExtra("title", "关于");
                break;
            case R.id.activity_setting_exit_ll_cloud:
                // The backward animation and finish run here, and the login activity is then
                // started by the shared call below.
                intent.setClass(getActivity(), CloudLoginActivity.class);

                showBackwardAnim();
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
        }
        // Every case except the phone row reaches this call.
        startActivity(intent);
        showForwardAnim();
    }

    PopupWindow popupWindow;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The charge and phone rows and their borders are visible only when the app name matches
        // one value; otherwise all four are hidden.
        if (getResources().getString(R.string.app_name).equals("车安宝")) {
            mVChargeBorder.setVisibility(View.VISIBLE);
            mVPhoneBorder.setVisibility(View.VISIBLE);
            mLlCharge.setVisibility(View.VISIBLE);
            mLlPhone.setVisibility(View.VISIBLE);
        } else {
            mVChargeBorder.setVisibility(View.GONE);
            mVPhoneBorder.setVisibility(View.GONE);
            mLlCharge.setVisibility(View.GONE);
            mLlPhone.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the plate shows the latest login value.
        username.setText(Resource.cloudCph);
    }

    @Override
    public void onDestroy() {
        // Dismisses the shared progress bar held by BaseActivity so it does not outlive this
        // fragment.
        BaseActivity.disMissProgressBar();
        super.onDestroy();
    }
}
