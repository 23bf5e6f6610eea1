/*
 * Lists five vehicle alert types (ignition, low voltage, anti-removal, speeding, offline) as
 * tappable rows. xUtils injects the layout and row views through annotations. A tap on any row
 * opens MessageAlertActivity with a "title" extra naming that alert. On destroy, the shared
 * progress bar is dismissed.
 */
package com.galravio.personal.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.personal.message.MessageAlertActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 消息
 *
 */

@ContentView(R.layout.fragment_message)
public class MessageFragment extends BaseFragment {

    /**
     * Each row field is filled by xUtils from fragment_message, matched by resource id.
     */
    @ViewInject(R.id.activity_message_linear_antidemolition)
    LinearLayout mLinAntidemolition; //防拆除

    @ViewInject(R.id.activity_message_linear_ignition)
    LinearLayout mLinIgnition;//点火
    @ViewInject(R.id.activity_message_linear_lowvoltage)
    LinearLayout mLinLowvoltage;//低电压
    @ViewInject(R.id.activity_message_linear_offline)
    LinearLayout mLinOffline;// 离线

    @ViewInject(R.id.activity_message_linear_speeding)
    LinearLayout mLinSpeeding;// 超速

    /**
     * xUtils routes clicks on all five rows to this one handler, and the tapped view's id picks
     * the title.
     */
    @Event(value = {R.id.activity_message_linear_ignition,R.id.activity_message_linear_lowvoltage,R.id.activity_message_linear_antidemolition,R.id.activity_message_linear_speeding,R.id.activity_message_linear_offline})
    private void touchMsgAlert(View view) {

        Intent intent = new Intent(getActivity(), MessageAlertActivity.class);
         // An id outside these cases adds no title extra, but the activity still starts.
         switch (view.getId()){
             case R.id.activity_message_linear_ignition:
                 intent.putExtra("title", "点火提醒");
                 break;
             case R.id.activity_message_linear_lowvoltage:
                 intent.putExtra("title","低电压提醒");
                 break;
             case R.id.activity_message_linear_antidemolition:
                 intent.putExtra("title", "防拆除提醒");
                 break;
             case R.id.activity_message_linear_speeding:
                 intent.putExtra("title", "超速提醒");
                 break;
             case R.id.activity_message_linear_offline:
                 intent.putExtra("title", "离线提醒");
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
        // Closes any progress bar through BaseActivity's static method before teardown, so it does
        // not stay on screen after this fragment is gone.
        BaseActivity.disMissProgressBar();
        super.onDestroy();
    }
}
