/*
 * Backs an alarm-detail list from a JSONArray in reverse order, so row position 0 displays the
 * array's last object. Each row is inflated at its layout's own size and shows the object's "a",
 * "b", "c" and "e" strings. No click handling is attached.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudARAdapter extends BaseAdapter{
	private ViewHolder holder;
	private final Context context;
	private JSONArray jsonArray;

	public CloudARAdapter(Context context, JSONArray jsonArray) {
		this.jsonArray = jsonArray;
		this.context = context;
	}

	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		return jsonArray.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The index is mirrored as length-1-position: with 5 objects, position 0 reads index 4 and
	 * position 4 reads index 0. getItem uses the unmirrored index, so for the same position it
	 * returns a different entry than the one displayed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 倒序显示
		JSONObject object = jsonArray.optJSONObject(jsonArray.length()-1-position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_alarmdetail_item, parent, false);
			holder.tvplate = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvplate);
			holder.tvemu = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvemu);
			holder.tvtime = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvtime);
			holder.tvvelocity = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvvelocity);
			holder.tvalarmtype= (TextView) convertView.findViewById(R.id.alarmdetail_item_tvalarmtype);
			// Storing the holder in the tag lets a recycled view skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Missing keys fall back to optString's default instead of throwing, and every call
		// overwrites the text left by the row's previous object.
		holder.tvplate.setText(object.optString("a"));
		holder.tvemu.setText(object.optString("b"));
		holder.tvtime.setText(object.optString("c"));
		holder.tvalarmtype.setText(object.optString("e"));
		return convertView;
	}
	final class ViewHolder {
		private TextView tvplate;
		private TextView tvemu;
		private TextView tvtime;
		private TextView tvalarmtype;
		private TextView tvvelocity;
	}
}
