/*
 * Shows and edits push-notification settings: a master switch that registers this device for
 * pushes or drops its push alias, and a list of alarm types that are each switched on or off. The
 * alarm list is a JSON array kept as a string preference. onCreate parses it once, and the same
 * array is handed to the adapter, edited by pushAlarmListener and read by getMask. Each change is
 * sent to the server through getRegister with a mask built from that array. The master switch only
 * turns on once the server answers OK, while turning it off happens locally at once.
 */
package com.galravio.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.PushSettingAdapter;
import com.galravio.company.interfas.PushAlarmID;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.JpushUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 消息推送设置
 */
@ContentView(R.layout.activity_push)
public class PushSettingActivity extends BaseActivity {


    @ViewInject(R.id.activity_push_register_iv)
    ImageView register;// 接受推送开关
    @ViewInject(R.id.activity_push_list)
    ListView pushlist;// 推送选择列表
    @ViewInject(R.id.activity_push_linear)
    LinearLayout linear;
    private PushSettingAdapter adapter;// 适配器
    /**
     * JSON text of the alarm list; each element carries alarmType, id and state.
     */
    private String alarmState;// 推送的状态数组
    /**
     * Parsed form of alarmState; this same array object is given to the adapter and changed in
     * place by pushAlarmListener.
     */
    private JSONArray jsonarray;// 返回数组
    private boolean isPushState = false;// 接受推送开关的状态（默认为false关闭）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }

        super.init(true, "消息中心", "", null);

        // The stored switch state decides both the icon and whether the alarm list is shown.
        isPushState = (boolean) CommonUtil.getPreference("isPushState",
                Boolean.class);// 接受推送的开关的状态
        if (isPushState) {
            register.setImageResource(R.drawable.ic_open);
            pushlist.setVisibility(View.VISIBLE);
        } else {
            register.setImageResource(R.drawable.ic_close);
            pushlist.setVisibility(View.GONE);
        }

