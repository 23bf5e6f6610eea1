/*
 * Shows the alarm records of one vehicle or vehicle group for a chosen time window, and lets the
 * user switch the target and the window through three popups. The list popup builds a group tree
 * from the static CompanyMonitorActivity.arrayEmu and arrayFragment arrays, using rootGroupsFid
 * and the series stack as the current level. The date popup offers today, yesterday or a custom
 * range. Each choice stores startTime and endTime, clears detailArr and calls getAlarmRecord. The
 * response appends pages into detailArr, and pulling up past the list bottom asks for the next
 * page with the same range and the current index.
 */
package com.galravio.company.monitor;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.api.TrackingRequest;
import com.galravio.api.TrackingRequest.ErrorResponseListener;
import com.galravio.api.TrackingRequest.SuccessResponseListener;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.ARListAdapter;
import com.galravio.company.adapter.NoticeAdapter;
import com.galravio.company.interfas.EmuID;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.company.net.AREmuPlate;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.MyPullUpListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_alarmrecord)
public class AlarmRecordActivity extends BaseActivity implements OnClickListener {
    @ViewInject(R.id.activity_alarmrecord_tvback)
    TextView tvback;
    @ViewInject(R.id.activity_alarmrecord_ivdate)
    ImageView ivDate;
    @ViewInject(R.id.activity_alarmrecord_ivlist)
    ImageView ivlist;
    @ViewInject(R.id.activity_alarmrecord_listview)
    MyPullUpListView alarmListview;
    @ViewInject(R.id.activity_alarmrecord_prompt)
    TextView tvPrompt;
    @ViewInject(R.id.activity_alarmrecord_vehicle)
    TextView emuplate;
    @ViewInject(R.id.activity_alarmrecord_linear)
    LinearLayout linear;
    @ViewInject(R.id.activity_alarmrecord_ivloading)
    ImageView ivloading;
    /**
     * Starts as this activity, but setList replaces it with the context it is handed. Every caller
     * shown passes this activity.
     */
    private Context context = this;
    private NoticeAdapter alarmAdapter;
    /**
     * Set on the first window focus, so the date popup opens by itself only once per activity
     * instance.
     */
    private boolean isShow = false;
    /**
     * Only element 0 is read: as a pixel width for sizing the popups and as the horizontal offset
     * of the date popup.
     */
    private int[] displayPx;
    private Calendar calendar;
    private TextView today, yesterday, custom;
    private PopupWindow windowDate, windowEmu, windowSelect;
    /**
     * Pattern "yyyy-MM-dd HH:mm". Splitting a formatted value on the space gives the date half and
     * the time half, which the range logic relies on.
     */
    private SimpleDateFormat formatTime;
    /**
     * startTime and endTime hold the range of the last request in "yyyy-MM-dd HH:mm" form, and
     * pull-up paging reuses them. EPid is sent as the "id" parameter.
     */
    private String EPid/* 车辆ID */, startTime/* 开始时间 */, endTime/* 结束时间 */;
    /**
     * Holds every page loaded for the current query. Null means no page has arrived yet, and that
     * decides whether an IsOver reply means no data at all or only the end of paging.
     */
    private JSONArray detailArr;
    @ViewInject(R.id.activity_arlayout_search)
    RelativeLayout layoutSearch;
    private ARListAdapter adapter;
    /**
     * Either a comma-joined list of top-level parent ids, when the tree is at its top, or a single
     * group id once the user has entered a group. setList tells the two apart by looking for a
     * comma.
     */
    private String rootGroupsFid = null;
    private String[] rootFids = null;
    /**
     * A stack of earlier rootGroupsFid values. emuID.state pushes the current level before going
     * deeper, and the vehiclenum click pops it to go back one level.
     */
    private List<String> series = new ArrayList<String>();
    /**
     * arrayemu is the row set handed to the list adapter. cacheEmu and cacheVehicle are the group
     * and vehicle arrays last passed to setList, kept so drilling in or out can redraw.
     */
    JSONArray arrayemu, cacheEmu, cacheVehicle;
    private JSONArray arraySelect;
    private EditText edsearch;
    private ListView listView;
    private TextView vehiclenum;
    /**
     * index is the next page number: reset to 0 for each new range and raised by one after each
     * array reply. listViewPosition is the first visible row, recorded while scrolling.
     */
    private int index = 0, listViewPosition = 0;
    /**
     * isEmuPlate is sent as the isGroup flag and is set false when a target is picked. isListPlate
     * is true while the search box holds text, and then setList does not add the vehicles of the
     * current group.
     */
    private boolean isEmuPlate = false, isListPlate = false;
    private TextView tvStartDate, tvStartTime, tvEndDate, tvEndTime;

