/*
 * Shows a JSON array of alarm types as list rows, each with the type text and, when its Num is
 * present and not "0", a dot and that count. Tapping a row sets isOnClick and reports the row's
 * Type to the DetailResult callback, with code 1 for a nonzero count and 0 otherwise. Rows are
 * recycled, with a ViewHolder stored in the view's tag. The holder field is overwritten on every
 * getView call.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.DetailResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @说明： 报警记录类型列表
 */
public class AlarmRecordAdapter extends BaseAdapter {
	/** 上下文 */
	private final Context context;
	/** ListView结构数据集 */
	private JSONArray jsonArray;
	/** 定义布局文件 */
	private ViewHolder holder;

	/**
	 * Set to true by any row tap and never reset in this adapter.
	 */
	public boolean isOnClick;

	private DetailResult detailResult;

	public AlarmRecordAdapter(Context context, JSONArray jsonArray,
			DetailResult detailResult, boolean isOnClick) {
		this.jsonArray = jsonArray;
		this.context = context;
		this.detailResult = detailResult;
		this.isOnClick = isOnClick;
	}

	@Override
	public int getCount() {
		// The array given to the constructor must not be null, or the list cannot be sized.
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject object = this.jsonArray.optJSONObject(position);
		if (null == convertView) {
			this.holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.list_item_alarmrecord, parent, false);
			this.holder.tvType = (TextView) convertView
					.findViewById(R.id.alarmrecord_type);
			this.holder.ivDot = (ImageView) convertView
					.findViewById(R.id.alarmrecord_ivdot);
			this.holder.tvNumber = (TextView) convertView
					.findViewById(R.id.alarmrecord_tvnumber);
			convertView.setTag(holder);
		} else
			this.holder = (ViewHolder) convertView.getTag();

		// The listener is attached again on every call because a recycled view may have served
		// another position, and it must capture this row's object.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOnClick = true;
				// Num is compared as text: a missing key or exactly "0" gives code 0, while e.g.
				// "3" gives content(1, Type).
				if (object.has("Num") && !object.optString("Num").equals("0")) {
					if (detailResult != null) {
						detailResult.content(1, object.optString("Type"));
					}
				} else {
					if (detailResult != null) {
						detailResult.content(0, object.optString("Type"));
					}
				}

			}
		});
		this.holder.tvType.setText(object.optString("Type"));
		if (object.has("Num") && !object.optString("Num").equals("0")) {
			this.holder.ivDot.setVisibility(View.VISIBLE);
			this.holder.tvNumber.setText(object.optString("Num"));
		} else {
			// The text must be cleared because a recycled row may still show an earlier row's
			// count.
			this.holder.tvNumber.setText("");
			this.holder.ivDot.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Keeps the three row views found at inflation, so recycled rows skip findViewById.
	 */
	final class ViewHolder {
		private TextView tvType;
		private TextView tvNumber;
		private ImageView ivDot;
	}
}
