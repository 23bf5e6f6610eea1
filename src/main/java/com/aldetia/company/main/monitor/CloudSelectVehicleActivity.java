/*
 * Lets the user pick a vehicle group from a tree list in a sliding panel, shows that group's
 * vehicles under All, Online, Offline and Expired tabs, and passes the chosen vehicle back to
 * CloudMonitorActivity. Vehicle data arrives through the VehCloudResult returned by
 * getVehCloudResult. A state-1 result replaces CloudMonitorActivity's shared map and array, and
 * any other state merges into that map. Both paths rebuild the four static lists and post message
 * 1001 so the tab counts and list refresh run on the handler's looper. Views, lists, the listener
 * and the activity reference are static and reassigned in init, so the most recently created
 * instance owns them. Handler codes are 1001 for counts, 1002 to reset counts to zero, and 1003 to
 * anchor the panel halfway.
 */
package com.aldetia.company.main.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApplication;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.VehCloudResult;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.SlidingUpPanelLayout;
import com.aldetia.adapter.SelectVehicleAdapter;
import com.aldetia.adapter.TreeAdapter;
import com.aldetia.company.main.CloudMonitorActivity;
import com.aldetia.company.service.EmuVehCloudService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSelectVehicleActivity extends BaseActivity implements View.OnClickListener {
    SlidingUpPanelLayout mLayout;   //菜单布局
    LinearLayout mLlSub;            //sub布局
    TextView mTvCurrentGroup;       //当前点击的车组名称
    ListView mLvCarGroup;           //车组列表
    /**
     * Static views are reassigned by each init call, so static callers such as the handler and
     * callback always touch the latest instance's widgets.
     */
    static TextView mTvAll;         //所有
    static TextView mTvOnline;      //在线
    static TextView mTvOffline;     //离线
    static TextView mTvExpired;     //到期
    static ListView mLvVehicle;     //车辆列表

    /**
     * These lists are shared with every adapter built here and are changed in place, so
     * notifyDataSetChanged on the current adapter shows new content without a new adapter.
     */
    static List<JSONObject> allLineVehicle = new ArrayList<>();     //所有车辆
    static List<JSONObject> onlineVehicle = new ArrayList<>();     //在线车辆
    static List<JSONObject> offlineVehicle = new ArrayList<>();    //离线车辆
    static List<JSONObject> expiredVehicle = new ArrayList<>();    //到期车辆

    /**
     * Holds the tabs in index order 0 to 3, the same numbering used by setTabSelector and
     * vehicleListViewType.
     */
    static TextView[] tvTabs;       //所有车辆选项的TextView数组
    /**
     * Set to this in init and used to start CloudMonitorActivity from the click and back handlers.
     */
    public static Activity activity;
    /**
     * Static, yet assigned through the instance method setOnClickVehicleListener, so one listener
     * serves whichever instance is showing.
     */
    static ClickVehicleListener clickVehicleListener;               //选中车辆的监听器
    /**
     * Written only by the tab clicks in onClick.
     */
    static int vehicleListViewType = 0;                             //车辆列表的类型，0所有；1在线；2离线；3到期
    /**
     * Stays null until a state-1 result or a tab click creates it; message 1001 calls
     * notifyDataSetChanged on it.
     */
    SelectVehicleAdapter vehicleAdapter;                            //汽车adapter
    int groupListViewHeight;                                        //车组列表高度
    int vehicleListViewHeight;                                      //车辆列表高度
    String currentGroup;                                            //当前车组
    /**
     * False while the chosen group has zero vehicles, which makes vCloudResult ignore incoming
     * results.
     */
    static boolean currentGroupHasVehicle = true;                   //当前车组是否有车辆

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status and navigation bars are requested only on API 19 and above, where the
        // flags exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.activity_cloud_select_vehicle);
        super.init(true, "车辆列表", null, null);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When CloudMonitorActivity sets this flag, the screen resets: default group title, all
        // tree nodes unselected, a fresh group adapter, an empty vehicle list, zero counts and the
        // All tab. The flag is not cleared here, so each resume repeats the reset while it stays
        // set.
        if (CloudMonitorActivity.isClickSearchGroup) {
            mTvCurrentGroup.setText(getResources().getString(R.string.select_group));
            TreeAdapter.setAllNodeUnselected(EmuVehCloudService.vehicleTreeDataList);
            mLvCarGroup.setAdapter(new TreeAdapter(TrackingApplication.getApplication(), EmuVehCloudService.vehicleTreeDataList));
            SelectVehicleAdapter adapter = new SelectVehicleAdapter(TrackingApplication.getApplication(), new ArrayList<>());
            mLvVehicle.setAdapter(adapter);
            handler.sendEmptyMessage(1002);
            setTabSelector(0);
        }
    }

    private void init() {
        activity = this;

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.activity_cloud_select_vehicle_sliding_layout);            //菜单布局
        mLlSub = (LinearLayout) findViewById(R.id.dragView);                                                         //sub布局
        mTvCurrentGroup = (TextView) findViewById(R.id.activity_cloud_select_vehicle_current_group_tv);            //当前点击的车组名称
        mLvCarGroup = (ListView) findViewById(R.id.activity_cloud_select_vehicle_car_group_lv);                     //车组列表
        mTvAll = (TextView) findViewById(R.id.activity_cloud_select_vehicle_all_tv);                                //所有车辆
        mTvOnline = (TextView) findViewById(R.id.activity_cloud_select_vehicle_online_tv);                          //显示在线车辆
        mTvOffline = (TextView) findViewById(R.id.activity_cloud_select_vehicle_offline_tv);                        //显示离线车辆
        mTvExpired = (TextView) findViewById(R.id.activity_cloud_select_vehicle_expired_tv);                        //显示到期车辆
        mLvVehicle = (ListView) findViewById(R.id.activity_cloud_select_vehicle_vehicle_lv);                        //车辆列表
        // The array order must match the tab indexes 0 all, 1 online, 2 offline, 3 expired.
        tvTabs = new TextView[]{mTvAll, mTvOnline, mTvOffline, mTvExpired};
        mLayout.setCoveredFadeColor(getResources().getColor(android.R.color.transparent));
        mLayout.setDragView(R.id.activity_cloud_select_vehicle_drag_ll);
        mLayout.setOverlayed(true);
        // Example: a 1920 px screen, a 60 px status bar and px_230 resolving to 230 give a 1630 px
        // group list. With px_150 at 150, the vehicle list base would be 1920-60-100-150 = 1610.
        groupListViewHeight = (int) (CommonUtil.getScreenHeight(this) - CommonUtil.getStatusBarHeight(this) - this.getResources().getDimension(R.dimen.px_230));
        vehicleListViewHeight = (int) (CommonUtil.getScreenHeight(this) - CommonUtil.getStatusBarHeight(this) - 100 - this.getResources().getDimension(R.dimen.px_150));

        mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(View panel, float slideOffset) {
                // Each slide pins the anchor at the current offset and sets the state to ANCHORED.
                mLayout.setAnchorPoint(slideOffset);
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                ViewGroup.LayoutParams params = mLvCarGroup.getLayoutParams();
                // Group list height falls linearly from groupListViewHeight at offset 0 to px_35
                // at offset 1. For example, 1630 at offset 0.5 with px_35 as 35 gives 815 + 17.5 =
                // 832.
                params.height = (int) (groupListViewHeight - groupListViewHeight * slideOffset + getResources().getDimension(R.dimen.px_35) * slideOffset);
                mLvCarGroup.setLayoutParams(params);

                ViewGroup.LayoutParams params2 = mLvVehicle.getLayoutParams();
                // The vehicle list takes what remains of vehicleListViewHeight after the group
                // list, minus px_20, so the two lists resize together.
                params2.height = (int) (vehicleListViewHeight - params.height - getResources().getDimension(R.dimen.px_20));
                mLvVehicle.setLayoutParams(params2);
            }

            public void onPanelExpanded(View panel) {
            }

            public void onPanelCollapsed(View panel) {
            }

            public void onPanelAnchored(View panel) {
            }

            public void onPanelHidden(View panel) {
            }
        });

        // Message 1003 is delayed by 300 ms and then anchors the panel at 0.5.
        Message msg = new Message();
        msg.what = 1003;
        handler.sendMessageDelayed(msg, 300);
        mLvCarGroup.setAdapter(new TreeAdapter(TrackingApplication.getApplication(), EmuVehCloudService.vehicleTreeDataList));
        // The group-click listener is registered through a separate no-argument TreeAdapter, not
        // the one set on mLvCarGroup.
        TreeAdapter treeAdapter = new TreeAdapter();
        treeAdapter.setOnClickGroupListener(new TreeAdapter.ClickGroupListener() {
            @Override
            public void onClick(String groupName, int vehicleCount) {
                currentGroup = groupName;
                mTvCurrentGroup.setText("当前车组：" + groupName);
                // An empty group skips loading: it clears the list, zeroes the counts via 1002 and
                // selects the All tab, while currentGroupHasVehicle=false makes later results be
                // ignored.
                if (vehicleCount == 0) {
                    currentGroupHasVehicle = false;
                    SelectVehicleAdapter adapter = new SelectVehicleAdapter(TrackingApplication.getApplication(), new ArrayList<>());
                    mLvVehicle.setAdapter(adapter);
                    handler.sendEmptyMessage(1002);
                    setTabSelector(0);
                } else {
                    currentGroupHasVehicle = true;
                    // A non-empty group shows the progress bar, which vCloudResult.content
                    // dismisses. It also empties all four lists so the next result fills them from
                    // scratch, and stamps Resource.LOGIN_SYSTEM_TIME with the current time.
                    showProgressBar();
                    allLineVehicle.clear();
                    onlineVehicle.clear();
                    offlineVehicle.clear();
                    expiredVehicle.clear();
                    Resource.LOGIN_SYSTEM_TIME = System.currentTimeMillis();
                }
            }
        });

        mTvAll.setOnClickListener(this);
        mTvOnline.setOnClickListener(this);
        mTvOffline.setOnClickListener(this);
        mTvExpired.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        mLvVehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are JSONObjects. p==5 is the expired code, also used in the online/offline
                // split, and g equal to the never-online text gets a no-position toast. Only other
                // rows reach the listener, with c as the name and a as the ID in
                // ClickVehicleListener's parameter order.
                JSONObject object = (JSONObject) parent.getItemAtPosition(position);
                if (object.optInt("p") == 5) {
                    ToastUtil.showShort("该车服务已到期，请您及时续费");
                } else if (object.optString("g").equals("从未上线")) {
                    ToastUtil.showShort(object.optString("c") + "无位置信息");
                } else {
                    clickVehicleListener.onClick(currentGroup, object.optString("c"), object.optString("a"));
                    activity.startActivity(new Intent(CloudSelectVehicleActivity.this, CloudMonitorActivity.class));
                    showBackwardAnim();
                }

            }
        });
    }

    public interface ClickVehicleListener {

        /**
         * 当选中列表中的车辆后，此方法被调用
         *
         * @param carGroup 选中的车辆组别
         * @param carName  选中的车辆名称
         * @param carId    选中的车辆ID
         */
        void onClick(String carGroup, String carName, String carId);
    }

    /**
     * Handler(Callback) binds to the looper of the thread that builds the activity. Returning
     * false lets Handler's own handleMessage run afterwards.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    // The counts come from the callback's typeCounts in the order all, online,
                    // offline, expired, not from the sizes of the lists here.
                    int[] typeCounts = (int[]) msg.obj;
                    mTvAll.setText("全部(" + typeCounts[0] + ")");
                    mTvOnline.setText("在线(" + typeCounts[1] + ")");
                    mTvOffline.setText("离线(" + typeCounts[2] + ")");
                    mTvExpired.setText("到期(" + typeCounts[3] + ")");
                    vehicleAdapter.notifyDataSetChanged();
                    break;
                case 1002:
                    mTvAll.setText("全部(0)");
                    mTvOnline.setText("在线(0)");
                    mTvOffline.setText("离线(0)");
                    mTvExpired.setText("到期(0)");
                    // Emptying the shared array makes a later All-tab click rebuild an empty list.
                    CloudMonitorActivity.arrayVehicle = new JSONArray();
                    onlineVehicle.clear();
                    offlineVehicle.clear();
                    expiredVehicle.clear();
                    break;
                case 1003:
                    // Half-open start position for the sliding panel.
                    mLayout.setAnchorPoint(0.5f);
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    break;
            }
            return false;
        }
    });


    /**
     * 获取车辆的更新信息
     *
     * @return vCloudResult 将获取的车辆信息返回到UI线程中
     */
    public VehCloudResult getVehCloudResult() {
        return vCloudResult;
    }

    /**
     * Results are applied only when currentGroupHasVehicle is true, yet the progress bar is
     * dismissed for every result.
     */
    private VehCloudResult vCloudResult = new VehCloudResult() {
        @Override
        public void content(int state, LinkedHashMap<String, JSONObject> map, int[] typeCounts) {
            disMissProgressBar();
            if (currentGroupHasVehicle) {
                if (state == 1) {
                    // State 1 is a full load: the caller's map becomes the shared mapVehicle
                    // itself, and the array follows the LinkedHashMap's insertion order.
                    CloudMonitorActivity.mapVehicle = null;
                    CloudMonitorActivity.mapVehicle = map;
                    CloudMonitorActivity.arrayVehicle = new JSONArray(map.values());
                    CloudMonitorActivity.DataRefresh();

                    // allLineVehicle is appended to here, not cleared, so it depends on the
                    // group-click branch having emptied it before the load.
                    for (int i = 0; i < CloudMonitorActivity.arrayVehicle.length(); i++) {
                        try {
                            allLineVehicle.add((JSONObject) CloudMonitorActivity.arrayVehicle.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    vehicleAdapter = new SelectVehicleAdapter(TrackingApplication.getApplication(), allLineVehicle);
                    mLvVehicle.setAdapter(vehicleAdapter);
                    // A full load always returns to the All tab with a new adapter over
                    // allLineVehicle.
                    setTabSelector(0);

                    onlineVehicle.clear();
                    offlineVehicle.clear();
                    expiredVehicle.clear();
                    for (int i = 0; i < CloudMonitorActivity.arrayVehicle.length(); i++) {
                        JSONObject object = CloudMonitorActivity.arrayVehicle.optJSONObject(i);
                        int type = object.optInt("p");
                        // 1、2、4为在线，5为到期，其余为离线
                        if (type == 1 || type == 2 || type == 4) {
                            onlineVehicle.add(object);
                        } else if (type == 5) {
                            expiredVehicle.add(object);
                        } else {
                            offlineVehicle.add(object);
                        }
                    }
                } else {
                    // Any other state is an incremental update. putAll overwrites entries with
                    // matching keys and adds new ones at the end, so {A,B} merged with {B',C}
                    // becomes A,B',C. All four lists are then rebuilt in place for whichever
                    // adapter is current.
                    try {
                        CloudMonitorActivity.mapVehicle.putAll(map);
                        CloudMonitorActivity.arrayVehicle = new JSONArray(CloudMonitorActivity.mapVehicle.values());
                        CloudMonitorActivity.DataRefresh();

                        allLineVehicle.clear();
                        onlineVehicle.clear();
                        offlineVehicle.clear();
                        expiredVehicle.clear();
                        for (int i = 0; i < CloudMonitorActivity.arrayVehicle.length(); i++) {
                            JSONObject object = CloudMonitorActivity.arrayVehicle.optJSONObject(i);
                            allLineVehicle.add(object);
                            int type = object.optInt("p");
                            if (type == 1 || type == 2 || type == 4) {
                                onlineVehicle.add(object);
                            } else if (type == 5) {
                                expiredVehicle.add(object);
                            } else {
                                offlineVehicle.add(object);
                            }
                        }
                    } catch (Exception e) {
                        ToastUtil.showLong(e.toString());
                    }
                }

                try {
                    // The counts and the list refresh are posted to the handler so they run on its
                    // looper, whatever thread calls content.
                    Message msg = new Message();
                    msg.what = 1001;
                    msg.obj = typeCounts;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    ToastUtil.showLong(e.toString());
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens CloudMonitorActivity with the backward animation and consumes the key, so
        // this activity is not finished here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.startActivity(new Intent(this, CloudMonitorActivity.class));
            showBackwardAnim();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // The back icon navigates like the back key. The All tab rebuilds allLineVehicle from the
        // shared array, because 1002 or a merge may have replaced it, while the other tabs wrap
        // their existing lists.
        switch (view.getId()) {
            case R.id.activity_base_back1_iv:
                activity.startActivity(new Intent(this, CloudMonitorActivity.class));
                showBackwardAnim();
                break;
            case R.id.activity_cloud_select_vehicle_all_tv:
                vehicleListViewType = 0;
                allLineVehicle.clear();
                for (int i = 0; i < CloudMonitorActivity.arrayVehicle.length(); i++) {
                    try {
                        allLineVehicle.add((JSONObject) CloudMonitorActivity.arrayVehicle.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                vehicleAdapter = new SelectVehicleAdapter(TrackingApplication.getApplication(), allLineVehicle);
                mLvVehicle.setAdapter(vehicleAdapter);
                vehicleAdapter.notifyDataSetChanged();
                setTabSelector(0);
                break;
            case R.id.activity_cloud_select_vehicle_online_tv:
                vehicleListViewType = 1;
                vehicleAdapter = new SelectVehicleAdapter(TrackingApplication.getApplication(), onlineVehicle);
                mLvVehicle.setAdapter(vehicleAdapter);
                vehicleAdapter.notifyDataSetChanged();
                setTabSelector(1);
                break;
            case R.id.activity_cloud_select_vehicle_offline_tv:
                vehicleListViewType = 2;
                vehicleAdapter = new SelectVehicleAdapter(TrackingApplication.getApplication(), offlineVehicle);
                mLvVehicle.setAdapter(vehicleAdapter);
                vehicleAdapter.notifyDataSetChanged();
                setTabSelector(2);
                break;
            case R.id.activity_cloud_select_vehicle_expired_tv:
                vehicleListViewType = 3;
                vehicleAdapter = new SelectVehicleAdapter(TrackingApplication.getApplication(), expiredVehicle);
                mLvVehicle.setAdapter(vehicleAdapter);
                vehicleAdapter.notifyDataSetChanged();
                setTabSelector(3);
                break;
            default:
                break;
        }
    }

    /**
     * 设置选中的TAB，全部、在线、离线...
     *
     * @param choose 选中的是哪个
     */
    private void setTabSelector(int choose) {
        // The selected first tab gets the all-car shape and the selected last tab gets the
        // offline-selected shape; middle tabs use the theme color, and selected text is white.
        // Unselected tabs are transparent with theme-colored text. For example, choose=2 colors
        // only Offline.
        for (int i = 0; i < tvTabs.length; i++) {
            if (i == choose) {
                if (i == 0) {
                    tvTabs[i].setBackgroundResource(R.drawable.cloud_company_all_car_selected_shape);
                } else if (i == tvTabs.length - 1) {
                    tvTabs[i].setBackgroundResource(R.drawable.cloud_company_offline_selected_shape);
                } else {
                    tvTabs[i].setBackgroundResource(R.color.thememain);
                }
                tvTabs[i].setTextColor(TrackingApplication.getApplication().getResources().getColor(R.color.white));
            } else {
                tvTabs[i].setBackgroundResource(R.color.trans);
                tvTabs[i].setTextColor(TrackingApplication.getApplication().getResources().getColor(R.color.thememain));
            }
        }
    }

    /**
     * Writes the static field through the instance, so it replaces the listener for every
     * instance.
     */
    public void setOnClickVehicleListener(ClickVehicleListener clickVehicleListener) {
        this.clickVehicleListener = clickVehicleListener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onlineVehicle.clear();
        offlineVehicle.clear();
        expiredVehicle.clear();
    }
}
