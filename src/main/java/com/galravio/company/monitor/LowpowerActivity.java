/*
 * Shows the values of the static map CompanyMonitorActivity.mapLowpower as a sorted list: onCreate
 * reads the map once, turns each value into a string, sorts the strings and gives them to
 * LowpowerAdapter for the ListView, or shows a prompt when the map is null or empty. Later changes
 * to the map do not reach this screen.
 */
package com.galravio.company.monitor;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.LowpowerAdapter;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 企业用户：车辆监控--低电量
 */
@ContentView(R.layout.activity_lowpower)
public class LowpowerActivity extends BaseActivity{
	@ViewInject(R.id.activity_lowpower_linear)
	LinearLayout linear;

	@ViewInject(R.id.activity_lowpower_listview)
	ListView listview;
	
	@ViewInject(R.id.activity_lowpower_tvprompt)
	TextView tvprompt;
	
	private LowpowerAdapter adapter;
	private List<String> list = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
   		//实例化状态栏
   		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
   				ImmersedStatusbarUtils.initAfterSetContentView(this,linear);
   		}
		super.init(true, "低电量列表", "",null);
		if(null != CompanyMonitorActivity.mapLowpower && CompanyMonitorActivity.mapLowpower.size()>0){
			Collection<String> data = CompanyMonitorActivity.mapLowpower.values();
			Object[] arr = data.toArray();
			for (int i = 0; i < arr.length; i++) {
				// Concatenating with "" turns a null value into the text "null" rather than
				// failing, so the sort never meets a null.
				list.add(""+arr[i]);
			}
			//集合排序
			Collections.sort(list, new order());
			adapter = new LowpowerAdapter(this, list);
			listview.setAdapter(adapter);
		}else{
			// In this branch no adapter is set, so the list stays empty and only the prompt shows.
			tvprompt.setVisibility(View.VISIBLE);
			tvprompt.setText("没有低电量的车辆！");
		}
	}
	
	// 定义排序规则 继承Comparator 自定义比较器  
    public class order implements Comparator<String>{  
        @Override
        public int compare(String o1, String o2){  
            // 指定o1和o2排序  
            return o1.compareTo(o2);  
        }  
    }  
}
