/*
 * Loads one type of vehicle alert, chosen by the title passed in the launching intent, and shows
 * it as a list. onCreate reads the title and calls requestMessage, which sends a "remind" request
 * with the vehicle id and token. The response is a JSON array, parsed into the shared list of
 * string maps. AlertAdapter reads that list and the title, showing entries in reverse order and
 * showing or hiding row blocks by whether the title is the ignition reminder (点火提醒). showNoResult
 * is the common fallback for an empty array, a parse failure and a request error.
 */
package com.galravio.personal.message;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_msgalert)
public class MessageAlertActivity extends BaseActivity {

    @ViewInject(R.id.activity_msgalert_linear)
    LinearLayout linear;
    @ViewInject(R.id.activity_message_alert_lv)
    ListView mLvAlert;
    @ViewInject(R.id.activity_message_no_alert_tv)
    TextView mTvNoAlert;

    private String title;

    /**
     * Filled by requestMessage and read by AlertAdapter; each map holds one alert's fields as
     * strings, keyed by the JSON names.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    /**
     * Holder from the most recent getView call; only used inside getView.
     */
    private ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status-bar helper runs only on API 19 (KitKat) and above, using the root linear
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        // The title selects both the request parameters and the row layout, so it must be non-null
        // before requestMessage and getView use it; getStringExtra gives null when the extra is
        // absent.
        title = getIntent().getStringExtra("title");
        super.init(true, title, "", null);

