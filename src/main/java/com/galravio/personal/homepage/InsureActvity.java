/*
 * Menu screen of six tappable rows: three quote entries and three claim entries. Each row opens
 * InsuranceActvity with a display title and an index. That index picks a URL from the array in
 * InsuranceActvity.init, so the values 0 to 5 here must keep the same order as that array.
 */
package com.galravio.personal.homepage;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_insure)
public class InsureActvity extends BaseActivity {
    @ViewInject(R.id.activity_insuer_linear_pingan)
    LinearLayout pingan;
    @ViewInject(R.id.activity_insuer_linear_taipingyang)
    LinearLayout taipingyang;
    @ViewInject(R.id.activity_insuer_linear_renmin)
    LinearLayout renmin;
    @ViewInject(R.id.activity_insuer_linear_pingan_claim)
    LinearLayout pingan_claim;
    @ViewInject(R.id.activity_insuer_linear_taipingyang_claim)
    LinearLayout taipingyang_claim;
    @ViewInject(R.id.activity_insuer_linear_renmin_claim)
    LinearLayout renmin_claim;
    @ViewInject(R.id.activity_insrue_linear)
    LinearLayout linear;

    /**
     * xUtils routes clicks on all six row ids to this one handler, and the switch maps the tapped
     * id to its title and index. An id missing from the switch would still start the activity,
     * with no extras, so it would fall back to index 0 and a null title.
     */
    @Event({R.id.activity_insuer_linear_pingan, R.id.activity_insuer_linear_taipingyang,
            R.id.activity_insuer_linear_renmin, R.id.activity_insuer_linear_pingan_claim,
            R.id.activity_insuer_linear_taipingyang_claim, R.id.activity_insuer_linear_renmin_claim})
    private void touchInsurance(View v) {
        Intent intent = new Intent(this, InsuranceActvity.class);
        switch (v.getId()) {
            case R.id.activity_insuer_linear_pingan:
                intent.putExtra("title", "平安车险");
                intent.putExtra("index", 0);
                break;
            case R.id.activity_insuer_linear_taipingyang:
                intent.putExtra("title", "太平洋车险");
                intent.putExtra("index", 1);
                break;
            case R.id.activity_insuer_linear_renmin:
                intent.putExtra("title", "中国人民车险");
                intent.putExtra("index", 2);
                break;
            case R.id.activity_insuer_linear_pingan_claim:
                intent.putExtra("title", "平安理赔");
                intent.putExtra("index", 3);
                break;
            case R.id.activity_insuer_linear_taipingyang_claim:
                intent.putExtra("title", "太平洋理赔");
                intent.putExtra("index", 4);
                break;
            case R.id.activity_insuer_linear_renmin_claim:
                intent.putExtra("title", "中国人保理赔");
                intent.putExtra("index", 5);
                break;
        }
        // The forward transition runs after the launch request, so it applies to the activity
        // being opened.
        startActivity(intent);
        showForwardAnim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat and above the status bar is made immersive, with the root layout passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        super.init(true, "汽车保险", "", null);
    }

}
