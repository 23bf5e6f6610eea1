/*
 * Shows the alert records of one vehicle for a single alert category, picked by the "title" intent
 * extra. onCreate reads the title, then either shows an empty-state message straight away
 * (ignition alerts on car types containing "A5") or calls requestMessage. requestMessage picks an
 * endpoint and a "type" parameter from the title and sends the vehicle id. The success callback
 * turns the JSON reply into the shared list of string maps and attaches AlertAdapter, which draws
 * each map through a ViewHolder. The same title comparisons steer all three steps, so they must
 * stay consistent.
 */
package com.aldetia.personal.message;

import android.annotation.SuppressLint;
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
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 报警提醒Activity
 * 
 */
@ContentView(R.layout.activity_msgalert)
public class CloudMessageAlertActivity extends BaseActivity{

	/**
	 * Shared by all rows and replaced on every getView call, so it only ever holds the holder of
	 * the row drawn last.
	 */
	private ViewHolder viewHolder;
	@ViewInject(R.id.activity_msgalert_linear)
    LinearLayout linear;
	@ViewInject(R.id.activity_message_no_alert_tv)
	TextView mTvNoAlert;
	@ViewInject(R.id.activity_message_alert_lv)
	ListView mLvAlert;
	// 数据源
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Read once in onCreate; later code calls equals on it without a null check, so the "title"
	 * extra must be supplied.
	 */
	private String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 19) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear); 
        }
		title = getIntent().getStringExtra("title");
		super.init(true, title, "", null);
		// For this case no request is sent and the progress bar is never shown.
		if (Resource.cloudCarType.contains("A5") && title.equals("点火提醒")) {
			mTvNoAlert.setVisibility(View.VISIBLE);
			mTvNoAlert.setText("暂无当前类型报警");
			mLvAlert.setVisibility(View.GONE);
		} else {
			requestMessage();
		}		
	}

	/**
	 * 获取服务器端报警信息数据
	 */
	private void requestMessage() {
		// Hidden again in both the success and the error callback.
		showProgressBar();
		mTvNoAlert.setText("数据加载中...");
		Map<String, String> map = new HashMap<String, String>();
		map.put("vid", String.valueOf(Resource.cloudVehID));
		
		String method;
		// Ignition alerts use their own endpoint; every other title uses the general alarm query.
		if (!title.equals("点火提醒")) {
			method = "app/AppSingle/alarmQuery.json";
		} else {
			method = "app/AppSingle/accQuery.json";
		}
		// 报警类型
		if (!title.equals("点火提醒")) {
			// 低电压类型
			if (title.equals("低电压提醒")) {
				map.put("type", "lowVoltage");
			} 
			// 超速类型
			else if (title.equals("超速提醒")) {
				map.put("type", "overSpeed");
			}
			// 防拆除类型
			if (title.equals("防拆除提醒")) {
				map.put("type", "isIllegalRemove");
			}
		}
		
		CloudRequest.sendRecordRequest(this, method, map, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String response) {
				disMissProgressBar();
				// An empty response only hides the progress bar and leaves the views as they were.
				if (!TextUtils.isEmpty(response)) {
					try {
						// Cleared first, so a later response replaces the rows instead of adding
						// to them.
						list.clear();
						JSONObject obj = new JSONObject(response);
						// A flag of 1 means success; any other value shows the server's msg as a
						// toast.
						if (obj.optInt("flag") == 1 ){
							JSONArray array = obj.optJSONArray("obj");
							// An empty array also reaches the else branch below after the loop
							// runs zero times, so the same empty-state text is set twice.
							if (array.length() == 0) {
								showNoResult();
							}
							for (int i = 0; i < array.length(); i++) {
								Map<String, String> alarm = new HashMap<String, String>();
								// getJSONObject and getString throw on a missing key; rows parsed
								// before that stay in list, but no adapter is attached.
								JSONObject object = array.getJSONObject(i);
								// 报警时间
								alarm.put("Time", object.getString("time"));
								// 地址详情
								alarm.put("addr", object.getString("address"));
								// The label is the title minus its last two characters plus "报警",
								// e.g. "低电压提醒" gives "低电压报警".
								if (!title.equals("点火提醒")) {
									// 报警类型
									alarm.put("Alarm", title.substring(0, title.length() - 2)
											+ "报警");
									// 速度
									alarm.put("Velocity", object.getString("speed"));
									// 角度
									alarm.put("Angle", object.getString("direct"));
								}
								// 把请求到的Item项放到集合里
								list.add(alarm);
							}
							if (list.size() > 0) {
								mTvNoAlert.setVisibility(View.GONE);
								mLvAlert.setVisibility(View.VISIBLE);
								// A new adapter is made on each successful response; it reads list
								// directly, so list must not change without one.
								mLvAlert.setAdapter(new AlertAdapter());
							} else {
								mTvNoAlert.setVisibility(View.VISIBLE);
								mTvNoAlert.setText("暂无当前类型报警");
								mLvAlert.setVisibility(View.GONE);
							}
						} else {
							ToastUtil.showShort(obj.optString("msg"));
							showNoResult();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						showNoResult();
					}
				}
			}

		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String errorMsg) {
				disMissProgressBar();
				ToastUtil.showShort(errorMsg);
				showNoResult();
			}
		});

	}

	/**
	 * Shared empty state for server errors, parse failures and network errors.
	 */
	private void showNoResult() {
		mTvNoAlert.setVisibility(View.VISIBLE);
		mTvNoAlert.setText("暂无当前类型报警");
		mLvAlert.setVisibility(View.GONE);
	}
	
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
			// The row position is used as the id; the data has no id of its own.
			return position;
		}

		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// For a new row this holder is filled in and stored as the tag; for a recycled row it
			// is swapped for the tag's holder.
			viewHolder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(CloudMessageAlertActivity.this)
						.inflate(R.layout.layout_personal_alert_item, null);
				convertView.setTag(viewHolder);
				viewHolder.mTvTime = (TextView) convertView
						.findViewById(R.id.personal_alert_item_time_tv);
				viewHolder.mTvAlarm = (TextView) convertView
						.findViewById(R.id.personal_alert_item_alarm_tv);
				viewHolder.mTvVelocity = (TextView) convertView
						.findViewById(R.id.personal_alert_item_speed_tv);
				viewHolder.mTvAngle = (TextView) convertView
						.findViewById(R.id.personal_alert_item_angle_tv);
				viewHolder.mTvAddress = (TextView) convertView
						.findViewById(R.id.personal_alert_item_address_tv);
				viewHolder.mLlStartType = (LinearLayout) convertView
						.findViewById(R.id.personal_alert_item_start_type_ll);
				viewHolder.mLlTime = (LinearLayout) convertView
						.findViewById(R.id.personal_alert_item_time_ll);
				viewHolder.mLlAlarm = (LinearLayout) convertView
						.findViewById(R.id.personal_alert_item_alarm_ll);
				viewHolder.mLlVelocity = (LinearLayout) convertView
						.findViewById(R.id.personal_alert_item_speed_ll);
				viewHolder.mLlAngle = (LinearLayout) convertView
						.findViewById(R.id.personal_alert_item_angle_ll);
				viewHolder.mLlAddress = (LinearLayout) convertView
						.findViewById(R.id.personal_alert_item_address_ll);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.mTvTime.setText(list.get(position).get("Time"));
			viewHolder.mTvAddress.setText(list.get(position).get("addr"));
			// Within one screen the title is fixed, so every row takes the same branch and
			// recycled rows keep consistent visibility.
			if (!title.equals("点火提醒")) {
				viewHolder.mLlStartType.setVisibility(View.GONE);
				viewHolder.mTvAlarm.setText(list.get(position).get("Alarm"));
				// Speed is shown as received, with a km/h suffix.
				viewHolder.mTvVelocity.setText(list.get(position)
						.get("Velocity") + "公里/小时");
				viewHolder.mTvAngle.setText(CommonUtil
						.getAngleDecribe(list.get(position).get("Angle")));

			} else {
				// 如果是点火提醒项
				viewHolder.mLlStartType.setVisibility(View.VISIBLE);
				viewHolder.mLlAlarm.setVisibility(View.GONE);
				viewHolder.mLlVelocity.setVisibility(View.GONE);
				viewHolder.mLlAngle.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Caches the findViewById results for one row, so a recycled row skips the lookups.
	 */
	class ViewHolder {
		LinearLayout mLlTime, mLlAlarm, mLlVelocity, mLlAngle, mLlAddress, mLlStartType;
		TextView mTvTime, mTvAlarm, mTvVelocity, mTvAngle, mTvAddress;
	};

}
