/*
 * Lets a user view and edit a vehicle's wake-up schedule and send it to the tracking backend. The
 * schedule has up to four daily clock times, a set of weekdays with one time, and a timed report
 * interval. On start, init groups the injected widgets into arrays, and requestSetting fetches the
 * current settings with a "WakeUp" request. It parses the AwakenTime string back into checkboxes,
 * radio buttons and time labels. Tapping a time label opens a picker dialog that writes into the
 * static hour and minute fields, and sending validates the form, rebuilds the AwakenTime string
 * from the same widgets and posts it with the same "WakeUp" call.
 */
package com.galravio.company.monitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.PickerView;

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
 * A5设置界面
 */

@ContentView(R.layout.activity_monitor_setting)
public class MonitorSettingActivity extends BaseActivity {

    /**
     * Disabled while either request is in flight and re-enabled by both the success and error
     * callbacks, so a second send cannot start before the first one answers.
     */
    @ViewInject(R.id.activity_monitor_setting_send_A5_setting_btn)
    Button mBtSendA5;

    @ViewInject(R.id.activity_monitor_setting_both_ll)
    LinearLayout mLlBoth;

    @ViewInject(R.id.activity_monitor_setting_A5_setting_ll)
    LinearLayout mLlA5;

    /**
     * When checked, the companion edit text supplies BackInterval on send; when unchecked, "0" is
     * sent instead.
     */
    @ViewInject(R.id.activity_monitor_setting_timer_cb)
    CheckBox mCbTimer;

    @ViewInject(R.id.activity_monitor_setting_timer_et)
    EditText mEtTimerTime;

    @ViewInject(R.id.activity_monitor_setting_clock_first_cb)
    CheckBox mCbFirstGroup;

    @ViewInject(R.id.activity_monitor_setting_clock_second_cb)
    CheckBox mCbSecondGroup;

    @ViewInject(R.id.activity_monitor_setting_clock_third_cb)
    CheckBox mCbThirdGroup;

    @ViewInject(R.id.activity_monitor_setting_clock_fourth_cb)
    CheckBox mCbFourthGroup;

    @ViewInject(R.id.activity_monitor_setting_first_click_tv)
    TextView mTvFirstGroup;

    @ViewInject(R.id.activity_monitor_setting_second_click_tv)
    TextView mTvSecondGroup;

    @ViewInject(R.id.activity_monitor_setting_third_click_tv)
    TextView mTvThirdGroup;

    @ViewInject(R.id.activity_monitor_setting_fourth_click_tv)
    TextView mTvFourthGroup;

    @ViewInject(R.id.activity_monitor_setting_clock_open_rb)
    RadioButton mRbOpen;

    @ViewInject(R.id.activity_monitor_setting_clock_close_rb)
    RadioButton mRbClose;

    @ViewInject(R.id.activity_monitor_setting_week_close_rb)
    RadioButton mRbWeekClose;

    @ViewInject(R.id.activity_monitor_setting_week_open_rb)
    RadioButton mRbWeekOpen;

    @ViewInject(R.id.activity_monitor_setting_week_time_click_tv)
    TextView mTvWeekTime;

    @ViewInject(R.id.activity_monitor_setting_monday_cb)
    CheckBox mCbMonday;

    @ViewInject(R.id.activity_monitor_setting_tuesday_cb)
    CheckBox mCbTuesday;

    @ViewInject(R.id.activity_monitor_setting_wednesday_cb)
    CheckBox mCbWednesday;

    @ViewInject(R.id.activity_monitor_setting_thursday_cb)
    CheckBox mCbThursday;

    @ViewInject(R.id.activity_monitor_setting_friday_cb)
    CheckBox mCbFriday;

    @ViewInject(R.id.activity_monitor_setting_saturday_cb)
    CheckBox mCbSaturday;

    @ViewInject(R.id.activity_monitor_setting_sunday_cb)
    CheckBox mCbSunday;

    /**
     * Holds the picker dialog currently shown, so the confirm listener built in clockTimeClick can
     * cancel it.
     */
    private Dialog dialog;

