/*
 * Binds a JSONArray of mixed vehicle-group and vehicle records to list rows, telling the two apart
 * by whether an item has a vehGroupName key. Group rows show the name plus the text looked up in
 * mapVehOnLine by vehGroupID, a selection icon tied to emuId, and an indent for groups below the
 * top level. Vehicle rows show the c text with a status icon and line chosen by p. Clicks on a row
 * or on its icon go to the CloudEmuClick callback as numeric state codes, and icon clicks also
 * change emuId and redraw the list.
 */
package com.aldetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.CloudEmuClick;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CEListAdapter extends BaseAdapter {

	private final JSONArray array;
	private final Context context;
	private final int[] displayPx;
	/**
	 * Reassigned on every getView call to the holder of the row being bound, so it only has
	 * meaning during that call.
	 */
	private ViewHolder holder;
	private CloudEmuClick emuData;
	private Map<String, String> mapVehOnLine;// 根据车组id 获取在线车数和车辆总数的文本
	/**
	 * Id of the group whose icon is drawn as selected; it starts from the constructor and is
	 * replaced when a group's icon is clicked.
	 */
	private String emuId;
	public PopupWindow window;
	private LinearLayout.LayoutParams linearparams;

	public CEListAdapter(Context context, JSONArray array,
			Map<String, String> mapVehOnLine, CloudEmuClick emuData, String emuId) {
		this.array = array;
		this.context = context;
		this.mapVehOnLine = mapVehOnLine;
		this.emuData = emuData;
		this.emuId = emuId;
		// Only the second entry is read below, as the base for row height, text sizes and icon
		// size.
		this.displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		// opt returns null for an index out of range instead of throwing.
		return array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// optJSONObject gives null for a missing or non-object entry, and the code below uses the
		// result without a check, so every entry must be a JSONObject.
		JSONObject object = array.optJSONObject(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_cloud_emu, parent, false);
			// Each row is one fifteenth of displayPx[1]; with 1500 that is 100 px, giving a 33 px
			// name (100 / 3 in integer division) and 25 px state text.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, displayPx[1] / 15);
			convertView.setLayoutParams(param);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.layout_cloud_emu_plate);
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);

			holder.vehState = (TextView) convertView
					.findViewById(R.id.layout_cloud_emu_vehstate);
			holder.vehState.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 4);

			holder.tvnull = (TextView) convertView
					.findViewById(R.id.layout_cloud_emu_null);

			holder.ivright = (ImageView) convertView
					.findViewById(R.id.layout_cloud_emu_right);
			holder.cbEmu = (ImageView) convertView
					.findViewById(R.id.layout_cloud_emu_cb);

			linearparams = (LinearLayout.LayoutParams) holder.cbEmu
					.getLayoutParams();
			// The icon is sized only when a row is first inflated: groups get displayPx[1] / 20
			// (75 at 1500) and vehicles displayPx[1] / 15 (100 at 1500).
			if (object.has("vehGroupName")) {
				linearparams.width = displayPx[1] / 20;
				linearparams.height = displayPx[1] / 20;
			} else {
				linearparams.width = displayPx[1] / 15;
				linearparams.height = displayPx[1] / 15;
			}
			holder.cbEmu.setLayoutParams(linearparams);

			// The tag keeps the holder so a recycled convertView skips the view lookups above.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A fresh listener is set on every bind so the captured position matches the item now
		// shown in a recycled row.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emuData != null) {
					// A group row sends code 1 with its id and name only when mapVehOnLine has
					// count text for that group; otherwise a toast says the group has no vehicle
					// data.
					if (array.optJSONObject(position).has("vehGroupID")) {
						if (mapVehOnLine != null
								&& mapVehOnLine.get(array.optJSONObject(
										position).optString("vehGroupID")) != null) {
							emuData.state(1,
									array.optJSONObject(position).optString(
											"vehGroupID"),
									array.optJSONObject(position).optString(
											"vehGroupName"), true);
						} else {
							ToastUtil.showShort("该车组没有车辆数据");
						}
					} else if (array.optJSONObject(position).has("vehGroupID")
							|| array.optJSONObject(position).has("a")) {
						if (array.optJSONObject(position).optInt("p") != 0) {
							emuData.state(5, array.optJSONObject(position)
									.optString("c"), "", true);
						} else {
							ToastUtil.showShort(array.optJSONObject(position).optString("c")+"\n没有位置信息");
						}
					}
				}
			}
		});

		holder.cbEmu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the icon click changes emuId; notifyDataSetChanged redraws every row so the
				// previously selected group's icon reverts before code 2 is sent.
				if (mapVehOnLine
						.get(array.optJSONObject(position)
								.optString("vehGroupID")) != null) {
					emuId = array.optJSONObject(position).optString(
							"vehGroupID");
					notifyDataSetChanged();
					emuData.state(
							2,
							array.optJSONObject(position).optString(
									"vehGroupID"),
							array.optJSONObject(position).optString(
									"vehGroupName"), false);
				} else {
					ToastUtil.showShort("该车组没有车辆数据");
				}
			}
		});

		if (object.has("vehGroupName")) {// 车组
			holder.ivright.setVisibility(View.VISIBLE);
			holder.vehState.setVisibility(View.INVISIBLE);
			// With no emuId set, every group is drawn unselected.
			if (!TextUtils.isEmpty(emuId)) {
				if (emuId.equals(object.optString("vehGroupID"))) {
					holder.cbEmu.setImageResource(R.drawable.ic_selected);
					holder.ivright.setImageResource(R.drawable.cloud_right);
				} else {
					holder.cbEmu.setImageResource(R.drawable.ic_unselected);
					holder.ivright.setImageResource(R.drawable.cloud_right);
				}
			} else {
				holder.cbEmu.setImageResource(R.drawable.ic_unselected);
			}

			// Missing count text falls back to (0/0), so a group name always carries a count
			// suffix.
			if (mapVehOnLine != null
					&& mapVehOnLine.get(object.optString("vehGroupID")) != null) {
				holder.tvName.setText(object.optString("vehGroupName")
						+ mapVehOnLine.get(object.optString("vehGroupID")));
			} else {
				holder.tvName.setText(object.optString("vehGroupName")
						+ "(0/0)");
			}

			// Groups whose fVehGroupID is not -1 get two tabs in front, indenting child groups
			// under top-level ones.
			if (object.optString("fVehGroupID").equals("-1")) {// 判断是否是顶级结点
				holder.tvnull.setText("");
			} else {
				holder.tvnull.setText("\t\t");
			}

		} else {// 车辆
			// Vehicle rows hide the group arrow and clear any indent left over from a recycled
			// group row.
			holder.ivright.setVisibility(View.INVISIBLE);
			holder.vehState.setVisibility(View.VISIBLE);
			holder.tvnull.setText("");
			holder.tvName.setText(object.optString("c"));
			// p picks icon and status text: 0 means never online, 1, 2 and 4 show g as it is, and
			// any other value is treated as offline.
			if (object.optInt("p") == 0) {
				holder.cbEmu.setImageResource(R.drawable.ic_car_offline);
				holder.vehState.setText("从未上线");
			} else if (object.optInt("p") == 1) {
				holder.cbEmu.setImageResource(R.drawable.ic_car_online);
				holder.vehState.setText(object.optString("g"));
			} else if (object.optInt("p") == 2) {
				holder.cbEmu.setImageResource(R.drawable.ic_car_parking);
				holder.vehState.setText(object.optString("g"));
			} else if (object.optInt("p") == 4) {
				holder.cbEmu.setImageResource(R.drawable.ic_car_alarm);
				holder.vehState.setText(object.optString("g"));
			} else {
				holder.cbEmu.setImageResource(R.drawable.ic_car_offline);
				// For offline vehicles g is read as a number and increased by the milliseconds
				// since Resource.LOGIN_SYSTEM_TIME, so the value passed to getBreakOffTime grows
				// while the list stays open; a missing g counts as 0.
				long elapsedTime = System.currentTimeMillis()
						- Resource.LOGIN_SYSTEM_TIME;
				holder.vehState.setText("离线："
						+ CommonUtil.getBreakOffTime(object.optLong("g", 0)
								+ elapsedTime));
			}
		}
		return convertView;
	}

	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	final class ViewHolder {
		private TextView tvName;
		private TextView vehState;
		private TextView tvnull;
		private ImageView ivright;
		private ImageView cbEmu;
	}
}
