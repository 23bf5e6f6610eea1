/*
 * Shows the login screen as a swipeable pager of company and personal login fragments and checks
 * for a newer app version. At start it runs SendMail on a background thread, builds the pages,
 * then asks the update URL for version data. If the server reports a higher version, a
 * dimmed-background popup offers the update. Its confirm button downloads the APK under the name
 * held in apkName, then turns into an install button. The popup views are kept in fields because
 * downloadApk's callbacks update the same title, content and button views that showPopupWindow
 * created.
 */
package com.galravio.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.mail.SendMail;
import com.galravio.personal.main.fragment.CompanyFragment;
import com.galravio.personal.main.fragment.PersonFragment;
import com.galravio.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.ProgressCallback;
import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
	/**
	 * Static, so it holds the pager of the most recently created LoginActivity and can be reached
	 * without an instance.
	 */
	public static ViewPager mVpLogin;

	private FragmentManager fragmentManager;
	private List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();

	/**
	 * File name taken from the download URL, including its leading slash; set in the confirm
	 * handler before downloadApk runs and used again to build the install path.
	 */
	private String apkName;
	private PopupWindow mPwUpdate;
	private TextView mTvTitle;
	private TextView mTvContent;
	private TextView mTvCancel;
	private TextView mTvSure;
	private View popupView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// send() runs off the main thread so onCreate does not wait for it; init and checkUpdate
		// carry on at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new SendMail(LoginActivity.this).send();
			};
		}).start();

		init();

		checkUpdate();
	}

	private void init() {
		fragmentManager = getSupportFragmentManager();

		// 获取屏幕宽高
		Resource.ScreenWidth = CommonUtil.getScreenWidth(this);
		Resource.ScreenHeight = CommonUtil.getScreenHeight(this);

		// The last login type decides which page comes first. When the trimmed app name equals the
		// one compared here, the personal page is left out, so the pager holds one page or two.
		if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
			if (!getResources().getString(R.string.app_name).trim().equals("丰乾管家")) {
				fragmentList.add(new PersonFragment());
			}
			fragmentList.add(new CompanyFragment());// 企业用户
		} else {
			fragmentList.add(new CompanyFragment());// 企业用户
			if (!getResources().getString(R.string.app_name).trim().equals("丰乾管家")) {
				fragmentList.add(new PersonFragment());
			}
		}

		mVpLogin = (ViewPager) findViewById(R.id.activity_login_vp);
		mVpLogin.setAdapter(new LoginAdapter(fragmentManager));

		requestInvite("CD22");

		// Restores the saved common URL after requestInvite has been started.
		TrackingApiConfig.TRACKING_COMMON_URL = (String) CommonUtil.getPreference("CommonUrl", String.class);
	}

	/**
	 * 检测更新
	 */
	private void checkUpdate() {
		String url = TrackingApiConfig.BOYUN_UPDATE_URL;
		TrackingRequest.sendRecordRequest(this, url, "", null, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				// Keeps the text before the first "</address>", drops its first 8 characters and
				// splits on commas. Field 1 is the version and field 2 the download URL; a
				// remainder of "a,2.1.0,p/q/app.apk" gives version "2.1.0".
				String[] res = result.split("</address>");
				res = res[0].substring(8).split(",");
				
				final String versionName = res[1];
				final String downloadUrl = res[2];
				
				String currentVersionName = CommonUtil.getCurrentVersionName(LoginActivity.this);

				// The popup appears only when the installed version compares lower; an equal or
				// newer version shows nothing.
				if (CommonUtil.compareVersion(currentVersionName, versionName) < 0) {
					showPopupWindow("温馨提示", "检测到新版本，是否更新？", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disabled so the download is not started twice; each downloadApk
							// callback except onLoading, onStarted and onWaiting enables it again.
							mTvSure.setEnabled(false);
							// For "p/q/app.apk", lastIndexOf returns the last slash and the name
							// becomes "/app.apk".
							apkName = downloadUrl.substring(downloadUrl.lastIndexOf("/"));
							downloadApk(downloadUrl);
						}
					});
				}
			}

		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				System.out.println(reason);
			}
		});
	}

	private void showPopupWindow(String title, String content, View.OnClickListener onClickListener) {
		popupView = LinearLayout.inflate(this, R.layout.dialog_common, null);
		// The popup is 90% of the screen width, so a 1080-pixel screen gives 972 pixels; its
		// height wraps the content.
		mPwUpdate = new PopupWindow(popupView, (int) (CommonUtil.getScreenWidth(this) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
		mTvTitle = (TextView) popupView.findViewById(R.id.dialog_common_title_tv);
		mTvContent = (TextView) popupView.findViewById(R.id.dialog_common_content_tv);
		mTvCancel = (TextView) popupView.findViewById(R.id.dialog_common_cancel_tv);
		mTvSure = (TextView) popupView.findViewById(R.id.dialog_common_certain_tv);

		mPwUpdate.setOutsideTouchable(false);
		mPwUpdate.setFocusable(false);
		mPwUpdate.setContentView(popupView);

		// Dims the activity window to alpha 0.2 while the popup is up; only the cancel handler
		// sets it back to 1.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.2f;
		getWindow().setAttributes(lp);

		mPwUpdate.showAtLocation(popupView, Gravity.CENTER, 0, 0);

		mTvTitle.setText(title);
		mTvContent.setText(content);

		mTvSure.setOnClickListener(onClickListener);

		// Cancelling closes the popup, restores the window alpha and finishes the login screen as
		// well.
		mTvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPwUpdate.dismiss();

				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);

				finish();
			}
		});
	}

	private void downloadApk(String downloadUrl) {
		CommonUtil.DownLoadFile(downloadUrl, apkName, new ProgressCallback<File>() {

			@Override
			public void onCancelled(CancelledException arg0) {
				mTvSure.setEnabled(true);
			}

			@Override
			public void onError(Throwable arg0, boolean arg1) {
				mTvSure.setEnabled(true);
				// On failure the same confirm listener stays attached, so pressing "重试" downloads
				// again from the same URL.
				mTvContent.setText("下载失败，请重试");
				mTvSure.setText("重试");
			}

			@Override
			public void onFinished() {
				mTvSure.setEnabled(true);
			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				// Rounds the fraction to three decimals of a percent, then integer division drops
				// them. For 1 of 3 bytes, 33.333…×1000 rounds to 33333, and 33333/1000 gives 33.
				long downloaded = Math.round(current / (float) total * 100 * 1000) / 1000;
				mTvContent.setText("已下载" + downloaded + "%");
			}

			@Override
			public void onStarted() {
			}

			@Override
			public void onSuccess(File arg0) {
				mTvSure.setEnabled(true);
				mTvSure.setText("安装");
				// Replaces the download listener, so after success the button installs and no
				// longer downloads.
				mTvSure.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The file URI is the document path followed by apkName; once the
						// installer has been started, the app kills its own process.
						intent.setDataAndType(Uri.parse(("file://" + TrackingConfig.DOCUMENT_FILE_PATH + apkName).trim().toString()),
								"application/vnd.android.package-archive");
						LoginActivity.this.startActivity(intent);
						// 启动安装后杀掉进程
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
			}

			@Override
			public void onWaiting() {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a popup that is still showing so its window is not left attached after the
		// activity is gone.
		if (mPwUpdate != null && mPwUpdate.isShowing()) {
			mPwUpdate.dismiss();
		}
	}

	/**
	 * The pager has as many pages as fragmentList, in the order init added them.
	 */
	class LoginAdapter extends FragmentPagerAdapter {

		public LoginAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}
	}
}
