/*
 * Splash screen that shows a start image and, after three seconds, opens the next screen chosen
 * from stored preferences. onCreate injects the views, schedules the routing runnable, records the
 * screen size, then loads the image. onDestroy cancels the runnable if it is still pending.
 */
package com.galravio.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import cn.jpush.android.api.InstrumentedActivity;

import com.galravio.application.Resource;
import com.galravio.application.TrackingConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.util.CommonUtil;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.company.main.CloudMonitorActivity;
import com.aldetia.personal.main.CloudMainActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_start)
public class StartActivity extends InstrumentedActivity {

	Handler handler = new Handler();
	
	@ViewInject(R.id.activity_start_welcome_image_iv)
	ImageView mIvWelcome;


	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			Intent intent = new Intent();
			// A false welcome flag sends the user to WelcomeActivity. Otherwise enterprise
			// auto-login is checked before personal auto-login, and with neither set the user goes
			// to the login screen.
			if ((Boolean) CommonUtil.getPreference("welcome", Boolean.class)) {
				if ((Boolean) CommonUtil.getPreference("cloudAutoLogin", Boolean.class)) {
					// 企业用户
					intent = new Intent(StartActivity.this, CloudMonitorActivity.class);
					intent.putExtra("cloudAutoLogin", true);
				} else if((Boolean) CommonUtil.getPreference("pCloudAutoLogin", Boolean.class)){
					// 个人用户
					intent = new Intent(StartActivity.this, CloudMainActivity.class);
					intent.putExtra("pCloudAutoLogin", true);
				}else{
					intent.setClass(StartActivity.this, CloudLoginActivity.class);
				}
			} else {
				intent.setClass(StartActivity.this, WelcomeActivity.class);
			}

			startActivity(intent);
			// Finishing removes the splash from the back stack, so Back does not return here.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must run before initImage, which uses mIvWelcome.
		x.view().inject(this);

		handler.postDelayed(runnable, 3000);

		// 获取屏幕宽高
		Resource.ScreenWidth = CommonUtil.getScreenWidth(this);
		Resource.ScreenHeight = CommonUtil.getScreenHeight(this);

		initImage();

	}

	private void initImage() {
		String url =(String) CommonUtil.getPreference("StartUrl", String.class);
		// Takes the text after the last slash, so "a/b/start.png" gives "start.png"; with no
		// slash, lastIndexOf gives -1 and the whole string is used.
		String imageName= url.substring(url.lastIndexOf("/")+1, url.length());
		Bitmap bitmap = BitmapFactory.decodeFile(TrackingConfig.DOCUMENT_FILE_PATH+imageName);
		
		// decodeFile returns null when the cached file is missing or cannot be decoded, so the
		// bundled drawable is shown instead.
		if(bitmap==null){

		    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_tsxcl);
		}

		mIvWelcome.setImageBitmap(bitmap);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending runnable stops a splash closed early from still opening the next
		// screen.
		handler.removeCallbacks(runnable);
	}
}
