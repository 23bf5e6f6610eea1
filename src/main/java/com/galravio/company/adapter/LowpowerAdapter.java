/*
 * Shows one row per device string, each holding a plate, a status block and a power reading
 * separated by '*'. getView inflates or recycles a row and stores its ViewHolder in the shared
 * holder field. It then splits the entry and calls getLowPower, which sets the status icon through
 * that same field. So getLowPower only affects the row that getView is binding at that moment.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;

import java.util.List;

/**
 * 设备电量列表适配器
 */
public class LowpowerAdapter extends BaseAdapter {

	/**
	 * Holder of the row currently being bound; it is rewritten on every getView call and read by
	 * getLowPower.
	 */
	private ViewHolder holder;
	private List<String> list;
	private final Context context;
	public PopupWindow window;
	/**
	 * Scratch values for the entry being bound, overwritten on each getView call.
	 */
	private String[] lowPower = null;
	private String lowpowerData = null;

	public LowpowerAdapter(Context context, List<String> list) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_lowpower_item, parent, false);

			holder.ivState = (ImageView) convertView
					.findViewById(R.id.list_lowpower_item_ivstate);
			holder.tvPlate = (TextView) convertView
					.findViewById(R.id.list_lowpower_item_tvplate);
			holder.tvele = (TextView) convertView
					.findViewById(R.id.list_lowpower_item_tvele);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		lowpowerData = list.get(position);
		if (!TextUtils.isEmpty(lowpowerData)) {
			// The '*' is escaped because split takes a regex: for example "X1*1,1,0*80" gives
			// plate "X1", status "1,1,0" and power "80". Empty or null entries skip binding
			// entirely, so the row keeps its current views.
			lowPower = lowpowerData.split("\\*");
			getLowPower(lowPower[1]);
			holder.tvPlate.setText(""+lowPower[0]);
			holder.tvele.setText("电量:"+lowPower[2]);
		}
		return convertView;
	}

	/**
	 * The status is comma-separated as alarm, online and moving flags. Offline is checked first
	 * and wins over everything; after that, alarm wins over moving or parked. So "1,1,0" shows the
	 * alarm icon, "0,1,0" the parking icon and "1,0,1" the offline icon.
	 */
	public void getLowPower(String state) {
		String[] vehstate = state.split(",");
		if (vehstate[1].equals("1"))// 在线
		{
			if (vehstate[2].equals("1"))// 行驶
			{
				if (vehstate[0].equals("1"))// 报警
				{
					holder.ivState.setImageResource(R.drawable.ic_car_alarm);
				} else// 无报警
				{
					holder.ivState.setImageResource(R.drawable.ic_car_online);
				}
			} else// 停车
			{
				if (vehstate[0].equals("1"))// 报警
				{
					holder.ivState.setImageResource(R.drawable.ic_car_alarm);
				} else// 无报警
				{
					holder.ivState.setImageResource(R.drawable.ic_car_parking);
				}
			}
		} else// 离线
		{
			holder.ivState.setImageResource(R.drawable.ic_car_offline);
		}
	}

	final class ViewHolder {
		private TextView tvPlate;
		private ImageView ivState;
		private TextView tvele;
	}

}
