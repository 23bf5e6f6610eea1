/*
 * Lets the user fill in a vehicle's plate number, engine number and frame number, prefilled from
 * preferences and saved back under car_number, engine_number and class_number. Saving happens only
 * when check finds all three fields non-empty; otherwise a toast asks for a missing field.
 */
package com.galravio.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 完善车辆信息页面
 */
@ContentView(R.layout.activity_write_car_info)
public class WriteCarInfoActivity extends BaseActivity {

    @ViewInject(R.id.write_car_info_car_number_et)
    EditText mEtCarNumber;
    @ViewInject(R.id.write_car_info_engine_number_et)
    EditText mEtEngineNumber;
    @ViewInject(R.id.write_car_info_class_number_et)
    EditText mEtClassNumber;
    @ViewInject(R.id.activity_carinfo_linear)
    LinearLayout linear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }

        super.init(true, "完善车辆资料", null, null);
        init();
    }

    private void init() {
        // Prefills the fields with the last saved values.
        mEtCarNumber.setText((String) CommonUtil.getPreference("car_number", String.class));
        mEtEngineNumber.setText((String) CommonUtil.getPreference("engine_number", String.class));
        mEtClassNumber.setText((String) CommonUtil.getPreference("class_number", String.class));
    }

    /**
     * Returns null when all three fields are non-empty, otherwise a prompt for a missing field.
     * Later checks overwrite earlier ones, so the plate number prompt wins, then engine number,
     * then frame number: with all three empty it returns the plate number prompt. Text of only
     * spaces counts as filled.
     */
    private String check() {
        String note = null;
        if (TextUtils.isEmpty(mEtClassNumber.getText().toString())) {
            note = "请输入车架号";
        }
        if (TextUtils.isEmpty(mEtEngineNumber.getText().toString())) {
            note = "请输入发动机号";
        }
        if (TextUtils.isEmpty(mEtCarNumber.getText().toString())) {
            note = "请输入车牌号";
        }
        return note;
    }

    @Event(R.id.write_car_info_save)
    private void save(View view) {
        // On failure check runs a second time for the toast; it gives the same prompt because the
        // fields have not changed in between.
        if (check() == null) {
            CommonUtil.setPreferences("car_number", mEtCarNumber.getText().toString());
            CommonUtil.setPreferences("engine_number", mEtEngineNumber.getText().toString());
            CommonUtil.setPreferences("class_number", mEtClassNumber.getText().toString());
            ToastUtil.showShort("保存车辆资料成功");
        } else {
            ToastUtil.showShort(check());
        }
    }
}
