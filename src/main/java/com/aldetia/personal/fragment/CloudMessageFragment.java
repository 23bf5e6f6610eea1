/*
 * Shows the warning-message screen of the personal center, built by xUtils from the layout named
 * in ContentView, with four rows for ignition, low voltage, speeding and anti-removal alerts.
 * Tapping any row opens CloudMessageAlertActivity with a title for that alert type. Destroying the
 * fragment hides the progress bar.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.aldetia.personal.message.CloudMessageAlertActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 个人中心（警告信息）
 */
@ContentView(R.layout.fragment_message_cloud)
public class CloudMessageFragment extends BaseFragment {


    /**
     * xUtils fills these four row fields from the injected layout by view id.
     */
    @ViewInject(R.id.activity_message_linear_ignition_cloud)
    LinearLayout mLinIgnition;
    @ViewInject(R.id.activity_message_linear_speeding_cloud)
    LinearLayout mLinSpeeding;
    @ViewInject(R.id.activity_message_linear_lowvoltage_cloud)
    LinearLayout mLinLowvoltage;
    @ViewInject(R.id.activity_message_linear_antidemolition_cloud)
    LinearLayout mLinAntidemolition;

    /**
     * xUtils binds this handler to clicks on exactly these four row ids, so the switch below
     * always matches one of them.
     */
    @Event({R.id.activity_message_linear_ignition_cloud, R.id.activity_message_linear_lowvoltage_cloud,
            R.id.activity_message_linear_speeding_cloud, R.id.activity_message_linear_antidemolition_cloud})
    private void touchMsgAlert(View view) {

        Intent intent = new Intent(getActivity(), CloudMessageAlertActivity.class);
        // Every row opens the same activity, so the "title" extra is what tells the alert types
        // apart.
        switch (view.getId()) {
            case R.id.activity_message_linear_ignition_cloud:
                intent.putExtra("title", "点火提醒");
                break;
            case R.id.activity_message_linear_lowvoltage_cloud:
                intent.putExtra("title", "低电压提醒");
                break;
            case R.id.activity_message_linear_speeding_cloud:
                intent.putExtra("title", "超速提醒");
                break;
            case R.id.activity_message_linear_antidemolition_cloud:
                intent.putExtra("title", "防拆除提醒");
                break;

        }
        startActivity(intent);
        showForwardAnim();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onDestroy() {
        // Hides the progress bar through BaseActivity's static helper before teardown.
        BaseActivity.disMissProgressBar();
        super.onDestroy();
    }
}
