/*
 * Shows a three-page swipeable guide with a row of dot indicators, then moves on to another
 * screen. init wires the dots, the two buttons, the pager and its page listener. Selecting a page
 * updates the dots and shows the enter button only on the last page. Both buttons read a stored
 * "welcome" flag: if it is set they open AboutActivity, otherwise they set it and open
 * CloudLoginActivity, then animate and finish.
 */
package com.galravio.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.adapter.WelcomeAdapter;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.util.CommonUtil;
import com.aldetia.company.main.CloudLoginActivity;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity{
	
	private ViewPager pager;
	private List<View> list;
	private WelcomeAdapter adapter;
	private TextView skip,experience;
	private LinearLayout dot_ll;
	/**
	 * Three slots, one per guide page; setCurrentDot refills them from dot_ll's children on every
	 * call.
	 */
	ImageView dots[] = new ImageView[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		init();
		
	}
	public void init(){
		dot_ll = (LinearLayout) findViewById(R.id.activity_welcome_dot_ll);
		// Must follow the dot_ll lookup above, since setCurrentDot reads its children; this marks
		// the first dot for the initial page.
		setCurrentDot(0);
		pager = (ViewPager) findViewById(R.id.activity_welcome_view_pager);
		experience = (TextView) findViewById(R.id.activity_welcome_text_experience);
		experience.setText("进入体验");
		skip = (TextView) findViewById(R.id.activity_welcome_text_skip);
		skip.setText("跳过");
		experience.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On a first visit the flag is stored, so any later tap routes to About instead of
				// login.
				if ((Boolean) CommonUtil.getPreference("welcome", Boolean.class)) {
					startActivity(new Intent(WelcomeActivity.this, AboutActivity.class).putExtra("title", "关于"));
				} else {
					CommonUtil.setPreferences("welcome",true);
					startActivity(new Intent(WelcomeActivity.this, CloudLoginActivity.class));
				}
				showForwardAnim();
				finish();
			}
		});
		// Same routing as the enter button, so skipping from any page ends up where finishing the
		// guide would.
		skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ((Boolean) CommonUtil.getPreference("welcome", Boolean.class)) {
					startActivity(new Intent(WelcomeActivity.this, AboutActivity.class).putExtra("title", "关于"));
				} else {
					CommonUtil.setPreferences("welcome",true);
					startActivity(new Intent(WelcomeActivity.this, CloudLoginActivity.class));
				}
				showForwardAnim();
				finish();
			}
		});
		list = new ArrayList<View>();
		ImageView iv1 = new ImageView(this);
		ImageView iv2 = new ImageView(this);
		ImageView iv3 = new ImageView(this);
		// Only an exact match on the app_name resource selects the cb10 images; any other name
		// falls back to the default set.
		if(getResources().getString(R.string.app_name).equals("车载视频监控")){
			iv1.setBackgroundResource(R.drawable.cb10_guide1);
			iv2.setBackgroundResource(R.drawable.cb10_guide2);
			iv3.setBackgroundResource(R.drawable.cb10_guide3);
		}else{
		iv1.setBackgroundResource(R.drawable.guide1);
		iv2.setBackgroundResource(R.drawable.guide2);
		iv3.setBackgroundResource(R.drawable.guide3);
		}
		list.add(iv1);
		list.add(iv2);
		list.add(iv3);
		
		adapter = new WelcomeAdapter(list);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setCurrentDot(position);
				// Position 2 is the third page because positions start at 0; swiping back to page
				// 0 or 1 hides the button again.
				if(position==2){
					experience.setVisibility(View.VISIBLE);
				}else{
					experience.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

		});
	}
	
	/**
	 * Disables all three dots, then enables the one at position. dot_ll needs at least three
	 * ImageView children, and position must be 0 to 2.
	 */
	private void setCurrentDot(int position) {  
        for (int i = 0; i < 3; i++) {  
        	dots[i] = (ImageView) dot_ll.getChildAt(i); 
            dots[i].setEnabled(false);
        }  
          
        dots[position].setEnabled(true);  
    }
}
