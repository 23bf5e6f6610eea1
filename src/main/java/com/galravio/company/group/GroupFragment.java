/*
 * Shows one filtered list of vehicle JSON objects under a count header, where pageType picks the
 * filter: 0 keeps all, 1 keeps those whose Status marks them online, 2 keeps those marked offline
 * or with no Status, and 3 keeps those marked alarmed. The owner sets pageType, then calls setList
 * with the full array. setList filters into arrayFilter and, once the view exists, rebuilds the
 * ListAdapter and header text. onCreateView sizes the header from screen height and, through
 * initData, builds the adapter from whatever arrayFilter already holds. A scroll listener records
 * the first visible row so that a rebuild in setList returns to it.
 */
package com.galravio.company.group;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.ListAdapter;
import com.galravio.company.net.SelectReslut;
import com.galravio.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class GroupFragment extends Fragment {
	private View viewParent;
	private int[] displayPx;
	private TextView vehiclenum;
    private Context context;
	private ListView listView;
	private ListAdapter adapter;
	private JSONArray arrayFilter;
	private SelectReslut selectReslut;
	public int pageType;
	/**
	 * First visible row index, kept current by the scroll listener and restored after each adapter
	 * rebuild in setList.
	 */
	private int listViewPosition = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewParent = inflater.inflate(R.layout.fragment_group_ev, container, false);
		context = getActivity();
        LogUtil.v("onCreateView");
		initWidget(viewParent);
		initData();
		return viewParent;
		
	}

	private void initWidget(View view) {
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
		vehiclenum = (TextView)view.findViewById(R.id.vehiclenum);
		// Header height is one eighteenth of the usable screen height and text size one
		// forty-fifth, with integer division; for 1800 px that gives a 100 px tall header with 40
		// px text.
		vehiclenum.setHeight(displayPx[1]/18);
		vehiclenum.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/15/3);
		listView = (ListView)view.findViewById(R.id.fragment_group_listview);
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			public void onScroll(AbsListView arg0, int firstVisibleItem, int arg2, int arg3) {

				listViewPosition = firstVisibleItem;
			}
		});
	}

	private void initData() {
		if (context != null) {
			adapter = new ListAdapter(context, arrayFilter, selectReslut,pageType);
			String remind = null;
			if(pageType == 0){
				remind = "车辆总数:";
			}else if(pageType == 1){
				remind = "在线车辆:";
			}else if(pageType == 2){
				remind = "离线车辆:";
			}else if(pageType == 3){
				remind = "报警车辆:";
			}
			// arrayFilter must already have been filled by setList before the view is created,
			// since its length is read here.
			vehiclenum.setText(remind+arrayFilter.length()+"辆");
			listView.setAdapter(adapter);
		}

	}
	
	public void setList(Context context,JSONArray array,SelectReslut selectReslut){
		this.selectReslut = selectReslut;
		this.context = context;
		arrayFilter = new JSONArray();
		// "Status" is "alarm,online"
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if(pageType == 0){
				arrayFilter.put(object);
			}else if(pageType == 1){
				if(object.has("Status")){
					String[] status = object.optString("Status").split(",");
					// The online check reads the second comma field; for Status "1,0" the object
					// is dropped here but kept when pageType is 2 or 3.
					if(status[1].equals("1")){
						arrayFilter.put(object);
					}
				}
			}else if(pageType == 2){
				if(object.has("Status")){
					String[] status = object.optString("Status").split(",");
					if(status[1].equals("0")){
						arrayFilter.put(object);
					}
				}else{
					// Objects with no Status field count as offline.
					arrayFilter.put(object);
				}
			}else if(pageType == 3){
				if(object.has("Status")){
					String[] status = object.optString("Status").split(",");
					if(status[0].equals("1")){
						arrayFilter.put(object);
					}
				}
			}
		}
		String remind = null;
		if(pageType == 0){
			remind = "车辆总数:";
		}else if(pageType == 1){
			remind = "在线车辆:";
		}else if(pageType == 2){
			remind = "离线车辆:";
		}else if(pageType == 3){
			remind = "报警车辆:";
		}
		// A null adapter means the view is not built yet; initData will show the stored
		// arrayFilter when onCreateView runs.
		if(adapter != null){
			vehiclenum.setText(remind+arrayFilter.length()+"辆");
			adapter = new ListAdapter(context, arrayFilter, selectReslut,pageType);
			listView.setAdapter(adapter);
		    // A new adapter resets scrolling, so the last recorded first visible row is selected
		    // again.
		    listView.setSelection(listViewPosition);
		}
	}
}
