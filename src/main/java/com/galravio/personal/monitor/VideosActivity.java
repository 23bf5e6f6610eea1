/*
 * Lets a user watch up to four live camera streams of one vehicle, chosen from eight channel rows.
 * Tapping a row runs onCheck, which either claims the lowest free video slot and asks the server
 * through requestVideo to open that channel, or releases the slot and sends a stop. The server's
 * "open ok:" reply carries the stream URL that a VideoView then loads. The shared list pairs each
 * open slot with its row, and urlList pairs each loaded slot with its URL; timers, a 10-second
 * heartbeat and a one-second stall check read these to retry, time out or close a channel. Tapping
 * a video tile toggles it between the two-by-two grid and full screen, and a search popup lets a
 * company user switch vehicles, closing every open row.
 */
package com.galravio.personal.monitor;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 个人--视频
 *
 */
@ContentView(R.layout.activity_video)
public class VideosActivity extends BaseActivity implements MediaPlayer.OnErrorListener {
	/**
	 * Rows shown in the search popup's ListView; refilled either with every vehicle (search icon)
	 * or with the vehicles matching the typed text (afterTextChanged) before showPopupWindow runs.
	 */
	private List<Map<String, String>> carPlateList = new ArrayList<>();// 车牌号list

	/**
	 * One entry per open channel: "VideoView" is the slot index 0–3 and "CheckBox" is the row
	 * index 0–7. Its size caps opening at four, and server replies and timers use it to map a row
	 * back to a slot or the reverse.
	 */
	private List<Map<String, Integer>> list = new ArrayList<>();
	/**
	 * Scratch entry, replaced with a new map each time a channel is added so earlier entries in
	 * list are not changed.
	 */
	private Map<String, Integer> map = new HashMap<String, Integer>();
	/**
	 * Entries hold "index" (slot number as a string) and "url"; each is added by the VideoTimer
	 * constructor and removed when its channel is closed or fails. videoLagRunnable walks this
	 * list, so only slots with a known URL are stall-checked.
	 */
	private List<Map<String, String>> urlList = new ArrayList<>();
	private Map<String, String> urlMap = new HashMap<>();
	/**
	 * Playback position of each slot seen by videoLagRunnable on its previous pass; an equal value
	 * one second later counts as a stall.
	 */
	private int[] lastPosition = new int[4];
	/**
	 * Slots already taken, rebuilt from list before each free-slot test in onCheck.
	 */
	private List<Integer> checkVideoPath = new ArrayList<Integer>();
	private String requestError = "加载失败 , 请稍后重试";
	private String timeoutError = "请求超时 , 请稍后重试";
	private ListView listView;

	// 是否全屏显示
	private boolean isFirstFullscreen = false;
	/**
	 * Each flag marks its slot as enlarged to full screen. While any of them is set, onCheck turns
	 * a close tap into a switch of the enlarged slot, and both timers' onFinish leave the channel
	 * alone.
	 */
	private boolean isSecondFullscreen = false;
	private boolean isThirdFullscreen = false;
	private boolean isFourthFullscreen = false;
	/**
	 * Every TimeOutTimer and VideoTimer that is started; all of them are cancelled on a vehicle
	 * switch and in onDestroy.
	 */
	private List<CountDownTimer> requestTimers = new ArrayList<CountDownTimer>();

	/**
	 * Holds at most one entry: onCheck clears both before putting the newest TimeOutTimer and its
	 * slot, so only the latest timeout timer can be cancelled through timeOutTimers.
	 */
	private Map<String, Object> timeOutMap = new HashMap<>();
	private List<Map<String, Object>> timeOutTimers = new ArrayList<>();

	/**
	 * The eight row layouts are the click targets of onCheck; their ids, in order, make up
	 * checkBoxIDs, so row index i is sent to the server as channel i+1.
	 */
	@ViewInject(R.id.activity_videos_first_line_ll)
	LinearLayout mLlFirst;// 监控通道第一路 - 父布局
	@ViewInject(R.id.activity_videos_second_line_ll)
	LinearLayout mLlSecond;// 监控通道第二路 - 父布局
	@ViewInject(R.id.activity_videos_third_line_ll)
	LinearLayout mLlThird;// 监控通道第三路 - 父布局
	@ViewInject(R.id.activity_videos_fourth_line_ll)
	LinearLayout mLlFourth;// 监控通道第四路 - 父布局
	@ViewInject(R.id.activity_videos_fifth_line_ll)
	LinearLayout mLlFifth;// 监控通道第五路 - 父布局
	@ViewInject(R.id.activity_videos_sixth_line_ll)
	LinearLayout mLlSixth;// 监控通道第六路 - 父布局
	@ViewInject(R.id.activity_videos_seventh_line_ll)
	LinearLayout mLlSeventh;// 监控通道第七路 - 父布局
	@ViewInject(R.id.activity_videos_eighth_line_ll)
	LinearLayout mLlEighth;// 监控通道第八路 - 父布局
	@ViewInject(R.id.activity_videos_first_line_cb)
	CheckBox mCbFirst;// 监控通道第一路 - 复选框
	@ViewInject(R.id.activity_videos_second_line_cb)
	CheckBox mCbSecond;// 监控通道第二路 - 复选框
	@ViewInject(R.id.activity_videos_third_line_cb)
	CheckBox mCbThird;// 监控通道第三路 - 复选框
	@ViewInject(R.id.activity_videos_fourth_line_cb)
	CheckBox mCbFourth;// 监控通道第四路 - 复选框
	@ViewInject(R.id.activity_videos_fifth_line_cb)
	CheckBox mCbFifth;// 监控通道第五路 - 复选框
	@ViewInject(R.id.activity_videos_sixth_line_cb)
	CheckBox mCbSixth;// 监控通道第六路 - 复选框
	@ViewInject(R.id.activity_videos_seventh_line_cb)
	CheckBox mCbSeventh;// 监控通道第七路 - 复选框
	@ViewInject(R.id.activity_videos_eighth_line_cb)
	CheckBox mCbEighth;// 监控通道第八路 - 复选框
	@ViewInject(R.id.activity_video_search_iv)
	ImageView mIvSearch;// 搜索 - 放大镜
	@ViewInject(R.id.activity_video_search_delete_iv)
	ImageView mIvSearchDel;// 搜索 - 删除
	@ViewInject(R.id.activity_video_search_ll)
	LinearLayout mLlSearch;// 搜索 - 布局
	@ViewInject(R.id.activity_video_linear)
	LinearLayout linear;// 透明状态栏栏目容器
	@ViewInject(R.id.activity_base_title1_tv)
	TextView mTvTitle;// 标题 -- 车辆车牌
	/**
	 * Spinners indexed by slot in progressBars; a visible spinner is also the sign, tested by both
	 * timers, that a slot is still loading.
	 */
	@ViewInject(R.id.fourth_progressBar)
	ProgressBar mPbFourth;// 第四个视频加载进度
	@ViewInject(R.id.third_progressBar)
	ProgressBar mPbThird;
	@ViewInject(R.id.second_progressBar)
	ProgressBar mPbSecond;
	@ViewInject(R.id.first_progressBar)
	ProgressBar mPbFirst;
	/**
	 * Slot views, ordered first to fourth in videoViews; each sits inside the matching
	 * RelativeLayout tile.
	 */
	@ViewInject(R.id.fourth_video_view)
	VideoView mVvFourth;
	@ViewInject(R.id.third_video_view)
	VideoView mVvThird;
	@ViewInject(R.id.second_video_view)
	VideoView mVvSecond;
	@ViewInject(R.id.first_video_view)
	VideoView mVvFirst;
	@ViewInject(R.id.fourth_video_view_rl)
	RelativeLayout mRlFourth;
	@ViewInject(R.id.third_video_view_rl)
	RelativeLayout mRlThird;
	@ViewInject(R.id.second_video_view_rl)
	RelativeLayout mRlSecond;
	@ViewInject(R.id.first_video_view_rl)
	RelativeLayout mRlFirst;
	/**
	 * Sized in init to a square of the full screen width holding the four tiles.
	 */
	@ViewInject(R.id.activity_video_all_video_views_rl)
	RelativeLayout mRlAllVideo;
	/**
	 * Divider lines of the grid; hidden whenever one tile is enlarged and shown again when the
	 * grid returns.
	 */
	@ViewInject(R.id.horizontal_border_view)
	View mVHorBorder;
	@ViewInject(R.id.vertical_border_view)
	View mVVerBorder;
	@ViewInject(R.id.activity_video_search_et)
	AutoCompleteTextView mActvSearch;// 搜索

