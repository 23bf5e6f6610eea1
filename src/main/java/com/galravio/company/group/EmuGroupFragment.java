/*
 * Shows a drill-down list of vehicle groups and vehicles. setList caches the group and vehicle
 * arrays. On its first call it works out the top-level parent ids. It then lists the group rows
 * whose parent id is in the current comma-separated id set, and the vehicles too once a single
 * group is open. Tapping a group row, through the EmuID callback, pushes the current id set onto
 * series and descends; tapping the header pops one level. The header reads as a back label while
 * series is non-empty, otherwise shows the vehicle count, or hides when there are no vehicles.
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
import com.galravio.company.adapter.EmuListAdapter;
import com.galravio.company.interfas.EmuID;
import com.galravio.company.net.SelectReslut;
import com.galravio.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class EmuGroupFragment extends Fragment {
    private View viewParent;
    private int[] displayPx;
    private TextView vehiclenum;
    private ListView listView;
    private JSONArray arrayemu;
    private EmuListAdapter adapter;
    private SelectReslut selectReslut;
    private JSONArray cacheEmu, cacheVehicle;
    private Context context;
    /**
     * First visible row, updated while scrolling and restored after each list rebuild through
     * setSelection.
     */
    private int listViewPosition = 0;
    /**
     * Comma-separated parent ids whose child groups form the current level; null until setList
     * first computes it.
     */
    private String rootGroupsFid = null;
    private String[] rootFids = null;
    /**
     * Stack of earlier rootGroupsFid values, one entry for each level descended; empty means the
     * top level.
     */
    private List<String> series = new ArrayList<String>();
    public int pageType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewParent = inflater.inflate(R.layout.fragment_group_ev, container, false);
        LogUtil.i("onCreateView");
        initWidget(viewParent);
        initData();
        return viewParent;

    }

    private void initWidget(View view) {
        displayPx = new CommonUtil().getDisplayPxWithoutStateBar(getActivity());
        vehiclenum = (TextView) view.findViewById(R.id.vehiclenum);
        // Height and text size scale with usable screen height, e.g. 1800px gives a 100px header
        // and 1800/15/3 = 40px text.
        vehiclenum.setHeight(displayPx[1] / 18);
        vehiclenum.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        if (series != null && series.size() > 0) {
            vehiclenum.setText("返回上一级");
        } else if (cacheVehicle != null && cacheVehicle.length() > 0) {
            vehiclenum.setText("车辆总数:" + cacheVehicle.length());
        } else {
            vehiclenum.setVisibility(View.GONE);
        }
        listView = (ListView) view.findViewById(R.id.fragment_group_listview);
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int arg2, int arg3) {

                listViewPosition = firstVisibleItem;
            }
        });
        // Header acts as a "back" button while inside a sub-group
        vehiclenum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (series.size() > 0) {
                    // Restores the previous level's id set before rebuilding, so the list shows
                    // that level again.
                    rootGroupsFid = series.get(series.size() - 1);
                    series.remove(series.size() - 1);
                    setList(context, cacheEmu, cacheVehicle, selectReslut);

                    // Back at the top level, the back label is replaced by the count or hidden.
                    if (series != null && series.size() == 0) {
                        if (cacheVehicle != null && cacheVehicle.length() > 0) {
                            vehiclenum.setText("车辆总数:" + cacheVehicle.length());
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
        if (context != null) {
            // Only runs when setList has already supplied a context; setList itself replaces the
            // adapter only once one exists here.
            adapter = new EmuListAdapter(context, arrayemu, selectReslut, emuID);
            listView.setAdapter(adapter);
        }

    }

    public void setList(Context context, JSONArray emu, JSONArray array, SelectReslut selectReslut) {
        this.selectReslut = selectReslut;
        cacheVehicle = array;
        cacheEmu = emu;
        this.context = context;
        // Computed only on the first call; later calls keep whatever level navigation has set.
        if (rootGroupsFid == null) {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < cacheEmu.length(); i++) {
                JSONObject object = cacheEmu.optJSONObject(i);
                // Maps each group id to its parent id; a repeated VehGroupID keeps the last parent
                // seen.
                map.put(object.optString("VehGroupID"), object.optString("FVehGroupID"));
            }
            for (int i = 0; i < map.size(); i++) {
                getRootGroup(map, cacheEmu.optJSONObject(i).optString("FVehGroupID"));
            }
        }

        // e.g. "A,B" gives ["A","B"], and every group row whose FVehGroupID equals A or B becomes
        // visible.
        rootFids = rootGroupsFid == null ? new String[0] : rootGroupsFid.split(",");
        arrayemu = new JSONArray();
        for (int i = 0; i < cacheEmu.length(); i++) {
            JSONObject emuobject = cacheEmu.optJSONObject(i);
            for (int j = 0; j < rootFids.length; j++) {
                if (emuobject.optString("FVehGroupID").equals(rootFids[j])) {
                    arrayemu.put(emuobject);
                    break;
                }
            }
        }
        // Vehicles are added only below the top level and when exactly one group id is open,
        // matching each vehicle's "E" field to that id.
        if (series != null && series.size() > 0 && !rootGroupsFid.contains(",")) {
            for (int i = 0; i < cacheVehicle.length(); i++) {
                JSONObject vehicleobject = cacheVehicle.optJSONObject(i);
                if (vehicleobject.optString("E").equals(rootGroupsFid)) {
                    arrayemu.put(vehicleobject);
                }
            }
        }


        // A null adapter means the view is not built yet; the data stays cached for initData to
        // use.
        if (adapter != null) {
            adapter = new EmuListAdapter(context, arrayemu, selectReslut, emuID);
            listView.setAdapter(adapter);
            listView.setSelection(listViewPosition);
            if (series != null && series.size() > 0) {
                vehiclenum.setText("返回上一级");
            } else if (cacheVehicle != null && cacheVehicle.length() > 0) {
                vehiclenum.setText("车辆总数:" + cacheVehicle.length());
            } else {
                vehiclenum.setVisibility(View.GONE);
            }
        }
    }

    // Follows the parent chain up and collects top-level group ids, comma separated
    private void getRootGroup(Map<String, String> groups, String key) {
        // Climbs parent links until an id has no parent entry, which counts as a root. E.g. with
        // {C->B, B->A}, starting at B looks up A, finds nothing, and records A.
        String value = groups.get(key);
        if (value != null) {
            getRootGroup(groups, value);
        } else {
            if (rootGroupsFid == null) {
                rootGroupsFid = key;
            } else {
                // Wrapping both sides in commas stops id "1" matching inside "12", so each root is
                // appended once.
                if (!("," + rootGroupsFid + ",").contains("," + key + ",")) {
                    rootGroupsFid = rootGroupsFid + "," + key;
                }
            }
        }
    }

    /**
     * Called by the adapter when a group row is chosen: saves the current level on the stack, then
     * shows that group's children.
     */
    EmuID emuID = new EmuID() {
        @Override
        public void state(String emuid) {
            series.add(rootGroupsFid);
            rootGroupsFid = emuid;
            setList(context, cacheEmu, cacheVehicle, selectReslut);
        }
    };
}
