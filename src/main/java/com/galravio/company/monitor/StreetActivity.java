/*
 * Shows a street-view panorama at the coordinates passed as "lat" and "lon" intent strings, with
 * the plate and a reverse-geocoded address as labels. Panorama callbacks drive an orientation
 * control panel. A successful load sets a flag and fades the panel out, while a failed load shows
 * a background image. A panorama change clears the flag and brings the panel back, and camera
 * moves either show the panel or restart its fade. When the appear animation ends, it hands the
 * panel to the vanish animation only while the flag is set.
 */
package com.galravio.company.monitor;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanorama;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanoramaCamera;
import com.tencent.tencentmap.streetviewsdk.StreetViewPanoramaView;

public class StreetActivity extends BaseActivity implements StreetViewPanorama.OnStreetViewPanoramaChangeListener,
                StreetViewPanorama.OnStreetViewPanoramaFinishListner, StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener,
                View.OnClickListener {

        private StreetViewPanoramaView mPanoramaView;
        private StreetViewPanorama mPanorama;
        /**
         * Passed to GeoCoder to look up the address text.
         */
        private LatLng addresslatlng;
        private RelativeLayout mControlPanel;
        private Animation controlVanish;
        private Animation controlAppear;
        private String lat;
        private String lon;
        private RelativeLayout relative;
        private TextView vehplate;
        private TextView vehaddress;
        private ImageView back;
        private ImageView nostreet;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_street);
                init();
        }

        private void init(){
                relative=(RelativeLayout) findViewById(R.id.activity_street_relative);
        		 // 监听android版本，4.4及以上版本透明栏功能
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ImmersedStatusbarUtils.initAfterSetContentView(this, relative);
                }
                vehplate=(TextView) findViewById(R.id.activity_street_vehicle_plate);
                vehaddress=(TextView) findViewById(R.id.activity_street_vehicle_address);
                mPanoramaView = (StreetViewPanoramaView) findViewById(R.id.panorama_view);
                mPanorama = mPanoramaView.getStreetViewPanorama();
                lon=getIntent().getStringExtra("lon");
                lat=getIntent().getStringExtra("lat");
                // Both extras must be numeric strings, since Double.parseDouble throws on null or
                // unparsable input.
                addresslatlng=new LatLng(Double.parseDouble(lat),Double.parseDouble(lon));
                vehplate.setText("车牌:"+getIntent().getStringExtra("plate"));
                vehaddress.setText("地址:"+"加载中...");
                mPanorama.setPosition(Double.parseDouble(lat),Double.parseDouble(lon));
                mPanorama.setOnStreetViewPanoramaChangeListener(this);
            mPanorama.setOnStreetViewPanoramaFinishListener(this);
                mPanorama.setOnStreetViewPanoramaCameraChangeListener(this);
                mControlPanel = (RelativeLayout) findViewById(R.id.layout_orientation_panel);
                mControlPanel.setAnimationCacheEnabled(true);
                // Keeps the drawing cache for the panel's show and hide animations.
                mControlPanel.setPersistentDrawingCache(RelativeLayout.PERSISTENT_ANIMATION_CACHE);  
                back=(ImageView) findViewById(R.id.activity_street_textview_back);
                back.setOnClickListener(this);
                nostreet=(ImageView) findViewById(R.id.activity_street_img_bg);

                /**
                 * 以下属性为街景特别添加的功能，可按照需求修改
                 */
                // 是否支持手势拖动
                mPanorama.setPanningGesturesEnabled(true);
                // 室内室外转跳标志，如果为true则在有室内建筑覆盖时，在地图中心会出现转跳图标供用户在室内街景与室外街景之间切换
                mPanorama.setIndoorGuidanceEnabled(false);
                // 左下角实景缩略图是否显示
                mPanorama.setStreetGalleryEnabled(false);
                // 顶部场景名称是否显示
                mPanorama.setScenceNameEnabled(false);
                // 是否支持室内建筑的路线引导，室内引导图标显示
                mPanorama.setIndoorLinkPoiEnabled(false);
                // 是否提供用户导航功能，用户导航里面有一段路线规划动画
                mPanorama.setUserNavigationEnabled(true);
                // 是否支持手势缩放
                mPanorama.setZoomGesturesEnabled(true);
                // 地址是否在全景内标记
                mPanorama.setStreetNamesEnabled(true);
                // Animations must be loaded here, before panorama callbacks start or restart them.
                setAnimation();
                getAddress();
        }
        
        /**
         * 解析地址
         */
        public void getAddress(){
        	 // The callback's address replaces the "加载中..." placeholder; totalMiles is not used.
        	 new GeoCoder(StreetActivity.this, addresslatlng, new CoderResult() {
				@Override
				public void address(String address, String totalMiles) {
					vehaddress.setText("地址:"+address);
				}
			});
        }
        /**
         * 设置动画
         */
        private void setAnimation() {
                // Makes the panel visible as soon as the appear animation starts.
                controlAppear = AnimationUtils.loadAnimation(this,R.anim.control_appear);
                controlAppear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                                mControlPanel.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                                // The panel is handed to the vanish animation only after a
                                // successful load, so it stays visible while the panorama is
                                // loading.
                                if (isStreetViewPanoramaFinish()) {
                                        mControlPanel.setAnimation(controlVanish);
                                }
                        }
                });
                controlVanish = AnimationUtils
                                .loadAnimation(this, R.anim.control_vanish);
                controlVanish.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                                // Hiding the panel at the end sets up the GONE checks in the
                                // change callbacks to bring it back.
                                mControlPanel.setVisibility(View.GONE);
                        }
                });
        }

        /**
         * True from a successful finish until the next panorama change.
         */
        private boolean streetViewPanoramaState = false;

        private void setStreetViewPanoramaState(boolean state) {
                streetViewPanoramaState = state;
        }

        private boolean isStreetViewPanoramaFinish() {
                return streetViewPanoramaState;
        }

        @Override
        public void OnStreetViewPanoramaFinish(boolean isSuccess) {
                Log.i("change", "panorama finish");
                // Success sets the flag and fades the panel out; failure shows the nostreet image
                // instead.
                if(isSuccess){
                setStreetViewPanoramaState(true);
                mControlPanel.startAnimation(controlVanish);
                }else{
                	nostreet.setVisibility(View.VISIBLE);
                }

        }

        @Override
        public void onStreetViewPanoramaChange(String arg0) {
                // A change means the panorama is loading again, so the flag is cleared and a
                // hidden panel reappears.
                setStreetViewPanoramaState(false);
                if (mControlPanel.getVisibility() == View.GONE) {
                        mControlPanel.startAnimation(controlAppear);
                }
        }

        @Override
        public void onStreetViewPanoramaCameraChange(
                        StreetViewPanoramaCamera arg0) {
                // Run on the UI thread because the body changes view visibility and animations.
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                if (mControlPanel.getVisibility() == View.GONE) {
                                        mControlPanel.startAnimation(controlAppear);
                                } else {
                                        // While the panel is visible, restarting the vanish
                                        // animation keeps it on screen during camera movement.
                                        controlVanish.reset();
                                        controlVanish.start();
                                }
                        }
                });
        }

		@Override
		public void onClick(View v) {
	        switch (v.getId()) {
	        case R.id.activity_street_textview_back:{
	        	// Closes the screen, then plays the backward transition from BaseActivity.
	        	finish();
	        	showBackwardAnim();
	        	break;	
	        }
	        default:
	        	break;
			}
		}
}
