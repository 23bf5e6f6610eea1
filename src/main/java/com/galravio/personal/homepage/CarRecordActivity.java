/*
 * Shows one month of a vehicle's expense records as a pie chart of category ratios and a list
 * sorted by time. It also lets the user add a record through a bottom popup, but only for a
 * particular month. onCreate calls init, which fills the year and month labels from today and
 * builds the popup, then calls requestRecord. requestRecord reads those labels to build its query
 * and, on reply, refills the shared recordList, total and chart arrays before binding a new
 * RecordAdapter. The arrow buttons step yearMonth and the labels and then reload, and a successful
 * add reloads too.
 */
package com.galravio.personal.homepage;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.PieChartView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_carrecord)
public class CarRecordActivity extends BaseActivity {

    @ViewInject(R.id.activity_carrecord_linear)
    LinearLayout linear;

    @ViewInject(R.id.activity_carrecord_chart)
    LinearLayout mLlChart;

    @ViewInject(R.id.activity_carrecord_text_year)
    TextView mTvYear;

    @ViewInject(R.id.activity_carrecord_text_month)
    TextView mTvMonth;

    @ViewInject(R.id.activity_car_record_total_charge_tv)
    TextView mTvTotalCharge;

    @ViewInject(R.id.activity_car_record_no_result_tv)
    TextView mTvNoRecord;

    @ViewInject(R.id.activity_car_record_border_v)
    View mVDivider;

    @ViewInject(R.id.activity_car_record_lv)
    ListView mLvRecord;

    /**
     * Sum of every detail's Money for the loaded month; requestRecord resets it to 0 before each
     * request because the parse loop only adds to it.
     */
    private int totalCharge = 0;
    /**
     * Detail rows for the shown month, shared by requestRecord (which clears and refills it) and
     * RecordAdapter (which reads it live by position).
     */
    private List<Map<String, String>> recordList = new ArrayList<Map<String, String>>();

    private RadioGroup mRgRecordType;
    private EditText mEtMoney;
    private TextView mTvType;
    private EditText mEtRemarks;
    private Button mBtSure;
    private Button mBtCancel;
    private PopupWindow mPwAddRecord;

    /**
     * Reassigned on every getView call, so it only holds the holder of the row bound last.
     */
    private ViewHolder viewHolder;
    // 添加记录显示进度条
    private ImageView mIvProgress;

    // 添加记录弹出框宽度
    private int width;

    // 当前日期 0--年 1--月
    private String[] yearMonth;

    // 初始化时将后台数据填加入values,通过values初始化饼图
    private double[] values = null;
    /**
     * Labels for the pie slices, parallel to values and colors, each being the category Type
     * followed by its Ratio text.
     */
    private String[] names = null;
    private int[] colors = null;
    /**
     * Slice palette indexed by category position in the response; it holds ten colors, so the
     * parse loop can index at most ten categories.
     */
    private int[] colorFactory = {Color.parseColor("#56abe4"),
            Color.parseColor("#c6f2bd"), Color.parseColor("#fefe41"),
            Color.parseColor("#a7bbc8"), Color.parseColor("#febbff"),
            Color.parseColor("#4EEE94"), Color.parseColor("#8F8F8F"),
            Color.parseColor("#FF3030"), Color.parseColor("#76EE00"),
            Color.parseColor("#F4A460")};
    /**
     * Last pie chart view built by initChart.
     */
    private GraphicalView graphicalView;

