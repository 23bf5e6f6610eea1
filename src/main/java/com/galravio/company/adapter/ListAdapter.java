/*
 * Shows a JSONArray of vehicles as fixed-height layout_vehicle_ev rows, with a name, a state icon
 * and a state text. Icon and text come from the comma-separated Status flags, a parsed Time, the H
 * value and, when typeid is 3, the Alarm text. A click passes the element's A value and the array
 * length to SelectReslut.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.net.SelectReslut;
import com.galravio.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @说明： 车辆在线状态列表
 */
public class ListAdapter extends BaseAdapter {
	/** 上下文 */
	private final Context context;
	/** ListView结构数据集 */
	private final JSONArray array;
	/** 存放时间状态 */
	private String[] timeState;
	/** 车辆在线状态 */
	private String[] mStatus = null;
	/** 定义布局文件 */
	private ViewHolder holder;
	/** 存储分辨率高 */
	private final int[] displayPx;
	/** 车牌号刷新 */
	private SelectReslut selectReslut;
	/** 页面类型，3为报警页面 */
	private int typeid;

	/** 下拉列表 */
	public PopupWindow window;

	public ListAdapter(Context context, JSONArray array,
			SelectReslut selectReslut, int typeid) {
		this.array = array;
		this.context = context;
		this.selectReslut = selectReslut;
		// Only the value 3 changes behavior: it swaps the time text for Alarm text.
		this.typeid = typeid;
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(this.context);
	}

	@Override
	public int getCount() {
		return this.array.length();
	}

	@Override
	public Object getItem(int position) {
		return this.array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject object = this.array.optJSONObject(position);
		if (null == convertView) {
			this.holder = new ViewHolder();
			// 关联布局文件
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.layout_vehicle_ev, parent, false);

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					this.displayPx[1] / 15);
			// Row height is displayPx[1] / 15 in integer math; the name text is a third and the
			// state text a quarter of it. A 1800 px height gives 120, 40 and 30 px.
			convertView.setLayoutParams(params);
			// 车辆在线状态
			this.holder.ivState = (ImageView) convertView
					.findViewById(R.id.layout_vehicle_imageview_state);
			// 车身编号
			this.holder.tvName = (TextView) convertView
					.findViewById(R.id.layout_vehicle_textview_plate);
			this.holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.displayPx[1] / 15 / 3);
			// 车辆最后报警或停车时间
			this.holder.tvState = (TextView) convertView
					.findViewById(R.id.layout_vehicle_textview_state);
			this.holder.tvState.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.displayPx[1] / 15 / 4);
			convertView.setTag(holder);
		} else
			this.holder = (ViewHolder) convertView.getTag();

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Elements without A ignore clicks. The listener is replaced on each bind because
				// views are recycled.
				if (ListAdapter.this.array.optJSONObject(position).has("A"))
					ListAdapter.this.selectReslut.result(ListAdapter.this.array
							.optJSONObject(position).optString("A"),
							ListAdapter.this.array.length());
			}
		});

		this.holder.tvName.setText(object.optString("C"));

		// 车辆最后报警或停车时间
		this.timeState = null;
		// timeState is cleared just above so a previous row's time is not shown. For X[5,7], X is
		// kept and 5 goes to CommonUtil.getTime.
		if (object.has("Time") && !TextUtils.isEmpty(object.optString("Time"))) {
			this.timeState = new String[2];
			String carState = object.optString("Time");
			this.timeState[0] = carState.substring(0, carState.indexOf("["));
			this.timeState[1] = CommonUtil.getTime(carState.substring(
					carState.indexOf("[") + 1, carState.indexOf(",")));
		}
		// 车辆在线状态
		if (object.has("Status")) {
			this.mStatus = object.optString("Status").split(",");
			// Index 1 of 1 means valid. There, index 0 of 1 shows the alarm icon, and otherwise
			// index 2 picks online or parking.
			if (this.mStatus[1].equals("1")) {
				// 有效
				if (this.mStatus[0].equals("1"))
					this.holder.ivState
							.setImageResource(R.drawable.ic_car_alarm);
				else {
					// 判断是否在线
					if (this.mStatus[2].equals("1"))
						this.holder.ivState
								.setImageResource(R.drawable.ic_car_online);
					else
						this.holder.ivState
								.setImageResource(R.drawable.ic_car_parking);
				}
				// 非报警页面显示时间
				if (this.typeid != 3) {
					if (null != this.timeState)
						this.holder.tvState.setText(this.timeState[0] + ":"
								+ this.timeState[1]);
					else
						this.holder.tvState.setText("");
				} else {
					// 显示报警信息
					String alarm = object.optString("Alarm")
							.replace("[", "")
							.replace(",", "  ")
							.replace("]", "");
					// Brackets are dropped and each comma becomes two spaces, so [a,b] shows as a
					// b.
					this.holder.tvState.setText(alarm);
				}
			} else {
				// 失效或者冗余
				this.holder.ivState.setImageResource(R.drawable.ic_car_offline);
				// 是否离线
				String offtime = object.optString("H");
				// A parsed time still wins. H is shown with the 离线: prefix only when it is neither
				// empty nor the text null, which optString returns for a JSON null.
				if (null != this.timeState)
					this.holder.tvState.setText(this.timeState[0] + ":"
							+ this.timeState[1]);
				else {
					if (!TextUtils.isEmpty(offtime)
							&& !offtime.equals("null"))
						this.holder.tvState.setText("离线:" + offtime);
					else
						this.holder.tvState.setText("");
				}
				// 报警页面中报警车辆显示报警信息
				if (this.typeid == 3 && this.mStatus[0].equals("1")) {
					// This runs after the time text is set. On the alarm page an alarming vehicle
					// therefore overrides the icon, and also the text unless Alarm reduces to
					// empty.
					this.holder.ivState
							.setImageResource(R.drawable.ic_car_alarm);
					String alarm = object.optString("Alarm")
							.replace("[", "")
							.replace(",", "  ")
							.replace("]", "");
					if (!TextUtils.isEmpty(alarm))
						this.holder.tvState.setText(alarm);
				}
			}
		} else {
			// 没有Status协议
			this.holder.ivState.setImageResource(R.drawable.ic_car_offline);
			// The same null-text check applies to H when Status is absent.
			if (object.has("H") && !object.optString("H").equals("null"))
				this.holder.tvState.setText("" + object.optString("H"));
			else
				this.holder.tvState.setText("");
		}
		return convertView;
	}

	final class ViewHolder {
		private TextView tvName;
		private TextView tvState;
		private ImageView ivState;
	}
}
