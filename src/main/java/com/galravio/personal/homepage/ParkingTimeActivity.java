/*
 * Parking countdown screen. The user picks hours and minutes on two pickers, and start sends the
 * total in seconds to ParkingTimeService through an intent limited to this package. The service
 * broadcasts UPDATE_TIME_BROADCAST_ACTION carrying leftTime, which the receiver formats into the
 * countdown text. Pause broadcasts PAUSE_BROADCAST_ACTION and saves leftTime under "PauseTime";
 * continue restarts the service with that remainder. Shared preferences ("isInTiming", "IsPause",
 * "PauseTime", "isPlaySound", "isPlayVibrator") let init restore the screen on reopen, and the
 * start button's text serves as the idle/running state.
 */
package com.galravio.personal.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravio.application.TrackingApplication;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.personal.service.ParkingTimeService;
import com.galravio.util.CommonUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.PickerView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_parkingmeter)
public class ParkingTimeActivity extends BaseActivity {
    @ViewInject(R.id.activity_parkingmeter_linear)
    LinearLayout linear;
    @ViewInject(R.id.activity_parkingtime_hour_pv)
    PickerView mPvHour; // 小时选择
    @ViewInject(R.id.activity_parkingtime_minute_pv)
    PickerView mPvMinute; // 分钟选择
    @ViewInject(R.id.activity_parkingtime_pickerview_rl)
    RelativeLayout mRlPicker;   //存放选择控件的布局
    @ViewInject(R.id.activity_parkingtime_lefttime_tv)
    TextView mTvLeftTime;   //剩余时间
    @ViewInject(R.id.activity_parking_time_pause_continue_tv)
    TextView mTvPause;  //暂停按钮
    @ViewInject(R.id.activity_parking_time_start_cancle_tv)
    TextView mTvStart;  //开始或取消按钮

    @ViewInject(R.id.activity_parking_time_play_sound_iv)
    ImageView mIvPlaySound; //铃声选择控件
    @ViewInject(R.id.activity_parking_time_play_vibrator_iv)
    ImageView mIvPlayVibrator; //震动选择控件

    /**
     * -1 means "not picked yet"; startTime replaces it with a default of 12 hours or 30 minutes.
     */
    private int hour = -1;
    private int minute = -1;
    /**
     * Seconds remaining, taken from the latest service broadcast or restored from "PauseTime".
     */
    private int leftTime = 0;

    /**
     * These static flags are mirrored in preferences by the toggle handlers and reloaded from them
     * in init.
     */
    public static boolean isPlaySound = true; //是否播放铃声
    public static boolean isPlayVibrator = true; //是否震动
    public static final String PAUSE_BROADCAST_ACTION = "com.galravio.parking_pause_broadcast_action"; //暂停时发送的广播

    @Event(R.id.activity_parking_time_play_sound_iv)
    private void playSound(View view) { //点击设置停车是否播放铃声
        // Each tap flips the flag, saves it, and swaps the icon between the chosen and cancelled
        // drawables.
        if (isPlaySound) {
            mIvPlaySound.setBackgroundResource(R.drawable.cancel_img);
            CommonUtil.setPreferences("isPlaySound", false);
            isPlaySound = false;
        } else {
            mIvPlaySound.setBackgroundResource(R.drawable.ic_choice);
            CommonUtil.setPreferences("isPlaySound", true);
            isPlaySound = true;
        }
    }

    @Event(R.id.activity_parking_time_play_vibrator_iv)
    private void playVibrator(View view) { //点击设置停车是否震动
        if (isPlayVibrator) {
            mIvPlayVibrator.setBackgroundResource(R.drawable.cancel_img);
            CommonUtil.setPreferences("isPlayVibrator", false);
            isPlayVibrator = false;
        } else {
            mIvPlayVibrator.setBackgroundResource(R.drawable.ic_choice);
            CommonUtil.setPreferences("isPlayVibrator", true);
            isPlayVibrator = true;
        }
    }

