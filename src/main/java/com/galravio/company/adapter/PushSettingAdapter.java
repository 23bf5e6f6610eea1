/*
 * Shows alarm-push settings, one row per JSON object, with the alarm type name and an on/off image
 * chosen by its "state" field. Rows whose "id" is "27" are hidden. Tapping the image flips it and
 * hands the row's object to the PushAlarmID callback given to the constructor. That callback
 * receives nothing else from this class.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.PushAlarmID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushSettingAdapter extends BaseAdapter {

  private JSONArray jsonArray;
  private ViewHolder holder;
  private final Context context;
  private PushAlarmID pushId;

  public PushSettingAdapter(final Context context, final JSONArray jsonArray, final PushAlarmID pushId) {
    this.jsonArray = jsonArray;
    this.context = context;
    this.pushId = pushId;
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
    final JSONObject object = this.jsonArray.optJSONObject(position);
    if (convertView == null) {
      this.holder = new ViewHolder();
      convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_pushalarm, parent, false);
      this.holder.ivSwitch = (ImageView) convertView.findViewById(R.id.pushalarm_switch);
      this.holder.tvType = (TextView) convertView.findViewById(R.id.pushalarm_type);
      convertView.setTag(this.holder);
    } else {
      this.holder = (ViewHolder) convertView.getTag();
    }
    this.holder.tvType.setText(object.optString("alarmType"));
    // Only the exact string "1" counts as on; any other or missing state shows the closed image.
    if (object.optString("state").equals("1")) {
      this.holder.ivSwitch.setImageResource(R.drawable.ic_open);
    } else {
      this.holder.ivSwitch.setImageResource(R.drawable.ic_close);
    }
    // A recycled row can come from either branch, so visibility is set explicitly in both.
    if (object.optString("id").equals("27")) {
      convertView.setVisibility(View.GONE);
      final AbsListView.LayoutParams param = (AbsListView.LayoutParams) convertView.getLayoutParams();
      param.width = 0;
      param.height = 0;
      convertView.setLayoutParams(param);
    } else {
      convertView.setVisibility(View.VISIBLE);
    }

    // the row's own holder, so a click toggles the switch of this row
    final ViewHolder rowHolder = this.holder;
    // The click reads "state" at the moment it happens and shows the opposite image. This handler
    // does not change the object; it only passes the object to pushId when one was given.
    this.holder.ivSwitch.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View arg0) {
        if (object.optString("state").equals("1")) {
          rowHolder.ivSwitch.setImageResource(R.drawable.ic_close);
        } else {
          rowHolder.ivSwitch.setImageResource(R.drawable.ic_open);
        }
        if (PushSettingAdapter.this.pushId != null) {
          PushSettingAdapter.this.pushId.state(object);
        }
      }
    });

    return convertView;
  }

  final class ViewHolder {
    private ImageView ivSwitch;
    private TextView tvType;
  }
}
