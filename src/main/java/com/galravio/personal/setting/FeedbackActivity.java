/*
 * Validates a feedback form and mails it on a background thread. It polls for the result from a
 * main-thread Handler: first after 1000 ms, then every 500 ms. The volatile isSendSuc flag is
 * written by the worker and read by the poll. times counts polls, and a new worker is started only
 * when the previous one has finished without success. After 10 polls, about 5.5 s, it gives up and
 * re-enables the button.
 */
package com.galravio.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galravio.cloud_tsxcl.R;
import com.galravio.mail.SendMail;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_setting_feedback)
public class FeedbackActivity extends BaseActivity {

	@ViewInject(R.id.feed_back_email_et)
	EditText mEtEmail;
	@ViewInject(R.id.feed_back_qq_et)
	EditText mEtQQ;
	@ViewInject(R.id.feed_back_title_et)
	EditText mEtTitle;
	@ViewInject(R.id.feed_back_adivice_et)
	EditText mEtContent;
	@ViewInject(R.id.feed_back_send_bt)
	Button mBtSend;
	@ViewInject(R.id.activity_setting_feedback_linear)
	LinearLayout linear;
	private SendMail sendMail;
	/**
	 * volatile lets the main-thread poll see the result written by the worker thread.
	 */
	private volatile boolean isSendSuc = false;
	private Handler handler;
	private int times = 0;
	private Thread sendThread = null;
	private Runnable sendTask = null;

	// 发送按钮
	@Event(value = { R.id.feed_back_send_bt })
	private void sendMail(View v) {
		sendMails();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		String title = getIntent().getStringExtra("title");
		super.init(true, title, "", null);

	}

	private Runnable resultRunnable = new Runnable() {

		@Override
		public void run() {
			// times counts polls, not send attempts. Polls 1 to 9 reschedule, and the tenth stops.
			times++;
			if (isSendSuc) {// 发送成功
				disMissProgressBar();
				mEtQQ.setText("");
				mEtTitle.setText("");
				mEtContent.setText("");
				mEtEmail.setText("");
				mBtSend.setEnabled(true);
				ToastUtil.showShort("反馈信息发送成功");
				LogUtil.i("成功");

			} else {
				if (times < 10) {// 反馈尝试次数小于10继续尝试
					// A running attempt is never duplicated; a resend starts only after the last
					// thread has ended.
					if (!sendThread.isAlive()) {// 上一次发送已结束仍未成功，另起线程重发
						sendThread = new Thread(sendTask);
						sendThread.start();
					}
					LogUtil.i(String.format("第%d次请求发送反馈方法", times));
					handler.postDelayed(this, 500);
				} else {
					disMissProgressBar();
					mBtSend.setEnabled(true);
					ToastUtil.showShort("反馈信息未发送成功，请重新发送");
					LogUtil.i("失败");
					// Resetting the counter lets the next press start again from zero, as
					// sendMails also does.
					times = 0;
				}

			}
		}
	};

	/**
	 * @Title: sendMails
	 * @Description: 发送反馈信息
	 * @return void 返回类型
	 */
	private void sendMails() {
		if (TextUtils.isEmpty(mEtContent.getText().toString().trim())) {
			ToastUtil.showShort("请输入反馈信息");
		} else {
			String email = mEtEmail.getText().toString().trim();
			// 注意，点号有特殊意义，必须转义
			String regex = "\\p{Alpha}\\w{2,15}[@][a-z0-9]{3,}[.]\\p{Lower}{2,}";

			// An empty email is accepted, and only a non-empty one must match the pattern.
			if (email != null && email.length() > 0
					&& !email.matches(regex)) {
				ToastUtil.showShort("请输入正确的email");
			} else {// 开启线程发送反馈，若失败，继续发送，次数10次
				if (!CommonUtil.isNetworkConnected(this)) {
					ToastUtil.showShort("网络异常，请确认您的网络是否正常");
				} else {
					// The Handler is created here on the main thread for each send, and
					// resultRunnable posts itself back through it.
					handler = new Handler();
					sendMail = new SendMail(this);
					mBtSend.setEnabled(false);
					showProgressBar();
					isSendSuc = false;
					times = 0;
					sendThread = new Thread(sendTask = new Runnable() {

						@Override
						public void run() {
							// The QQ, title and content fields are joined with labels into the
							// mail body, and the email is passed as the second argument. The
							// returned flag becomes the poll's success signal.
							isSendSuc = sendMail.sendFeed("\n反馈人QQ："
									+ mEtQQ.getText().toString().trim()
									+ "\n反馈标题："
									+ mEtTitle.getText().toString().trim()
									+ "\n反馈内容："
									+ mEtContent.getText().toString().trim(),
									mEtEmail.getText().toString().trim());

						}
					});
					sendThread.start();

					handler.postDelayed(resultRunnable, 1000);

				}

			}
		}

	}
}
