package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 汽车知识：保养指南(index 0)、省油宝典(index 1)
 */
@ContentView(R.layout.activity_car_knowledge)
public class CarKnowledgeActivity extends BaseActivity {
	@ViewInject(R.id.activity_car_knowledge_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_car_knowledge_lv)
	ListView mLvKnowledge;

	/**
	 * titleArrays and textArrays are parallel: the "index" extra picks entry i from both.
	 */
	private int[] titleArrays = { R.array.car_knowledge_maintain_titles, R.array.car_knowledge_fuel_titles };
	private int[] textArrays = { R.array.car_knowledge_maintain_texts, R.array.car_knowledge_fuel_texts };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, getIntent().getStringExtra("title"), "", null);

		// index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException. A missing
		// extra gives 0.
		int index = getIntent().getIntExtra("index", 0);
		String[] titles = getResources().getStringArray(titleArrays[index]);
		String[] texts = getResources().getStringArray(textArrays[index]);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Each texts array needs at least as many items as its titles array; extra texts are
		// ignored.
		for (int i = 0; i < titles.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			// Titles are numbered from 1, e.g. "1、" + the first title.
			map.put("title", (i + 1) + "、" + titles[i]);
			map.put("text", texts[i]);
			list.add(map);
		}
		mLvKnowledge.setAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
				new String[] { "title", "text" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
