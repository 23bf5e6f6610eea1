/*
 * Shows a mixed list of vehicle groups and vehicles in layout_cloud_search rows, telling them
 * apart by key: an object with "vehGroupName" is a group row, anything else is a vehicle row.
 * mapVehOnLine, keyed by "vehGroupID", supplies the text appended to a group's name and also
 * decides whether tapping that group goes on. Taps hand SearchClick code 1 with group name and id,
 * or code 2 with vehicle status and id. Row height and name size are derived from displayPx[1] as
 * in the other search lists.
 */
package com.aldetia.adapter;

import android.content.Context;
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
import com.galravio.company.interfas.SearchClick;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchListAdapter extends BaseAdapter {
	private final JSONArray array;
	private final Context context;
	private final int[] displayPx;
	public PopupWindow window;
	private ViewHolder holder;
	private SearchClick searchClick;
	/**
	 * Map from group id to the suffix shown after the group name; it may be null, and every lookup
	 * checks for that.
	 */
	private Map<String, String> mapVehOnLine;

	public SearchListAdapter(Context context, JSONArray array,
			Map<String, String> map, SearchClick searchClick) {
		this.array = array;
		this.context = context;
		this.mapVehOnLine = map;
		this.searchClick = searchClick;
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		return array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject object = array.optJSONObject(position);
		// Only new rows are inflated and sized; recycled ones bring their holder in the tag.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_cloud_search, parent, false);
			AbsListView.LayoutParams layparams = new AbsListView.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					displayPx[1] / 15);
			convertView.setLayoutParams(layparams);
			holder.ivState = (ImageView) convertView
					.findViewById(R.id.layout_cloud_search_state);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.layout_cloud_search_plate);
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]
					/ 15 / 3);
			holder.tvType = (TextView) convertView
					.findViewById(R.id.layout_cloud_search_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The group test runs first, so an object with both "vehGroupName" and "vehicleId"
				// acts as a group.
				if (array.optJSONObject(position).has("vehGroupName")) {
					// A group only opens when the map has an entry for its "vehGroupID"; without
					// one a short toast is shown and the callback is not called.
					if (mapVehOnLine != null
							&& mapVehOnLine.get(array.optJSONObject(position)
									.optString("vehGroupID")) != null) {
						searchClick.content(1, array.optJSONObject(position)
								.optString("vehGroupName"), array
								.optJSONObject(position).optString("vehGroupID"));
					} else {
						ToastUtil.showShort("该车组下没有车辆");
					}
				} else if (array.optJSONObject(position).has("vehicleId")) {
					if (searchClick != null) {
					searchClick.content(2, array.optJSONObject(position)
							.optString("vehicleStatus"), array
							.optJSONObject(position).optString("vehicleId"));
					}
				}
			}
		});
		if (object.has("vehGroupName")) {
			// INVISIBLE keeps the type label's space so group and vehicle rows line up.
			holder.tvType.setVisibility(View.INVISIBLE);
			holder.ivState.setImageResource(R.drawable.ic_emu);
			// The map value is appended as is; with no map or no entry the name gets "(0/0)", so
			// group "A" shows "A(0/0)".
			if (mapVehOnLine != null
					&& mapVehOnLine.get(object.optString("vehGroupID")) != null) {
				holder.tvName.setText(object.optString("vehGroupName")
						+ mapVehOnLine.get(object.optString("vehGroupID")));
			} else {
				holder.tvName.setText(object.optString("vehGroupName") + "(0/0)");
			}
		} else {
			// Set back to VISIBLE because a recycled view may last have shown a group with the
			// label hidden.
			holder.tvType.setVisibility(View.VISIBLE);
			// Same mapping as the group-less list: "1", "2", "4" pick online, parking, alarm,
			// anything else or a missing key picks offline.
			if (object.has("vehicleStatus")) {
				if (object.optString("vehicleStatus").equals("1")) {
					holder.ivState.setImageResource(R.drawable.ic_car_online);
				} else if (object.optString("vehicleStatus").equals("2")) {
					holder.ivState.setImageResource(R.drawable.ic_car_parking);
				} else if (object.optString("vehicleStatus").equals("4")) {
					holder.ivState.setImageResource(R.drawable.ic_car_alarm);
				} else {
					holder.ivState.setImageResource(R.drawable.ic_car_offline);
				}
			} else {
				holder.ivState.setImageResource(R.drawable.ic_car_offline);
			}
			holder.tvName.setText(object.optString("plate"));
			// Stays empty when "type" is absent (optInt gives 0) or not 1, 2 or 3.
			String type = "";
			if (object.optInt("type") == 1) {
				type = "车牌号";
			} else if (object.optInt("type") == 2) {
				type = "终端号";
			} else if (object.optInt("type") == 3) {
				type = "SIM号";
			}

			holder.tvType.setText(type);
		}

		return convertView;
	}

	final class ViewHolder {
		private ImageView ivState;
		private TextView tvName;
		private TextView tvType;

	}
}
