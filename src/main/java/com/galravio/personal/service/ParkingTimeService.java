/*
 * Runs a parking countdown that broadcasts the remaining seconds once per second. At zero it plays
 * the ringtone and vibrates as ParkingTimeActivity's flags allow, and then shows a dialog. A
 * receiver registered in onCreate listens for the pause action and sets the static isClickPause.
 * While that flag is set, ticks send nothing and cannot fire the alert, but the timer keeps
 * running. Each start command replaces the running timer, and the dialog's button and onDestroy
 * release the same resources.
 */
package com.galravio.personal.service;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;

import com.galravio.application.TrackingApplication;
import com.galravio.cloud_tsxcl.R;
import com.galravio.personal.homepage.ParkingTimeActivity;
import com.galravio.util.CommonUtil;

import java.io.IOException;

import org.xutils.common.util.LogUtil;

public class ParkingTimeService extends Service {
	private MCountDownTimer timer;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	private Dialog dialog;

	private final IBinder mBinder = new ParkingTimeBinder();
	public static final String UPDATE_TIME_BROADCAST_ACTION = "com.galravio.update_time_broadcast_action";
	public static final String PARKING_SERVICE_ACTION = "com.galravio.service.ParkingTimeService";
	/**
	 * One intent is reused for every tick, and its "leftTime" extra is overwritten each time.
	 */
	private Intent updateTimeIntent = new Intent(UPDATE_TIME_BROADCAST_ACTION);
	/**
	 * Set by the pause receiver; nothing in this service resets it.
	 */
	public static boolean isClickPause = false;

	public class ParkingTimeBinder extends Binder {
		public ParkingTimeService getService() {
			return ParkingTimeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerPauseReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels any earlier timer so that only one countdown ticks at a time.
		if (timer != null) {
			timer.cancel();
		}
		if(intent!=null){
			CommonUtil.setPreferences("serviceHasException", false);
			// One extra second is added, so "time" = 60 gives 61000 ms with 1000 ms ticks.
			timer = new MCountDownTimer((intent.getExtras().getInt("time", 0) + 1) * 1000, 1000);
			timer.start();
		}else{
			// A null intent records the exception flag and starts no timer.
			CommonUtil.setPreferences("serviceHasException", true);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 注册停车倒计时暂停广播接收器
	 */
	private void registerPauseReceiver() {
		registerReceiver(receiver, new IntentFilter(ParkingTimeActivity.PAUSE_BROADCAST_ACTION));
	}

	class MCountDownTimer extends CountDownTimer {

		public MCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The division is integer division, so Math.round gets an already truncated value. For
			// example, 59990 ms becomes millis 59989, which gives 59 and then leftTime 58.
			long millis = millisUntilFinished - 1; // 毫秒数
			if (!isClickPause) {
				LogUtil.i("倒计时：" + Math.round(millis / 1000) + "---" + millis);
				updateTimeIntent.putExtra("leftTime", Math.round(millis / 1000) - 1);
				TrackingApplication.getApplication().sendBroadcast(updateTimeIntent);
				// Fires when millis is between 1000 and 1999, which is where leftTime reaches 0.
				if (Math.round(millis / 1000) - 1 == 0) {
					if (ParkingTimeActivity.isPlaySound) {
						playSound();
					}
					if (ParkingTimeActivity.isPlayVibrator) {
						playVibrator();
					}
					// Built on the service context. Its button dismisses the dialog and stops the
					// timer, receiver, sound and vibration.
					dialog = CommonUtil.showDialog(ParkingTimeService.this, R.string.app_name, "停车倒计时结束", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
							if (timer != null) {
								timer.cancel();
							}
							try {
								// Guarded because onDestroy unregisters as well, and unregistering
								// twice throws IllegalArgumentException.
								unregisterReceiver(receiver);
							} catch (Exception e) {
							}
							if (mMediaPlayer != null) {
								mMediaPlayer.stop();
							}
							if (mVibrator != null) {
								mVibrator.cancel();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * 停车暂停广播接收器
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ParkingTimeActivity.PAUSE_BROADCAST_ACTION)) {
				isClickPause = true;
			}
		}
	};

	/**
	 * 当倒计时结束时声音提示
	 */
	private void playSound() {
		// Plays the device's default ringtone once; exceptions from prepare are printed, and start
		// is still called.
		mMediaPlayer = MediaPlayer.create(this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
		mMediaPlayer.setLooping(false);
		try {
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMediaPlayer.start();
	}

	/**
	 * 当倒计时结束时振动提示
	 */
	private void playVibrator() {
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		// Waits 100 ms, vibrates 400 ms, pauses 100 ms and vibrates 400 ms; a repeat index of -1
		// plays it once.
		long[] pattern = { 100, 400, 100, 400 };
		mVibrator.vibrate(pattern, -1);
	}

	@Override
	public void onDestroy() {
		// Releases the same timer, receiver, player and vibrator as the dialog button.
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		stopSelf();
	}

}
