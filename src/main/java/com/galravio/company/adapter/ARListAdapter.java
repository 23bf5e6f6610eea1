/*
 * Renders a JSONArray as fixed-height list rows, where each element is either a group (it has
 * VehGroupID) or a vehicle. getView reuses or inflates a layout_arvehicle row sized from the
 * screen height. It then picks an icon and text: groups get ic_emu and the right image, while
 * vehicles get a state icon from the comma-separated Status flags plus a time or H text. Clicks go
 * to EmuID for groups and to AREmuPlate for vehicles, reading the array again at click time.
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
import com.galravio.company.net.AREmuPlate;
import com.galravio.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @说明： 报警记录
 */
public class ARListAdapter extends BaseAdapter {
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
	/** 车辆点击回调 */
	private AREmuPlate arEmuPlate;
	/** 车组点击回调 */
	private EmuID emuID;

	/** 下拉列表 */
	public PopupWindow window;

	public ARListAdapter(Context context, JSONArray array,
			AREmuPlate arEmuPlate, EmuID emuID) {
		this.array = array;
		this.context = context;
		this.arEmuPlate = arEmuPlate;
		this.emuID = emuID;
		// Index 1 of the returned array is used as the height for row and text sizes. It is read
		// once here, so rows are not resized afterwards.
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
					R.layout.layout_arvehicle, parent, false);
			// 行高为屏幕高度的1/15
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					this.displayPx[1] / 15);
			// Integer division is used throughout. For a height of 1800 px a row is 120 px, the
			// name text is 120 / 3 = 40 px and the state text is 120 / 4 = 30 px.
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
			convertView.setTag(this.holder);
		} else
			this.holder = (ViewHolder) convertView.getTag();

		// Groups hide the state text and show the right image. Because views are recycled, the
		// vehicle branch must set both visibilities back.
		if (object.has("VehGroupID")) {
			this.holder.ivState.setImageResource(R.drawable.ic_emu);
			this.holder.tvName.setText(object.optString("VehGroupName"));
			this.holder.tvState.setVisibility(View.GONE);
			this.holder.ivRight.setVisibility(View.VISIBLE);
		} else {
			this.holder.tvName.setText(object.optString("C"));
			this.holder.tvState.setVisibility(View.VISIBLE);
			this.holder.ivRight.setVisibility(View.GONE);
			// 显示报警时间
			this.timeState = null;
			// timeState is reset just above so that a previous row's time is not reused. Time must
			// hold a '[' followed later by a ','. For X[5,7], X is kept and 5 is passed to
			// CommonUtil.getTime.
			if (object.has("Time") && !TextUtils.isEmpty(object.optString("Time"))) {
				this.timeState = new String[2];
				String carState = object.optString("Time");
				this.timeState[0] = carState.substring(0, carState
						.indexOf("["));
				this.timeState[1] = CommonUtil.getTime(carState.substring(
						carState.indexOf("[") + 1, carState.indexOf(",")));
			}
			// 显示车辆状态
			if (object.has("Status")) {
				// Index 1 equal to 1 selects the valid branch. There, index 0 of 1 gives the alarm
				// icon; otherwise index 2 picks online or parking. For example, 0,1,1 shows the
				// online icon.
				this.mStatus = object.optString("Status").split(",");
				if (this.mStatus[1].equals("1")) {
					if (this.mStatus[0].equals("1"))
						this.holder.ivState.setImageResource(R.drawable.ic_car_alarm);
					else {
						if (this.mStatus[2].equals("1"))
							this.holder.ivState.setImageResource(R.drawable.ic_car_online);
						else
							this.holder.ivState.setImageResource(R.drawable.ic_car_parking);
					}
					if (null != this.timeState)
						this.holder.tvState.setText(this.timeState[0] + ":"
								+ this.timeState[1]);
					else
						this.holder.tvState.setText("");
				} else {
					// The offline icon is shown, and a parsed time wins over H; H is used only
					// when no time was parsed.
					String offtime = object.optString("H");
					this.holder.ivState.setImageResource(R.drawable.ic_car_offline);
					if (null != this.timeState)
						this.holder.tvState.setText(this.timeState[0] + ":" + this.timeState[1]);
					else {
						if (!TextUtils.isEmpty(offtime)) {
							this.holder.tvState.setText(offtime);
						} else
							this.holder.tvState.setText("");
					}
				}
			} else {
				this.holder.ivState.setImageResource(R.drawable.ic_car_offline);
				this.holder.tvState.setText("" + object.optString("H"));
			}
		}

		// A new listener is set on every bind, since a recycled view may now show another
		// position. VehGroupID is checked before C, so an element with both acts as a group and
		// one with neither does nothing. Vehicles pass 2, A and C.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ARListAdapter.this.array.optJSONObject(position).has(
						"VehGroupID"))
					emuID.state(ARListAdapter.this.array
							.optJSONObject(position).optString("VehGroupID"));
				else if (ARListAdapter.this.array.optJSONObject(position).has(
						"C"))
					arEmuPlate.content(
							2,
							ARListAdapter.this.array.optJSONObject(position)
									.optString("A"),
							ARListAdapter.this.array.optJSONObject(position)
									.optString("C"));
			}
		});
		return convertView;
	}

	final class ViewHolder {
		private ImageView ivRight;
		private TextView tvName;
		private TextView tvState;
		private ImageView ivState;
	}
}
