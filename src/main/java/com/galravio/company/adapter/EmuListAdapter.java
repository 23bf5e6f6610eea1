/*
 * Shows a JSONArray of groups (elements with VehGroupID) and vehicles as fixed-height
 * layout_vehicle_ev rows. getView reuses or inflates a row and attaches a click listener. It then
 * sets the name, icon and state text: groups get ic_emu with the right image, and vehicles get an
 * icon from the Status flags and a time or H text. Group clicks pass VehGroupID to EmuID, while
 * vehicle clicks pass A and the array length to SelectReslut.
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
import com.galravio.company.interfas.EmuID;
import com.galravio.company.net.SelectReslut;
import com.galravio.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @说明： 车辆在线状态列表
 */
public class EmuListAdapter extends BaseAdapter {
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
	/** 车组点击回调 */
	private EmuID emuID;

	/** 下拉列表 */
	public PopupWindow window;

	public EmuListAdapter(Context context, JSONArray array,
			SelectReslut selectReslut, EmuID emuID) {
		this.array = array;
		this.context = context;
		this.selectReslut = selectReslut;
		this.emuID = emuID;
		// Only index 1, used as the height, is read from this array. It is taken once at
		// construction.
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
			// Row height is displayPx[1] / 15 in integer math. A height of 1280 px gives 85 px
			// rows, 85 / 3 = 28 px names and 85 / 4 = 21 px state text.
			convertView.setLayoutParams(params);
			// 车辆在线状态
			this.holder.ivState = (ImageView) convertView
					.findViewById(R.id.layout_vehicle_imageview_state);
			// 车辆右图标
			this.holder.ivRight = (ImageView) convertView
					.findViewById(R.id.layout_vehicle_right);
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

		// Replaced on each bind so that a recycled view reports its current position. The element
		// is fetched again when clicked, so later changes to the array are seen. VehGroupID wins
		// over C; an element with neither ignores clicks.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (EmuListAdapter.this.array.optJSONObject(position).has(
						"VehGroupID"))
					EmuListAdapter.this.emuID.state(EmuListAdapter.this.array
							.optJSONObject(position).optString("VehGroupID"));
				else if (EmuListAdapter.this.array.optJSONObject(position).has(
						"C"))
					EmuListAdapter.this.selectReslut.result(EmuListAdapter.this.array
							.optJSONObject(position).optString("A"),
							EmuListAdapter.this.array.length());
			}
		});

		// 车辆名称
		if (object.has("VehGroupID")) {
			// The vehicle branch restores both visibilities, since a recycled row may come from a
			// group.
			this.holder.ivState.setImageResource(R.drawable.ic_emu);
			this.holder.tvName.setText(object.optString("VehGroupName"));
			this.holder.tvState.setVisibility(View.GONE);
			this.holder.ivRight.setVisibility(View.VISIBLE);
		} else {
			this.holder.tvName.setText(object.optString("C"));
			this.holder.tvState.setVisibility(View.VISIBLE);
			this.holder.ivRight.setVisibility(View.GONE);

			// 车辆最后报警或停车时间
			this.timeState = null;
			// Cleared first so a stale time from another row cannot leak in. Time must contain '['
			// and a later ','. For X[5,7], X is kept and 5 goes to CommonUtil.getTime.
			if (object.has("Time") && !TextUtils.isEmpty(object.optString("Time"))) {
				this.timeState = new String[2];
				String carState = object.optString("Time");
				this.timeState[0] = carState.substring(0, carState
						.indexOf("["));
				this.timeState[1] = CommonUtil.getTime(carState.substring(
						carState.indexOf("[") + 1, carState.indexOf(",")));
			}
			// 车辆在线状态
			if (object.has("Status")) {
				// At least three flags are read. Index 1 of 1 means valid: index 0 of 1 shows the
				// alarm icon, otherwise index 2 picks online or parking. For example, 1,1,0 shows
				// the alarm icon.
				this.mStatus = object.optString("Status").split(",");

				if (this.mStatus[1].equals("1")) {
					if (this.mStatus[0].equals("1"))
						this.holder.ivState
								.setImageResource(R.drawable.ic_car_alarm);
					else {
						if (this.mStatus[2].equals("1"))
							this.holder.ivState
									.setImageResource(R.drawable.ic_car_online);
						else
							this.holder.ivState
									.setImageResource(R.drawable.ic_car_parking);
					}
					if (null != this.timeState)
						this.holder.tvState.setText(this.timeState[0] + ":"
								+ this.timeState[1]);
					else
						this.holder.tvState.setText("");
				} else {
					// 离线时间
					String offtime = object.optString("H");
					// A parsed time takes priority; H is shown only when no time was parsed and H
					// is non-empty.
					this.holder.ivState
							.setImageResource(R.drawable.ic_car_offline);
					if (null != this.timeState)
						this.holder.tvState.setText(this.timeState[0] + ":"
								+ this.timeState[1]);
					else {
						if (!TextUtils.isEmpty(offtime)) {
							this.holder.tvState.setText(offtime);
						} else
							this.holder.tvState.setText("");
					}
				}
			} else {
				// 没有Status协议
				this.holder.ivState.setImageResource(R.drawable.ic_car_offline);
				// The raw H value is shown as is, with optString giving an empty string when H is
				// absent.
				this.holder.tvState.setText("" + object.optString("H"));
			}
		}
		return convertView;
	}

	final class ViewHolder {
		private ImageView ivRight;
		private TextView tvName;
		private TextView tvState;
		private ImageView ivState;
	}

}
