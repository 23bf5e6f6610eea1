/*
 * Fills rows from layout_cloud_alarm with a status icon chosen from the integer "Z", where the
 * presence of key "B" switches to a second mapping, plus the "P" text as the name. Row height and
 * text sizes are fractions of displayPx[1], taken once in the constructor. Views are reused
 * through a ViewHolder in the tag, and a tap sends code 1 and the row's "V" string to the
 * AlarmClick callback when one was given.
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
import com.galravio.company.interfas.AlarmClick;
import com.galravio.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CorrelationAdapter extends BaseAdapter {
	private final JSONArray array;
	private final Context context;
	private final int[] displayPx;
	public PopupWindow window;
	/**
	 * Reassigned by every getView call to the holder of the row being bound.
	 */
	private ViewHolder holder;
	private AlarmClick alarmClick;

	public CorrelationAdapter(Context context, JSONArray array,
			AlarmClick alarmClick) {
		this.array = array;
		this.context = context;
		this.alarmClick = alarmClick;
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
		// Read before the view is set up because the icon and name below depend on it.
		final JSONObject object = array.optJSONObject(position);
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_cloud_alarm, parent, false);
			AbsListView.LayoutParams layparams = new AbsListView.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					displayPx[1] / 15);
			convertView.setLayoutParams(layparams);

			holder.ivState = (ImageView) convertView
					.findViewById(R.id.layout_cloud_ivstate);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.layout_cloud_tvplate);
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]
					/ 15 / 3);
			holder.tvState = (TextView) convertView
					.findViewById(R.id.layout_cloud_tvstate);
			// The state text is a quarter of the row height, so 1800 / 15 / 4 = 30 px.
			holder.tvState.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]
					/ 15 / 4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Without "B", Z of 0 or 3 gives offline, 1 online, 2 parking and 4 expired; for any other
		// Z no image is set here, so the view keeps the image it last showed.
		if (!object.has("B")) {
			if (object.optInt("Z") == 0 || object.optInt("Z") == 3) {
				holder.ivState.setImageResource(R.drawable.ic_car_offline);
			} else if (object.optInt("Z") == 1) {
				holder.ivState.setImageResource(R.drawable.ic_car_online);
			} else if (object.optInt("Z") == 2) {
				holder.ivState.setImageResource(R.drawable.ic_car_parking);
			} else if (object.optInt("Z") == 4) {
				holder.ivState.setImageResource(R.drawable.ic_car_expired);
			}
		} else {
			// With "B" present only Z of 0 or 3 stays offline; any other Z, such as 2, shows the
			// alarm icon.
			if (object.optInt("Z") == 0 || object.optInt("Z") == 3) {
				holder.ivState.setImageResource(R.drawable.ic_car_offline);
			} else {
				holder.ivState.setImageResource(R.drawable.ic_car_alarm);
			}
		}

		holder.tvName.setText(object.optString("P"));

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A null callback makes taps do nothing instead of failing.
				if (alarmClick != null) {
					// The item is looked up again at tap time by the captured position.
					alarmClick.content(1, array.optJSONObject(position).optString("V"));
				}
			}
		});
		return convertView;
	}

	final class ViewHolder {
		private ImageView ivState;
		private TextView tvName;
		private TextView tvState;

	}
}
