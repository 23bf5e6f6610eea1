/*
 * Shows a menu of accident and traffic-law topics and sends each tap to another screen. A single
 * click handler, bound to nine rows through the xUtils event annotation, builds an intent for
 * CarWikiDetailActivity carrying a "type" key and a "title". The insurance-contact row instead
 * retargets that intent to ContactInsuranceActvity. onCreate applies the immersive status bar on
 * KitKat and later, then sets up the title bar.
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

/**
 * 事故法规
 *
 */
@ContentView(R.layout.activity_accident)
public class AccidentActivity extends BaseActivity {
	
	/**
	 * Root layout passed to the immersive status bar helper in onCreate; the other injected rows
	 * are not read in this class, since their clicks arrive through the ids listed in the event
	 * annotation.
	 */
	@ViewInject(R.id.activity_accident_linear)
	LinearLayout linear;
	
	@ViewInject(R.id.activity_accident_linear_rj)
	LinearLayout rj;
	
	@ViewInject(R.id.activity_accident_linear_ic)
	LinearLayout ic;
	
	@ViewInject(R.id.activity_accident_linear_aet)
	LinearLayout aet;
	
	@ViewInject(R.id.activity_accident_linear_picc)
	LinearLayout picc;
	
	@ViewInject(R.id.activity_accident_linear_aau)
	LinearLayout aau;
	
	@ViewInject(R.id.activity_accident_linear_mvtm)
	LinearLayout mvtm;
	
	@ViewInject(R.id.activity_accident_linear_100ask)
	LinearLayout ask100;
	
	@ViewInject(R.id.activity_accident_linear_ntr)
	LinearLayout ntr;
	
	@ViewInject(R.id.activity_accident_linear_relatedcase)
	LinearLayout relatedcase;
	@Event({R.id.activity_accident_linear_ntr,R.id.activity_accident_linear_mvtm,R.id.activity_accident_linear_100ask,R.id.activity_accident_linear_rj,R.id.activity_accident_linear_ic,R.id.activity_accident_linear_picc,R.id.activity_accident_linear_aau,R.id.activity_accident_linear_aet,R.id.activity_accident_linear_relatedcase})
	private void touchInsurance(View v){
		// The detail screen is the default target, so each case below only adds the "type" key and
		// "title" text that screen receives.
		Intent intent = new Intent(this,CarWikiDetailActivity.class);
		switch(v.getId()){
		case R.id.activity_accident_linear_rj://责任判定
			intent.putExtra("type", "zerenpanding");
			intent.putExtra("title", "责任判定");
			break;
		case R.id.activity_accident_linear_aet://应急处理
			intent.putExtra("type", "shiguyingji");
			intent.putExtra("title", "应急处理");
			break;
		case R.id.activity_accident_linear_ic://联系保险公司
			// Only this case replaces the target class, and it adds no extras.
			intent.setClass(this, ContactInsuranceActvity.class);
			break;
		case R.id.activity_accident_linear_picc://车险理赔
			intent.putExtra("type", "chexianlipei");
			intent.putExtra("title", "车险理赔");
			break;
		case R.id.activity_accident_linear_aau://驾驶证
			intent.putExtra("type", "jiashizheng");
			intent.putExtra("title", "驾驶证");
			break;
		case R.id.activity_accident_linear_mvtm://驾考须知
			intent.putExtra("type", "jiakaoxuzhi");
			intent.putExtra("title", "驾考须知");
			break;
		case R.id.activity_accident_linear_100ask://法规100问
			intent.putExtra("type", "fagui100wen");
			intent.putExtra("title", "法规100问");
			break;
		case R.id.activity_accident_linear_ntr://最新交通法
			intent.putExtra("type", "zuixinjiaotongfa");
			intent.putExtra("title", "最新交通法");
			break;
		case R.id.activity_accident_linear_relatedcase://相关案例
			intent.putExtra("type", "jianchajiyou");
			intent.putExtra("title", "相关案例");
			break;
		}
		// Each of the nine ids in the annotation has a case, so the intent always has a target
		// before it is started.
		startActivity(intent);
		showForwardAnim();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The immersive status bar is applied only on KitKat and later, using the injected root
		// layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "事故法规", "", null);
	}
}
