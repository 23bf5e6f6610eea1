package com.galravio.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingApplication;
import com.galravio.cloud_tsxcl.R;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

/**
 * xUtils sets this layout during x.view().inject in onCreate. Subclasses must call super.onCreate
 * before init, or the header views are not found.
 */
@ContentView(R.layout.part_header_layout)
public class BaseActivity extends FragmentActivity {
	/**
	 * These header views are static so the static progress methods can reach them. They point to
	 * whichever activity last called init.
	 */
	public static ImageView mIvBack;
	public static ImageView mIvNote;
	public static ImageView mIvProgress;
	public static  TextView mTvRight;
	private TextView mTvTitle;
	private int inviteTimes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
	}

	// 右边返回或菜单按键
	public void init(final boolean isCanBack, String title, String right,
			View.OnClickListener onClickListener) {
		// Each returns null if the current layout lacks the header. Only mIvBack and mIvNote are
		// checked.
		mIvBack = (ImageView) findViewById(R.id.activity_base_back1_iv);
		mIvProgress = (ImageView) findViewById(R.id.activity_base_loading1_iv);
		mTvTitle = (TextView) findViewById(R.id.activity_base_title1_tv);
		mTvRight = (TextView) findViewById(R.id.activity_base_right1_tv);
		// 返回
		
		if (null != mIvBack) {
			mIvBack.setVisibility(isCanBack ? View.VISIBLE : View.GONE);
			mTvTitle.setText(title);
			mTvRight.setVisibility(!TextUtils.isEmpty(right) ? View.VISIBLE : View.GONE);
			mTvRight.setText(right);
			mIvBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// overridePendingTransition only takes effect right after finish or
					// startActivity, so the order matters.
					finish();
					showBackwardAnim();
				}
			});
		}
		// 菜单
		mIvNote = (ImageView) findViewById(R.id.activity_base_note_iv);
		
		if (null != mIvNote) {
			// The note icon is shown only when a listener is supplied.
			if (onClickListener != null) {
				mIvNote.setVisibility(View.VISIBLE);
				mIvNote.setOnClickListener(onClickListener);
			} else {
				mIvNote.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Needs an earlier init call, so that mIvProgress is set.
	 */
	public static void showProgressBar() {
		// Uses the application context because this static method has no activity.
		Animation animationRotate = AnimationUtils.loadAnimation(TrackingApplication.getApplication(), R.anim.sw_rotate);
		// 使用ImageView显示动画
		animationRotate.setInterpolator(new LinearInterpolator()); // 匀速
		mIvProgress.setVisibility(View.VISIBLE);
		mIvProgress.setAnimation(animationRotate);
		mIvProgress.animate();
	}
	
	public static void disMissProgressBar() {
		mIvProgress.clearAnimation();
		mIvProgress.setVisibility(View.GONE);
	}

	public void showForwardAnim() {
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	public void showBackwardAnim() {
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Shared error handler: it shows the message and always hides the spinner.
	 */
	public TrackingRequest.ErrorResponseListener commonErrorListener = new TrackingRequest.ErrorResponseListener() {
		@Override
		public void onErrorResponse(String errMsg) {
			ToastUtil.showShort(errMsg);
			disMissProgressBar();
		}
	};
	

	public void requestInvite(final String invite) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Invite", invite);
		
		TrackingRequest.sendInviteRequest(BaseActivity.this, params,
				new TrackingRequest.SuccessResponseListener() {
			

					@Override
					public void onResponse(String result) {
						JSONObject json;
						try {
							json = new JSONObject(result);
							CommonUtil.setPreferences("CommonUrl", json.getString("web"));
							CommonUtil.setPreferences("CenterAdress", json.getString("center"));
							// Only the login and load paths get the COMPANY_APP_URL prefix. web
							// and center are stored as returned and also copied into
							// TrackingApiConfig for the running process.
							CommonUtil.setPreferences("AdUrl", TrackingApiConfig.COMPANY_APP_URL + json.getString("login"));
							CommonUtil.setPreferences("StartUrl", TrackingApiConfig.COMPANY_APP_URL + json.getString("load"));
							TrackingApiConfig.TRACKING_COMMON_URL = json.getString("web");
							TrackingApiConfig.TRACKING_COMMON_CENTER = json.getString("center");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {

					// inviteTimes belongs to this activity and is never reset, so there are at
					// most five retries across all calls. The counter only advances while the
					// network is connected.
					@Override
					public void onErrorResponse(String errMsg) {
						// 网络可用时重新请求，最多5次
						if (CommonUtil.isNetworkConnected(BaseActivity.this) && ++inviteTimes <= 5)
							requestInvite(invite);
					}
				});
	}

}
