/*
 * Lists alarm notices from a JSONArray of objects, one row per element, filling five text fields
 * from single-letter keys. getView reads the array from its end, so the last element appears at
 * the top. getCount and getItem use the array in its stored order.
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

public class NoticeAdapter extends BaseAdapter {

  private JSONArray jsonArray;
  private ViewHolder holder;
  private final Context context;

  public NoticeAdapter(final Context context, final JSONArray jsonArray) {
    this.jsonArray = jsonArray;
    this.context = context;
  }

  @Override
  public int getCount() {
    return this.jsonArray.length();
  }

  @Override
  public Object getItem(final int position) {
    return this.jsonArray.opt(position);
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    // The position is mirrored against the array end: with five elements, row 0 shows index 4 and
    // row 4 shows index 0.
    final JSONObject object = this.jsonArray.optJSONObject(this.jsonArray.length() - 1 - position);
    if (convertView == null) {
      this.holder = new ViewHolder();
      convertView = LayoutInflater.from(this.context).inflate(R.layout.layout_alarmdetail_item, parent, false);
      this.holder.tvplate = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvplate);
      this.holder.tvemu = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvemu);
      this.holder.tvtime = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvtime);
      this.holder.tvvelocity = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvvelocity);
      this.holder.tvalarmtype = (TextView) convertView.findViewById(R.id.alarmdetail_item_tvalarmtype);
      convertView.setTag(this.holder);
    } else {
      this.holder = (ViewHolder) convertView.getTag();
    }
    // optString gives empty text for an absent key instead of throwing, so a missing field shows
    // blank.
    this.holder.tvplate.setText(object.optString("N"));
    this.holder.tvemu.setText(object.optString("O"));
    this.holder.tvtime.setText(object.optString("F"));
    // The unit is appended to the raw value, so an absent speed still shows "km/h" alone.
    this.holder.tvvelocity.setText(object.optString("J") + "km/h");
    this.holder.tvalarmtype.setText(object.optString("G"));
    return convertView;
  }

  final class ViewHolder {
    private TextView tvplate;
    private TextView tvemu;
    private TextView tvtime;
    private TextView tvvelocity;
    private TextView tvalarmtype;
  }

}