    /**
     * One handler for the previous-month, next-month and add buttons, told apart by view id.
     */
    @Event({R.id.activity_carrecord_img_reduce,
            R.id.activity_carrecord_img_plus, R.id.activity_record_img_add})
    private void touchCarRecord(View view) {
        switch (view.getId()) {
            case R.id.activity_carrecord_img_reduce:
                // At month "1月" of a year label ending in "2016年" the button does nothing: neither
                // the date nor the list changes.
                if (mTvMonth.getText().toString().equals("1月")
                        & mTvYear.getText().toString().endsWith("2016年"))
                    break;
                if (yearMonth != null && yearMonth.length > 0) {
                    // yearMonth[1] has no leading zero (see init), so January is "1"; stepping
                    // back from it wraps to "12" of the previous year, e.g. 2017/1 becomes
                    // 2016/12.
                    if (yearMonth[1].equals("1")) {
                        yearMonth[1] = "12";
                        yearMonth[0] = (Integer.parseInt(yearMonth[0]) - 1)
                                + "";
                        mTvYear.setText(yearMonth[0] + "年");
                        mTvMonth.setText(yearMonth[1] + "月");
                    } else {
                        yearMonth[1] = (Integer.parseInt(yearMonth[1]) - 1)
                                + "";
                        mTvMonth.setText(yearMonth[1] + "月");
                    }
                }
                // The request reads the year and month labels, not yearMonth, so the labels must
                // be updated before this call.
                requestRecord();
                break;
            case R.id.activity_carrecord_img_plus:
                if (yearMonth != null && yearMonth.length > 0) {
                    if (yearMonth != null && yearMonth.length > 0) {
                        // Stepping forward from "12" wraps to "1" of the next year, e.g. 2016/12
                        // becomes 2017/1; other months just add one.
                        if (yearMonth[1].equals("12")) {
                            yearMonth[1] = "1";
                            yearMonth[0] = (Integer.parseInt(yearMonth[0]) + 1)
                                    + "";
                            mTvYear.setText(yearMonth[0] + "年");
                            mTvMonth.setText(yearMonth[1] + "月");
                        } else {
                            yearMonth[1] = (Integer.parseInt(yearMonth[1]) + 1)
                                    + "";
                            mTvMonth.setText(yearMonth[1] + "月");
                        }
                    }
                }
                requestRecord();
                break;
            case R.id.activity_record_img_add:
                // The month label is turned back into a number by dropping the "月" suffix, then
                // padded to two digits, e.g. "3月" gives "03".
                int selectedMonth = Integer.valueOf(mTvMonth.getText()
                        .toString().replace("月", "").trim());
                String date;
                if (selectedMonth < 10)
                    date = "0" + selectedMonth;
                else
                    date = String.valueOf(selectedMonth);

                // With "年" removed the labels form a string such as "201603"; the popup opens only
                // when this equals UtilDate.getDate() with its last two characters cut off,
                // otherwise a short toast is shown.
                if (((mTvYear.getText().toString()) + date).replace("年", "")
                        .equals(UtilDate.getDate().substring(0, UtilDate.getDate().length() - 2))) {
                    mEtMoney.setText("");
                    mTvType.setText("");
                    // Clearing the group calls the checked-change listener with no id, which
                    // matches no case, so the type label stays empty.
                    mRgRecordType.clearCheck();
                    // Pressing add while the popup is showing closes it instead of reopening it.
                    if (mPwAddRecord.isShowing()) {
                        mPwAddRecord.dismiss();
                    } else {
                        mPwAddRecord.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                        // Dims the window behind the popup; the popup's dismiss listener restores
                        // full opacity.
                        setBackgroundAlpha(0.2f);
                    }
                } else {
                    ToastUtil.showShort("当前月份不能添加账单");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The immersed status bar setup is applied only from KitKat up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        super.init(true, "随车记录", "", null);
        // init must run before requestRecord, because the request reads the month and year labels
        // that init fills.
        init();
        requestRecord();
    }

    @SuppressLint("SimpleDateFormat")
    private void init() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
        String date = formatter.format(new Date());
        // "yyyy-MM" splits into year and a two-digit month, e.g. "2016-03" gives ["2016", "03"].
        yearMonth = date.split("-");
        mTvYear.setText(yearMonth[0] + "年");

        // Parsing drops the leading zero, "03" becoming "3", so the checks against "1" and "12" in
        // touchCarRecord match.
        yearMonth[1] = Integer.parseInt(yearMonth[1]) + "";
        mTvMonth.setText(yearMonth[1] + "月");

        View dialogView = LinearLayout.inflate(this, R.layout.record_dialog, null);
        width = CommonUtil.getScreenWidth(this);


        mRgRecordType = (RadioGroup) dialogView
                .findViewById(R.id.activity_car_record_type_rg);
        // Copies the chosen radio button into the type label as one of five category words;
        // addRecord sends that label text as the record type, and RecordAdapter picks icons by the
        // same words.
        mRgRecordType
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.activity_car_record_oil_rb:
                                mTvType.setText("加油");
                                break;
                            case R.id.activity_car_record_safety_rb:
                                mTvType.setText("保险");
                                break;
                            case R.id.activity_car_record_shopping_rb:
                                mTvType.setText("购物");
                                break;
                            case R.id.activity_car_record_repair_rb:
                                mTvType.setText("维修");
                                break;
                            case R.id.activity_car_record_other_rb:
                                mTvType.setText("其他");
                                break;
                        }
                    }
                });
        mEtMoney = (EditText) dialogView.findViewById(R.id.record_dialog_edit_money);
        mTvType = (TextView) dialogView.findViewById(R.id.record_dialog_edit_type);
        mEtRemarks = (EditText) dialogView
                .findViewById(R.id.record_dialog_edit_remarks);
        mBtSure = (Button) dialogView.findViewById(R.id.record_dialog_btn_determine);
        mBtCancel = (Button) dialogView.findViewById(R.id.record_dialog_btn_cancel);
        mIvProgress = (ImageView) dialogView.findViewById(R.id.activity_car_record_loading_iv);

        // The popup spans the full screen width and only as tall as its content.
        mPwAddRecord = new PopupWindow(dialogView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup resizes when the soft keyboard opens, so the money and remark fields stay
        // reachable.
        mPwAddRecord.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPwAddRecord.setOutsideTouchable(true);
        // Focusable so the EditTexts inside can take input; together with outside touch, a tap
        // outside closes the popup.
        mPwAddRecord.setFocusable(true);
        mPwAddRecord.setContentView(dialogView);
        mPwAddRecord.setAnimationStyle(R.style.popwin_anim_style);
        mPwAddRecord.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1);
            }
        });

        mBtSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Money must be non-empty and a type must be checked before anything is sent.
                if (TextUtils.isEmpty(mEtMoney.getText().toString())) {
                    ToastUtil.showShort("请输入金额");
                } else if (mRgRecordType.getCheckedRadioButtonId() == View.NO_ID) {
                    ToastUtil.showShort("请选择类型");
                } else {
                    addRecord();
                    // Disabling the button stops a second submit while the request runs; both
                    // response callbacks in addRecord can enable it again.
                    mBtSure.setEnabled(false);
                }
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwAddRecord.dismiss();
                setBackgroundAlpha(1);
            }
        });
    }

    /**
     * Spins the loading image inside the popup at constant speed while a record is being added.
     */
    private void showAddProgressBar() {
        Animation animationRotate = AnimationUtils.loadAnimation(this,
                R.anim.sw_rotate);
        animationRotate.setInterpolator(new LinearInterpolator());
        mIvProgress.setVisibility(View.VISIBLE);
        mIvProgress.setAnimation(animationRotate);
        mIvProgress.animate();
    }

    private void disMissAddProgressBar() {
        mIvProgress.clearAnimation();
        mIvProgress.setVisibility(View.GONE);
    }

    /**
     * Sends the new record built from the popup fields, with the current time from UtilDate, to
     * the "tally" endpoint; on a reply containing "true" it closes the popup and reloads the
     * month.
     */
    private void addRecord() {
        showAddProgressBar();
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(Resource.VehID));
        params.put("token", Resource.Token);
        params.put("money", mEtMoney.getText().toString());
        params.put("type", mTvType.getText().toString());
        params.put("remark", mEtRemarks.getText().toString());
        params.put("time", UtilDate.getDateFormatter());

        TrackingRequest.sendRequest(this, "tally", params,
                new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        disMissAddProgressBar();
                        // Success is judged only by the reply text containing "true"; other
                        // replies leave the popup open.
                        if (response.contains("true")) {
                            mPwAddRecord.dismiss();
                            setBackgroundAlpha(1.0f);
                            ToastUtil.showShort("添加成功");
                            mBtSure.setEnabled(true);
                            // Reloads the month shown in the labels so the new record appears in
                            // the chart, list and total.
                            requestRecord();
                        }
                    }
                }, new TrackingRequest.ErrorResponseListener() {
                    @Override
                    public void onErrorResponse(String error) {
                        disMissAddProgressBar();
                        ToastUtil.showShort(error);
                        mBtSure.setEnabled(true);
                    }
                });
    }

    /**
     * Loads the records for the month shown in the labels and rebuilds the chart arrays, total,
     * list and visibility of the empty-state views from the reply.
     */
    private void requestRecord() {
        totalCharge = 0;
        showProgressBar();
        String url = TrackingApiConfig.TRACKING_COMMON_URL;
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(Resource.VehID));
        params.put("token", Resource.Token);
        int selectedMonth = Integer.valueOf(mTvMonth.getText().toString().replace("月", ""));
        String date;
        if (selectedMonth < 10)
            date = "0" + selectedMonth;
        else
            date = String.valueOf(selectedMonth);
        // The Date parameter is "yyyy-MM", e.g. year label "2016年" and month label "3月" give
        // "2016-03".
        params.put("Date", mTvYear.getText().toString().replace("年", "") + "-" + date);

        TrackingRequest.sendRecordRequest(this, url, "tally", params,
                new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // The list is cleared on reply rather than on request, so the old rows
                        // stay visible until new data arrives.
                        recordList.clear();
                        disMissProgressBar();
                        try {
                            // The reply is a JSON array of categories, each with Type, Ratio and a
                            // Detail array of single records.
                            JSONArray mainJsonArray = new JSONArray(response);
                            // The three chart arrays are sized to the number of categories so they
                            // stay parallel by index.
                            values = new double[mainJsonArray.length()];
                            names = new String[mainJsonArray.length()];
                            colors = new int[mainJsonArray.length()];
                            for (int i = 0; i < mainJsonArray.length(); i++) {
                                JSONObject object = (JSONObject) mainJsonArray.get(i);
                                // Ratio is read as a percent string with "%" removed, e.g. "25%"
                                // gives 25.0 for the slice value.
                                values[i] = Double.valueOf(object.getString("Ratio").replace("%", "").trim());
                                names[i] = (object.getString("Type")+ object.getString("Ratio")).trim();
                                colors[i] = colorFactory[i];

                                JSONArray jsonArray = object.getJSONArray("Detail");
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    object = (JSONObject) jsonArray.get(j);
                                    // Money is read as an int here to sum the total, but kept as
                                    // the original string in the row map for display.
                                    totalCharge += object.getInt("Money");
                                    Map<String, String> detailMap = new HashMap<String, String>();
                                    detailMap.put("Type", object.getString("Type"));
                                    detailMap.put("Money", object.getString("Money"));
                                    detailMap.put("Time", object.getString("Time"));
                                    detailMap.put("Remark", object.getString("Remark"));
                                    recordList.add(detailMap);
                                }
                            }
                            // Chart and list are shown only when at least one detail row exists;
                            // categories with no details alone count as no records.
                            if (recordList.size() > 0) {
                                mTvNoRecord.setVisibility(View.GONE);
                                mLvRecord.setVisibility(View.VISIBLE);
                                mVDivider.setVisibility(View.VISIBLE);
                                initChart();
                                // Rows are sorted before the adapter is built, so the list shows
                                // them in comparator order.
                                Collections.sort(recordList, new RecordComparator());
                                mTvTotalCharge.setVisibility(View.VISIBLE);
                                mTvTotalCharge.setText("总支出：" + totalCharge + "元");
                                mLvRecord.setAdapter(new RecordAdapter());
                            } else {
                                mTvTotalCharge.setVisibility(View.GONE);
                                mTvNoRecord.setVisibility(View.VISIBLE);
                                mVDivider.setVisibility(View.GONE);
                                mLvRecord.setVisibility(View.GONE);
                                mLlChart.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new TrackingRequest.ErrorResponseListener() {
                    @Override
                    public void onErrorResponse(String error) {
                        ToastUtil.showShort(error);
                        disMissProgressBar();
                        mLlChart.setVisibility(View.GONE);
                        mTvNoRecord.setVisibility(View.VISIBLE);
                        mVDivider.setVisibility(View.GONE);
                        mLvRecord.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * 初始化饼图
     */
    private void initChart() {
        mLlChart.setVisibility(View.VISIBLE);
        // Uses the values, names and colors arrays filled by requestRecord, so it must run after
        // parsing.
        graphicalView = PieChartView.setPieChart(getBaseContext(), values, names, colors);
        // Old charts are removed first so repeated loads show one chart, not a stack.
        mLlChart.removeAllViews();
        // The chart height is fixed at 30% of the screen height.
        mLlChart.addView(graphicalView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (CommonUtil.getScreenHeight(this) * 0.3)));
    }

    /**
     * Binds recordList rows to list items; positions index recordList directly, so the list must
     * not change while the adapter is shown without a new adapter being set.
     */
    class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return recordList.size();
        }

        @Override
        public Object getItem(int position) {
            return recordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh holder is made on each call, but when a view is recycled it is replaced by
            // the one stored in the view's tag.
            viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(CarRecordActivity.this).
                        inflate(R.layout.item_car_record_list, null);

                viewHolder.mIvIcon = (ImageView) convertView.
                        findViewById(R.id.car_record_type_icon_iv);
                viewHolder.mTvType = (TextView) convertView.
                        findViewById(R.id.car_record_type_tv);
                viewHolder.mTvMoney = (TextView) convertView.
                        findViewById(R.id.car_record_money_tv);
                viewHolder.mTvRemark = (TextView) convertView.
                        findViewById(R.id.car_record_remark_tv);
                viewHolder.mTvTime = (TextView) convertView.
                        findViewById(R.id.car_record_time_tv);

                // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String type = recordList.get(position).get("Type");
            // Icons are picked by the same five type words the popup writes; any other type gets a
            // fallback icon.
            if (type.equals("加油")) {
                viewHolder.mIvIcon.
                        setBackgroundResource(R.drawable.activity_car_record_oil_icon);
            } else if (type.equals("保险")) {
                viewHolder.mIvIcon.
                        setBackgroundResource(R.drawable.activity_car_record_safe_icon);
            } else if (type.equals("购物")) {
                viewHolder.mIvIcon.
                        setBackgroundResource(R.drawable.activity_car_record_shopping_icon);
            } else if (type.equals("维修")) {
                viewHolder.mIvIcon.
                        setBackgroundResource(R.drawable.activity_car_record_repair_icon);
            } else if (type.equals("其他")) {
                viewHolder.mIvIcon.
                        setBackgroundResource(R.drawable.activity_car_record_other_icon);
            } else {
                viewHolder.mIvIcon.
                        setBackgroundResource(R.drawable.a);
            }
            viewHolder.mTvType.setText(type);
            viewHolder.mTvMoney.setText("¥" + recordList.get(position).get("Money"));
            viewHolder.mTvTime.setText(recordList.get(position).get("Time"));

            // An empty or missing remark is shown as a fixed placeholder text instead of a blank
            // line.
            String remark = TextUtils.isEmpty(recordList.get(position).
                    get("Remark")) ? "未添加备注内容" : recordList.get(position).get("Remark");
            viewHolder.mTvRemark.setText(remark);
            return convertView;
        }
    }

    class ViewHolder {
        ImageView mIvIcon;
        TextView mTvType;
        TextView mTvMoney;
        TextView mTvRemark;
        TextView mTvTime;
    }

    /**
     * Orders rows by descending Time string, rhs before lhs; for zero-padded timestamps of equal
     * length this puts the newest first.
     */
    class RecordComparator implements Comparator<Map<String, String>> {

        @Override
        public int compare(Map<String, String> lhs, Map<String, String> rhs) {
            return rhs.get("Time").compareTo(lhs.get("Time"));
        }
    }

    /**
     * Sets the whole window's alpha: 0.2 dims it while the add popup is open, 1 restores it.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }
}
