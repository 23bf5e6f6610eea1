/*
 * Loads one vehicle's record from the cloud service into a form, lets the user edit it, and posts
 * the whole form back as a single JSON string. requestInfo runs once from onCreate and fills both
 * the visible fields and the hidden ids (groupId, ipAddress, iccID) that clickSave later sends
 * back unchanged. clickSave is reached from the title-bar save view and picks a company or
 * single-user endpoint from the loginTypeIsCompany extra. A successful save publishes the new
 * plate through the static carPlate, CloudMonitorActivity.isChangeInfo or Resource.cloudCph.
 * Touches outside the focused EditText close the soft keyboard.
 */
package com.aldetia.company.main.monitor;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.DateTimePickDialogUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudMonitorActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_cloud_change_info)
public class CloudChangeInfoActivity extends BaseActivity {
    //车牌
    @ViewInject(R.id.activity_cloud_change_info_car_plate_et)
    EditText mEtCarPlate;
    //设备类型
    @ViewInject(R.id.activity_cloud_change_info_device_type_ll)
    LinearLayout mLlDeviceType;
    @ViewInject(R.id.activity_cloud_change_info_device_type_tv)
    TextView mTvDeviceType;
    //车辆组
    @ViewInject(R.id.activity_cloud_change_info_car_group_ll)
    LinearLayout mLlCarGroup;
    @ViewInject(R.id.activity_cloud_change_info_car_group_tv)
    TextView mTvCarGroup;
    //sim卡
    @ViewInject(R.id.activity_cloud_change_info_sim_tv)
    TextView mTvSIM;
    //设备号
    @ViewInject(R.id.activity_cloud_change_info_device_id_tv)
    TextView mTvDeviceID;
    //安装日期
    @ViewInject(R.id.activity_cloud_change_info_install_time_tv)
    TextView mTvInstallTime;
    //车主
    @ViewInject(R.id.activity_cloud_change_info_car_owner_et)
    EditText mEtOwner;
    //车辆型号
    @ViewInject(R.id.activity_cloud_change_info_car_type_et)
    EditText mEtCarType;
    //发动机号
    @ViewInject(R.id.activity_cloud_change_info_engine_no_et)
    EditText mEtEngineNo;
    //Vin
    @ViewInject(R.id.activity_cloud_change_info_vin_no_et)
    EditText mEtVinNo;
    // 证件号
    @ViewInject(R.id.activity_cloud_change_info_certificate_no_et)
    EditText mEtCertificateID;
    //地址
    @ViewInject(R.id.activity_cloud_change_info_address_et)
    EditText mEtAddress;
    //密码
    @ViewInject(R.id.activity_cloud_change_info_password_et)
    EditText mEtPassword;
    //安装人
    @ViewInject(R.id.activity_cloud_change_info_installer_et)
    EditText mEtInstaller;
    //安装地址
    @ViewInject(R.id.activity_cloud_change_info_install_address_et)
    EditText mEtInstallAddress;
    //手机号
    @ViewInject(R.id.activity_cloud_change_info_phone_no_et)
    EditText mEtPhoneNo;
    //其他
    @ViewInject(R.id.activity_cloud_change_info_other_et)
    EditText mEtOther;
    //初始化保存的信息
    private String groupId;
    /**
     * Filled only by requestInfo and echoed back by clickSave; the user cannot edit it.
     */
    private String ipAddress;
    private String iccID;
    private String vehicleId;
    /**
     * Static so other screens can read it: set from the intent in onCreate and overwritten with
     * the trimmed new plate after a successful company save.
     */
    public static String carPlate;
    /**
     * Chooses between the company and single-user save endpoints and controls how success and the
     * back key are handled.
     */
    private boolean loginTypeIsCompany;
    /**
     * Kept as a field so that the item click listener inside clickDeviceType can dismiss it.
     */
    private PopupWindow popupWindow;
    //设备类型弹出列表
    ArrayList<String> typeList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Assumes the caller always supplies extras; a missing bundle would make the next lines
        // fail.
        Bundle bundle = getIntent().getExtras();
        vehicleId = bundle.getString("vehicleId");
        carPlate = bundle.getString("carPlate");
        loginTypeIsCompany = bundle.getBoolean("loginTypeIsCompany");
        // The plate from the intent becomes the screen title, and "保存" is passed as the right-hand
        // title text that init wires to clickSave.
        super.init(true, carPlate, "保存", null);
        init();
    }

    private void init() {
        // Choices offered by clickDeviceType; the order here is the order shown in the popup.
        typeList.add("A5B");
        typeList.add("A5C");
        typeList.add("A5C-3");
        typeList.add("A5C-5");
        typeList.add("A5C-8");
        typeList.add("A5D");
        typeList.add("A5E");
        typeList.add("A5H");
        typeList.add("M6");
        typeList.add("M11");
        typeList.add("GPRS-部标");
        typeList.add("mini");
        typeList.add("Acar");
        typeList.add("Bcar");
        typeList.add("KM-01");
        typeList.add("KM-02");
        typeList.add("Otrack");
        typeList.add("GT02D");
        typeList.add("K9");
        typeList.add("K10");
        typeList.add("K11");
        typeList.add("K10A");
        typeList.add("TQ");
        typeList.add("FS-A8S");
        typeList.add("智能锁");
        mTvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSave();
            }
        });
        //智驾版本且上次以个人身份登录时,隐藏设备类型和车辆组
        if (getString(R.string.app_name).contains("智驾") && (Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
            mLlCarGroup.setVisibility(View.GONE);
            mLlDeviceType.setVisibility(View.GONE);
        } else {
            mLlCarGroup.setVisibility(View.VISIBLE);
            mLlDeviceType.setVisibility(View.VISIBLE);
        }
        // The fetch runs after the visibility setup, so the hidden rows still receive their text.
        requestInfo();
    }

    //点击保存
    private void clickSave() {
        //企业监控只能查看,无修改的权限
        if (Resource.accountType == 3 || (Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
            // Validation uses the trimmed text, so "  A " trims to "A", has length 1 and is
            // rejected as too short.
            if (TextUtils.isEmpty(mEtCarPlate.getText().toString().trim())) {
                ToastUtil.showShort("车牌号不能为空");
            } else if (mEtCarPlate.getText().toString().trim().length() < 2) {
                ToastUtil.showShort("车牌号长度不能少于俩位");
            } else {
                // The progress bar is hidden again by successListener or errorListener.
                showProgressBar();
                JSONObject object = new JSONObject();
                try {
                    object.put("vehicleId", vehicleId);
                    object.put("groupId", groupId);
                    object.put("ipAddress", ipAddress);
                    // lastPower is always sent empty, and createTime and updateTime both carry the
                    // current formatted time.
                    object.put("lastPower", "");
                    object.put("createTime", UtilDate.getDateFormatter());
                    object.put("updateTime", UtilDate.getDateFormatter());
                    // If requestInfo never filled iccID, groupId or ipAddress, they are null and
                    // org.json drops those keys from the payload instead of sending them.
                    object.put("iccid", iccID);
                    object.put("plate", mEtCarPlate.getText().toString());
                    object.put("terminalType", mTvDeviceType.getText().toString());
                    object.put("groupName", mTvCarGroup.getText().toString());
                    object.put("sim", mTvSIM.getText().toString());
                    object.put("terminalNo", mTvDeviceID.getText().toString());
                    object.put("installDate", mTvInstallTime.getText().toString());
                    object.put("owner", mEtOwner.getText().toString());
                    object.put("brand", mEtCarType.getText().toString());
                    object.put("engineNo", mEtEngineNo.getText().toString());
                    object.put("frameNo", mEtVinNo.getText().toString());
                    object.put("license", mEtCertificateID.getText().toString());
                    object.put("address", mEtAddress.getText().toString());
                    object.put("serviceCode", mEtPassword.getText().toString());
                    object.put("installPerson", mEtInstaller.getText().toString());
                    object.put("installPlace", mEtInstallAddress.getText().toString());
                    object.put("phone", mEtPhoneNo.getText().toString());
                    object.put("remark", mEtOther.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Map<String, String> map = new HashMap<String, String>();
                // The server receives the whole record as one form field named jsonData.
                map.put("jsonData", object.toString());
                if (loginTypeIsCompany)
                    CloudRequest.sendRecordRequest(this, "app/App/UpdateVehicleBaseInfo.json", map, successListener, errorListener);
                else
                    CloudRequest.sendRecordRequest(this, "app/AppSingle/UpdateVehicleBaseInfo.json", map, successListener, errorListener);
            }
        } else
            ToastUtil.showShort("当前账号为监控客户,无修改资料等权限");
    }

    TrackingRequest.SuccessResponseListener successListener = new TrackingRequest.SuccessResponseListener() {
        @Override
        public void onResponse(String result) {
            // Success is recognised only by the substring "修改成功" in the raw response; any other
            // reply just clears the progress bar without a message.
            disMissProgressBar();
            if (result.contains("修改成功")) {
                ToastUtil.showLong("修改资料成功");
                //返回车牌,在监控页面刷新用
                if (loginTypeIsCompany) {
                    // Company mode keeps the new plate in the static field and raises the monitor
                    // page's change flag so that page can refresh with it.
                    carPlate = mEtCarPlate.getText().toString().trim();
                    //标记资料已修改
                    CloudMonitorActivity.isChangeInfo = true;
                } else {
                    // Single-user mode writes Resource.cloudCph only when the trimmed plate
                    // differs from the one this screen opened with.
                    if (carPlate.equals(mEtCarPlate.getText().toString().trim())) {
                    } else {
                        Resource.cloudCph = (mEtCarPlate.getText().toString().trim());
                    }
                }
            }
        }
    };
    /**
     * Shared by the load in requestInfo and the save in clickSave.
     */
    TrackingRequest.ErrorResponseListener errorListener = new TrackingRequest.ErrorResponseListener() {
        @Override
        public void onErrorResponse(String reason) {
            ToastUtil.showShort(reason);
            disMissProgressBar();
        }
    };

    //请求车辆资料
    private void requestInfo() {
        showProgressBar();
        Map<String, String> map = new HashMap<String, String>();
        map.put("vehicleId", vehicleId);
        CloudRequest.sendRecordRequest(this, "app/App/GetVehicleInfo.json", map, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                disMissProgressBar();
                if (!TextUtils.isEmpty(result)) {
                    JSONObject object = null;
                    try {
                        // Only the nested "obj" object is read; a reply without it throws and
                        // leaves the form blank.
                        object = new JSONObject(result).getJSONObject("obj");
                        // Each check searches the serialized object's text, so a match anywhere,
                        // key or value, counts. If the key itself is then absent, getString throws
                        // and the catch skips all remaining fields.
                        if (object.toString().contains("iccid")) {
                            iccID = object.getString("iccid");
                        }
                        if (object.toString().contains("groupId")) {
                            groupId = object.getString("groupId");
                        }
                        if (object.toString().contains("ipAddress")) {
                            ipAddress = object.getString("ipAddress");
                        }
                        if (object.toString().contains("plate")) {
                            mEtCarPlate.setText(object.getString("plate"));
                        }
                        if (object.toString().contains("terminalType")) {
                            mTvDeviceType.setText(object.getString("terminalType"));
                        }
                        if (object.toString().contains("groupName")) {
                            mTvCarGroup.setText(object.getString("groupName"));
                        }
                        if (object.toString().contains("sim")) {
                            mTvSIM.setText(object.getString("sim"));
                        }
                        if (object.toString().contains("terminalNo")) {
                            mTvDeviceID.setText(object.getString("terminalNo"));
                        }
                        if (object.toString().contains("installDate")) {
                            mTvInstallTime.setText(object.getString("installDate"));
                        }
                        if (object.toString().contains("owner")) {
                            mEtOwner.setText(object.getString("owner"));
                        }
                        if (object.toString().contains("brand")) {
                            mEtCarType.setText(object.getString("brand"));
                        }
                        if (object.toString().contains("engineNo")) {
                            mEtEngineNo.setText(object.getString("engineNo"));
                        }
                        if (object.toString().contains("frameNo")) {
                            mEtVinNo.setText(object.getString("frameNo"));
                        }
                        if (object.toString().contains("license")) {
                            mEtCertificateID.setText(object.getString("license"));
                        }
                        if (object.toString().contains("address")) {
                            mEtAddress.setText(object.getString("address"));
                        }
                        if (object.toString().contains("serviceCode")) {
                            mEtPassword.setText(object.getString("serviceCode"));
                        }
                        if (object.toString().contains("installPerson")) {
                            mEtInstaller.setText(object.getString("installPerson"));
                        }
                        if (object.toString().contains("installPlace")) {
                            mEtInstallAddress.setText(object.getString("installPlace"));
                        }
                        if (object.toString().contains("phone")) {
                            mEtPhoneNo.setText(object.getString("phone"));
                        }
                        if (object.toString().contains("remark")) {
                            mEtOther.setText(object.getString("remark"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, errorListener);
    }

    //点击设备类型,车辆组,提示不支持修改
    @Event({R.id.activity_cloud_change_info_device_type_tv, R.id.activity_cloud_change_info_device_type_ll, R.id.activity_cloud_change_info_car_group_ll, R.id.activity_cloud_change_info_car_group_tv})
    private void onClick(View view) {
        ToastUtil.showShort("此项信息手机不支持修改");
    }

    //点击安装日期
    @Event({R.id.activity_cloud_change_info_install_time_tv})
    private void onClickDate(View view) {
        // The picker receives the current date string and the install-time view, which it fills
        // with the chosen date.
        new DateTimePickDialogUtil(this, UtilDate.getDateFormatterNoSepWithChineses()).dateTimePickDialog(mTvInstallTime);
    }

    //设置设备类型弹出列表
    private void clickDeviceType(final ArrayList<String> list, LinearLayout layout, final TextView textView) {
        // Builds a dropdown listing list's entries under layout; choosing an entry writes it into
        // textView and closes the popup.
        View currentView = LayoutInflater.from(this).inflate(R.layout.popup_window_select_device_type, null);
        //设置pop的长宽
        popupWindow = new PopupWindow(currentView, layout.getMeasuredWidth(), Resource.ScreenWidth * 2 / 3);
        ListView listView = (ListView) currentView.findViewById(R.id.popup_window_select_device_type_lv);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Every call inflates a new row and ignores convertView, so each row gets its own
                // click listener bound to its position.
                View view = LayoutInflater.from(CloudChangeInfoActivity.this).inflate(R.layout.item_select_device_type, null);
                //显示每项内容
                TextView mTvType = (TextView) view.findViewById(R.id.item_select_device_type_tv);
                mTvType.setText(list.get(position));
                //设置每项的点击事件
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textView.setText(list.get(position));
                        popupWindow.dismiss();
                    }
                });
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return list.get(position);
            }

            @Override
            public int getCount() {
                return list.size();
            }
        });
        // With a background set and outside touches enabled, a tap outside the popup closes it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(layout);
    }

    //点击任意地方隐藏软键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the start of a touch is checked, and the event is always passed on, so taps on
        // other views still work.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        // Passing the event on here keeps normal touch handling even when the keyboard has just
        // been hidden.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //企业监控,返回回到原页面
        if (keyCode == KeyEvent.KEYCODE_BACK && loginTypeIsCompany) {
            // Result code 1002 tells the company monitor page to come back without a normal close;
            // the event is then consumed by returning false.
            setResult(1002);
            finish();
            showBackwardAnim();
        } else
            return super.onKeyDown(keyCode, event);
        return false;
    }

    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Only a focused EditText can trigger hiding; any other focused view, or none, keeps the
        // keyboard.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Bounds are strict, so a tap exactly on the edge counts as outside. Example: a box at
            // (100,400) that is 300x80 spans x 100..400 and y 400..480; a tap at (250,450) keeps
            // the keyboard and one at (250,500) hides it.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                //点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        // With no window token there is nothing to hide from, so the call is skipped.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
