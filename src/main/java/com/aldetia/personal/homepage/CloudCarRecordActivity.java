/*
 * Shows one month of a vehicle's expense records, fetched from a server, as a pie chart of
 * per-type ratios, a list sorted newest first and a total. The selected month is held twice: in
 * yearMonth and in the mTvYear/mTvMonth labels. requestRecord and the add-button check read the
 * labels, not the array, so both must be updated before either runs. init must run before the
 * first requestRecord, because it fills the labels and builds the add-record popup. On a
 * successful save, addRecord calls requestRecord again, so the chart, list and total are rebuilt
 * from the server.
 */
package com.aldetia.personal.homepage;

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
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.PieChartView;
import com.aldetia.api.CloudRequest;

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

@ContentView(R.layout.activity_carrecord_cloud)
public class CloudCarRecordActivity extends BaseActivity {

    /**
     * Handles the next-month, previous-month and add-record buttons; both month buttons update
     * yearMonth and the labels together before reloading.
     */
    @Event({R.id.activity_carrecord_img_plus_cloud, R.id.activity_carrecord_img_reduce_cloud, R.id.activity_record_img_add_cloud})
    private void touchCarRecord(View view){
        switch (view.getId()) {
        case R.id.activity_carrecord_img_plus_cloud:
            if (yearMonth != null && yearMonth.length > 0) {
                if (yearMonth != null && yearMonth.length > 0) {
                    // A December step rolls over to January of the next year, e.g. 2016/12 becomes
                    // 2017/1; other months just add one.
                    if (yearMonth[1].equals("12")) {
                        yearMonth[1] = "1";
                        yearMonth[0] = (Integer.parseInt(yearMonth[0]) + 1) + "";
                        mTvYear.setText(yearMonth[0] + "年");
                        mTvMonth.setText(yearMonth[1] + "月");
                    } else {
                        yearMonth[1] = (Integer.parseInt(yearMonth[1]) + 1) + "";
                        mTvMonth.setText(yearMonth[1] + "月");
                    }
                }
            }
            // Runs whenever next-month is tapped, so the list always matches the new labels.
            requestRecord();
            break;
        case R.id.activity_carrecord_img_reduce_cloud:
            // Blocks stepping back from January 2016 by comparing label text, which relies on the
            // "1月" and "yyyy年" formats written by init and this method.
            if(!(mTvMonth.getText().toString().equals("1月") & mTvYear.getText().toString().endsWith("2016年"))){
                if (yearMonth != null && yearMonth.length > 0) {
                    // January wraps to December of the previous year, e.g. 2017/1 becomes 2016/12.
                    if (yearMonth[1].equals("1")) {
                        yearMonth[1] = "12";
                        yearMonth[0] = (Integer.parseInt(yearMonth[0]) - 1) + "";
                        mTvYear.setText(yearMonth[0] + "年");
                        mTvMonth.setText(yearMonth[1] + "月");
                    } else {
                        yearMonth[1] = "" + (Integer.parseInt(yearMonth[1]) - 1);
                        mTvMonth.setText(yearMonth[1] + "月");
                    }
                }
                // Only reached when the month actually changed, so tapping at the lower limit
                // sends no request.
                requestRecord();
            }
            break;
        case R.id.activity_record_img_add_cloud:
            boolean isCantAdd = false;
            // Reads the month back from its label by stripping the 月 suffix; a label without a
            // plain number there would throw here.
            int currentMonth = Integer.valueOf(mTvMonth.getText().toString().replace("月", "").trim());
            String month = "";
            // Zero-pads so the built key has a fixed width, e.g. labels "2024年" and "3月" give
            // "2024年03" and then "202403" once 年 is removed.
            if(currentMonth<10){
                month = "0"+currentMonth;
            }else{
                month = String.valueOf(currentMonth);
            }
            String monthAndYear = mTvYear.getText().toString()+month;
            monthAndYear = monthAndYear.replace("年", "");
            // The comparison only matches if UtilDate.getDate(), minus its last two characters,
            // uses the same unseparated year-then-month form as monthAndYear.
            String currentMonthAndYear = UtilDate.getDate().substring(0, UtilDate.getDate().length() - 2);
            if (monthAndYear.equals(currentMonthAndYear)) {
                isCantAdd = false;
            } else {
                isCantAdd = true;
            }
            if(isCantAdd){
                ToastUtil.showShort("当前月份不能添加账单");
            }else{
                // Clears the amount and type fields and the radio selection each time the popup
                // opens, so the type checks in the sure button start from no choice.
                mEtMoney.setText("");
                mTvType.setText("");
                mRgRecordType.clearCheck();
                // Tapping again while the popup is open closes it; opening it dims the window, and
                // onDismiss restores the dimming.
                if (mPwAddRecord.isShowing()) {
                    mPwAddRecord.dismiss();
                } else {
                    mPwAddRecord.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                    setBackgroundAlpha(0.2f);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * The last pie chart view built by initChart; it is replaced on every successful load that has
     * records.
     */
    private GraphicalView graphicalView;

    @ViewInject(R.id.activity_carrecord_chart_cloud)
    LinearLayout mLlChart;// 饼状图容器

    private PopupWindow mPwAddRecord;// 添加车账单弹出框

    private ImageView mIvProgress;// 刷新进度条

    private RadioGroup mRgRecordType;// 类型选择
    private EditText mEtMoney;// 输入金额
    private TextView mTvType;// 显示类型
    private EditText mEtRemarks;// 备注内容
    private Button mBtSure;// 确定按钮
    private Button mBtCancel;// 取消按钮

    @ViewInject(R.id.activity_carrecord_text_month_cloud)
    TextView mTvMonth;// 显示月份
    @ViewInject(R.id.activity_carrecord_text_year_cloud)
    TextView mTvYear;// 显示年份
    @ViewInject(R.id.activity_car_record_lv_cloud)
    ListView mLvRecord;// 显示账单
    @ViewInject(R.id.activity_car_record_no_result_tv_cloud)
    TextView mTvNoRecord;// 显示无记录
    @ViewInject(R.id.activity_car_record_total_charge_tv_cloud)
    TextView mTvTotalCharge;// 显示总金额

    /**
     * Sum of all detail amounts for the shown month; requestRecord resets it before each request
     * so reloads don't accumulate.
     */
    private int totalCharge = 0;
    /**
     * Shared by the success callback, which clears and refills it, and RecordAdapter, which reads
     * it on every getView.
     */
    private List<Map<String, String>> recordList = new ArrayList<Map<String, String>>();

    /**
     * Index 0 is the four-digit year and index 1 the month without a leading zero, e.g.
     * {"2024","3"}.
     */
    private String[] yearMonth;// 年和月
    /**
     * Holds only the row holder last bound by getView; each row keeps its own holder in its view
     * tag.
     */
    private ViewHolder viewHolder;

    /**
     * Parallel arrays, one slot per type entry in the response, passed together to PieChartView in
     * initChart.
     */
    private double[] values = null;
    private String[] names = null;
    private int[] colors = null;

    @ViewInject(R.id.activity_carrecord_linear_cloud)
    LinearLayout linear;

    @ViewInject(R.id.activity_car_record_border_v_cloud)
    View mVDivider;// 一个虚线的view

    /**
     * Screen width in pixels, used so the add-record popup spans the full width.
     */
    private int width;

    /**
     * Slice colours, handed out by type index: the first type in the response gets the first
     * colour, and so on.
     */
    private int[] colorFactory = { Color.parseColor("#56abe4"),  Color.parseColor("#c6f2bd"),Color.parseColor("#fefe41"),Color.parseColor("#a7bbc8"),
           Color.parseColor("#febbff"),
            Color.parseColor("#4EEE94"), Color.parseColor("#8F8F8F"), Color.parseColor("#FF3030"),
            Color.parseColor("#76EE00"), Color.parseColor("#F4A460")};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The immersive status bar setup is only applied on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19) ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        super.init(true, "随车记录", "", null);
        init();
        // Loads the current month straight away, so the screen opens already filled.
        requestRecord(); // 获取账单，显示饼状图
    }

    @SuppressLint("SimpleDateFormat")
    private void init() {
        /** init month and year */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        // Formats today as e.g. "2024-03" and splits it; parseInt then drops the leading zero so
        // the month buttons can compare against "12" and "1".
        yearMonth = sdf.format(new Date()).split("-");
        yearMonth[1] = String.valueOf(Integer.parseInt(yearMonth[1]));
        mTvYear.setText(yearMonth[0] + "年");
        mTvMonth.setText(yearMonth[1] + "月");

        /** init PopupWindow */
        View dialogView = LinearLayout.inflate(this, R.layout.record_dialog, null);
        width = CommonUtil.getScreenWidth(this);
        mRgRecordType = (RadioGroup) dialogView.findViewById(R.id.activity_car_record_type_rg);
        // Maps the chosen radio button to a type label in mTvType, which addRecord sends as the
        // "type" parameter; clearCheck reports -1, which matches no case.
        mRgRecordType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                switch (checkId) {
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
        mEtRemarks = (EditText) dialogView.findViewById(R.id.record_dialog_edit_remarks);

        mBtSure = (Button) dialogView.findViewById(R.id.record_dialog_btn_determine);
        mBtCancel = (Button) dialogView.findViewById(R.id.record_dialog_btn_cancel);
        mIvProgress = (ImageView) dialogView.findViewById(R.id.activity_car_record_loading_iv);

        // Width is the full screen, height wraps the dialog layout; the layout is built once here
        // and reused for every add.
        mPwAddRecord = new PopupWindow(dialogView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Resize mode keeps the inputs above the soft keyboard; being focusable lets the EditTexts
        // take input, and outside touches dismiss the popup.
        mPwAddRecord.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPwAddRecord.setOutsideTouchable(true);
        mPwAddRecord.setFocusable(true);
        // Every way of closing the popup passes through here, so the keyboard is hidden and the
        // window alpha is reset to fully opaque.
        mPwAddRecord.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtMoney);
                CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtRemarks);
                setBackgroundAlpha(1f);
            }
        });
        mPwAddRecord.setContentView(dialogView);
        mPwAddRecord.setAnimationStyle(R.style.popwin_anim_style);

        mBtSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the amount first, then the type; the remark is optional and may be sent
                // empty.
                if (TextUtils.isEmpty(mEtMoney.getText().toString())) {
                    ToastUtil.showShort("请输入金额");
                } else if (mRgRecordType.getCheckedRadioButtonId() == -1) {
                    ToastUtil.showShort("请选择类型");
                } else {
                    addRecord();
                    // Disabled until addRecord's callbacks re-enable it, so repeated taps can't
                    // post the same record twice while a request is in flight.
                    mBtSure.setEnabled(false);
                    CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtMoney);
                    CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtRemarks);
                }

            }
        });
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtMoney);
                CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtRemarks);
                mPwAddRecord.dismiss();
                setBackgroundAlpha(1f);
            }
        });
    }

    /**
     * Spins the loading icon inside the popup at constant speed, using the linear interpolator,
     * while a record is being saved.
     */
    private void showAddProgressBar() {
        Animation animationRotate = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
        animationRotate.setInterpolator(new LinearInterpolator());
        mIvProgress.setVisibility(View.VISIBLE);
        mIvProgress.setAnimation(animationRotate);
        mIvProgress.animate();

    }

    private void disMissAddProgressBar() {
        // The animation is cleared before hiding, so a hidden icon does not keep animating.
        mIvProgress.clearAnimation();
        mIvProgress.setVisibility(View.GONE);
    }

    /**
     * 添加记录
     */

    private void addRecord() {
        showAddProgressBar();
        Map<String, String> params = new HashMap<String, String>();
        // The vehicle id comes from the shared Resource.cloudVehID, the same id used when loading
        // records.
        params.put("vid", "" + Resource.cloudVehID);
        params.put("money", mEtMoney.getText().toString());
        params.put("type", mTvType.getText().toString());
        params.put("remark", mEtRemarks.getText().toString());
        String method = "app/AppSingle/addTrackRecord.json";
        CloudRequest.sendRecordRequest(this, method, params, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                disMissAddProgressBar();
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // A flag of 1 means the record was saved; any other value shows the server's
                    // msg text and leaves the shown data unchanged.
                    int flag = jsonObj.optInt("flag");
                    if (flag == 1) {
                        setBackgroundAlpha(1f);
                        ToastUtil.showShort("添加成功");
                        mBtSure.setEnabled(true);
                        // Reloads the month so the new record shows up in the list, the chart and
                        // the total.
                        requestRecord();
                    } else {
                        ToastUtil.showShort(new JSONObject(result).optString("msg"));
                        mBtSure.setEnabled(true);
                    }
                    // Dismisses for both flag outcomes, which also triggers onDismiss; a network
                    // error instead keeps the popup open with the entered values so the user can
                    // retry.
                    mPwAddRecord.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String reason) {
                disMissAddProgressBar();
                ToastUtil.showShort(reason);
                mBtSure.setEnabled(true);
            }
        });
    }

    /**
     * @Description : 请求随车记录列表
     */
    private void requestRecord() {
        // Reset before sending, because the success callback only adds to it.
        totalCharge = 0;
        showProgressBar();
        Map<String, String> params = new HashMap<String, String>();
        params.put("vid", "" + Resource.cloudVehID);
        // Builds the "time" parameter as "yyyy-MM", e.g. "2024年" and "3月" give "2024-03".
        int currentMonth = Integer.valueOf(mTvMonth.getText().toString().replace("月", ""));
        String month = currentMonth < 10 ? "0" + currentMonth : String.valueOf(currentMonth);
        params.put("time", mTvYear.getText().toString().replace("年", "") + "-" + month);
        String method = "app/AppSingle/getTrackRecord.json";
        CloudRequest.sendRecordRequest(this, method, params, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                // Cleared when the response arrives, so the old rows stay visible while the
                // request is pending.
                recordList.clear();
                disMissProgressBar();
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    int flag = jsonObj.optInt("flag");
                    if (flag == 1) {
                        // Each entry is one expense type with Type, a Ratio such as "25.5%", and a
                        // Detail array of individual records.
                        JSONArray jsonArray = jsonObj.optJSONArray("obj");

                        values = new double[jsonArray.length()];
                        names = new String[jsonArray.length()];
                        colors = new int[jsonArray.length()];

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                            // Strips the percent sign to get the slice value, e.g. "25.5%" becomes
                            // 25.5.
                            values[i] = Double.valueOf(jsonObject.getString("Ratio").replace("%", "").trim());
                            // The slice label joins type and ratio, e.g. type 加油 with "25.5%"
                            // gives "加油25.5%".
                            names[i] = (jsonObject.getString("Type") + jsonObject.getString("Ratio")).trim();

                            colors[i] = colorFactory[i];

                            JSONArray details = jsonObject.getJSONArray("Detail");
                            for (int j = 0; j < details.length(); j++) {
                                JSONObject detail = (JSONObject) details.get(j);
                                // Amounts are read as whole numbers here, while the list shows the
                                // money value as the server sent it.
                                totalCharge += detail.getInt("money");// 计算总额度
                                Map<String, String> map = new HashMap<String, String>();// 装载数据
                                map.put("Type", detail.getString("type"));
                                map.put("Money", detail.getString("money"));
                                map.put("Time", detail.getString("insertTime"));
                                // The remark field is optional in the response; an empty remark is
                                // later shown as the placeholder text in getView.
                                if (detail.has("remark")) {
                                    map.put("Remark", detail.getString("remark"));
                                } else {
                                    map.put("Remark", "");
                                }
                                recordList.add(map);
                            }
                        }

                        // Visibility is decided by the number of detail records, not by the number
                        // of type entries.
                        if (recordList.size() > 0) {
                            mTvNoRecord.setVisibility(View.GONE);
                            mLvRecord.setVisibility(View.VISIBLE);
                            mVDivider.setVisibility(View.VISIBLE);
                            // The chart is built from the parallel arrays, so it does not depend
                            // on the list sort that follows.
                            initChart();

                            // Sorts rows newest first; a new adapter is then set so the ListView
                            // redraws from the refilled list.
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

                    } else {
                        ToastUtil.showShort(jsonObj.optString("msg"));
                        mLlChart.setVisibility(View.GONE);
                        mTvNoRecord.setVisibility(View.VISIBLE);
                        mVDivider.setVisibility(View.GONE);
                        mLvRecord.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            // On a network error the same empty state is shown, and the error reason is shown in a
            // toast.
            @Override
            public void onErrorResponse(String reason) {
                ToastUtil.showShort(reason);
                disMissProgressBar();
                mLlChart.setVisibility(View.GONE);
                mTvNoRecord.setVisibility(View.VISIBLE);
                mVDivider.setVisibility(View.GONE);
                mLvRecord.setVisibility(View.GONE);
            }
        });
    }

    /**
     * @Description : 初始化饼状图
     */
    private void initChart() {
        // Clears the old chart before adding the new one, so only one chart is shown; its height
        // is 30% of the screen, e.g. 576 px on a 1920 px screen.
        mLlChart.setVisibility(View.VISIBLE);
        graphicalView = PieChartView.setPieChart(getBaseContext(), values, names, colors);
        mLlChart.removeAllViews();
        mLlChart.addView(graphicalView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (CommonUtil.getScreenHeight(this) * 0.3)));
    }

    /**
     * Sets the alpha of the whole activity window, from 0.2 while the popup is open to 1 for fully
     * opaque.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 账单适配器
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
        public View getView(int position, View convertView, ViewGroup arg2) {
            // A fresh holder is made on every call; for recycled rows it is replaced by the one
            // stored in the view's tag.
            viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(CloudCarRecordActivity.this).inflate(R.layout.item_car_record_list, null);
                viewHolder.mIvIcon = (ImageView) convertView.findViewById(R.id.car_record_type_icon_iv);
                viewHolder.mTvType = (TextView) convertView.findViewById(R.id.car_record_type_tv);
                viewHolder.mTvMoney = (TextView) convertView.findViewById(R.id.car_record_money_tv);
                viewHolder.mTvRemark = (TextView) convertView.findViewById(R.id.car_record_remark_tv);
                viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.car_record_time_tv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The type text picks the icon; a type outside the five known labels falls back to a
            // default drawable.
            String type = recordList.get(position).get("Type");
            if (type.equals("加油")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_oil_icon);
            } else if (type.equals("保险")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_safe_icon);
            } else if (type.equals("购物")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_shopping_icon);
            } else if (type.equals("维修")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_repair_icon);
            } else if (type.equals("其他")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_other_icon);
            } else {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.a);
            }

            viewHolder.mTvType.setText(type);
            viewHolder.mTvMoney.setText("¥" + recordList.get(position).get("Money"));
            viewHolder.mTvTime.setText(recordList.get(position).get("Time"));
            // An empty or missing remark is shown as the placeholder text instead of a blank line.
            String remark = TextUtils.isEmpty(recordList.get(position).get("Remark")) ? "未添加备注内容" : recordList.get(position).get("Remark");
            viewHolder.mTvRemark.setText(remark);

            return convertView;
        }
    }

    /**
     * 排序规则
     */
    class RecordComparator implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> lhs, Map<String, String> rhs) {
            // Orders by Time descending as plain strings, which is chronological only when every
            // insertTime has the same fixed-width, year-first format.
            return rhs.get("Time").compareTo(lhs.get("Time"));
        }
    }

    /**
     * @Description : 视图复用
     */
    class ViewHolder {
        ImageView mIvIcon;
        TextView mTvType;
        TextView mTvMoney;
        TextView mTvTime;
        TextView mTvRemark;
    }

}
