/*
 * Shows the about screen with the launcher icon and the current version name, and routes taps on
 * two rows. One row opens AboutBsjActivity with a fixed title, and the other opens WelcomeActivity
 * and closes this screen. onCreate reads the injected view fields right after super.onCreate, so
 * they must already be bound by then.
 */
package com.galravio.personal.setting;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.main.WelcomeActivity;
import com.galravio.util.CommonUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

	@ViewInject(R.id.activity_about_verson_verson_image_iv)
	ImageView mIvVersionImg;
	@ViewInject(R.id.activity_about_verson_name_tv)
	TextView mTvVersionName;
	@ViewInject(R.id.activity_about_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_about_relative_explain)
	RelativeLayout explain;
	@ViewInject(R.id.activity_about_relative_welcome)
	RelativeLayout welcome;

	/**
	 * Both rows share this handler. It builds a fresh Intent on each tap and picks the target from
	 * the tapped view's id.
	 */
	@Event(value = { R.id.activity_about_relative_explain,
			R.id.activity_about_relative_welcome })
	private void onTouch(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		// 版本介绍
		case R.id.activity_about_relative_explain:
			// AboutBsjActivity reads the "title" extra in onCreate and uses it as its header text.
			intent.setClass(AboutActivity.this, AboutBsjActivity.class).putExtra("title", "版本介绍");
			startActivity(intent);
			break;

		// 欢迎页
		case R.id.activity_about_relative_welcome:
			intent.setClass(AboutActivity.this, WelcomeActivity.class);
			startActivity(intent);
			// Finishing here drops this screen, so going back from the welcome page does not
			// return to it.
			finish();
			break;

		}
		// This runs after either branch, and also for an unmatched id, where nothing was started.
		showForwardAnim();
	}

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The status bar is adjusted only on KitKat (API 19) and later; older versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		mIvVersionImg.setImageBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_launcher_tsxcl));
		// This is null if the caller set no "title" extra, and it is passed to init unchanged.
		title = getIntent().getStringExtra("title");
		super.init(true, title, "", null);
		mTvVersionName.setText(CommonUtil.getCurrentVersionName(AboutActivity.this));
	}
}