    /**
     * 控件事件
     *
     * @param v
     */
    @Event(value = {R.id.activity_alarmrecord_tvback,
        R.id.activity_alarmrecord_ivdate, R.id.activity_alarmrecord_ivlist})
    private void onTouch(View v) {
        // The date and list icons each toggle their own popup and first close the other one, so at
        // most one of the two drop-downs is open at a time.
        switch (v.getId()) {
            case R.id.activity_alarmrecord_tvback:
                finish();
                showBackwardAnim();
                break;
            case R.id.activity_alarmrecord_ivdate:
                if (windowEmu.isShowing()) {
                    windowEmu.dismiss();
                }
                if (windowDate.isShowing()) {
                    windowDate.dismiss();
                } else {
                    // Anchored under the date icon, shifted right by the screen width minus 20
                    // pixels.
                    windowDate.showAsDropDown(ivDate, displayPx[0] - 20, 0);
                }
                break;
            case R.id.activity_alarmrecord_ivlist:
                if (windowDate.isShowing()) {
                    windowDate.dismiss();
                }
                if (windowEmu.isShowing()) {
                    windowEmu.dismiss();
                } else {
                    // If the search box already has text, reopening the list applies that filter
                    // again instead of showing the full tree.
                    String key = edsearch.getText().toString().trim();
                    if (key == null || key.length() <= 0) {
                        windowEmu.setFocusable(true);
                        windowEmu.showAsDropDown(layoutSearch);
                        // Full tree: groups from arrayEmu, vehicles from arrayFragment.
                        setList(context, CompanyMonitorActivity.arrayEmu,
                                CompanyMonitorActivity.arrayFragment);
                    } else {
                        arraySelect = new JSONArray();
                        if (CompanyMonitorActivity.arrayFragment != null) {
                            // A vehicle matches when its string under C, F or B contains the key
                            // as a substring; for example, key "12" matches a value "A123".
                            // optString yields an empty string for a missing key, so a missing
                            // field never matches a non-empty key.
                            for (int i = 0; i < CompanyMonitorActivity.arrayFragment
                                .length(); i++) {
                                JSONObject jsonobject = CompanyMonitorActivity.arrayFragment
                                    .optJSONObject(i);
                                String plateid = jsonobject
                                    .optString("C");
                                String deviceid = jsonobject
                                    .optString("F");
                                String simid = jsonobject
                                    .optString("B");
                                if (plateid.contains(key)
                                    || deviceid.contains(key)
                                    || simid.contains(key)) {
                                    arraySelect.put(jsonobject);
                                }
                            }
                        }
                        // An empty group array makes setList show arraySelect directly as a flat
                        // list of matching vehicles, with no group rows.
                        cacheEmu = new JSONArray();
                        if (arraySelect != null && arraySelect.length() == 0) {
                            // Set before setList. With no matches and an empty series, setList
                            // leaves this label alone because cacheVehicle is empty, so the
                            // message stays visible.
                            vehiclenum.setText("没有查询到车辆");
                        }
                        setList(this, cacheEmu, arraySelect);
                        windowEmu.showAsDropDown(layoutSearch);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 首次获得焦点时弹出日期选择窗
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Showing a popup needs the anchor to be attached to a window, which is certain once the
        // window has focus. That is why the first automatic showing happens here and not in
        // onCreate.
        if (hasFocus) {
            if (windowDate != null) {
                if (!isShow) {
                    isShow = true;
                    windowDate.showAsDropDown(ivDate);
                }
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 创建界面
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The immersive status bar helper runs only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        // The intent extras "vehid" and "vehicle" give the initial target id and the label shown
        // for it.
        EPid = getIntent().getStringExtra("vehid");
        emuplate.setText(getIntent().getStringExtra("vehicle"));
        // Builds the three popups and their controls, which onTouch, onWindowFocusChanged and the
        // callbacks below dereference.
        initWidget();
        alarmListview
            .setMyPullUpListViewCallBack(new MyPullUpListView.MyPullUpListViewCallBack() {

                // Reaching the bottom asks for page index with the stored startTime and endTime,
                // so paging continues the range chosen last.
                public void scrollBottomState() {
                    getAlarmRecord(index, startTime, endTime);
                }
            });
        // ListView滑动时的当前位置
        alarmListview
            .setMyPullSelection(new MyPullUpListView.MyPullSelection() {

                public void scrollSelection(int firstitem) {
                    // Kept so the response handler can scroll back to this row after replacing the
                    // adapter with the longer list.
                    listViewPosition = firstitem;
                }
            });
    }

    /**
     * 初始化控件
     */
    public void initWidget() {
        displayPx = CommonUtil.getDisplayPx(context);
        calendar = Calendar.getInstance(Locale.getDefault());
        formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.getDefault());
        // 时间展示区
        windowDate = new PopupWindow(context);
        View view = LinearLayout.inflate(context, R.layout.layout_windowdata, null);
        windowDate.setContentView(view);
        windowDate.setOutsideTouchable(false);
        windowDate.setBackgroundDrawable(getResources().getDrawable(
            R.drawable.bg_trans));
        // The date popup is a quarter of the screen width wide.
        windowDate.setWidth(displayPx[0] / 4);
        windowDate.setHeight(LayoutParams.WRAP_CONTENT);
        today = (TextView) view.findViewById(R.id.layout_selectdate_today);
        yesterday = (TextView) view
            .findViewById(R.id.layout_selectdate_yestoday);
        custom = (TextView) view.findViewById(R.id.layout_selectdate_custom);
        today.setOnClickListener(this);
        yesterday.setOnClickListener(this);
        custom.setOnClickListener(this);
        // 下拉列表
        windowEmu = new PopupWindow(context);
        View viewArgroup = LinearLayout.inflate(context, R.layout.fragment_argroup, null);
        windowEmu.setContentView(viewArgroup);
        // The list popup is 95% of the width wide and three quarters of a quarter of the width,
        // times three, tall. For a width of 1080 px, that gives 1026 px by 810 px.
        int emuWidth = (int) (displayPx[0] * 0.95);
        int emuHeight = (displayPx[0] / 4) * 3;
        windowEmu.setOutsideTouchable(false);
        windowEmu.setBackgroundDrawable(getResources().getDrawable(
            R.drawable.bg_trans));
        windowEmu.setWidth(emuWidth);
        windowEmu.setHeight(emuHeight);
        vehiclenum = (TextView) viewArgroup.findViewById(R.id.vehiclenumar);
        edsearch = (EditText) viewArgroup
            .findViewById(R.id.activity_argroup_edsearch);
        listView = (ListView) viewArgroup
            .findViewById(R.id.fragment_argroup_listview);
        // Closing the list popup reopens the date popup, so after picking a target the user goes
        // straight to choosing a time.
        windowEmu.setOnDismissListener(new OnDismissListener() {

            public void onDismiss() {
                if (!windowDate.isShowing()) {
                    windowDate.showAsDropDown(ivDate, displayPx[0] - 20, 0);
                }
            }
        });
        // This label also serves as the back control. With a non-empty series it pops the previous
        // level and redraws; otherwise it only shows the vehicle count again.
        vehiclenum.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (series.size() > 0) {
                    // For example, with series ["p0"] and rootGroupsFid "g1", this restores "p0",
                    // empties series and redraws the top level.
                    rootGroupsFid = series.get(series.size() - 1);
                    series.remove(series.size() - 1);
                    setList(context, cacheEmu, cacheVehicle);
                    if (series != null && series.size() == 0) {
                        if (cacheVehicle != null && cacheVehicle.length() > 0) {
                            vehiclenum.setText("车辆总数:"
                                + cacheVehicle.length());
                        }
                    }
                } else {
                    if (cacheVehicle != null && cacheVehicle.length() > 0) {
                        vehiclenum.setText("车辆总数:" + cacheVehicle.length());
                    }
                }

            }
        });
        /** 对ed输入框的搜索处理 */
        edsearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

            }

            // Runs on every edit and filters arrayFragment again from scratch. The key is not
            // trimmed here, so a trailing space becomes part of the match, unlike the trimmed key
            // in onTouch.
            public void afterTextChanged(Editable s) {
                String key = edsearch.getText().toString();
                if (key.length() > 0) {
                    isListPlate = true;
                    arraySelect = new JSONArray();
                    if (CompanyMonitorActivity.arrayFragment != null) {
                        for (int i = 0; i < CompanyMonitorActivity.arrayFragment
                            .length(); i++) {
                            JSONObject jsonobject = CompanyMonitorActivity.arrayFragment
                                .optJSONObject(i);
                            String plateid = jsonobject
                                .optString("C");
                            String deviceid = jsonobject
                                .optString("F");
                            String simid = jsonobject
                                .optString("B");
                            if (plateid.contains(key)
                                || deviceid.contains(key)
                                || simid.contains(key)) {
                                arraySelect.put(jsonobject);
                            }
                        }
                    }
                    cacheEmu = new JSONArray();
                    if (arraySelect != null && arraySelect.length() == 0) {
                        vehiclenum.setText("没有查询到车辆");
                    }
                    setList(AlarmRecordActivity.this, cacheEmu, arraySelect);
                } else {
                    // Clearing the text leaves search mode and redraws the full tree at the
                    // current rootGroupsFid level.
                    isListPlate = false;
                    setList(AlarmRecordActivity.this,
                        CompanyMonitorActivity.arrayEmu,
                        CompanyMonitorActivity.arrayFragment);
                }
            }
        });
        // 时间选择弹窗
        windowSelect = new PopupWindow(context);
        View selectView = LinearLayout.inflate(context, R.layout.window_date, null);
        windowSelect.setContentView(selectView);
        windowSelect.setOutsideTouchable(false);
        windowSelect.setBackgroundDrawable(getResources().getDrawable(
            R.drawable.bg_trans));
        // The custom range popup spans the full width.
        windowSelect.setWidth(LayoutParams.MATCH_PARENT);
        windowSelect.setHeight(LayoutParams.WRAP_CONTENT);
        // 初始化控件
        tvStartDate = (TextView) selectView
            .findViewById(R.id.window_date_textview_startdate);
        tvStartTime = (TextView) selectView
            .findViewById(R.id.window_date_textview_starttime);
        tvEndDate = (TextView) selectView
            .findViewById(R.id.window_date_textview_enddate);
        tvEndTime = (TextView) selectView
            .findViewById(R.id.window_date_textview_endtime);
        TextView tvCancel = (TextView) selectView
            .findViewById(R.id.window_date_textview_cancel);
        tvCancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                windowSelect.dismiss();
            }
        });
        TextView tvSure = (TextView) selectView
            .findViewById(R.id.window_date_textview_sure);
        tvSure.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Rebuilds "yyyy-MM-dd HH:mm" strings from the four text views, the same shape
                // formatTime produces.
                String startCustom = tvStartDate.getText().toString()
                    + " "
                    + tvStartTime.getText().toString();
                String endCustom = tvEndDate.getText().toString()
                    + " "
                    + tvEndTime.getText().toString();
                // The range is stored and requested only when checkDate accepts it. On rejection
                // the popup stays open with the toast shown.
                if (!checkDate(startCustom, endCustom)) {
                    return;
                }
                startTime = startCustom;
                endTime = endCustom;
                // Clearing detailArr makes the reply replace the list rather than append to it.
                // index was already reset to 0 when the custom item opened this popup.
                detailArr = null;
                ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
                ivloading.animate();
                ivloading.setVisibility(View.VISIBLE);
                getAlarmRecord(index, startCustom, endCustom);
                // Both popups are closed so the results list is visible.
                windowDate.dismiss();
                windowSelect.dismiss();
            }
        });
        // 开始/结束时间的初始展示
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        String currentTime = formatTime.format(calendar.getTime());
        String[] currentStartTime = currentTime.split(" ");
        tvStartDate.setText(currentStartTime[0]);
        tvStartTime.setText("00:00");
        tvStartDate.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                String time = tvStartDate.getText().toString();
                // Splits "yyyy-MM-dd" at the first and last dash. The month is passed to the
                // dialog minus one because the dialog's month is zero-based.
                int year = Integer
                    .parseInt(time.substring(0, time.indexOf("-")));
                int month = Integer.parseInt(time.substring(
                    time.indexOf("-") + 1, time.lastIndexOf("-")));
                int day = Integer.parseInt(time.substring(
                    time.lastIndexOf("-") + 1, time.length()));
                new DatePickerDialog(context, new OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year,
                        int monthOfYear, int dayOfMonth) {
                        String changeDate;
                        // The four branches zero-pad the month and the day independently so the
                        // text keeps the "yyyy-MM-dd" shape; for example, month index 2 and day 5
                        // give "-03-05".
                        if (monthOfYear + 1 <= 9 && dayOfMonth <= 9) {
                            changeDate = year + "-0" + (monthOfYear + 1) + "-0"
                                + dayOfMonth;
                        } else if (monthOfYear + 1 > 9 && dayOfMonth <= 9) {
                            changeDate = year + "-" + (monthOfYear + 1) + "-0"
                                + dayOfMonth;
                        } else if (monthOfYear + 1 <= 9 && dayOfMonth > 9) {
                            changeDate = year + "-0" + (monthOfYear + 1) + "-"
                                + dayOfMonth;
                        } else {
                            changeDate = year + "-" + (monthOfYear + 1) + "-"
                                + dayOfMonth;
                        }
                        tvStartDate.setText(changeDate);
                        String startCustom = tvStartDate.getText().toString()
                            + " "
                            + tvStartTime.getText().toString();
                        String endCustom = tvEndDate.getText().toString()
                            + " "
                            + tvEndTime.getText().toString();
                        // Validating right away gives the user the toast at once. The result is
                        // ignored here because Sure checks the range again.
                        checkDate(startCustom, endCustom);
                    }
                }, year, month - 1, day).show();
            }
        });
        tvStartTime.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                String time = tvStartTime.getText().toString();
                // Parses "HH:mm" at the colon into an hour and a minute for the 24-hour dialog.
                int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
                int mini = Integer.parseInt(time.substring(
                    time.indexOf(":") + 1, time.length()));
                new TimePickerDialog(context, new OnTimeSetListener() {

                    public void onTimeSet(TimePicker view, int hourOfDay,
                        int minute) {
                        String changeTime;
                        // Zero-pads the hour and the minute independently; for example, 7 and 5
                        // give "07:05", and 14 and 3 give "14:03".
                        if (hourOfDay <= 9 && minute <= 9) {
                            changeTime = "0" + hourOfDay + ":0" + minute;
                        } else if (hourOfDay <= 9 && minute > 9) {
                            changeTime = "0" + hourOfDay + ":" + minute;
                        } else if (hourOfDay > 9 && minute <= 9) {
                            changeTime = hourOfDay + ":" + "0" + minute;
                        } else {
                            changeTime = hourOfDay + ":" + minute;
                        }
                        tvStartTime.setText(changeTime);
                        String startCustom = tvStartDate.getText().toString()
                            + " "
                            + tvStartTime.getText().toString();
                        String endCustom = tvEndDate.getText().toString()
                            + " "
                            + tvEndTime.getText().toString();
                        checkDate(startCustom, endCustom);
                    }
                }, hour, mini, true).show();
            }
        });
        // Net shift from now is minus one day, because the calendar was already moved back three
        // days.
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        String currentEnd = formatTime.format(calendar.getTime());
        String[] currentEndTime = currentEnd.split(" ");
        tvEndDate.setText(currentEndTime[0]);
        tvEndTime.setText("23:59");
        tvEndDate.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                String time = tvEndDate.getText().toString();
                int year = Integer
                    .parseInt(time.substring(0, time.indexOf("-")));
                int month = Integer.parseInt(time.substring(
                    time.indexOf("-") + 1, time.lastIndexOf("-")));
                int day = Integer.parseInt(time.substring(
                    time.lastIndexOf("-") + 1, time.length()));
                new DatePickerDialog(context, new OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year,
                        int monthOfYear, int dayOfMonth) {
                        String changeDate;
                        if (monthOfYear + 1 <= 9 && dayOfMonth <= 9) {
                            changeDate = year + "-0" + (monthOfYear + 1) + "-0"
                                + dayOfMonth;
                        } else if (monthOfYear + 1 > 9 && dayOfMonth <= 9) {
                            changeDate = year + "-" + (monthOfYear + 1) + "-0"
                                + dayOfMonth;
                        } else if (monthOfYear + 1 <= 9 && dayOfMonth > 9) {
                            changeDate = year + "-0" + (monthOfYear + 1) + "-"
                                + dayOfMonth;
                        } else {
                            changeDate = year + "-" + (monthOfYear + 1) + "-"
                                + dayOfMonth;
                        }
                        tvEndDate.setText(changeDate);
                        String startCustom = tvStartDate.getText().toString()
                            + " "
                            + tvStartTime.getText().toString();
                        String endCustom = tvEndDate.getText().toString()
                            + " "
                            + tvEndTime.getText().toString();
                        checkDate(startCustom, endCustom);
                    }
                }, year, month - 1, day).show();
            }
        });
        // Changes to the end time are validated only when Sure is pressed.
        tvEndTime.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                String time = tvEndTime.getText().toString();
                int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
                int mini = Integer.parseInt(time.substring(
                    time.indexOf(":") + 1, time.length()));
                new TimePickerDialog(context, new OnTimeSetListener() {

                    public void onTimeSet(TimePicker view, int hourOfDay,
                        int minute) {
                        String changeTime;
                        if (hourOfDay <= 9 && minute <= 9) {
                            changeTime = "0" + hourOfDay + ":0" + minute;
                        } else if (hourOfDay <= 9 && minute > 9) {
                            changeTime = "0" + hourOfDay + ":" + minute;
                        } else if (hourOfDay > 9 && minute <= 9) {
                            changeTime = hourOfDay + ":" + "0" + minute;
                        } else {
                            changeTime = hourOfDay + ":" + minute;
                        }
                        tvEndTime.setText(changeTime);
                    }
                }, hour, mini, true).show();
            }
        });
    }

    /**
     * 提供时间是否超过3天，开始时间是否大于结束时间检验两个功能
     *
     * @param startDate
     * @param endDate
     * @return
     */
    private boolean checkDate(String startDate, String endDate) {
        // A new formatter for each call, with the same pattern as formatTime.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.getDefault());
        try {
            Date startTime = sdf.parse(startDate.replace(" ", " "));
            Date endTime = sdf.parse(endDate.replace(" ", " "));
            // Whole days by integer division, truncated. For example, a span of 3 days 23 h 59 min
            // is 345,540,000 ms, which gives 3, so it passes the over-three-days test below.
            int days = (int) ((endTime.getTime() - startTime.getTime()) / (1000 * 60 * 60 * 24));
            // The order test runs before the span test, so an inverted or zero-length range gets
            // its own message.
            if (startTime.getTime() >= endTime.getTime()) {
                ToastUtil.showShort("开始时间不能大于或等于结束时间");
                return false;
            }
            if (days > 3) {
                ToastUtil.showShort("时间跨度不能超过3天");
                return false;
            }
        } catch (ParseException e) {
            Log.e("onClick", "ParseException", e);
        }
        return true;
    }

    /**
     * 设置ListView的适配器
     */
    public void setList(Context context, JSONArray cacheEmu,
        JSONArray cacheVehicle) {
        // Stores the arrays so drilling in, going back and searching can redraw from them. The
        // context argument also replaces the field.
        this.cacheEmu = cacheEmu;
        this.cacheVehicle = cacheVehicle;
        this.context = context;
        // With no level chosen yet, works out the top-level parent ids. Each group id maps to its
        // parent id, and getRootGroup climbs from visited rows' parent ids and adds the topmost id
        // reached.
        if (rootGroupsFid == null) {
            // 得到车辆组ID的一级目录
            Map<String, String> rootGroups = new HashMap<String, String>();
            // Keyed by VehGroupID; a repeated VehGroupID keeps the parent of its last row.
            for (int i = 0; i < cacheEmu.length(); i++) {
                JSONObject emuobject = cacheEmu.optJSONObject(i);
                rootGroups.put(emuobject.optString("VehGroupID"),
                    emuobject.optString("FVehGroupID"));
            }
            for (int i = 0; i < rootGroups.size(); i++) {
                JSONObject emuobject = cacheEmu.optJSONObject(i);
                getRootGroup(rootGroups,
                    emuobject.optString("FVehGroupID"));
            }
        }
        // Keeps only groups whose parent id is in rootGroupsFid. For example, with g1 under p0 and
        // g2 under g1, the top level holds "p0" and shows g1. After entering g1, rootGroupsFid is
        // "g1" and g2 is shown.
        if (cacheEmu != null && cacheEmu.length() > 0) {
            rootFids = rootGroupsFid.split(",");
            arrayemu = new JSONArray();
            for (int i = 0; i < cacheEmu.length(); i++) {
                JSONObject emuobject = cacheEmu.optJSONObject(i);
                for (int j = 0; j < rootFids.length; j++) {
                    if (emuobject.optString("FVehGroupID")
                        .equals(rootFids[j])) {
                        arrayemu.put(emuobject);
                        break;
                    }
                }
            }
        } else {
            // With no groups, as in search results, the vehicle array itself becomes the row set.
            arrayemu = cacheVehicle;
        }
        // 非搜索模式下，把当前组下的车辆加入列表
        if (!isListPlate && series != null && series.size() > 0
            && !rootGroupsFid.contains(",")) {
            for (int i = 0; i < cacheVehicle.length(); i++) {
                JSONObject vehicleobject = cacheVehicle.optJSONObject(i);
                if (vehicleobject.optString("E").equals(
                    rootGroupsFid)) {
                    arrayemu.put(vehicleobject);
                }
            }
        }
        // A new adapter is built on each redraw and given emuPlate, for picking a row, and emuID,
        // for entering a group.
        adapter = new ARListAdapter(context, arrayemu, emuPlate, emuID);
        listView.setAdapter(adapter);
        // Below the top level the label reads as a back prompt; at the top it shows the vehicle
        // total when there are any vehicles.
        if (series != null && series.size() > 0) {
            vehiclenum.setText("返回上一级");
        } else {
            if (cacheVehicle != null && cacheVehicle.length() > 0) {
                vehiclenum.setText("车辆总数:" + cacheVehicle.length());
            }
        }
    }

    /**
     * 依据车辆组ID的父目录 依次找到上级，最终找到初始根目录
     *
     * @param rootGroups 由车辆组ID和车辆组ID的父目录拼接的map数组
     * @param key        车辆组ID的父目录
     */
    private void getRootGroup(Map<String, String> rootGroups, String key) {
        // Follows parent links recursively until an id is not a key in the map, then adds that id
        // once. Wrapping both sides in commas stops partial hits, so "1" is not taken as present
        // in "12,3".
        String value = rootGroups.get(key);
        if (value != null) {
            getRootGroup(rootGroups, value);
        } else {
            if (rootGroupsFid == null) {
                rootGroupsFid = key;
            } else {
                if (("," + rootGroupsFid + ",").contains("," + key + ",")) {
                    return;
                }
                rootGroupsFid = rootGroupsFid + "," + key;
            }
        }
    }

    // 选车辆的回调函数
    AREmuPlate emuPlate = new AREmuPlate() {

        /**
         * @param state 车辆or车组/in or out
         * @param emuid 车辆/组id
         * @param plate 车辆/组编号
         */
        public void content(int state, String emuid, String plate) {
            // Switches the target: updates the label and EPid, closes the list and opens the date
            // popup so a range can be chosen for the new target.
            isEmuPlate = false;
            emuplate.setText(plate);
            EPid = emuid;
            if (windowEmu.isShowing()) {
                windowEmu.dismiss();
            }
            if (!windowDate.isShowing()) {
                windowDate.showAsDropDown(ivDate, displayPx[0] - 20, 0);
            }
            // Any records loaded for the old target are replaced by an empty adapter. Otherwise
            // only the prompt is hidden.
            if (detailArr != null && detailArr.length() > 0) {
                detailArr = null;
                detailArr = new JSONArray();
                alarmAdapter = new NoticeAdapter(context, detailArr);
                alarmListview.setAdapter(alarmAdapter);
            } else {
                tvPrompt.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 进入相应组后的回调函数
     */
    EmuID emuID = new EmuID() {

        // Pushes the current level so the back label can return to it, then makes the tapped group
        // the current level and redraws.
        public void state(String emuid) {
            series.add(rootGroupsFid);
            rootGroupsFid = emuid;
            setList(context, cacheEmu, cacheVehicle);
        }
    };

    /**
     * 日期选择
     *
     * @param v alarmrecord界面今天、昨天、选日期控件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_selectdate_today:
                // Today covers 00:00 through the current minute. index and detailArr are reset so
                // the reply starts a new list.
                index = 0;
                detailArr = null;
                tvPrompt.setVisibility(View.GONE);
                ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
                ivloading.animate();
                ivloading.setVisibility(View.VISIBLE);
                String todayTime = formatTime.format(new Date());
                String[] timeT = todayTime.split(" ");
                String startToday = timeT[0] + " " + "00:00";
                String endToday = timeT[0] + " " + timeT[1];
                startTime = startToday;
                endTime = endToday;
                getAlarmRecord(index, startToday, endToday);
                windowDate.dismiss();
                break;
            case R.id.layout_selectdate_yestoday:
                index = 0;
                detailArr = null;
                tvPrompt.setVisibility(View.GONE);
                ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
                ivloading.animate();
                ivloading.setVisibility(View.VISIBLE);
                // The calendar is shared with initWidget, so it is reset to now before going back
                // one day. Yesterday covers the whole previous day, 00:00 to 23:59.
                calendar.setTime(new Date());
                calendar.add(Calendar.DATE, -1);
                String yestodayTime = formatTime.format(calendar.getTime());
                String[] timeY = yestodayTime.split(" ");
                String startYestoday = timeY[0] + " " + "00:00";
                String endYestoday = timeY[0] + " " + "23:59";
                startTime = startYestoday;
                endTime = endYestoday;
                getAlarmRecord(index, startYestoday, endYestoday);
                windowDate.dismiss();
                break;
            case R.id.layout_selectdate_custom:
                // Custom only opens the range popup. The request, and the clearing of detailArr,
                // wait for Sure.
                index = 0;
                tvPrompt.setVisibility(View.GONE);
                windowDate.dismiss();
                ViewGroup root = new LinearLayout(context);
                View dateView = getLayoutInflater().inflate(
                        R.layout.activity_alarmrecord, root, false);
                windowSelect.showAtLocation(dateView, Gravity.CENTER, 0, 0);
                break;
            default:
                break;
        }
    }


    /**
     * 网络访问函数 1.uid:用户id 2.id:车辆id 3.from:开始时间 4.to:结束时间 5.isGroup:组类型
     * 6.index:第几页
     */
    public void getAlarmRecord(int pageIndex, String startTime, String endTime) {
        // Times gain ":00" seconds, so "HH:mm" is sent as "HH:mm:00". isEmuPlate is sent as the
        // text "true" or "false".
        Map<String, String> alarmrecord = new HashMap<String, String>();
        alarmrecord.put("uid", Resource.EVUid);
        alarmrecord.put("id", EPid);
        alarmrecord.put("from", startTime + ":00");
        alarmrecord.put("to", endTime + ":00");
        alarmrecord.put("isGroup", "" + isEmuPlate);
        alarmrecord.put("index", "" + pageIndex);
        TrackingRequest.sendRequest(context, "Install", alarmrecord,
            new SuccessResponseListener() {

                @Override
                public void onResponse(String response) {
                    // The spinner is stopped on success and on error alike.
                    ivloading.clearAnimation();
                    ivloading.setVisibility(View.GONE);
                    try {
                        // The shape of the reply decides the path: an object carrying IsOver means
                        // there are no more records, and an array is one page of records.
                        if (response.startsWith("{") && response.endsWith("}")) {
                            JSONObject obj = new JSONObject(response);
                            if (obj.has("IsOver")) {
                                alarmListview.setDissFooter();
                                // No page loaded yet means the query is empty, so an empty adapter
                                // and a no-alarm prompt are shown. Otherwise this was a request
                                // past the last page.
                                if (detailArr == null) {
                                    tvPrompt.setVisibility(View.VISIBLE);
                                    tvPrompt.setText("没有报警信息!");
                                    detailArr = new JSONArray();
                                    alarmAdapter = new NoticeAdapter(context,
                                        detailArr);
                                    alarmListview.setAdapter(alarmAdapter);
                                } else {
                                    // 没有下一页
                                    ToastUtil.showShort("没有下一页！");
                                }
                            }
                        } else if (response.startsWith("[")
                            && response.endsWith("]")) {
                            // index advances only after an array reply, so an error reply leaves
                            // the same page to be requested on the next pull.
                            index = index + 1;
                            if (detailArr != null) {
                                // Joins the arrays as text: drops the closing bracket of the old
                                // array, adds a comma and drops the opening bracket of the reply.
                                // For example, "[a,b]" and "[c]" give "[a,b,c]".
                                String str = detailArr.toString();
                                str = str.substring(0, str.length() - 1);
                                str = str + ",";
                                str = str
                                    + response.substring(1, response.length());
                                detailArr = new JSONArray(str);
                                alarmAdapter = new NoticeAdapter(context,
                                    detailArr);
                                alarmListview.setAdapter(alarmAdapter);
                                // Setting a new adapter resets the scroll position, so the row
                                // recorded during scrolling is restored.
                                alarmListview.setSelection(listViewPosition);
                            } else {
                                detailArr = new JSONArray(response);
                                alarmAdapter = new NoticeAdapter(context,
                                    detailArr);
                                alarmListview.setAdapter(alarmAdapter);
                                // 一页数据只有50条，少于50条的话隐藏说明已无下一页
                                if (detailArr.length() < 50) {
                                    alarmListview.setDissFooter();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Parse failures are only printed. The list and index stay as they were.
                        e.printStackTrace();
                    }
                }

            }, new ErrorResponseListener() {

                @Override
                public void onErrorResponse(String errorInfo) {
                    ivloading.clearAnimation();
                    ivloading.setVisibility(View.GONE);
                }
            });
    }

    /**
     * 销毁时关闭所有窗体
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Popups still showing when the activity is destroyed would leak their windows, so the
        // date and list popups are dismissed here.
        if (windowDate.isShowing()) {
            windowDate.dismiss();
        }
        if (windowEmu.isShowing()) {
            windowEmu.dismiss();
        }
    }
}
