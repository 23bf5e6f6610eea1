/*
 * Lists vehicle JSONObjects in item_select_vehicle_sub rows, where the integer "p" picks the icon
 * and the state text and "c" gives the plate. The static currentPosition is shared by every
 * instance and records the position of the latest getView call. Views are recycled through a
 * ViewHolder in the tag, and any exception while filling a row is shown as a long toast instead of
 * being thrown.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectVehicleAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<JSONObject> array;
	private JSONObject object;
	private ViewHolder holder;
	/**
	 * Static, so every adapter instance writes the same value; it holds the last position bound,
	 * not a chosen one.
	 */
	public static int currentPosition = 0;
	private long breakOffTime;

	/**
	 * Leaves context and array null; getCount and getView need the other constructor.
	 */
	public SelectVehicleAdapter() {
		super();
	}

	public SelectVehicleAdapter(Context context, List<JSONObject> array) {
		this.context = context;
		// The cast requires an ArrayList; any other List type throws ClassCastException here.
		this.array = (ArrayList<JSONObject>) array;
	}

	public int getCount() {
		return array.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return array.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Updated on every bind, including rows scrolled back into view.
		currentPosition = position;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_vehicle_sub, parent, false);
			holder.mIvType = (ImageView) convertView.findViewById(R.id.item_select_vehicle_state_iv);
			holder.mTvPlate = (TextView) convertView.findViewById(R.id.item_select_vehicle_plate_tv);
			holder.mTvState = (TextView) convertView.findViewById(R.id.item_select_vehicle_state_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		object = getItem(position);
		try {
			// "p" 0 shows offline with a fixed text, 1, 2 and 4 show online, parking and alarm
			// with "g" as text, 5 shows expired with "EP" after a prefix, and any other value
			// falls to the offline branch below.
			if (object.optInt("p") == 0) {
				holder.mIvType.setImageResource(R.drawable.ic_car_offline);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText("从未上线");
			} else if (object.optInt("p") == 1) {
				holder.mIvType.setImageResource(R.drawable.ic_car_online);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText(object.optString("g"));
			} else if (object.optInt("p") == 2) {
				holder.mIvType.setImageResource(R.drawable.ic_car_parking);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText(object.optString("g"));
			} else if (object.optInt("p") == 4) {
				holder.mIvType.setImageResource(R.drawable.ic_car_alarm);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText(object.optString("g"));
			} else if (object.optInt("p") == 5) {
				holder.mIvType.setImageResource(R.drawable.ic_car_expired);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText("过期：" + object.optString("EP"));
			} else {
				holder.mIvType.setImageResource(R.drawable.ic_car_offline);
				holder.mTvPlate.setText(object.optString("c"));
				// Time since Resource.LOGIN_SYSTEM_TIME plus "g" as a long, defaulting to 0, goes
				// to CommonUtil.getBreakOffTime; with 600000 elapsed and "g" of 5000, 605000 is
				// passed.
				breakOffTime = System.currentTimeMillis()
						- Resource.LOGIN_SYSTEM_TIME;
				holder.mTvState.setText("离线："
						+ CommonUtil.getBreakOffTime(breakOffTime
								+ object.optLong("g", 0)));
			}
		} catch (Exception e) {
			// The row is still returned, possibly only partly filled.
			ToastUtil.showLong(e.toString());
		}

		return convertView;
	}

	public static class ViewHolder {
		private ImageView mIvType;
		private TextView mTvPlate, mTvState;

	}

}
