/*
 * Binds a JSONArray of JSONObjects to list rows built from layout_alarmdetail_item, showing the
 * elements in reverse array order. getView inflates a row and caches its six TextViews in a
 * ViewHolder tag only when no recycled view is passed in. It then fills every view from one fixed
 * key of the mapped object.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @说明： 报警明细
 */
public class ARDetailAdapter extends BaseAdapter {

	/**
	 * Not copied: every getView reads it directly, so its length and order at draw time decide
	 * what each row shows.
	 */
	private JSONArray jsonArray;
	private final Context context;
	private ViewHolder holder;

	public ARDetailAdapter(Context context, JSONArray jsonArray) {
		this.jsonArray = jsonArray;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		return this.jsonArray.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are read back to front. With 5 elements, position 0 shows index 4 and position 4 shows
	 * index 0.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 倒序显示
		final JSONObject object = this.jsonArray.optJSONObject(jsonArray
				.length() - 1 - position);
		if (null == convertView) {
			this.holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.layout_alarmdetail_item, parent, false);
			this.holder.tvplate = (TextView) convertView
					.findViewById(R.id.alarmdetail_item_tvplate);
			this.holder.tvemu = (TextView) convertView
					.findViewById(R.id.alarmdetail_item_tvemu);
			this.holder.tvtime = (TextView) convertView
					.findViewById(R.id.alarmdetail_item_tvtime);
			this.holder.tvvelocity = (TextView) convertView
					.findViewById(R.id.alarmdetail_item_tvvelocity);
			this.holder.tvalarmtype = (TextView) convertView
					.findViewById(R.id.alarmdetail_item_tvalarmtype);
			this.holder.tvaddr = (TextView) convertView
					.findViewById(R.id.alarmdetail_item_tvaddr);
			// Set only at inflation, so recycled rows keep the visibility given here.
			this.holder.tvaddr.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else
			this.holder = (ViewHolder) convertView.getTag();

		// optString yields an empty string for an absent key, so a missing field blanks its view
		// instead of throwing.
		this.holder.tvplate.setText(object.optString("M"));
		this.holder.tvemu.setText(object.optString("N"));
		this.holder.tvtime.setText(object.optString("T"));
		// The suffix is always appended, so an absent J shows as just km/h.
		this.holder.tvvelocity.setText(object.optString("J") + "km/h");
		this.holder.tvalarmtype.setText(object.optString("G"));
		this.holder.tvaddr.setText(object.optString("X1"));
		return convertView;
	}

	final class ViewHolder {
		private TextView tvplate;
		private TextView tvemu;
		private TextView tvtime;
		private TextView tvvelocity;
		private TextView tvaddr;
		private TextView tvalarmtype;
	}
}
