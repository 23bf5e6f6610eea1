package com.aldetia.company.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.mail.SendMail;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.util.CommonUtil;
import com.aldetia.personal.fragment.CloudCompanyFragment;
import com.aldetia.personal.fragment.CloudPersonFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_login)
public class CloudLoginActivity extends BaseActivity {
    private List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
    public static ViewPager mVpLogin;
    private PopupWindow mPwUpdate;
    private TextView mTvTitle, mTvContent, mTvCancel, mTvSure;
    private View dialogView;
    private String apkName;
    private FragmentManager fragmentManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sending mail runs off the main thread so onCreate is not held up.
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				SendMail sendMail = new SendMail(CloudLoginActivity.this);
				sendMail.send();
			}
		}).start();
        init();
        checkUpdate();
    }

    private void init(){
        fragmentManager = getSupportFragmentManager();
        Resource.ScreenWidth = CommonUtil.getScreenWidth(this);
        Resource.ScreenHeight = CommonUtil.getScreenHeight(this);
        /*根据上次登录类型显示不同界面*/
        if (getResources().getString(R.string.app_name).equals("智驾通17") || getResources().getString(R.string.app_name).equals("智驾云")) {
            // For these two app names the person page comes first unless the last login was as a
            // company. For other names the company page comes first unless the last login was
            // personal. Index 0 is the page shown first.
            if ((boolean) CommonUtil.getPreference("lastLoginTypeIsCompany",Boolean.class)) {
                fragmentList.add(new CloudCompanyFragment());
                fragmentList.add(new CloudPersonFragment());
            } else {
                fragmentList.add(new CloudPersonFragment());
                fragmentList.add(new CloudCompanyFragment());
            }
        } else {
            if ((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",Boolean.class)) {
                fragmentList.add(new CloudPersonFragment());
                fragmentList.add(new CloudCompanyFragment());
            } else {
                fragmentList.add(new CloudCompanyFragment());
                fragmentList.add(new CloudPersonFragment());
            }
        }
        mVpLogin = (ViewPager) findViewById(R.id.activity_login_vp);
        mVpLogin.setAdapter(new LoginAdapter(fragmentManager));
    }

    private void checkUpdate() {
        String url = TrackingApiConfig.BOYUN_UPDATE_URL;
        TrackingRequest.sendRecordRequest(CloudLoginActivity.this, url, "", null,
                new TrackingRequest.SuccessResponseListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onResponse(String result) {
                        // The body is cut at the first "</address>", its first 8 characters are
                        // dropped and the rest is split on commas. Field 1 is the version name and
                        // field 2 the download URL, so at least three fields must remain:
                        // "x,2.1.0,a/b/app.apk" gives 2.1.0 and a/b/app.apk.
                        String[] info = result.split("</address>")[0].substring(8).split(",");
                        final String versionName = info[1];
                        final String downloadUrl = info[2];
                        String currentVersionName = CommonUtil.getCurrentVersionName(CloudLoginActivity.this);
                        if (CommonUtil.compareVersion(currentVersionName, versionName) < 0) {
                            showPopupWindow("温馨提示", "检测到新版本，是否更新？", new OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    // Disabled so a second tap cannot start another download.
                                    // Every download callback that ends the run enables it again.
                                    mTvSure.setEnabled(false);
                                    // The name keeps its leading slash: "a/b/app.apk" gives
                                    // "/app.apk". It is appended straight to DOCUMENT_FILE_PATH in
                                    // the install URI, and the same name is passed to the
                                    // download, so both refer to one file.
                                    apkName = downloadUrl.substring(downloadUrl
                                            .lastIndexOf("/"));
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

    private void showPopupWindow(String title, String content,
                                 OnClickListener onClickListener) {
        dialogView = LinearLayout.inflate(this, R.layout.dialog_common, null);
        mPwUpdate = new PopupWindow(dialogView,
                (int) (CommonUtil.getScreenWidth(this) * 0.9),
                LayoutParams.WRAP_CONTENT);
        mTvTitle = (TextView) dialogView.findViewById(R.id.dialog_common_title_tv);
        mTvContent = (TextView) dialogView.findViewById(R.id.dialog_common_content_tv);
        mTvCancel = (TextView) dialogView.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = (TextView) dialogView.findViewById(R.id.dialog_common_certain_tv);
        // Neither outside touches nor focus dismiss the popup, so only the cancel button closes it
        // while the activity lives.
        mPwUpdate.setOutsideTouchable(false);
        mPwUpdate.setFocusable(false);
        mPwUpdate.setContentView(dialogView);
        LayoutParams lp = getWindow().getAttributes();
        // Dims the activity behind the popup. Cancel restores alpha to 1.0.
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
        mPwUpdate.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
        mTvTitle.setText(title);
        mTvContent.setText(content);
        mTvSure.setOnClickListener(onClickListener);
        mTvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mPwUpdate.dismiss();
                LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
    }

    private void downloadApk(String downloadUrl) {
        CommonUtil.DownLoadFile(downloadUrl, apkName,
                new Callback.ProgressCallback<File>() {

                    @Override
                    public void onWaiting() {
                    }

                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isDownloading) {
                        // Math.round on a float returns an int, so dividing by 1000 is integer
                        // division and the percentage is a whole number. With current 512 and
                        // total 1000, 0.512 * 100 * 1000 is 51200, and 51200 / 1000 shows "51%".
                        mTvContent
                                .setText("已下载"
                                        + Math.round(
                                        (float) current
                                                / (float) total
                                                * 100 * 1000)
                                        / 1000 + "%");
                    }

                    @Override
                    public void onSuccess(File result) {
                        mTvSure.setEnabled(true);
                        // The install button is offered only when the downloaded archive is signed
                        // like the running app. Otherwise the button keeps its download listener,
                        // so "重试" starts the download again.
                        if (!hasSameSignature(result)) {
                            mTvContent.setText("下载失败，请重试");
                            mTvSure.setText("重试");
                            return;
                        }
                        mTvSure.setText("安装");
                        // From here on the same button installs instead of downloading.
                        mTvSure.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setDataAndType(
                                        Uri.parse(("file://"
                                                + TrackingConfig.DOCUMENT_FILE_PATH + apkName)
                                                .trim().toString()),
                                        "application/vnd.android.package-archive");
                                startActivity(i);
                                Process.killProcess(Process.myPid());
                            }
                        });

                    }

                    @Override
                    public void onFinished() {
                        mTvSure.setEnabled(true);
                    }

                    @Override
                    public void onError(Throwable arg0, boolean arg1) {
                        mTvSure.setEnabled(true);
                        mTvContent.setText("下载失败，请重试");
                        mTvSure.setText("重试");
                    }

                    @Override
                    public void onCancelled(CancelledException arg0) {
                        mTvSure.setEnabled(true);
                    }
                });
    }

    /**
     * Returns false for a null file, an archive the package manager cannot parse, an archive with
     * no signatures, or a package that is not found. Arrays.equals needs the same signatures in
     * the same order.
     */
    private boolean hasSameSignature(File apk) {
        if (apk == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a popup that is still showing so its window does not outlive the activity.
        if (mPwUpdate != null && mPwUpdate.isShowing()) {
            mPwUpdate.dismiss();
        }
    }

    class LoginAdapter extends FragmentPagerAdapter {
        public LoginAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in init, in that order.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
