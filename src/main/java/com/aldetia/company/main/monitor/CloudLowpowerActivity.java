/*
 * Fetches the vehicles reported for a remaining-power percent of 30 and lists them through
 * CloudLowpowerAdapter, showing a prompt when none come back. Every exit goes through
 * backActivity, which returns RESULT_OK with the vehicle id under "FromVehid": a tapped row's id,
 * or an empty string from the title back icon or the back key.
 */
package com.aldetia.company.main.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.AlarmClick;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.adapter.CloudLowpowerAdapter;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudMonitorActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_lowpower)
public class CloudLowpowerActivity extends BaseActivity {
    @ViewInject(R.id.activity_lowpower_listview)
    ListView listview;
    public CloudLowpowerAdapter adapter;
    @ViewInject(R.id.activity_lowpower_linear)
    LinearLayout linear;
    @ViewInject(R.id.activity_lowpower_tvprompt)
    TextView tvprompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // The status bar is adjusted only from KitKat on, using the root layout.
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        super.init(true, "低电量列表", "", null);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backActivity("");
            }
        });
        getLowpower();

    }

    /**
     * 获取低电量车辆
     */
    private void getLowpower() {
        showProgressBar();
        Map<String, String> map = new HashMap<String, String>();
        // The threshold is sent as the string "30" in the "percent" form field.
        map.put("percent", "30");
        String uri = "app/App/GetVehicleRemainingPower.json";
        CloudRequest.sendRecordRequest(this, uri, map, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                try {
                    // The progress bar is cleared first, so it closes even if parsing below
                    // throws; such exceptions are only logged.
                    disMissProgressBar();
                    JSONObject jsonObject = new JSONObject(result);
                    // A "flag" of "1" marks success; any other value, or a missing flag, only
                    // shows a toast.
                    if (jsonObject.optString("flag").equals("1")) {
                        JSONArray array = jsonObject.optJSONArray("obj");
                        // A missing or empty "obj" array shows the no-vehicles prompt instead of a
                        // list.
                        if (array != null && array.length() > 0) {
                            tvprompt.setVisibility(View.GONE);
                            adapter = new CloudLowpowerAdapter(CloudLowpowerActivity.this, array, listClick);
                            listview.setAdapter(adapter);
                        } else {
                            tvprompt.setVisibility(View.VISIBLE);
                            tvprompt.setText("没有低电量车辆!");
                        }
                    } else {
                        ToastUtil.showShort("查询失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String reason) {
                ToastUtil.showShort(reason);
                disMissProgressBar();
            }
        });

    }

    /**
     * 点击item监听
     */
    AlarmClick listClick = new AlarmClick() {
        @Override
        public void content(int state, String vehId) {
            // The state argument is ignored; only the vehicle id is returned to the caller.
            backActivity(vehId);
        }
    };

    private void backActivity(String vehId) {
        Intent intent = new Intent(CloudLowpowerActivity.this, CloudMonitorActivity.class);
        // An empty id means nothing was chosen; a tapped row passes its vehicle id.
        intent.putExtra("FromVehid", vehId);
        setResult(RESULT_OK, intent);
        finish();
        showBackwardAnim();
    }

    /**
     * 返回键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key returns the same empty result as the title back icon and consumes the
            // event by returning false.
            backActivity("");
        } else return super.onKeyDown(keyCode, event);
        return false;
    }
}
