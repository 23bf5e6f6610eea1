package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.Arrays;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 汽车百科详情：事故法规、应急自助各条目的正文
 */
@ContentView(R.layout.activity_car_wiki_detail)
public class CarWikiDetailActivity extends BaseActivity {
	@ViewInject(R.id.activity_car_wiki_detail_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_car_wiki_detail_tv)
	TextView mTvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, getIntent().getStringExtra("title"), "", null);

		String[] types = getResources().getStringArray(R.array.car_wiki_types);
		String[] texts = getResources().getStringArray(R.array.car_wiki_texts);
		// car_wiki_types and car_wiki_texts are parallel arrays; the "type" extra picks the text
		// at the same position.
		int i = Arrays.asList(types).indexOf(getIntent().getStringExtra("type"));
		// An unknown or missing type leaves the content empty.
		if (i >= 0) {
			mTvContent.setText(texts[i]);
		}
	}
}
