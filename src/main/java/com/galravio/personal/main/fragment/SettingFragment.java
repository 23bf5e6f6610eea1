/*
 * Settings screen for a personal login. It shows the current plate from Resource and turns each
 * tapped settings row into an Intent for the matching screen, passing a title or vehicle details
 * as extras. The logout row targets LoginActivity and finishes the host activity. onDestroy closes
 * BaseActivity's shared progress bar.
 */
package com.galravio.personal.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.main.DetailInfoActivity;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.main.LoginActivity;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.personal.setting.AccountActivity;
import com.galravio.personal.setting.ChangePassowordActivity;
import com.galravio.personal.setting.FeedbackActivity;
import com.galravio.personal.setting.PushSettingActivity;
import com.galravio.personal.setting.WriteCarInfoActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 设置
 *
 */

@ContentView(R.layout.fragment_setting)
public class SettingFragment extends BaseFragment {

    @ViewInject(R.id.activity_setting_text_vehicle)
    TextView mTvPlate;

    @ViewInject(R.id.activity_setting_linear_push)
    LinearLayout linear_push;

    @Event(value = {R.id.activity_setting_linear_account, R.id.activity_setting_linear_modifypwd, R.id.activity_setting_linear_edition, R.id.activity_setting_linear_feedback, R.id.activity_setting_linear_write_car_info,
            R.id.activity_setting_linear_push, R.id.activity_setting_linear_obout, R.id.activity_setting_exit_ll})
    private void touchSetting(View view) {
        Intent intent = new Intent();

        // One click handler serves all eight rows; each case only picks the target class and
        // extras, and the startActivity call below runs after every case.
        switch (view.getId()) {
            case R.id.activity_setting_linear_write_car_info: // 车辆信息
                intent.setClass(getActivity(), WriteCarInfoActivity.class);
                break;
            case R.id.activity_setting_linear_account:   //车辆档案
                intent.setClass(getActivity(), DetailInfoActivity.class);
                // Passes "2," plus the vehicle id, e.g. VehID 57 gives "2,57"; the id and plate
                // also go as separate extras taken from the session saved at login.
                intent.putExtra("loginTcp", "2,"+ Resource.VehID);
                intent.putExtra("vehicleid", Resource.VehID + "");
                intent.putExtra("plate", Resource.Cph);

                break;
            case R.id.activity_setting_linear_modifypwd: //修改密码
                 intent.setClass(getActivity(), ChangePassowordActivity.class);
                intent.putExtra("title", "修改密码");
                break;
            case R.id.activity_setting_linear_edition:  // 版本信息
                intent.setClass(getActivity(), AccountActivity.class);
                intent.putExtra("title", "版本信息");
                break;
            case R.id.activity_setting_linear_feedback:  // 用户反馈
                intent.setClass(getActivity(), FeedbackActivity.class);
                intent.putExtra("title", "用户反馈");
                break;
            case R.id.activity_setting_linear_push:  // 消息中心
                intent.setClass(getActivity(), PushSettingActivity.class);
                intent.putExtra("title", "消息中心");
                break;
            case R.id.activity_setting_linear_obout:  // 关于
                intent.setClass(getActivity(), AboutActivity.class);
                intent.putExtra("title", "关于");
                break;
            case R.id.activity_setting_exit_ll:  //  退出登录

                // Finishes the host activity right away; the LoginActivity intent is still started
                // after the switch, with the forward animation following the backward one.
                intent.setClass(getActivity(), LoginActivity.class);
                showBackwardAnim();
                if(getActivity() != null) {
                    getActivity().finish();
                }
                break;

            default:
                break;

        }
        startActivity(intent);
        showForwardAnim();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** 设置车牌号 */
        mTvPlate.setText(Resource.Cph);
    }

    @Override
    public void onDestroy() {
        // Dismisses the shared progress bar so it does not outlive this fragment.
        BaseActivity.disMissProgressBar();
        super.onDestroy();
    }
}
