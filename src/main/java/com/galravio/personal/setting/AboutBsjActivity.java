/*
 * Shows a description screen with the launcher logo and the app name placed in front of a fixed
 * product description. The header title comes from the launching intent's "title" extra, as
 * AboutActivity supplies it.
 */
package com.galravio.personal.setting;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_aboutbsj)
public class AboutBsjActivity extends BaseActivity {
	@ViewInject(R.id.about_content)
	TextView about_content;
	@ViewInject(R.id.activity_account_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_about_bsj_logo_iv)
	ImageView mIvLogo;

	private String title;
	/**
	 * Fixed description text, shown after the quoted app name.
	 */
	String content = "是我司将车辆终端定位监控技术拓展至手机平台的高端产品,该系统利用车辆终端定位系统测定车辆地理位置及行驶轨迹,手机端通过GPRS网络获取到终端车辆位置等数据,从而实现了在手机上对全国范围的车辆进行远程监控的各项功能.";

	private String appName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		mIvLogo.setImageBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher_tsxcl));
		title = getIntent().getStringExtra("title");
		super.init(true, title, "", null);

		// Two tabs indent the first line, and the app name is wrapped in double quotes. An app
		// name X becomes tab, tab, "X", followed directly by content.
		appName = "\t\t\"" + getString(R.string.app_name) + "\"";
		about_content.setText(appName + content);

	}
}
