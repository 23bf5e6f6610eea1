/*
 * Shows a data-plan renewal screen where tapping the image opens a fixed payment address through a
 * view intent, then plays the forward transition animation.
 */
package com.aldetia.personal.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * 流量续费activity
 *
 */
@ContentView(R.layout.activity_setting_charge)
public class CloudChargeActivity extends BaseActivity{

	/**
	 * xUtils binds this private method to the image by its view id, so no click listener is set in
	 * code.
	 */
	@Event(value=R.id.cb_charge_imageView_cloud)
	private void onClickViewImage(View view) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");    
	    Uri content_url = Uri.parse("https://qr.alipay.com/PAYMENT_CODE_PLACEHOLDER");   
	    intent.setData(content_url);  
	    startActivity(intent);
	    showForwardAnim();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init(true, "流量续费", null, null);
	}
}