	/**
	 * Dropdown of search results; built once in init and shown below the search bar by
	 * showPopupWindow.
	 */
	private PopupWindow mPwCarResult;
	private BaseAdapter adapter;
	private int screenWidth;
	/**
	 * Tile side length: half the screen width minus 8 px; a 1080 px wide screen gives 532.
	 */
	private int halfWidth;// 四个视频View 控件宽高一样
	// 搜索 + 点击车牌号
	@Event(value = { R.id.activity_video_search_iv,
			R.id.activity_video_search_delete_iv })
	private void search(View view) {
		// The search icon fills the popup with every vehicle; the delete icon empties the field.
		switch (view.getId()) {
		case R.id.activity_video_search_iv:
			// 设置下拉列表数据
			carPlateList.clear();
			carPlateList.addAll(CompanyMonitorActivity.videosList);
			showPopupWindow();
			break;
		case R.id.activity_video_search_delete_iv:
			// Emptying the text fires afterTextChanged, where every row matches because
			// contains("") is true, so the popup lists all vehicles and the icons swap back.
			mActvSearch.setText("");
			mIvSearch.setVisibility(View.VISIBLE);
			break;
		}
	}

	// 监控通道被选中 + 点波框 + 播放视频
	private long lastClickCheckbox;
	/**
	 * Row tap: an unchecked row opens its channel into a free slot, a checked row closes it, or,
	 * while a slot is enlarged, makes that row's slot the enlarged one.
	 */
	@Event(value = { R.id.activity_videos_first_line_ll,
			R.id.activity_videos_second_line_ll,
			R.id.activity_videos_third_line_ll,
			R.id.activity_videos_fourth_line_ll,
			R.id.activity_videos_fifth_line_ll,
			R.id.activity_videos_sixth_line_ll,
			R.id.activity_videos_seventh_line_ll,
			R.id.activity_videos_eighth_line_ll })
	private void onCheck(View view) {
		// After a tap on a checked row in full screen, the row id is recorded; a second tap on the
		// same row while still enlarged is ignored here.
		if ((isFirstFullscreen || isSecondFullscreen || isThirdFullscreen
				|| isFourthFullscreen) && view.getId() == lastClickCheckbox) {
			lastClickCheckbox = view.getId();
			return;
		}
		// Re-arms reply handling; a vehicle switch sets this false so that late "open" replies for
		// the old vehicle are dropped.
		isCheckAndClick = true;
		for (int i = 0; i < checkBoxIDs.length; i++) {
			if (checkBoxIDs[i] == view.getId()) {// 监控通道被选中
				// The checkbox state decides the action: unchecked means open, checked means
				// close.
				if (checkBoxes[i].isChecked() == false) {// 判断是否存在Check事件
					// 添加
					if ((i + 1) > videoNumbers) {
						ToastUtil.showShort("当前线路无视频资源");
						return;
					}
					// 超四路视频不加载
					if (list.size() >= 4) {
						ToastUtil.showShort("超过最大播放上限");
						return;
					}
					// 正常添加
					for (int j = 0; j < videoViews.length; j++) {
						checkVideoPath.clear();
						for (int k = 0; k < list.size(); k++) {// 1,2,3,4
							checkVideoPath.add(list.get(k).get("VideoView"));
						}
						// 是否被占用判断
						if (!checkVideoPath.contains(j)) {
							map = new HashMap<String, Integer>();
							// Provisional slot; the reply handler later overwrites it with the
							// slot matched from the stream URL.
							currentVideoIndex = j;
							progressBars[j].setVisibility(View.VISIBLE);// 显示加载过程
							checkBoxes[i].setChecked(true);
							// 存入list中
							map.put("VideoView", j);// 添加视频序号
							map.put("CheckBox", i);// 添加选中多选框的序号
							list.add(map);
							// 取消多次请求的
							for (int s = 0; s < timeOutTimers.size(); s++) {
								if (Integer.valueOf(timeOutTimers.get(s).get(
										"VideoView").toString()) == j) {
									CountDownTimer timer = (CountDownTimer) timeOutTimers
											.get(s).get("Timer");
									timer.cancel();
								}
							}
							// Closes the channel after 40 s if the slot still has not started
							// playing.
							TimeOutTimer timer = new TimeOutTimer(j, i);
							timer.start();
							requestTimers.add(timer);
							timeOutTimers.clear();
							timeOutMap.clear();
							timeOutMap.put("VideoView", j);
							timeOutMap.put("Timer", timer);
							timeOutTimers.add(timeOutMap);
							// Clears the stall clock of the slot, then requestVideo asks the
							// server to open channel i+1 with command 1.
							lastPauseTime[j] = 0;
							// 开启视频
							requestVideo(i + 1, 1,

							new TrackingRequest.SuccessResponseListener() {

								// Runs on each reply to the open request; failures and successes
								// are told apart by substrings of the reply text.
								@Override
								public void onResponse(String result) {
									try {
										if (!isCheckAndClick) {
											return;
										}
										// Failed open: the reply's last character is read as a
										// number and matched against each entry's "CheckBox"
										// index, so a reply ending in "2" selects the entry whose
										// row index is 2. With no match, slot 0 and row 0 are
										// used; a non-digit ending throws and is caught below.
										if (result.contains("open fail")) {
											// isDestroyed exists only from API 17, so on newer
											// releases the toast is skipped once the activity is
											// gone.
											if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
												if (!isDestroyed()) {
													if (result
															.contains("device 3G not online")) {
														ToastUtil
																.showShort("正在打开3G链路，请稍后重试 ");
													} else {
														ToastUtil
																.showShort("加载视频地址失败 ");
													}
												}
											} else {
												if (result
														.contains("device 3G not online")) {
													ToastUtil
															.showShort("正在打开3G链路，请稍后重试 ");
												} else {
													ToastUtil
															.showShort("加载视频地址失败 ");
												}
											}
											// 取消加载进度条
											int currentVideo = 0;
											int currentCheck = 0;
											for (int p = 0; p < list.size(); p++) {
												if (list.get(p).get("CheckBox") == Integer
														.valueOf(result
																.substring(
																		result.length() - 1,
																		result.length()))) {
													currentVideo = list.get(p)
															.get("VideoView");
													currentCheck = list.get(p)
															.get("CheckBox");
												}
											}
											// Tears down only a slot that is still loading (not
											// playing, spinner and view visible), so a stream that
											// already started is kept.
											if (!videoViews[currentVideo]
													.isPlaying()
													&& progressBars[currentVideo]
															.getVisibility() == View.VISIBLE
													&& videoViews[currentVideo]
															.getVisibility() == View.VISIBLE) {
												// Message 1 makes the handler send a stop (command
												// 2) for the matched row's channel number.
												Message msg = new Message();
												msg.what = 1;
												msg.obj = (currentCheck + 1);// for
																				// request
																				// video
												handler.sendMessage(msg);
												videoViews[currentVideo]
														.stopPlayback();
												progressBars[currentVideo]
														.setVisibility(View.GONE);
												checkBoxes[currentCheck]
														.setChecked(false);
												// 删除该视频list
												for (int k = 0; k < list
														.size(); k++) {
													if (list.get(k).get(
															"VideoView") == currentVideo) {
														list.remove(k);
														break;
													}
												}
											}
											return;
										}
										// Successful open: the text after "open ok:" is the stream
										// URL.
										if (result.contains("open ok:")) {
											String url = result.replace(
													"open ok:", "");
											if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
												if (!isDestroyed()) {
													ToastUtil
															.showShort("请求视频成功 , 正在加载");
												}
											} else {
												ToastUtil
														.showShort("请求视频成功 , 正在加载");
											}
											// 查找对应的视频序号
											for (int m = 0; m < list.size(); m++) {
												// The row is read from the single character six
												// places from the end of the URL; for a 40-character
												// URL that is the character at index 34. The
												// matching entry's slot becomes currentVideoIndex.
												if (list.get(m).get("CheckBox") == Integer
														.valueOf(url
																.subSequence(
																		url.length() - 6,
																		url.length() - 5)
																.toString())) {
													currentVideoIndex = list
															.get(m).get(
																	"VideoView");
												}
											}
											// Starts a 30 s retry timer; its constructor adds the
											// slot and URL to urlList, and storing it in
											// videoTimers lets the close branch cancel it.
											VideoTimer currentTimer = new VideoTimer(
													30000, currentVideoIndex,
													result.replace("open ok:",
															""));
											currentTimer.start();
											requestTimers.add(currentTimer);
											videoTimers[currentVideoIndex] = currentTimer;
											// 视频心跳
											handler.removeCallbacks(videoHeartRunnable);
											handler.postDelayed(
													videoHeartRunnable,
													SEND_HEART_TIME);
											// 视频卡顿监听
											handler.removeCallbacks(videoLagRunnable);
											handler.postDelayed(
													videoLagRunnable, 1000);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, errorListener);
							// Stops after the first free slot, so one row takes exactly one slot.
							return;
						}
					}
				} else {
					// 删除
					for (int j = 0; j < list.size(); j++) {
						if (i == list.get(j).get("CheckBox")) {
							int checkedVideo = list.get(j).get("VideoView");
							// While a slot is enlarged, closing becomes a switch: only the chosen
							// slot's isClickCheckBox flag is set and its tile is clicked, so the
							// tile handler enlarges that slot instead.
							if (isFirstFullscreen || isSecondFullscreen
									|| isThirdFullscreen || isFourthFullscreen) {
								for (int k = 0; k < 4; k++) {
									isClickCheckBox[k] = false;
								}
								isClickCheckBox[checkedVideo] = true;
								videoLayouts[checkedVideo].performClick();
								lastClickCheckbox = view.getId();
								return;
							}
							// 关闭加载过程效果
							progressBars[checkedVideo].setVisibility(View.GONE);
							checkBoxes[i].setChecked(false);
							list.remove(j);
							// The slot has no VideoTimer until an "open ok:" reply arrived.
							if (videoTimers[checkedVideo] != null) {
								videoTimers[checkedVideo].cancel();
							}
							videoViews[checkedVideo].stopPlayback();
							videoViews[checkedVideo].setVideoURI(Uri.parse(""));
							// Removing the URL takes the slot out of videoLagRunnable's checks.
							for (int m = 0; m < urlList.size(); m++) {
								if (Integer.valueOf(urlList.get(m).get("index")) == checkedVideo) {
									urlList.remove(m);
								}
							}
							videoViews[checkedVideo].setVideoURI(Uri.parse(""));
							// Hiding and showing the VideoView again releases and recreates its
							// drawing surface, as SurfaceView does on visibility changes.
							videoViews[checkedVideo].setVisibility(View.INVISIBLE);
							videoViews[checkedVideo].setVisibility(View.VISIBLE);
							// 停止请求
							Message msg = new Message();
							msg.what = 1;
							msg.obj = (i + 1);// for request video
							handler.sendMessage(msg);
							Log.i("TAG", "关闭---" + urlList.toString() + "-----list:"
									+ list.toString());
							return;
						}
					}
				}
			}
		}

	}

	/**
	 * Slot shared between onCheck and the open reply; when no entry matches the URL, the value
	 * left by the last onCheck is used.
	 */
	private int currentVideoIndex;
	/**
	 * Created on the main thread, so the stop requests and the posted heartbeat and stall
	 * runnables all run there. Message 1 carries the channel number in obj.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// 停止请求该路视频
			case 1:
				// obj is turned into text and parsed back to the channel number, sent with command
				// 2.
				requestVideo(Integer.valueOf(msg.obj + ""), 2, listener,
						errorListener);
				break;
			default:
				break;
			}
			return false;
		}
	});

	private VideoTimer firstVideoTimer;
	private VideoTimer secondVideoTimer;
	private VideoTimer thirdVideoTimer;
	private VideoTimer fourthVideoTimer;
	/**
	 * Retry timer for one slot over 30 s, ticking every second. While ticking it reloads the URL
	 * if the slot is not playing; at the end, a slot still at position 0 with its spinner shown is
	 * closed locally.
	 */
	class VideoTimer extends CountDownTimer {
		private int index;
		private String url;

		public VideoTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Besides setting up the countdown, registers the slot and URL in urlList, so creating one
		 * is what enrolls the slot in the stall check.
		 */
		public VideoTimer(long millisInFuture, int videoViewIndex, String url) {
			super(millisInFuture, 1000);
			index = videoViewIndex;
			this.url = url;
			urlMap = new HashMap<String, String>();
			urlMap.put("index", String.valueOf(videoViewIndex));
			urlMap.put("url", String.valueOf(url));
			urlList.add(urlMap);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			try {
				// Integer seconds left decide the retries: 25400 ms gives 25, a retry point, while
				// 24600 ms gives 24 and is skipped.
				if (millisUntilFinished / 1000 == 30
						|| millisUntilFinished / 1000 == 25
						|| millisUntilFinished / 1000 == 20
						|| millisUntilFinished / 1000 == 15
						|| millisUntilFinished / 1000 == 10) {
					if (!videoViews[index].isPlaying()) {
						playVideos(videoViews[index], url);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish() {
			try {
				// Gives up only if playback never advanced and the spinner still shows; nothing
				// changes while any slot is enlarged.
				if (videoViews[index].getCurrentPosition() == 0
						&& progressBars[index].getVisibility() == View.VISIBLE) {
					if (!isFirstFullscreen && !isSecondFullscreen
							&& !isThirdFullscreen && !isFourthFullscreen) {
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).get("VideoView") == index) {
								// Unchecks the row and removes the entry without sending a stop
								// request to the server.
								checkBoxes[list.get(i).get("CheckBox")]
										.setChecked(false);
								list.remove(i);
								for (int m = 0; m < urlList.size(); m++) {
									if (Integer.valueOf(urlList.get(m).get(
											"index")) == index) {
										urlList.remove(m);
									}
								}
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
									if (!isDestroyed()) {
										ToastUtil.showShort(requestError);
									}
								} else {
									ToastUtil.showShort(requestError);
								}
								progressBars[index].setVisibility(View.GONE);
								videoViews[index].setVideoURI(Uri.parse(""));
								// Also stops the tracked timeout timer of this slot so the channel
								// is not closed a second time.
								for (int j = 0; j < timeOutTimers.size(); j++) {
									if (Integer.valueOf(timeOutTimers.get(j)
											.get("VideoView").toString()) == index) {
										CountDownTimer timer = (CountDownTimer) timeOutTimers
												.get(j).get("Timer");
										timer.cancel();
									}
								}
							}
						}
						Log.i("TAG", "失败---" + urlList.toString() + "-----list:"
								+ list.toString());
					} else {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/** 超时 */
	class TimeOutTimer extends CountDownTimer {
		/**
		 * Slot and row index of the channel whose open request is being timed.
		 */
		private int currentVideo, currentCheck;

		public TimeOutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Fixed 40 s countdown with 1 s ticks; ticks do nothing, only onFinish acts.
		 */
		public TimeOutTimer(int currentVideoIndex, int currentCheckIndex) {
			super(40000, 1000);
			currentVideo = currentVideoIndex;
			currentCheck = currentCheckIndex;
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			try {
				// Times out only a slot that never advanced, still shows its spinner and is
				// visible, and only while no slot is enlarged.
				if (videoViews[currentVideo].getCurrentPosition() == 0
						&& progressBars[currentVideo].getVisibility() == View.VISIBLE
						&& videoViews[currentVideo].getVisibility() == View.VISIBLE) {
					if (!isFirstFullscreen && !isSecondFullscreen
							&& !isThirdFullscreen && !isFourthFullscreen) {
						for (int k = 0; k < list.size(); k++) {
							if (list.get(k).get("VideoView") == currentVideo) {
								// Sends a stop for the channel, then clicks the row, which runs
								// onCheck's close branch (it is still checked) and clears slot,
								// URL and timer state.
								Message msg = new Message();
								msg.what = 1;
								msg.obj = (currentCheck + 1);// 超时
								handler.sendMessage(msg);
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
									if (!isDestroyed()) {
										ToastUtil.showShort(timeoutError);
									}
								} else {
									ToastUtil.showShort(timeoutError);
								}
								checkBoxLayouts[list.get(k).get("CheckBox")]
										.performClick();
								try {
									// Blocks the calling main thread for 300 ms before returning.
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// 停止请求视频
								return;
							}
						}
						Log.i("TAG", "超时---" + urlList.toString() + "-----list:"
								+ list.toString());
					} else {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Camera count from the "CameraNum" extra or the chosen vehicle; rows at or past this index
	 * are greyed out and refuse to open. It stays 0 if the extra is empty.
	 */
	private int videoNumbers = 0;
	/**
	 * simID, sessionID and devType are sent with every request; onCreate and a vehicle switch
	 * replace them, and the switch also sets a new sessionID.
	 */
	private String simID = "10000000000";
	private String sessionID = UtilDate.getTime();
	private String devType = "GPRS-evo";
	/**
	 * videoLayouts, progressBars, videoViews and videoTimers are indexed by slot (4);
	 * checkBoxLayouts, checkBoxes and checkBoxIDs by row (8).
	 */
	private RelativeLayout[] videoLayouts;
	private LinearLayout[] checkBoxLayouts;
	private ProgressBar[] progressBars;
	private CheckBox[] checkBoxes;
	private int[] checkBoxIDs;
	private VideoView[] videoViews;
	private VideoTimer[] videoTimers;

	// 工具类初始化view
	@Override
	public void onCreate(Bundle icicle) {
		// Expects intent extras; they are read before super.init, which gets the plate as title,
		// and before init, which greys rows using videoNumbers.
		super.onCreate(icicle);
		// 获取数据
		plate = getIntent().getExtras().getString("CarPlate");
		simID = getIntent().getExtras().getString("SIM");
		devType = getIntent().getExtras().getString("DevType");
		// A non-numeric "CameraNum" throws here.
		if (!TextUtils.isEmpty(getIntent().getExtras().getString("CameraNum"))) {
			videoNumbers = Integer.valueOf(getIntent().getExtras().getString(
					"CameraNum"));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, plate, null, null);
		init();
	}

	private void init() {
		// Builds the slot and row arrays, the search popup, the tile sizes and the four tile click
		// handlers.
		screenWidth = CommonUtil.getScreenWidth(this);
		halfWidth = (screenWidth / 2) - 8;
		// The search bar is shown only when the "isCompanyLogin" preference is true.
		if (!(Boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class)) {
			mLlSearch.setVisibility(View.GONE);
		}
		// 关键字动态查询
		mActvSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable text) {
				// Keeps vehicles whose trimmed plate, SIM id or device number contains the typed
				// text, then shows or refreshes the popup on every change.
				carPlateList.clear();
				for (int i = 0; i < CompanyMonitorActivity.videosList.size(); i++) {
					Map<String, String> map = CompanyMonitorActivity.videosList
							.get(i);
					if (map.get("CarPlate").trim().contains(text)
							|| map.get("SimID").trim().contains(text)
							|| map.get("DeviceNO").trim().contains(text)) {
						carPlateList.add(map);
					}
				}
				showPopupWindow();
				if (TextUtils.isEmpty(text)) {
					mIvSearch.setVisibility(View.VISIBLE);
					mIvSearchDel.setVisibility(View.GONE);
				} else {
					mIvSearch.setVisibility(View.GONE);
					mIvSearchDel.setVisibility(View.VISIBLE);
				}
			}

		});

		// The popup's list is kept as listView; showPopupWindow attaches a new adapter to it.
		View view = LayoutInflater.from(this).inflate(
				R.layout.search_video_result, null);
		mPwCarResult = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPwCarResult.setOutsideTouchable(true);
		mPwCarResult.setBackgroundDrawable(new BitmapDrawable());
		mPwCarResult.setOutsideTouchable(true);
		mPwCarResult.setContentView(view);
		listView = (ListView) view.findViewById(R.id.search_video_ll);
		// Arrays are built here, after view injection, so the injected views are filled in; each
		// VideoView reports errors to onError.
		videoViews = new VideoView[] { mVvFirst, mVvSecond, mVvThird, mVvFourth };
		for (int i = 0; i < videoViews.length; i++) {
			videoViews[i].requestFocus();
			videoViews[i].setClickable(true);
			videoViews[i].setOnErrorListener(this);
		}
		videoLayouts = new RelativeLayout[] { mRlFirst, mRlSecond, mRlThird,
				mRlFourth };
		checkBoxLayouts = new LinearLayout[] { mLlFirst, mLlSecond, mLlThird,
				mLlFourth, mLlFifth, mLlSixth, mLlSeventh, mLlEighth };
		progressBars = new ProgressBar[] { mPbFirst, mPbSecond, mPbThird,
				mPbFourth };
		checkBoxIDs = new int[] { R.id.activity_videos_first_line_ll,
				R.id.activity_videos_second_line_ll,
				R.id.activity_videos_third_line_ll,
				R.id.activity_videos_fourth_line_ll,
				R.id.activity_videos_fifth_line_ll,
				R.id.activity_videos_sixth_line_ll,
				R.id.activity_videos_seventh_line_ll,
				R.id.activity_videos_eighth_line_ll };
		checkBoxes = new CheckBox[] { mCbFirst, mCbSecond, mCbThird, mCbFourth,
				mCbFifth, mCbSixth, mCbSeventh, mCbEighth };
		// Filled from the four timer fields; later entries are replaced directly in the array by
		// the open reply.
		videoTimers = new VideoTimer[] { firstVideoTimer, secondVideoTimer,
				thirdVideoTimer, fourthVideoTimer };
		// Square grid: the container is screenWidth square and each tile halfWidth square.
		setWidthHeight(mRlAllVideo, screenWidth, screenWidth);
		setWidthHeight(mRlFirst, halfWidth, halfWidth);
		setWidthHeight(mRlSecond, halfWidth, halfWidth);
		setWidthHeight(mRlThird, halfWidth, halfWidth);
		setWidthHeight(mRlFourth, halfWidth, halfWidth);
		// Greys out rows past the camera count: videoNumbers 3 greys rows 3 to 7.
		for (int i = videoNumbers; i < 8; i++) {
			checkBoxLayouts[i]
					.setBackgroundResource(R.drawable.bg_video_checked_shape);
		}
		// 四个视频View点击事件
		mRlFirst.setOnClickListener(new View.OnClickListener() {

			// Three cases per tap: a flag from onCheck forces this slot to full screen; an
			// enlarged tile returns to the grid; otherwise the tile is enlarged.
			@Override
			public void onClick(View v) {
				// Taps within 500 ms of the last are ignored, and each ignored tap still refreshes
				// lastClickTime, so steady rapid tapping keeps being ignored.
				if (System.currentTimeMillis() - lastClickTime < 500) {
					lastClickTime = System.currentTimeMillis();
					return;
				}
				lastClickTime = System.currentTimeMillis();
				// Set only by onCheck's close-while-enlarged path: hides all slots and spinners,
				// then shows and restarts just this one, and makes its fullscreen flag the only
				// one set.
				if (isClickCheckBox[0]) {
					for (int i = 0; i < 4; i++) {
						videoLayouts[i].setVisibility(View.GONE);
						videoViews[i].setVisibility(View.GONE);
						progressBars[i].setVisibility(View.GONE);
					}
					mVHorBorder.setVisibility(View.GONE);
					mVVerBorder.setVisibility(View.GONE);
					mPbFirst.setVisibility(View.VISIBLE);
					mRlFirst.setVisibility(View.VISIBLE);
					mVvFirst.setVisibility(View.VISIBLE);
					setWidthHeight(mRlFirst, screenWidth, screenWidth);
					mVvFirst.start();
					isClickCheckBox[0] = false;
					isFirstFullscreen = true;
					isSecondFullscreen = false;
					isThirdFullscreen = false;
					isFourthFullscreen = false;
					return;
				}
				if (isFirstFullscreen) {
					mVHorBorder.setVisibility(View.VISIBLE);
					mVVerBorder.setVisibility(View.VISIBLE);
					for (int i = 0; i < 4; i++) {
						videoLayouts[i].setVisibility(View.VISIBLE);
						videoViews[i].setVisibility(View.VISIBLE);
						setWidthHeight(videoLayouts[i], halfWidth, halfWidth);
					}
					// Shows the spinner of every occupied slot; videoLagRunnable hides each again
					// within a second once its position advances.
					for (int i = 0; i < list.size(); i++) {
						progressBars[list.get(i).get("VideoView")]
								.setVisibility(View.VISIBLE);
					}
					if (mVvFirst.isPlaying()) {
						mPbFirst.setVisibility(View.GONE);
					}
					// Restarts the three slots that were hidden.
					mVvSecond.start();
					mVvThird.start();
					mVvFourth.start();
					isFirstFullscreen = false;
					// Resetting lastClickCheckbox leaves the guard at the top of onCheck matching
					// no row, so the next row tap is handled.
					lastClickCheckbox = 0;
				} else {
					mRlSecond.setVisibility(View.GONE);
					mRlThird.setVisibility(View.GONE);
					mRlFourth.setVisibility(View.GONE);
					mVvSecond.setVisibility(View.GONE);
					mVvThird.setVisibility(View.GONE);
					mVvFourth.setVisibility(View.GONE);
					setWidthHeight(mRlFirst, screenWidth, screenWidth);
					mVHorBorder.setVisibility(View.GONE);
					mVVerBorder.setVisibility(View.GONE);
					isFirstFullscreen = true;
				}
			}
		});
		mRlSecond.setOnClickListener(new View.OnClickListener() {

			// Same three-case logic as the first tile, for slot 1.
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - lastClickTime < 500) {
					lastClickTime = System.currentTimeMillis();
					return;
				}
				lastClickTime = System.currentTimeMillis();
				if (isClickCheckBox[1]) {
					for (int i = 0; i < 4; i++) {
						videoLayouts[i].setVisibility(View.GONE);
						videoViews[i].setVisibility(View.GONE);
						progressBars[i].setVisibility(View.GONE);
					}
					mVHorBorder.setVisibility(View.GONE);
					mVVerBorder.setVisibility(View.GONE);
					mPbSecond.setVisibility(View.VISIBLE);
					mRlSecond.setVisibility(View.VISIBLE);
					mVvSecond.setVisibility(View.VISIBLE);
					setWidthHeight(mRlSecond, screenWidth, screenWidth);
					mVvSecond.start();
					isClickCheckBox[1] = false;
					isFirstFullscreen = false;
					isSecondFullscreen = true;
					isThirdFullscreen = false;
					isFourthFullscreen = false;
					return;
				}
				if (isSecondFullscreen) {
					mVHorBorder.setVisibility(View.VISIBLE);
					mVVerBorder.setVisibility(View.VISIBLE);
					for (int i = 0; i < 4; i++) {
						videoLayouts[i].setVisibility(View.VISIBLE);
						videoViews[i].setVisibility(View.VISIBLE);
						setWidthHeight(videoLayouts[i], halfWidth, halfWidth);
					}
					for (int i = 0; i < list.size(); i++) {
						progressBars[list.get(i).get("VideoView")]
								.setVisibility(View.VISIBLE);
					}
					if (mVvSecond.isPlaying()) {
						mPbSecond.setVisibility(View.GONE);
					}
					mVvFirst.start();
					mVvThird.start();
					mVvFourth.start();
					isSecondFullscreen = false;
					// The tile's own id matches no row id either, so this has the same effect as
					// the reset in the first tile.
					lastClickCheckbox = v.getId();
				} else {
					mRlFirst.setVisibility(View.GONE);
					mRlThird.setVisibility(View.GONE);
					mRlFourth.setVisibility(View.GONE);
					mVvFirst.setVisibility(View.GONE);
					mVvThird.setVisibility(View.GONE);
					mVvFourth.setVisibility(View.GONE);
					setWidthHeight(mRlSecond, screenWidth, screenWidth);
					mVHorBorder.setVisibility(View.GONE);
					mVVerBorder.setVisibility(View.GONE);
					isSecondFullscreen = true;
				}
			}
		});
		mRlThird.setOnClickListener(new View.OnClickListener() {

			// Same three-case logic as the first tile, for slot 2.
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - lastClickTime < 500) {
					lastClickTime = System.currentTimeMillis();
					return;
				}
				lastClickTime = System.currentTimeMillis();
				if (isClickCheckBox[2]) {
					for (int i = 0; i < 4; i++) {
						videoLayouts[i].setVisibility(View.GONE);
						videoViews[i].setVisibility(View.GONE);
						progressBars[i].setVisibility(View.GONE);
					}
					mVHorBorder.setVisibility(View.GONE);
					mVVerBorder.setVisibility(View.GONE);
					mPbThird.setVisibility(View.VISIBLE);
					mRlThird.setVisibility(View.VISIBLE);
					mVvThird.setVisibility(View.VISIBLE);
					setWidthHeight(mRlThird, screenWidth, screenWidth);
					mVvThird.start();
					isClickCheckBox[2] = false;
					isFirstFullscreen = false;
					isSecondFullscreen = false;
					isThirdFullscreen = true;
					isFourthFullscreen = false;
					return;
				}
				if (isThirdFullscreen) {
					mVHorBorder.setVisibility(View.VISIBLE);
					mVVerBorder.setVisibility(View.VISIBLE);
					for (int i = 0; i < 4; i++) {
						videoLayouts[i].setVisibility(View.VISIBLE);
						videoViews[i].setVisibility(View.VISIBLE);
						setWidthHeight(videoLayouts[i], halfWidth, halfWidth);
					}
					for (int i = 0; i < list.size(); i++) {
						progressBars[list.get(i).get("VideoView")]
								.setVisibility(View.VISIBLE);
					}
					if (mVvThird.isPlaying()) {
						mPbThird.setVisibility(View.GONE);
					}
					mVvFirst.start();
					mVvSecond.start();
					mVvFourth.start();
					isThirdFullscreen = false;
					lastClickCheckbox = v.getId();
				} else {
					mRlFirst.setVisibility(View.GONE);
					mRlSecond.setVisibility(View.GONE);
					mRlFourth.setVisibility(View.GONE);
					mVvFirst.setVisibility(View.GONE);
					mVvSecond.setVisibility(View.GONE);
					mVvFourth.setVisibility(View.GONE);
					setWidthHeight(mRlThird, screenWidth, screenWidth);
					mVHorBorder.setVisibility(View.GONE);
					mVVerBorder.setVisibility(View.GONE);
					isThirdFullscreen = true;
				}
			}
		});
		mRlFourth.setOnClickListener(new View.OnClickListener() {

			// Same three-case logic as the first tile, for slot 3.
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - lastClickTime < 500) {
					lastClickTime = System.currentTimeMillis();
					return;
				}
				lastClickTime = System.currentTimeMillis();
				if (isClickCheckBox[3]) {
					for (int i = 0; i < 4; i++) {
						videoLayouts[i].setVisibility(View.GONE);
						videoViews[i].setVisibility(View.GONE);
						progressBars[i].setVisibility(View.GONE);
					}
					mVHorBorder.setVisibility(View.GONE);
					mVVerBorder.setVisibility(View.GONE);
					mPbFourth.setVisibility(View.VISIBLE);
					mRlFourth.setVisibility(View.VISIBLE);
					mVvFourth.setVisibility(View.VISIBLE);
					setWidthHeight(mRlFourth, screenWidth, screenWidth);
					mVvFourth.start();
					isClickCheckBox[3] = false;
					isFirstFullscreen = false;
					isSecondFullscreen = false;
					isThirdFullscreen = false;
					isFourthFullscreen = true;
					return;
				}
				if (isFourthFullscreen) {
					mVHorBorder.setVisibility(View.VISIBLE);
					mVVerBorder.setVisibility(View.VISIBLE);
					for (int i = 0; i < 4; i++) {
						videoLayouts[i].setVisibility(View.VISIBLE);
						videoViews[i].setVisibility(View.VISIBLE);
						setWidthHeight(videoLayouts[i], halfWidth, halfWidth);
					}
					for (int i = 0; i < list.size(); i++) {
						progressBars[list.get(i).get("VideoView")]
								.setVisibility(View.VISIBLE);
					}
					if (mVvFourth.isPlaying()) {
						mPbFourth.setVisibility(View.GONE);
					}
					mVvFirst.start();
					mVvSecond.start();
					mVvThird.start();
					isFourthFullscreen = false;
					lastClickCheckbox = v.getId();
				} else {
					mRlFirst.setVisibility(View.GONE);
					mRlSecond.setVisibility(View.GONE);
					mRlThird.setVisibility(View.GONE);
					mVvFirst.setVisibility(View.GONE);
					mVvSecond.setVisibility(View.GONE);
					mVvThird.setVisibility(View.GONE);
					setWidthHeight(mRlFourth, screenWidth, screenWidth);
					mVHorBorder.setVisibility(View.GONE);
					mVVerBorder.setVisibility(View.GONE);
					isFourthFullscreen = true;
				}
			}
		});
	}

	/**
	 * The adapter reads carPlateList directly, so callers refill it first. A hidden popup is shown
	 * and given a new adapter; a visible one only refreshes its rows.
	 */
	private void showPopupWindow() {
		if (!mPwCarResult.isShowing()) {
			// 在搜索栏下方显示
			mPwCarResult.showAsDropDown(mLlSearch,
					CommonUtil.getScreenWidth(this) - 20, 0);
			adapter = new BaseAdapter() {

				@Override
				public View getView(final int position, View view,
						ViewGroup arg2) {
					// One ViewHolder is shared by all rows; its fields are looked up again on
					// every call.
					if (view == null) {
						view = LayoutInflater.from(VideosActivity.this)
								.inflate(R.layout.video_list_view, null);
						view.setTag(holder);
					} else {
						holder = (ViewHolder) view.getTag();
					}
					holder.carPlate = (TextView) view
							.findViewById(R.id.video_list_car_plate_tv);
					holder.carOnLine = (ImageView) view
							.findViewById(R.id.video_list_car_state_online_iv);
					holder.carOffLine = (ImageView) view
							.findViewById(R.id.video_list_car_state_offline_iv);
					// A status string's second comma-separated field set to "1" shows the online
					// icon; a missing CarID shows offline. With an empty mapStatus neither icon is
					// set here.
					for (int i = 0; i < CompanyMonitorActivity.mapStatus.size(); i++) {
						if (CompanyMonitorActivity.mapStatus
								.containsKey(carPlateList.get(position).get(
										"CarID"))) {
							if (CompanyMonitorActivity.mapStatus.get(
									carPlateList.get(position).get("CarID"))
									.split(",")[1].equals("1")) {
								holder.carOnLine.setVisibility(View.VISIBLE);
								holder.carOffLine.setVisibility(View.GONE);
							} else {
								holder.carOnLine.setVisibility(View.GONE);
								holder.carOffLine.setVisibility(View.VISIBLE);
							}
						} else {
							holder.carOnLine.setVisibility(View.GONE);
							holder.carOffLine.setVisibility(View.VISIBLE);
						}
					}
					holder.carPlate.setText(carPlateList.get(position).get(
							"CarPlate"));
					holder.carPlate
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// An offline vehicle (field "0" or no status) gets a toast,
									// but the switch below still goes ahead.
									if (CompanyMonitorActivity.mapStatus
											.containsKey(carPlateList.get(
													position).get("CarID"))
											&& CompanyMonitorActivity.mapStatus
													.get(carPlateList.get(
															position).get(
															"CarID"))
													.split(",")[1].equals("0")) {
										ToastUtil.showShort("车辆离线，无法播放视频");
									} else if (!CompanyMonitorActivity.mapStatus
											.containsKey(carPlateList.get(
													position).get("CarID"))) {
										ToastUtil.showShort("车辆离线，无法播放视频");
									}
									// Replaces the vehicle identity used by every later
									// requestVideo call and starts a new session id.
									simID = carPlateList.get(position).get(
											"SimID");
									sessionID = UtilDate.getTime();
									devType = carPlateList.get(position).get(
											"DeviceType");
									plate = carPlateList.get(position).get(
											"CarPlate");
									videoNumbers = Integer
											.valueOf(carPlateList.get(position)
													.get("CameraNum"));
									mTvTitle.setText(plate);
									mPwCarResult.dismiss();
									// Clears every row background, then greys rows past the new
									// camera count.
									for (int i = 0; i < 8; i++) {
										checkBoxLayouts[i].setBackgroundResource(R.color.white);
									}
									for (int i = videoNumbers; i < 8; i++) {
										checkBoxLayouts[i]
												.setBackgroundResource(R.drawable.bg_video_checked_shape);
									}
									// Clicking each checked row runs onCheck's close branch,
									// sending a stop and freeing its slot.
									for (int j = 0; j < 8; j++) {
										if (checkBoxes[j].isChecked()) {
											checkBoxLayouts[j].performClick();
											try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
									// Cancels every timeout and retry timer ever started.
									for (int i = 0; i < requestTimers.size(); i++) {
										CountDownTimer timer = requestTimers.get(i);
										if (timer != null) {
											timer.cancel();
										}
									}
									// Makes late open replies get ignored until the next row tap
									// sets it back to true.
									isCheckAndClick = false;
									InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
									manager.hideSoftInputFromWindow(VideosActivity.this
											.getCurrentFocus().getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
								}
							});
					return view;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public Object getItem(int position) {
					return carPlateList.get(position);
				}

				@Override
				public int getCount() {
					return carPlateList.size();
				}
			};
			listView.setAdapter(adapter);
		} else if (mPwCarResult.isShowing()) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Changes the view's existing LayoutParams, so the view must already have them from its
	 * layout.
	 */
	private void setWidthHeight(View view, int width, int height) {
		android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = height;
		lp.width = width;
		view.setLayoutParams(lp);
	}

	/**
	 * Every 10 s, while any channel is open, sends command 3 on channel 15; it reposts itself each
	 * time, so the chain runs until removed.
	 */
	private Runnable videoHeartRunnable = new Runnable() {

		@Override
		public void run() {
			if (list.size() > 0) {
				requestVideo(15, 3, listener, errorListener);
			}
			handler.postDelayed(videoHeartRunnable, SEND_HEART_TIME);
		}
	};

	/**
	 * Heartbeat period in milliseconds; read when the runnable runs, so its later declaration does
	 * not matter.
	 */
	private long SEND_HEART_TIME = 10 * 1000;// 视频心跳
	/**
	 * Time in ms when each slot was first seen stalled; 0 means not stalled.
	 */
	private long[] lastPauseTime = new long[4];
	/**
	 * Each second, for every slot with a URL: an unchanged position shows the spinner and runs a
	 * stall clock, a changed one hides it and resets the clock.
	 */
	private Runnable videoLagRunnable = new Runnable() {

		@Override
		public void run() {
			for (int i = 0; i < urlList.size(); i++) {
				int currentVideo = Integer.valueOf(urlList.get(i).get("index"));// 加载的视频
				int playPosition = videoViews[currentVideo].getCurrentPosition();
				Log.i("TAG", "lastPosition[currentVideo]"
						+ lastPosition[currentVideo] + "---duration:"
						+ playPosition);
				if (lastPosition[currentVideo] == playPosition) {
					progressBars[currentVideo].setVisibility(View.VISIBLE);// 显示加载过程
					if (lastPauseTime[currentVideo] == 0) {
						lastPauseTime[currentVideo] = System
								.currentTimeMillis();
					} else {
						long time = (System.currentTimeMillis() - lastPauseTime[currentVideo]) / 1000;// 秒
						// Reloads the URL after 10, 20 and 30 s of stall. With the clock started
						// at 100000 ms, a pass at 146200 ms gives 46 s, past 45, and closes the
						// row.
						if (time == 30 || time == 20 || time == 10) {
							playVideos(videoViews[currentVideo], urlList.get(i)
									.get("url"));
						} else if (time > 45) {
							for (int j = 0; j < list.size(); j++) {
								if (list.get(j).get("VideoView") == currentVideo) {
									// Clicking the row runs onCheck's close branch, which sends
									// the stop and frees the slot.
									checkBoxLayouts[list.get(j).get("CheckBox")]
											.performClick();// 停止拉流
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
										if (!isDestroyed()) {
											ToastUtil.showShort(timeoutError);
										}
									} else {
										ToastUtil.showShort(timeoutError);
									}
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							Log.i("TAG", "卡顿---" + urlList.toString()
									+ "-----list:" + list.toString());
							lastPauseTime[currentVideo] = 0;
						}
					}
				} else {
					progressBars[currentVideo].setVisibility(View.GONE);
					lastPauseTime[currentVideo] = 0;
				}
				// Saved for the comparison on the next pass.
				lastPosition[currentVideo] = playPosition;
			}
			handler.postDelayed(videoLagRunnable, 1000);
		}
	};

	private long lastClickTime;// 上次点击视频时间
	private boolean[] isClickCheckBox = new boolean[4];
	// 工具类请求监听
	private TrackingRequest.SuccessResponseListener listener = new TrackingRequest.SuccessResponseListener() {

		@Override
		public void onResponse(String result) {
			System.out.println(result);
		}
	};
	private TrackingRequest.ErrorResponseListener errorListener = new TrackingRequest.ErrorResponseListener() {

		@Override
		public void onErrorResponse(String reason) {
			System.out.println(reason);
		}
	};

	/**
	 * 发送视频请求（开启、停止、心跳）
	 */
	private void requestVideo(int devChn, int cmdType,
			TrackingRequest.SuccessResponseListener listener, TrackingRequest.ErrorResponseListener errorListener) {
		// devChn is the row's channel (1–8), or 15 for the heartbeat; cmdType is 1 to open, 2 to
		// stop and 3 for the heartbeat. Vehicle fields are read at call time, so a switch changes
		// all later requests.
		String url = TrackingApiConfig.TRACKING_COMMON_VIDEO;
		HashMap<String, String> map = new HashMap<>();
		map.put("simID", simID);
		map.put("sessionID", sessionID);
		map.put("devType", devType);
		map.put("devChn", String.valueOf(devChn));
		map.put("cmdType", String.valueOf(cmdType));
		TrackingRequest.sendRecordRequest(this, url, "", map, listener,
				errorListener);
	}

	/**
	 * Loads the URL and starts playback; any exception is printed and ignored.
	 */
	private void playVideos(VideoView videoView, String url) {
		try {
			Uri uri = Uri.parse(url);
			videoView.setVideoURI(uri);
			videoView.start();
			videoView.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String plate = "京A 00000";

	/**
	 * Returning true marks every playback error as handled, so MediaPlayer shows no error dialog;
	 * recovery is left to the timers and the stall check.
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		return true;
	}

	/**
	 * Views of one search result row.
	 */
	class ViewHolder {
		private TextView carPlate;
		private ImageView carOnLine;
		private ImageView carOffLine;
	}

	ViewHolder holder = new ViewHolder();
	private boolean isCheckAndClick = true;

	@Override
	protected void onDestroy() {

		// Stops the heartbeat and stall runnables and cancels every timer so none fires after the
		// activity is gone.
		super.onDestroy();
		handler.removeCallbacks(videoHeartRunnable);
		handler.removeCallbacks(videoLagRunnable);
		for (int i = 0; i < requestTimers.size(); i++) {
			CountDownTimer timer = requestTimers.get(i);
			if (timer != null) {
				timer.cancel();
			}
		}
	}
}