        requestMessage();
    }

    /**
     * 根据title向服务器请求报警数据
     */
    private void requestMessage() {
        showProgressBar();
        mTvNoAlert.setText("数据加载中...");
        String url = TrackingApiConfig.TRACKING_COMMON_URL;
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("uid", String.valueOf(Resource.VehID));
        paramsMap.put("token", Resource.Token);
        // The ignition reminder sends an empty getacc parameter instead of an alarm filter; every
        // other title sends itself minus its last two characters, e.g. a six-character title sends
        // its first four, so such titles need at least two characters.
        if(title.equals("点火提醒")){
            paramsMap.put("getacc", "");
        }else{
            paramsMap.put("alarm", title.subSequence(0,title.length()-2).toString());
        }
        TrackingRequest.sendRecordRequest(this, url, "remind", paramsMap, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                disMissProgressBar();
                // An empty body returns with the loading text still shown and the list unchanged.
                if (TextUtils.isEmpty(response))
                    return;
                try {
                    // Cleared first so a repeated request replaces the earlier results rather than
                    // appending to them.
                    list.clear();
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array shows the no-result text here; the loop then does nothing and
                    // the size check below sets the same state again.
                    if (jsonArray.length() == 0) {
                        showNoResult();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, String> map = new HashMap<>();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // getString throws JSONException when a key is missing, which jumps to the
                        // catch and shows no result even if earlier items were already added.
                        map.put("Time", jsonObject.getString("Time"));
                        map.put("Lat", jsonObject.getString("Lat"));
                        map.put("Lng", jsonObject.getString("Lng"));
                        map.put("addr", jsonObject.getString("addr"));
                        // Ignition entries carry only time, position and address; other alerts
                        // also store alarm, velocity and angle, the keys getView reads for them.
                        if(!title.equals("点火提醒")) {
                            map.put("Alarm", jsonObject.getString("Alarm"));
                            map.put("Velocity", jsonObject.getString("Velocity"));
                            map.put("Angle", jsonObject.getString("Angle"));
                        }
                        list.add(map);
                    }
                    LogUtil.i(list.toString());
                    if (list.size() > 0) {
                        mTvNoAlert.setVisibility(View.GONE);
                        mLvAlert.setVisibility(View.VISIBLE);
                        // A new adapter is set on each success so the list view reads the
                        // refreshed list.
                        mLvAlert.setAdapter(new AlertAdapter());
                    } else {
                        mTvNoAlert.setVisibility(View.VISIBLE);
                        mTvNoAlert.setText("暂无当前类型报警");
                        mLvAlert.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showNoResult();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String msg) {
                // Errors clear the spinner, toast the message and fall back to the no-result text.
                disMissProgressBar();
                ToastUtil.showShort(msg);
                showNoResult();
            }
        });
    }

    /**
     * 显示暂无结果
     */
    private void showNoResult() {
        mTvNoAlert.setVisibility(View.VISIBLE);
        mTvNoAlert.setText("暂无当前类型报警");
        mLvAlert.setVisibility(View.GONE);
    }

    /**
     * getView maps a position to a list index in reverse, while getItem uses the position
     * directly.
     */
    class AlertAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows show the last response item first: with three items, position 0 reads list
            // index 2 and position 2 reads index 0.
            int actualPosition = list.size() - 1 - position;
            viewHolder = new ViewHolder();
            // A fresh row is inflated and its views cached in the tag; a recycled row reuses the
            // holder stored there.
            if (convertView == null) {
                convertView = LayoutInflater.from(MessageAlertActivity.this).inflate(R.layout.layout_personal_alert_item, null);
                convertView.setTag(viewHolder);

                viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.personal_alert_item_time_tv);
                viewHolder.mTvAlarm = (TextView) convertView.findViewById(R.id.personal_alert_item_alarm_tv);
                viewHolder.mTvVelocity = (TextView) convertView.findViewById(R.id.personal_alert_item_speed_tv);
                viewHolder.mTvAngle = (TextView) convertView.findViewById(R.id.personal_alert_item_angle_tv);
                viewHolder.mTvAddress = (TextView) convertView.findViewById(R.id.personal_alert_item_address_tv);
                viewHolder.mLlStartType = (LinearLayout) convertView.findViewById(R.id.personal_alert_item_start_type_ll);
                viewHolder.mLlTime = (LinearLayout) convertView.findViewById(R.id.personal_alert_item_time_ll);
                viewHolder.mLlAlarm = (LinearLayout) convertView.findViewById(R.id.personal_alert_item_alarm_ll);
                viewHolder.mLlVelocity = (LinearLayout) convertView.findViewById(R.id.personal_alert_item_speed_ll);
                viewHolder.mLlAngle = (LinearLayout) convertView.findViewById(R.id.personal_alert_item_angle_ll);
                viewHolder.mLlAddress = (LinearLayout) convertView.findViewById(R.id.personal_alert_item_address_ll);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mTvTime.setText(list.get(actualPosition).get("Time"));
            viewHolder.mTvAddress.setText(list.get(actualPosition).get("addr"));
            // Non-ignition rows hide the start-type block and fill the alarm text, the speed with
            // a km/h suffix, and the angle described by CommonUtil.
            if(!title.equals("点火提醒")) {
                viewHolder.mLlStartType.setVisibility(View.GONE);
                viewHolder.mTvAlarm.setText(list.get(actualPosition).get("Alarm"));
                viewHolder.mTvVelocity.setText(list.get(actualPosition).get("Velocity") + "公里/小时");
                viewHolder.mTvAngle.setText(CommonUtil.getAngleDecribe(list.get(actualPosition).get("Angle")));
            }else{
                viewHolder.mLlStartType.setVisibility(View.VISIBLE);
                viewHolder.mLlAlarm.setVisibility(View.GONE);
                viewHolder.mLlVelocity.setVisibility(View.GONE);
                viewHolder.mLlAngle.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's text and block views so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView mTvTime;
        TextView mTvAlarm;
        TextView mTvVelocity;
        TextView mTvAngle;
        TextView mTvAddress;
        LinearLayout mLlStartType;
        LinearLayout mLlTime;
        LinearLayout mLlAlarm;
        LinearLayout mLlVelocity;
        LinearLayout mLlAngle;
        LinearLayout mLlAddress;
    }
}