    @Event(R.id.activity_parking_time_start_cancle_tv)
    private void startTime(View view) { //开始或取消计时
        // Both pickers set to 00 blocks the action; this check wraps the cancel branch as well as
        // the start branch.
        if (hour != 0 || minute != 0) { //计时数为0时不处理
            // This is written before the branch is known; the cancel branch overwrites it with
            // false further down.
            CommonUtil.setPreferences("isInTiming", true);//记录当前正在计时
            Intent intent = new Intent();
            intent.setAction(ParkingTimeService.PARKING_SERVICE_ACTION);
            intent.setPackage(getPackageName());
            // The button text is the state: "开始计时" means idle, so a tap starts the countdown, and
            // any other text means a countdown is running, so a tap cancels it.
            if (mTvStart.getText().equals("开始计时")) { //开始计时操作
                mTvPause.setEnabled(true);
                // Untouched pickers give 12 h and 30 min, which is 12*3600 + 30*60 = 45000
                // seconds.
                if (hour == -1) {
                    hour = 12;
                }

                if (minute == -1) {
                    minute = 30;
                }

                mTvStart.setText("取消");
                mTvPause.setText("暂停");
                mRlPicker.setVisibility(View.GONE);
                mTvLeftTime.setVisibility(View.VISIBLE);
                // Clears any pause left over from an earlier run, so the service does not start
                // out paused.
                if ((Boolean) CommonUtil.getPreference("IsPause", Boolean.class)) {
                    ParkingTimeService.isClickPause = false;
                    CommonUtil.setPreferences("IsPause", false);
                }

                // Duration in seconds; for example, 1 h 5 min gives 3600 + 300 = 3900.
                intent.putExtra("time", hour * 3600 + minute * 60);

                startService(intent);

                registerUpdateReceiver();
            } else { //取消计时操作
                CommonUtil.setPreferences("isInTiming", false);
                CommonUtil.setPreferences("IsPause", false);
                ParkingTimeService.isClickPause = false;
                mTvPause.setEnabled(false);
                mTvStart.setText("开始计时");
                mRlPicker.setVisibility(View.VISIBLE);
                mTvLeftTime.setVisibility(View.GONE);
                // Stops the service with the same action and package that started it, then stops
                // listening for updates.
                stopService(intent);
                unregisterReceiver(receiver);
            }
        }
    }

    @Event(R.id.activity_parking_time_pause_continue_tv)
    private void pauseTime(View view) { //暂停或继续计时
        if (mTvPause.getText().equals("暂停")) {
            Intent intent = new Intent(PAUSE_BROADCAST_ACTION);
            // Sent through the application context; the start/cancel button stays disabled until
            // the countdown continues.
            TrackingApplication.getApplication().sendBroadcast(intent);
            mTvPause.setText("继续");
            mTvStart.setEnabled(false);
            CommonUtil.setPreferences("IsPause", true);
            // Saves the remaining seconds so that init can show the paused time if the screen is
            // reopened.
            CommonUtil.setPreferences("PauseTime", leftTime);
        } else if (mTvPause.getText().equals("继续")) {//点击继续按钮
            CommonUtil.setPreferences("IsPause", false);
            Intent intent = new Intent();
            intent.setAction(ParkingTimeService.PARKING_SERVICE_ACTION);
            intent.setPackage(getPackageName());
            ParkingTimeService.isClickPause = false;
            // Continuing restarts the service with the remaining seconds, not the original total.
            intent.putExtra("time", leftTime);

            startService(intent);
            mTvPause.setText("暂停");
            mTvStart.setEnabled(true);
        }
    }