        // With no stored alarm list, the default list from IllegalQueryInfo is saved, so later
        // reads and edits start from it.
        if (TextUtils.isEmpty("" + CommonUtil.getPreference("pushalarmState", String.class))) {// 判断该字段是否为空
            alarmState = IllegalQueryInfo.BYCLALARM;// 默认使用包含全部预警信息的字符串
            CommonUtil.setPreferences("pushalarmState", alarmState);
        } else {
            alarmState = (String) CommonUtil.getPreference("pushalarmState",
                    String.class);
        }
        // If parsing fails the exception is only printed, and jsonarray and adapter stay null.
        try {// 将预警状态字符串先转化为数组
            jsonarray = new JSONArray(alarmState);
            adapter = new PushSettingAdapter(PushSettingActivity.this,
                    jsonarray, pushAlarmListener);// 创建adapter
            pushlist.setAdapter(adapter);// 将adapter加载到界面上
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Event(R.id.activity_push_register_iv)
    private void touchRegister(View v) {// 点击事件
        switch (v.getId()) {
            case R.id.activity_push_register_iv:// 点击接受推送开关
                if (isPushState) {// 如果为开启状态，点击实现全部关闭
                    register.setImageResource(R.drawable.ic_close);
                    isPushState = false;// 修改状态值
                    // getCancelAlias reads the stored switch state, which is still true here
                    // because the false value is only saved on the next line; saving first would
                    // make it skip clearing the alias.
                    JpushUtil.getCancelAlias(PushSettingActivity.this);
                    CommonUtil.setPreferences("isPushState", isPushState);// 保存状态值
                    pushlist.setVisibility(View.GONE);
                } else {
                    if ((boolean) CommonUtil.getPreference(
                            "lastLoginTypeIsPersonal", Boolean.class)) {// 个人版
                        getRegister(JpushUtil.getAlias(this, "1"), "vehicleId", ""
                                + Resource.VehID);
                    } else {// 企业版
                        getRegister(JpushUtil.getAlias(this, "2"), "userId",
                                Resource.EVUid);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from the adapter with a tapped alarm item; the new state is based on the passed
     * object, so a state of "1" becomes "0" and any other value becomes "1".
     */
    PushAlarmID pushAlarmListener = new PushAlarmID() {// 实现接口
        @Override
        public void state(JSONObject object) {
            // Only the first item with the same alarmType is changed; if none matches, the array
            // stays the same but is still sent and saved.
            for (int i = 0; i < jsonarray.length(); i++) {// 循环数组，修改推送的变化的状态值
                JSONObject jsonObject = jsonarray.optJSONObject(i);// 从数组中取出每一个json对象
                if (object.optString("alarmType").equals(
                        jsonObject.optString("alarmType"))) {// 类型相同，则表明将要修改的就是该对象的值
                    try {
                        if (object.optString("state").equals("1")) {// 当前为开启状态，则将该json对象中的state置为0
                            jsonObject.put("state", "0");
                        } else {
                            jsonObject.put("state", "1");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;// 表示找到了要修改的json对象，则退出循环，不再继续循环
                }
            }
            // Registration is sent again so the server gets the new mask from getMask. The edited
            // array is saved and the list refreshed straight away, whether or not that request
            // later succeeds.
            if ((boolean) CommonUtil.getPreference(
                    "lastLoginTypeIsPersonal", Boolean.class)) {// 个人版
                getRegister(JpushUtil.getAlias(PushSettingActivity.this, "1"),
                        "vehicleId", "" + Resource.VehID);
            } else {// 企业版
                getRegister(JpushUtil.getAlias(PushSettingActivity.this, "2"),
                        "userId", Resource.EVUid);
            }
            CommonUtil.setPreferences("pushalarmState", jsonarray.toString());
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Sends the device registration: id is the push alias, type names one identity field
     * (vehicleId or userId) holding typeid, imei is the device id and mask comes from the current
     * alarm array.
     */
    public void getRegister(String id, String type, String typeid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", id);
        map.put(type, typeid);
        map.put("imei", CommonUtil.getDeviceID(PushSettingActivity.this));
        map.put("mask", getMask());
        map.put("platform", "android");// 设备平台 android/ios
        // 请求接口，返回结果。
        TrackingRequest.sendPushRequest(PushSettingActivity.this,
                "AppRegister.json", map,
                new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            // Only ret OK switches push on and sets the matching JPush alias. FAIL
                            // shows the server msg, or a default toast when msg is empty, and any
                            // other or missing ret does nothing.
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject != null) {
                                if (jsonObject.has("ret")) {
                                    if (jsonObject.optString("ret").equals("OK")) {
                                        pushlist.setVisibility(View.VISIBLE);
                                        register.setImageResource(R.drawable.ic_open);
                                        isPushState = true;
                                        CommonUtil.setPreferences("isPushState", isPushState);
                                        if ((boolean) CommonUtil.getPreference(
                                                "lastLoginTypeIsPersonal", Boolean.class)) {
                                            JpushUtil.setAlias(
                                                    PushSettingActivity.this, "1");
                                        } else {
                                            JpushUtil.setAlias(
                                                    PushSettingActivity.this, "2");
                                        }
                                    } else if (jsonObject.optString("ret")
                                            .equals("FAIL")) {
                                        if (jsonObject.has("msg")
                                                && !TextUtils.isEmpty(jsonObject.optString("msg"))) {
                                            ToastUtil.showShort(jsonObject
                                                    .optString("msg"));
                                        } else {
                                            ToastUtil.showShort("开启推送功能失败");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new TrackingRequest.ErrorResponseListener() {
                    @Override
                    public void onErrorResponse(String reason) {
                        // A failed request leaves the switch state, the stored values and the UI
                        // unchanged.
                        ToastUtil.showShort("开启推送功能失败");
                    }
                });
    }


    // 根据状态数组返回mask值，状态数组中，每一个对象代表一个类型。
    public String getMask() {
        int[] alarmid = new int[128];
        for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject object = jsonarray.optJSONObject(i);
            alarmid[object.optInt("id")] = object.optInt("state");
        }
        return returnMask(alarmid, 8, "");
    }

    /**
     * Turns alarmid into hex one byte per recursion step: for id 8 it reads slots 7 down to 0, so
     * the highest slot becomes the leftmost bit. Each step adds two hex digits, and recursion
     * stops once id exceeds the array length, which gives 32 digits for 128 slots. Example: only
     * slots 1 and 3 set gives bits 00001010, so the first byte is "0a", followed by fifteen "00".
     */
    public static String returnMask(int[] alarmid, int id, String content) {
        if (id <= alarmid.length) {
            String bits = "";
            // Each slot's int is appended as decimal text, so states must be 0 or 1 for the group
            // to stay eight characters long.
            for (int j = id - 1; j >= id - 8; j--) {
                bits += alarmid[j];
            }
            return returnMask(alarmid, id + 8,
                    content + binaryString2hexString(bits));
        } else {
            return content;
        }
    }


    /**
     * Returns null for null, empty or input whose length is not a multiple of eight. Otherwise
     * each run of four characters becomes one lowercase hex digit with weights 8, 4, 2, 1: for
     * example 00001010 gives 0 and 10, so "0a". A character that is not a digit makes parseInt
     * throw.
     */
    public static String binaryString2hexString(String bString) {// 将8位一组的二进制字符串转换成十六进制字符串
        if (bString == null || bString.equals("") || bString.length() % 8 != 0) {
            return null;
        }
        StringBuffer tmp = new StringBuffer();
        int iTmp = 0;
        for (int i = 0; i < bString.length(); i += 4) {
            iTmp = 0;
            for (int j = 0; j < 4; j++) {
                iTmp += Integer.parseInt(bString.substring(i + j, i + j + 1)) << (4 - j - 1);
            }
            tmp.append(Integer.toHexString(iTmp));
        }
        return tmp.toString();
    }
}
