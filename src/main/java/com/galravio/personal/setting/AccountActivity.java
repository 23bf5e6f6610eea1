/*
 * Shows the app's label and its current version name on a screen whose layout and views xUtils
 * injects from the annotations. The title comes from the launching intent's "title" extra.
 */
package com.galravio.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 版本信息
 */
@ContentView(R.layout.activity_account)
public class AccountActivity extends BaseActivity {

	@ViewInject(R.id.activity_account_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_account_name_tv)
	TextView mTvName;
	@ViewInject(R.id.activity_account_version_tv)
	TextView mTvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper also returns early below KitKat, so this check only avoids the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, getIntent().getStringExtra("title"), "", null);
		mTvName.setText(getPackageManager().getApplicationLabel(getApplicationInfo()));
		mTvVersion.setText("当前版本：" + CommonUtil.getCurrentVersionName(AccountActivity.this));
	}
}