    /**
     * Switches the screen into countdown mode on each update and formats leftTime as [h:]mm:ss.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ParkingTimeService.UPDATE_TIME_BROADCAST_ACTION)) {
                leftTime = intent.getExtras().getInt("leftTime");
                mTvLeftTime.setVisibility(View.VISIBLE);
                mRlPicker.setVisibility(View.GONE);
                mTvStart.setText("取消");
                mTvPause.setEnabled(true);
                // Example: leftTime 3725 gives hour 1, minute (3725-3600)/60 = 2 and seconds 5,
                // shown as "1:02:05". Under an hour the hour part is dropped, so 125 shows
                // "02:05"; hours are never zero-padded.
                int leftHour = leftTime / 3600;

                int leftMinute = (leftTime - leftHour * 3600) / 60;

                int leftSeconds = leftTime - leftHour * 3600 - leftMinute * 60;

                String leftHourText = leftHour + ":";
                String leftMinuteText = leftMinute + ":";
                String leftSecondsText = leftSeconds + "";

                if (leftHour == 0) {
                    leftHourText = "";
                }

                if (leftMinute < 10) {
                    leftMinuteText = "0" + leftMinute + ":";
                }

                if (leftSeconds < 10) {
                    leftSecondsText = "0" + leftSeconds;
                }
                mTvLeftTime.setText(leftHourText + leftMinuteText + leftSecondsText);
                LogUtil.i("---->" + leftHourText + leftMinuteText + leftSecondsText);
                // Once the count reaches 0 the screen returns to idle, with the picker shown and
                // pause disabled.
                if (leftTime < 1) {
                    mTvStart.setText("开始计时");
                    mTvPause.setEnabled(false);
                    mTvLeftTime.setVisibility(View.GONE);
                    mRlPicker.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        super.init(true, "停车计时", "", null);
        init();
    }

    /**
     * Restores the screen from preferences. A saved pause shows the stored time with a continue
     * button. If no countdown is recorded, or the service recorded an exception, the picker is
     * shown; otherwise the views stay as the layout defines them until the first broadcast
     * arrives.
     */
    private void init() {
        if ((Boolean) CommonUtil.getPreference("IsPause", Boolean.class)) {
            leftTime = (Integer) CommonUtil.getPreference("PauseTime", Integer.class);
            mTvLeftTime.setVisibility(View.VISIBLE);
            mRlPicker.setVisibility(View.GONE);
            mTvStart.setText("取消");
            mTvPause.setText("继续");
            mTvPause.setEnabled(true);
            int leftHour = leftTime / 3600;

            int leftMinute = (leftTime - leftHour * 3600) / 60;

            int leftSeconds = leftTime - leftHour * 3600 - leftMinute * 60;

            String leftHourText = leftHour + ":";
            String leftMinuteText = leftMinute + ":";
            String leftSecondsText = leftSeconds + "";

            if (leftHour == 0) {
                leftHourText = "";
            }

            if (leftMinute < 10) {
                leftMinuteText = "0" + leftMinute + ":";
            }

            if (leftSeconds < 10) {
                leftSecondsText = "0" + leftSeconds;
            }
            mTvLeftTime.setText(leftHourText + leftMinuteText + leftSecondsText);

        } else {
            if (!(Boolean) CommonUtil.getPreference("isInTiming", Boolean.class)) { //判断当前是否计时
                mRlPicker.setVisibility(View.VISIBLE);
                mTvLeftTime.setVisibility(View.GONE);
            } else if ((Boolean) CommonUtil.getPreference("serviceHasException", Boolean.class)) { //判断当前是否异常
                mRlPicker.setVisibility(View.VISIBLE);
                mTvLeftTime.setVisibility(View.GONE);
            }
        }

        //设置初始图标样式状态
        isPlaySound = (Boolean) CommonUtil.getPreference("isPlaySound", Boolean.class);
        isPlayVibrator = (Boolean) CommonUtil.getPreference("isPlayVibrator", Boolean.class);

        // The icons reflect the flags reloaded just above, so they match the last toggled choice.
        if (isPlaySound) {
            mIvPlaySound.setBackgroundResource(R.drawable.ic_choice);
        } else {
            mIvPlaySound.setBackgroundResource(R.drawable.cancel_img);
        }

        if (isPlayVibrator) {
            mIvPlayVibrator.setBackgroundResource(R.drawable.ic_choice);
        } else {
            mIvPlayVibrator.setBackgroundResource(R.drawable.cancel_img);
        }

        // Pause is usable only when the start button is not showing its idle text.
        if (mTvStart.getText().equals("开始计时")) {
            mTvPause.setEnabled(false);
        } else {
            mTvPause.setEnabled(true);
        }

        // Registered on every create so that a countdown already running in the service keeps
        // updating this screen.
        registerUpdateReceiver();

        List<String> data = new ArrayList<String>();
        List<String> seconds = new ArrayList<String>();

        // Hours run 00 to 24 (25 entries) and minutes 00 to 59; both are zero-padded so that
        // Integer.valueOf parses "07" as 7.
        for (int i = 0; i < 25; i++) {
            if (i < 10) {
                data.add("0" + i);
            } else {
                data.add("" + i);
            }
        }

        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                seconds.add("0" + i);
            } else {
                seconds.add("" + i);
            }
        }

        mPvHour.setData(data);
        mPvHour.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(String text) {
                // The value only changes when the user scrolls a picker, so an untouched picker
                // leaves -1 for startTime's defaults.
                hour = Integer.valueOf(text);
            }
        });

        mPvMinute.setData(seconds);
        mPvMinute.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(String text) {
                minute = Integer.valueOf(text);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example after cancel has already removed it, so the error is ignored here.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ParkingTimeService.UPDATE_TIME_BROADCAST_ACTION);
        registerReceiver(receiver, filter);
    }
}
