/*
 * Shows a JSON array of vehicle records in a list, one row per element, with the plate, the last
 * power as a percentage and a status icon. Rows are inflated once and then reused through a holder
 * kept in the row's tag. Tapping a row passes code 1 and that record's vehicleId to the supplied
 * AlarmClick. Each element must be a JSONObject, because getView reads it without a null check.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.AlarmClick;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudLowpowerAdapter extends BaseAdapter {

    private final Context context;
    public PopupWindow window;
    private JSONArray arr;
    private AlarmClick listClick;
    /**
     * Shared across getView calls and reassigned on every call, so it only refers to the row being
     * bound during that call.
     */
    private ViewHolder holder;

    public CloudLowpowerAdapter(Context context, JSONArray arr, AlarmClick listClick) {
        this.arr = arr;
        this.context = context;
        this.listClick = listClick;
    }

    @Override
    public int getCount() {
        return arr.length();
    }

    @Override
    public Object getItem(int position) {
        return arr.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JSONObject object = arr.optJSONObject(position);
        if (null == convertView) {
            holder = new ViewHolder();
            // Passing attachToRoot false gives the row the parent's layout params but leaves
            // adding it to the list itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_lowpower_item, parent, false);
            holder.ivState = (ImageView) convertView.findViewById(R.id.list_lowpower_item_ivstate);
            holder.tvPlate = (TextView) convertView.findViewById(R.id.list_lowpower_item_tvplate);
            holder.tvele = (TextView) convertView.findViewById(R.id.list_lowpower_item_tvele);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener is replaced on every bind, so a recycled row reports its current position
        // rather than the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (listClick != null) {
                    listClick.content(1, arr.optJSONObject(position).optString("vehicleId"));
                }
            }
        });
        holder.tvPlate.setText(object.optString("plate"));
        // optString yields an empty string for a missing key, so a record without lastPower shows
        // just "%".
        holder.tvele.setText(object.optString("lastPower") + "%");
        // Status "1" shows online and "2" shows parking; "3", any other value or a missing status
        // all show the offline icon.
        if (object.optString("vehicleStatus").equals("1")) {
            holder.ivState.setImageResource(R.drawable.ic_car_online);
        } else if (object.optString("vehicleStatus").equals("2")) {
            holder.ivState.setImageResource(R.drawable.ic_car_parking);
        } else if (object.optString("vehicleStatus").equals("3")) {
            holder.ivState.setImageResource(R.drawable.ic_car_offline);
        } else {
            holder.ivState.setImageResource(R.drawable.ic_car_offline);
        }
        return convertView;
    }

    /**
     * Caches the three child views so findViewById runs only once per inflated row.
     */
    final class ViewHolder {
        private ImageView ivState;
        private TextView tvPlate;
        private TextView tvele;

    }
}
