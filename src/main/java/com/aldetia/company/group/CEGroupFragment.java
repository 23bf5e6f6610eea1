/*
 * Shows vehicle groups one level at a time and lets the user step into a group and back out.
 * setList stores the cached group and vehicle arrays and works out the top-level parent IDs once.
 * It then lists the groups whose fVehGroupID is in the current comma-separated rootGroupsFid, and
 * inside a single group it also lists the vehicles whose "e" equals that ID. emuID.state pushes
 * the current level onto series before stepping in, and a click on the header pops it to go back.
 * The header offers "back" while series has entries, otherwise shows the vehicle total, and is
 * hidden when there are no vehicles.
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
import com.galravio.company.interfas.EmuID;
import com.galravio.company.net.SelectReslut;
import com.galravio.util.CommonUtil;
import com.aldetia.adapter.CEListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 车组列表 fragment
 */
public class CEGroupFragment extends Fragment {
	private SelectReslut selectReslut;
	private View viewParent;
	/** 屏幕尺寸（像素） */
	private int[] displayPx;

	private ListView listView;
	private CEListAdapter adapter;
	private Context context;

	/**
	 * Full arrays from the last setList call, kept so each navigation step can refilter without
	 * new data.
	 */
	private JSONArray cacheVehicle;

	private JSONArray cacheEmu;
	/**
	 * Rows currently shown: the child groups of the current level, followed by that group's
	 * vehicles when inside a single group.
	 */
	private JSONArray arrayemu;

	private TextView vehiclenum;// 车辆总数

	// 当前车组ID
	private String rootGroupsFid = null;
	/**
	 * rootGroupsFid holds one ID or several joined by commas; parentIds is its split form, so
	 * "R1,R2" becomes two IDs.
	 */
	private String parentIds[] = null;

	public int pageType;// 当前fragment 页面类型（0：all 1:online, 2:offline）

	private int listViewPosition = 0;// 列表位置
	/**
	 * Stack of earlier rootGroupsFid values; the last entry is the level the header click returns
	 * to.
	 */
	private List<String> series = new ArrayList<String>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewParent = inflater.inflate(R.layout.fragment_group_ev, container,
				false);
		LogUtil.i("onCreateView");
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
		// Header height is one 18th of the usable screen height and text size one 45th, by integer
		// division: 1800 px gives a 100 px header with 40 px text.
		vehiclenum.setHeight(displayPx[1] / 18);
		vehiclenum.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		// 控制title显示
		if (series != null && series.size() > 0) {
			vehiclenum.setText("返回上一级");
		} else if (cacheVehicle != null && cacheVehicle.length() > 0) {
			vehiclenum.setText("车辆总数:" + cacheVehicle.length());
		} else {
			vehiclenum.setVisibility(View.GONE);
		}

