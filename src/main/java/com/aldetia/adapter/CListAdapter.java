/*
 * Backs a vehicle list from a JSONArray. Each row shows the object's "c" string as its name and
 * picks an online or offline icon and a status line from its "p" code and "g" value. Row height
 * and text sizes are scaled from the screen height whenever a row is inflated. Clicking a row that
 * has a "c" key reports that string, together with the array's length, to the SelectReslut
 * callback.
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

import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.net.SelectReslut;
import com.galravio.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CListAdapter extends BaseAdapter {

	private final JSONArray array;
	private final Context context;
	private final int[] displayPx;
	private ViewHolder holder;
	private SelectReslut selectReslut;
	public PopupWindow window;

	public CListAdapter(Context context, JSONArray array,
			SelectReslut selectReslut) {
		this.array = array;
		this.context = context;
		this.selectReslut = selectReslut;
		// Only index 1 of this array is read; getView scales the row height and both text sizes
		// from it.
		this.displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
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
		JSONObject object = array.optJSONObject(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_vehicle_ev, parent, false);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, displayPx[1]/15);
			convertView.setLayoutParams(param);
			holder.ivState = (ImageView) convertView.findViewById(R.id.layout_vehicle_imageview_state);
			holder.tvName = (TextView) convertView.findViewById(R.id.layout_vehicle_textview_plate);
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/15/3);
			holder.tvState = (TextView) convertView.findViewById(R.id.layout_vehicle_textview_state);
			holder.tvState.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/15/4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		

		// The listener is rebuilt on each bind so that a recycled row reports its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Rows without a "c" key ignore clicks.
				if (array.optJSONObject(position).has("c")) {

					// The second argument is the total number of rows, not the clicked position.
					selectReslut.result(array.optJSONObject(position).optString("c"), array.length());
				}

			}
		});
		holder.tvName.setText(object.optString("c"));

		// A "p" of 1 or 2 gets the online icon and the raw "g" text. A "p" of 3 gets the offline
		// icon and a computed duration. Any other value, including a missing key where optInt
		// yields 0, gets the offline icon and the raw "g" text.
		if ((object.optInt("p") == 1) || (object.optInt("p") == 2)) {
			holder.ivState.setImageResource(R.drawable.ic_car_online);
			holder.tvState.setText(object.optString("g"));
		} else if (object.optInt("p") == 3) {
			holder.ivState.setImageResource(R.drawable.ic_car_offline);
			// "g" is read as a long (0 if it is absent or unparsable) and advanced by the
			// milliseconds elapsed since Resource.LOGIN_SYSTEM_TIME, so each rebind shows a larger
			// value: a "g" of 60000 with 30000 ms elapsed passes 90000 to getBreakOffTime.
			long elapsedTime = System.currentTimeMillis() - Resource.LOGIN_SYSTEM_TIME;
			holder.tvState.setText(CommonUtil.getBreakOffTime((object.optLong("g", 0) + elapsedTime)));
		} else {
			holder.ivState.setImageResource(R.drawable.ic_car_offline);
			holder.tvState.setText(object.optString("g"));
		}
		return convertView;
	}

	final class ViewHolder {
		private ImageView ivState;
		private TextView tvName;
		private TextView tvState;
	}
}
