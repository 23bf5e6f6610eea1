/*
 * Shows a flat vehicle list filtered by pageType: 0 keeps every vehicle, 1 keeps those whose "p"
 * is 1 or 2, and 2 keeps those whose "p" is 0 or 3. setList does the filtering and, once the view
 * exists, rebuilds the adapter and the header count; initData does the same if setList ran before
 * the view was created. pageType must be set before setList, since it drives both the filter and
 * the header label.
 */
package com.aldetia.company.group;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.net.SelectReslut;
import com.galravio.util.CommonUtil;
import com.aldetia.adapter.CListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 车辆列表 fragment
 */
public class CVGroupFragment extends Fragment {
	private SelectReslut selectReslut;
	private View viewParent;
	/** 屏幕尺寸（像素） */
	private int[] displayPx;

	private ListView listView;
	private CListAdapter adapter;
	private Context context;

	/**
	 * Vehicles kept by the last setList call; null until then.
	 */
	private JSONArray arrayFilter;

	private TextView vehiclenum;// 车辆总数

	public int pageType;// 当前fragment 页面类型（0：all 1:online, 2:offline）

	/**
	 * Updated while scrolling and reused by setList so a refreshed list keeps its row.
	 */
	private int listViewPosition = 0;// 列表位置

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		viewParent = inflater.inflate(R.layout.fragment_group_ev, container,
				false);
		LogUtil.v("onCreateView");
		// 初始化所有控件
		initWidget(viewParent);

		// 初始化所有事件
		initData();

		return viewParent;
	}

	/**
	 * 初始化所有控件
	 */
	private void initWidget(View view) {
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(getActivity());
		vehiclenum = (TextView) view.findViewById(R.id.vehiclenum);
		// Same sizing as the group list: 1800 px of usable height gives a 100 px header with 40 px
		// text.
		vehiclenum.setHeight(displayPx[1] / 18);
		vehiclenum.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);

		listView = (ListView) view.findViewById(R.id.fragment_group_listview);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listViewPosition = firstVisibleItem;
			}
		});

	}

	private void initData() {
		// context and arrayFilter stay null until setList runs, so nothing is shown here before
		// the first setList call.
		if (context != null) {
			adapter = new CListAdapter(context, arrayFilter, selectReslut);
			String remind = null;
			if (pageType == 0) {
				remind = "车辆总数:";
			} else if (pageType == 1) {
				remind = "在线车辆:";
			} else if (pageType == 2) {
				remind = "离线车辆:";
			}
			vehiclenum.setText(remind + arrayFilter.length() + "辆");
			listView.setAdapter(adapter);
		}
	}

	public void setList(Context context, JSONArray cacheVehicle,
			SelectReslut selectReslut) {
		this.selectReslut = selectReslut;
		this.context = context;

		// 解析
		arrayFilter = new JSONArray();
		for (int j = 0; j < cacheVehicle.length(); j++) {

			JSONObject vehicleobject = cacheVehicle.optJSONObject(j);
			// all类型
			if (pageType == 0) {
				arrayFilter.put(vehicleobject);
			} else if (pageType == 1) {// online 只加载p为1或2的车辆
				// optInt yields 0 when "p" is missing or not a number, so such vehicles count as
				// offline; p values 1, 0, 2, 3 give two online and two offline out of four.
				if (vehicleobject.optInt("p") == 1
						|| vehicleobject.optInt("p") == 2) {
					arrayFilter.put(vehicleobject);
				}
			} else if (pageType == 2) {// offline 只加载p为0或3的车辆
				if (vehicleobject.optInt("p") == 0
						|| vehicleobject.optInt("p") == 3) {
					arrayFilter.put(vehicleobject);
				}
			}

		}

		// 控制title显示
		String remind = null;
		if (pageType == 0) {
			remind = "车辆总数:";
		} else if (pageType == 1) {
			remind = "在线车辆:";
		} else if (pageType == 2) {
			remind = "离线车辆:";
		}
		// Before onCreateView listView is null, so only the filtered array is kept, for initData
		// to show later.
		if (listView != null) {
			vehiclenum.setText(remind + arrayFilter.length() + "辆");
			// --根据类型重新刷新--
			adapter = new CListAdapter(context, arrayFilter, selectReslut);
			listView.setAdapter(adapter);
			// Restores the row that was first visible before the adapter was replaced.
			listView.setSelection(listViewPosition);
		}
	}

}