		listView = (ListView) view.findViewById(R.id.fragment_group_listview);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Remembered so setList can restore the scroll position after it rebuilds the
				// adapter.
				listViewPosition = firstVisibleItem;
			}
		});

		/**
		 * 点击返回上一级车组
		 */
		vehiclenum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (series.size() > 0) {
					// Pops the previous level before refiltering; setList then sets the header
					// text for the new depth.
					rootGroupsFid = series.get(series.size() - 1);
					series.remove(series.size() - 1);
					setList(context, cacheEmu, cacheVehicle, selectReslut);
					if (series != null && series.size() == 0) {
						if (cacheVehicle != null && cacheVehicle.length() > 0) {
							vehiclenum.setText("车辆总数:"
									+ cacheVehicle.length());
						} else {
							vehiclenum.setVisibility(View.GONE);
						}
					}
				} else if (cacheVehicle != null && cacheVehicle.length() > 0) {
					vehiclenum.setText("车辆总数:" + cacheVehicle.length());
				} else {
					vehiclenum.setVisibility(View.GONE);
				}

			}
		});

	}

	private void initData() {
		// context is set only by setList, so the adapter is built here only if setList ran before
		// the view was created; otherwise setList builds it once listView exists.
		if (context != null) {
			adapter = new CEListAdapter(context, arrayemu, new HashMap<String, String>(), null, null);
			listView.setAdapter(adapter);
		}
	}

	public void setList(Context context, final JSONArray cacheEmu,
			final JSONArray cacheVehicle, SelectReslut selectReslut) {
		this.selectReslut = selectReslut;
		this.cacheVehicle = cacheVehicle;
		this.cacheEmu = cacheEmu;

		this.context = context;

		// Root IDs are worked out only on the first call; after that rootGroupsFid follows
		// navigation.
		if (rootGroupsFid == null) {
			// Maps each group ID to its parent ID; a repeated group ID keeps the last parent seen.
			Map<String, String> emugroups = new HashMap<String, String>();
			for (int i = 0; i < cacheEmu.length(); i++) {
				JSONObject emuobject = cacheEmu.optJSONObject(i);
				emugroups.put(emuobject.optString("vehGroupID"),
						emuobject.optString("fVehGroupID"));
			}
			for (int i = 0; i < emugroups.size(); i++) {
				JSONObject emuobject = cacheEmu.optJSONObject(i);
				String parentId = emuobject.optString("fVehGroupID");
				// Climbs this group's parent chain up to a root.
				getRootGroup(emugroups, parentId);
			}
		}

		parentIds = rootGroupsFid == null ? new String[0] : rootGroupsFid.split(",");
		arrayemu = new JSONArray();
		for (int j = 0; j < cacheEmu.length(); j++) {
			JSONObject emuobject = cacheEmu.optJSONObject(j);
			for (int i = 0; i < parentIds.length; i++) {
				// The break adds each group at most once, even if its parent matches more than one
				// listed ID.
				if (emuobject.optString("fVehGroupID").equals(parentIds[i])) {
					arrayemu.put(emuobject);
					break;
				}
			}
		}
		// Vehicles are added only after stepping in and only when the current level is a single
		// ID, so the top level with several roots lists groups only.
		if (series != null && series.size() > 0
				&& !rootGroupsFid.contains(",")) {
			for (int i = 0; i < cacheVehicle.length(); i++) {
				JSONObject vehicleobject = cacheVehicle.optJSONObject(i);
				if (vehicleobject.optString("e").equals(rootGroupsFid)) {
					arrayemu.put(vehicleobject);
				}
			}
		}

		if (listView != null) {
			adapter = new CEListAdapter(context, arrayemu, new HashMap<String, String>(), null, null);
			listView.setAdapter(adapter);
			// The row index kept from scrolling is reused, so a new level opens at the same index
			// as the list just left.
			listView.setSelection(listViewPosition);

			// 控制title显示

			if (series != null && series.size() > 0) {
				vehiclenum.setText("返回上一级");
			} else if (cacheVehicle != null && cacheVehicle.length() > 0) {
				vehiclenum.setText("车辆总数:" + cacheVehicle.length());
			} else {
				vehiclenum.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Climbs parent links until it reaches an ID with no entry in the map, which counts as a root,
	 * and adds it to rootGroupsFid unless it is already listed. With {B→A, A→R}, starting at A
	 * looks up R, which has no entry, so R is added. The links must not loop, or the recursion
	 * does not end.
	 */
	private void getRootGroup(Map<String, String> emugroups, String parentId) {
		String value = emugroups.get(parentId);
		if (value == null) {
			if (rootGroupsFid == null) {
				rootGroupsFid = parentId;
			} else if (!Arrays.asList(rootGroupsFid.split(",")).contains(parentId)) {
				rootGroupsFid = rootGroupsFid + "," + parentId;
			}
		} else {
			getRootGroup(emugroups, value);
		}
	}

	/**
	 * Pushes the current level before switching, so a header click can return here.
	 */
	EmuID emuID = new EmuID() {

		@Override
		public void state(String id) {
			series.add(rootGroupsFid);
			rootGroupsFid = id;
			setList(context, cacheEmu, cacheVehicle, selectReslut);
		}
	};
}