    /**
     * Index i of mCbClock and of mTvClock refers to the same alarm group, so the parse and send
     * loops pair a checkbox with its time label by position; both arrays are filled in init.
     */
    private CheckBox[] mCbClock = null;
    private TextView[] mTvClock = null;
    /**
     * Ordered Monday to Sunday; position i stands for day digit i+1 in the AwakenTime week
     * segment, e.g. Wednesday is index 2 and digit 3.
     */
    private CheckBox[] mCbWeek = null;

    /**
     * Picker state is reset to 12:30 before each dialog opens and changed only by the picker's
     * onSelect, so confirming without scrolling writes 12:30. Because it is static, every instance
     * of this activity shares it.
     */
    private static int hour = 12;

    private static int minute = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.init(true, "A5回传设置", null, null);
        // Status bar immersion is applied only from KitKat on, using the root layout mLlBoth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, mLlBoth);
        }

        // Runs after super.onCreate, since init dereferences the annotated widget fields.
        init();
    }

    private void init() {
        // Both schedules default to closed; the server response may switch them on afterwards.
        mRbClose.setChecked(true);
        mRbWeekClose.setChecked(true);

        mCbClock = new CheckBox[]{
                mCbFirstGroup,
                mCbSecondGroup,
                mCbThirdGroup,
                mCbFourthGroup
        };

        mTvClock = new TextView[]{
                mTvFirstGroup,
                mTvSecondGroup,
                mTvThirdGroup,
                mTvFourthGroup
        };

        mCbWeek = new CheckBox[]{
                mCbMonday,
                mCbTuesday,
                mCbWednesday,
                mCbThursday,
                mCbFriday,
                mCbSaturday,
                mCbSunday
        };

         // The arrays must exist before this call, because the response handler indexes into them.
         requestSetting();
    }
    /**
     * Resolves credentials the same way clickSendA5Btn does: EVUid and EVToken override the VehID
     * and Token defaults when non-empty, and CompanyMonitorActivity.CarID overrides VehID as the
     * vehicle id.
     */
    private void requestSetting(){
        showProgressBar();
        mBtSendA5.setEnabled(false);
        String uid = String.valueOf(Resource.VehID);
        if (!TextUtils.isEmpty(Resource.EVUid)) {
            uid = Resource.EVUid;
        }
        String token = Resource.Token;
        if (!TextUtils.isEmpty(Resource.EVToken)) {
            token = Resource.EVToken;
        }
        String vehid = String.valueOf(Resource.VehID);
        if(!TextUtils.isEmpty(CompanyMonitorActivity.CarID)){
            vehid = CompanyMonitorActivity.CarID;
        }
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("token", token);
        map.put("vehid", vehid);

        // The response is a JSON object whose TimeBackInterval and AwakenTime strings are read; a
        // JSONException is only printed, which leaves the widgets at their defaults.
        TrackingRequest.sendRequest(MonitorSettingActivity.this, "WakeUp", map, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                disMissProgressBar();
                mBtSendA5.setEnabled(true);
                try {
                    JSONObject object = new JSONObject(result);
                    String timeBackInterval = (String) object.get("TimeBackInterval");
                    // An interval of "0" means the timer is off; any other value checks the timer
                    // box, and the text is shown either way.
                    if(timeBackInterval.equals("0")){
                        mCbTimer.setChecked(false);
                    }else{
                        mCbTimer.setChecked(true);
                    }
                    mEtTimerTime.setText(timeBackInterval);
                    Editable etext = mEtTimerTime.getText();
                    // Places the cursor at the end of the loaded interval text.
                    Selection.setSelection(etext, etext.length());
                    String awakenTime =(String)object.get("AwakenTime");
                    //如果没有唤醒对象
                    if(TextUtils.isEmpty(awakenTime)||awakenTime.equals("*R")){
                        return;
                    }
                    // Drops the leading '*' and splits on the rest, e.g.
                    // "*R:0805,1230*W:1,135,0900" gives ["R:0805,1230", "W:1,135,0900"];
                    // substring(2) on each element then strips the "R:" or "W:" tag.
                    String[] awaken = awakenTime.substring(1).split("\\*");
                    //只有星期唤醒A5回传
                    if(awakenTime.contains("*W")&&!awakenTime.contains("*R")){
                        // The fields are enable flag, day digits and HHMM time: "1,135,0900"
                        // checks the open radio, ticks Monday, Wednesday and Friday, and shows
                        // "09:00" after inserting a colon at position 2.
                        String[] weekSettings = awaken[0].substring(2).split("\\,");
                        if(weekSettings[0].equals("1")){
                            mRbWeekOpen.setChecked(true);
                        } else {
                            mRbWeekClose.setChecked(true);
                        }
                        char[] weekDays = weekSettings[1].toCharArray();
                        for (int i=0 ; i < weekDays.length;i++){
                            mCbWeek[Integer.valueOf(String.valueOf(weekDays[i]))-1].setChecked(true);
                        }
                        if(weekDays.length>0)
                            mTvWeekTime.setText(new StringBuilder(weekSettings[2]).insert(2,":"));
                    } else {
                        // Each HHMM entry fills the next alarm group in order, so "0805,1230"
                        // checks groups one and two and labels them "08:05" and "12:30".
                        String[] clock = awaken[0].substring(2).split("\\,");
                        if(clock.length ==0){
                            mRbClose.setChecked(true);
                        } else {
                            mRbOpen.setChecked(true);
                            for(int i = 0;i < clock.length;i++){
                                mCbClock[i].setChecked(true);
                                mTvClock[i].setText(new StringBuilder(clock[i]).insert(2,":"));
                            }
                        }
                        // A second segment, when present, is the week part that follows the alarm
                        // times and is decoded like the week-only case.
                        if(awaken.length!=1){
                            String[] weekSetting = awaken[1].substring(2).split("\\,");
                            if(weekSetting[0].equals("1")){
                                mRbWeekOpen.setChecked(true);
                            } else {
                                mRbWeekClose.setChecked(true);
                            }
                            char[] weekDay = weekSetting[1].toCharArray();
                            for (int i=0 ; i < weekDay.length;i++){
                                mCbWeek[Integer.valueOf(String.valueOf(weekDay[i]))-1].setChecked(true);
                            }
                            if(weekDay.length>0)
                                mTvWeekTime.setText(new StringBuilder(weekSetting[2]).insert(2,":"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String reason) {
                ToastUtil.showShort(reason);
                disMissProgressBar();
                mBtSendA5.setEnabled(true);
            }
        });
    }

    @Event(value = {
            R.id.activity_monitor_setting_first_click_tv,
            R.id.activity_monitor_setting_second_click_tv,
            R.id.activity_monitor_setting_third_click_tv,
            R.id.activity_monitor_setting_fourth_click_tv,
            R.id.activity_monitor_setting_week_time_click_tv
    })
    private void clockTimeClick(View view) {
        // Resets the shared picker state, so each dialog starts from 12:30 rather than the last
        // chosen time.
        hour = 12;
        minute = 30;
        dialog = showDialog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // view is the label that opened the dialog, not the confirm button v, so the
                // switch picks which label receives the time. The hour is not zero-padded while
                // the minute is, e.g. 8 and 5 give "8:05"; the send path pads this to "0805".
                switch (view.getId()) {
                    case R.id.activity_monitor_setting_first_click_tv:
                        mTvFirstGroup.setText(String.format(hour + ":%s", (minute <= 9 ? "0" + minute : minute)));
                        break;

                    case R.id.activity_monitor_setting_second_click_tv:
                        mTvSecondGroup.setText(String.format(hour + ":%s", (minute <= 9 ? "0" + minute : minute)));
                        break;

                    case R.id.activity_monitor_setting_third_click_tv:
                        mTvThirdGroup.setText(String.format(hour + ":%s", (minute <= 9 ? "0" + minute : minute)));
                        break;

                    case R.id.activity_monitor_setting_fourth_click_tv:
                        mTvFourthGroup.setText(String.format(hour + ":%s", (minute <= 9 ? "0" + minute : minute)));
                        break;

                    case R.id.activity_monitor_setting_week_time_click_tv:
                        mTvWeekTime.setText(String.format(hour + ":%s", (minute <= 9 ? "0" + minute : minute)));
                        break;

                    default:
                        break;
                }

                // The dialog field is assigned when showDialog returns, which happens before any
                // click can be delivered on the UI thread.
                dialog.cancel();
            }
        });
    }

    @Event(R.id.activity_monitor_setting_send_A5_setting_btn)
    private void sendA5(View v) {
        clickSendA5Btn();
    }

    /**
     * Counts the checked alarms, then sums the 1-based indices of the checked days (Monday and
     * Wednesday give 1+3=4); the sum is only tested against zero. Validation toasts stop the send
     * in this order: alarm open with no group checked, timer checked with an empty or "0"
     * interval, week open with no day checked.
     */
    private void clickSendA5Btn() {
        int clockLength = 0;
        for (int i = 0; i < mCbClock.length; i++) {
            if (mCbClock[i].isChecked()) {
                clockLength++;
            }
        }

        int weekLength = 0;
        for (int i = 0; i < mCbWeek.length; i++) {
            if (mCbWeek[i].isChecked()) {
                weekLength += i + 1;
            }
        }

        if (clockLength == 0 && mRbOpen.isChecked()) {
            ToastUtil.showShort("请设置闹钟");
        } else if (mCbTimer.isChecked()
                && (
                TextUtils.isEmpty(mEtTimerTime.getText().toString()) ||
                mEtTimerTime.getText().toString().equals("0"))) {
            ToastUtil.showShort("请设置定时时间");
        }  else if (weekLength == 0 && mRbWeekOpen.isChecked()) {
            ToastUtil.showShort("请选择星期");
        } else  {
            mBtSendA5.setEnabled(false);
            // Builds "*R:" plus each checked time as four digits with a trailing comma, then drops
            // the last character: "8:05" and "12:30" become "*R:0805,1230", and with none checked
            // the result is "*R".
            String clockTime = "*R:";
            for (int i = 0; i < mCbClock.length; i++) {
                if (mCbClock[i].isChecked()) {
                    String mClockTime = mTvClock[i].getText().toString().replace(":", "");
                    if(mClockTime.length()==3){
                        mClockTime = "0"+ mClockTime;
                    }
                    clockTime += mClockTime + ",";
                }
            }
            clockTime = clockTime.substring(0,clockTime.length()-1);

            // Alarm closed with week open discards the alarm part and sends only the week segment,
            // e.g. "*W:1,135,0900". Both closed sends an empty AwakenTime. Alarm open with week
            // closed sends the "*R:" string built above unchanged.
            if (mRbClose.isChecked()&&mRbWeekOpen.isChecked()) {
                // 闹钟关闭、星期开启
                clockTime = "*W:1,";
                for (int i = 0; i < mCbWeek.length; i++) {
                    if (mCbWeek[i].isChecked()) {
                        clockTime += (i + 1);
                    }
                }
                String mWeekTime = mTvWeekTime.getText().toString().replace(":", "");
                if(mWeekTime.length()==3){
                    mWeekTime = "0"+ mWeekTime;
                }
                clockTime += "," + mWeekTime;
            } else if (mRbOpen.isChecked() && mRbWeekOpen.isChecked()) {
                // 闹钟开启、星期开启
                clockTime += "*W:1,";
                // With both open, the week segment is appended after the alarm part, e.g.
                // "*R:0805*W:1,135,0900".
                for (int i = 0; i < mCbWeek.length; i++) {
                    if (mCbWeek[i].isChecked()) {
                        clockTime += (i + 1);
                    }
                }
                String mWeekTime = mTvWeekTime.getText().toString().replace(":", "");
                if(mWeekTime.length()==3){
                    mWeekTime = "0"+ mWeekTime;
                }
                clockTime += "," + mWeekTime;
            } else if (mRbClose.isChecked()&&mRbWeekClose.isChecked()) {
                // 闹钟关闭、星期关闭
                clockTime = "";
            }

            String uid = String.valueOf(Resource.VehID);
            if (!TextUtils.isEmpty(Resource.EVUid)) {
                uid = Resource.EVUid;
            }
            String token = Resource.Token;
            if (!TextUtils.isEmpty(Resource.EVToken)) {
                token = Resource.EVToken;
            }
            String vehid = String.valueOf(Resource.VehID);
            if(!TextUtils.isEmpty(CompanyMonitorActivity.CarID)){
                vehid = CompanyMonitorActivity.CarID;
            }

            Map<String, String> map = new HashMap<String, String>();
            map.put("uid", uid);
            map.put("token", token);
            map.put("vehid", vehid);
            map.put("AwakenTime", clockTime);
            // Sends the typed interval only while the timer box is checked, otherwise "0", which
            // matches how requestSetting reads "0" as off.
            map.put("BackInterval", mCbTimer.isChecked() ? mEtTimerTime.getText().toString() : "0");
            showProgressBar();
            TrackingRequest.sendRequest(MonitorSettingActivity.this, "WakeUp", map, new TrackingRequest.SuccessResponseListener() {
                @Override
                public void onResponse(String result) {
                    // Only the literal body "true" produces the success toast; any other body
                    // still re-enables the button and hides the progress bar.
                    if(result.equals("true")){
                        ToastUtil.showShort("发送A5回传指令成功");
                    }
                    mBtSendA5.setEnabled(true);
                    disMissProgressBar();
                }
            }, new TrackingRequest.ErrorResponseListener() {
                @Override
                public void onErrorResponse(String reason) {
                    ToastUtil.showShort(reason);
                    mBtSendA5.setEnabled(true);
                    disMissProgressBar();
                }
            });
        }
    }

    /**
     * Builds and shows the time picker. The hour and minute PickerViews are filled from
     * zero-padded lists, and each selection is parsed back into the static hour or minute. The
     * confirm label runs the caller's listener, and the cancel label just cancels. The dialog is
     * returned already shown.
     */
    private Dialog showDialog(View.OnClickListener listener) {
        View view = LayoutInflater.from(MonitorSettingActivity.this).inflate(R.layout.dialog_monitor_setting_time_picker, null);
        final Dialog dialog = new Dialog(MonitorSettingActivity.this, R.style.dialog);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();

        PickerView mPvHour = (PickerView) dialogWindow.findViewById(R.id.activity_monitor_setting_select_hour_pv);
        PickerView mPvMinute = (PickerView) dialogWindow.findViewById(R.id.activity_monitor_setting_select_minute_pv);
        TextView mTvCancel = (TextView) dialogWindow.findViewById(R.id.activity_monitor_setting_select_time_cancel_tv);
        TextView mTvSure = (TextView) dialogWindow.findViewById(R.id.activity_monitor_setting_select_time_sure_tv);

        // Entries are zero-padded strings that Integer.valueOf in onSelect parses back to numbers,
        // e.g. "07" becomes 7.
        List<String> hours = new ArrayList<>();
        List<String> minutes = new ArrayList<>();

        for (int i = 0; i < 25; i++) {
            hours.add(i < 10 ? "0" + i : "" + i);
        }
        for (int i = 0; i < 60; i++) {
            minutes.add(i < 10 ? "0" + i : "" + i);
        }

        mPvHour.setData(hours);
        mPvHour.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(String text) {
                hour = Integer.valueOf(text);
            }
        });
        mPvMinute.setData(minutes);
        mPvMinute.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(String text) {
                minute = Integer.valueOf(text);
            }
        });

        // Not cancelable, so the back key does not close it; only the two labels do.
        dialog.setCancelable(false);

        mTvSure.setOnClickListener(listener);
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION);

        int parentWidth = Resource.ScreenWidth;
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度自适应
        // The dialog takes 90% of Resource.ScreenWidth and wraps its content height.
        p.width = (int) (parentWidth * 0.9); // 宽度设置为屏幕宽度的0.9
        dialogWindow.setAttributes(p);

        dialog.show();

        return dialog;
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before pausing, so an open keyboard from the interval field is
        // dismissed when the activity pauses.
        hideKeyboard();
        super.onPause();
    }

    /**
     * Acts only if the input method is active and a focused view has a window token. It first asks
     * to hide an implicitly shown keyboard from the focused window, then hides it from the
     * interval field's window with no flags.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null){
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                imm.hideSoftInputFromWindow(mEtTimerTime.getWindowToken(), 0); //强制隐藏键盘
            }
        }
    }
}
