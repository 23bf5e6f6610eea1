/*
 * Shows three emergency self-help entries, all routed through one xUtils @Event click handler.
 * Each opens CarWikiDetailActivity with a "type" key and a "title" extra chosen by which row was
 * tapped.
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

@ContentView(R.layout.activity_emergency)
public class EmergencyActivity extends BaseActivity{
	
	@ViewInject(R.id.activity_emergency_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_emergency_linear_when)
	LinearLayout changeTyre;
	@ViewInject(R.id.activity_emergency_linear_electric)
	LinearLayout electric;
	@ViewInject(R.id.activity_emergency_linear_inspect)
	LinearLayout inspect;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "应急自助", "", null);
	}
	
	/**
	 * Bound to all three rows; the view id selects the extras for the detail page.
	 */
	@Event({R.id.activity_emergency_linear_electric,R.id.activity_emergency_linear_when,R.id.activity_emergency_linear_inspect})
	private void touchInsurance(View v) {
		Intent intent = new Intent(this,CarWikiDetailActivity.class);
		switch (v.getId()) {
		case R.id.activity_emergency_linear_electric:
			intent.putExtra("type", "dadian");
			intent.putExtra("title", "搭电");
			break;
		case R.id.activity_emergency_linear_when:
			intent.putExtra("type", "huantai");
			intent.putExtra("title", "换胎");
			break;
		case R.id.activity_emergency_linear_inspect:
			intent.putExtra("type", "jianchajiyou");
			intent.putExtra("title", "检查机油位");
			break;
		// Any other id leaves the intent without extras, and it is still started.
		default:
			break;
		}
		startActivity(intent);
		// Plays the forward transition after the detail page starts.
		showForwardAnim();
	}
}
