/*
 * Replays a recorded vehicle track on an AMap map. The record is picked from
 * PathActivity.listNotes by the intent's "index" extra, and its "path" JSON array becomes
 * arrayPath. A Play_Init message then draws start and end markers, plus either intermediate spot
 * markers or a polyline, and fits the camera to the track. While playing, a self-reposting
 * Runnable sends Play_Doing every timeCycle milliseconds. Each message shows one located point: it
 * moves the vehicle marker and updates the info labels. The play button's tag ("Stop", "Pause",
 * "Play") holds the playback state, and onPause stops the loop.
 */
package com.galravio.company.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout linear;
	private ImageView tvBack;
	private TextView tvTitle;
	private LinearLayout layoutBottom;

	private MapView mapView;
	private TextView tvInfoTime;
	private TextView tvInfoVelocity;
	private TextView tvInfoMile;
	private TextView tvInfoState;
	private TextView tvSkProgress;
	private TextView tvSkMultiple;
	private ImageView ivSlow;
	private ImageView ivPlay;
	private ImageView ivFast;
	private ImageView ivMapType;

	private Map<String, String> mapPlay;
	/**
	 * Only used for the initial speed label; once playback starts, the label is recomputed as 2000
	 * / timeCycle.
	 */
	private int playMultiple = 2;
	/**
	 * Delay in milliseconds between played points. The slow and fast buttons double or halve it,
	 * so starting from 1000 it stays between 125 and 2000.
	 */
	private int timeCycle = 1000;
	/**
	 * Index into arrayPath of the next point to play; it is reset to 0 when playback runs past the
	 * last point.
	 */
	private int playIndex;

	/**
	 * Message codes for handler: Play_Init triggers initPath(true) and Play_Doing plays one step.
	 */
	private final int Play_Doing = 0, Play_Finish = 3, Play_Init = 4;
	private final Context context = this;
	private AMap aMap;
	private UiSettings uiSettings;
	private BitmapDescriptor iconStart; // marker图标
	private BitmapDescriptor iconEnd; // marker图标
	private BitmapDescriptor iconSpot;
	private BitmapDescriptor carParking;
	private BitmapDescriptor carOnline;
	/**
	 * Holds [minLat, minLon, maxLat, maxLon] of the located points, filled by initPath; a value of
	 * 0 or less counts as not yet set.
	 */
	private double[] locationBounds;
	private JSONArray arrayPath;
	private PolylineOptions polylineOptions;
	/**
	 * Used as screen width at [0] and height at [1] to size markers, the bottom bar and the label
	 * text.
	 */
	private int[] displayPx;
	/**
	 * Created on the first played point and reused for every later point.
	 */
	private Marker markerVehicle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);

		// Order matters: initWidget fills displayPx, which fitMarker in initBitmap reads; initData
		// then queues Play_Init, which uses the icons.
		initWidget();
		initBitmap();
		initData(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();

		// Stopping the loop and tagging "Pause" lets the play button resume from the current
		// playIndex instead of restarting.
		handler.removeCallbacks(runnable);
		ivPlay.setImageResource(R.drawable.ic_play_play);
		ivPlay.setTag("Pause");
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.activity_play_textview_back: {
			((Activity) context).finish();
			showBackwardAnim();
		}
			break;
		case R.id.activity_play_imageview_play: {
			Object ob = ivPlay.getTag();
			// Tag "Stop" (initial or after finishing) or "Pause" starts the loop; any other tag
			// pauses it. Removing callbacks first keeps only one runnable chain queued.
			if (ob.equals("Stop") || ob.equals("Pause")) {
				handler.removeCallbacks(runnable);
				handler.post(runnable);

				ivPlay.setImageResource(R.drawable.ic_play_pause);
				ivPlay.setTag("Play");
			} else {
				handler.removeCallbacks(runnable);

				ivPlay.setImageResource(R.drawable.ic_play_play);
				ivPlay.setTag("Pause");
			}
		}
			break;
		case R.id.activity_play_imageview_slow: {
			// 播放速度减慢
			if (ivPlay.getTag().equals("Play") && timeCycle <= 1000) {
				timeCycle *= 2;

				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}
		}
			break;
		case R.id.activity_play_imageview_fast: {
			// 播放速度加快
			if (ivPlay.getTag().equals("Play") && timeCycle >= 250) {
				timeCycle /= 2;

				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}
		}
			break;
		case R.id.activity_play_imageview_maptype: {
			// 切换地图类型
			if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				ToastUtil.showShort("正在切换为普通地图");
			} else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				ToastUtil.showShort("正在切换为卫星地图");
			}
		}
			break;
		default:
			break;
		}
	}

	private void initWidget() {
		linear = (LinearLayout) findViewById(R.id.activity_play_linear);
		// 监听android版本，4.4及以上版本透明栏功能
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		// 顶部导航栏控件
		tvBack = (ImageView) findViewById(R.id.activity_play_textview_back);
		tvTitle = (TextView) findViewById(R.id.activity_play_textview_title);
		// 地图控件
		mapView = (MapView) findViewById(R.id.activity_play_mapview);
		// 地图信息控件
		tvInfoTime = (TextView) findViewById(R.id.activity_play_textview_info_time);
		tvInfoVelocity = (TextView) findViewById(R.id.activity_play_textview_info_velocity);
		tvInfoMile = (TextView) findViewById(R.id.activity_play_textview_info_mile);
		tvInfoState = (TextView) findViewById(R.id.activity_play_textview_info_state);
		// 进度条控件
		tvSkProgress = (TextView) findViewById(R.id.activity_play_textview_seekbar_progress);
		tvSkMultiple = (TextView) findViewById(R.id.activity_play_textview_seekbar_multiple);
		// 底部播放标签控件
		layoutBottom = (LinearLayout) findViewById(R.id.activity_play_layout_bottom);
		ivSlow = (ImageView) findViewById(R.id.activity_play_imageview_slow);
		ivPlay = (ImageView) findViewById(R.id.activity_play_imageview_play);
		ivMapType = (ImageView) findViewById(R.id.activity_play_imageview_maptype);
		ivPlay.setTag("Stop");
		ivFast = (ImageView) findViewById(R.id.activity_play_imageview_fast);

		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
	}

	/**
	 * 初始化接受数据和部分数据
	 */
	private void initData(Bundle savedInstanceState) {
		// 根据序号获取轨迹记录
		mapPlay = PathActivity.listNotes.get(getIntent().getIntExtra("index", 0));
		// For a null or empty record, arrayPath stays null, so a later play press ends at once in
		// playPath.
		if (mapPlay != null && mapPlay.size() != 0) {
			try {
				arrayPath = new JSONArray(mapPlay.get("path"));

				// The message is handled only after onCreate returns, and by then aMap below has
				// been assigned.
				handler.sendEmptyMessage(Play_Init);
			} catch (Exception e) {
				Log.e("initData", "Exception", e);
			}
		} else {
			ToastUtil.showShort("没有轨迹信息");
		}

		tvTitle.setText(mapPlay != null ? mapPlay.get("plate") : null);

		tvBack.setOnClickListener(this);

		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutBottom.getLayoutParams();
		// The bottom bar is one fifteenth of the screen height; initPath sizes the label text at a
		// third of this.
		linearParams.height = displayPx[1] / 15;
		layoutBottom.setLayoutParams(linearParams);

		// 地图信息初始化
		mapView.onCreate(savedInstanceState);// 此方法必须调用
		aMap = mapView.getMap();
		uiSettings = aMap.getUiSettings();

		uiSettings.setScaleControlsEnabled(true); // 设置地图默认的比例尺是否显示
		uiSettings.setTiltGesturesEnabled(true); // 是否支持移动手势改变地图角度
		uiSettings.setRotateGesturesEnabled(false);// 是否支持旋转手势
		uiSettings.setZoomControlsEnabled(false);// 是否显示地图中放大缩小按钮

		ivSlow.setOnClickListener(this);
		ivPlay.setOnClickListener(this);
		ivFast.setOnClickListener(this);
		ivMapType.setOnClickListener(this);
	}

	private void initBitmap() {
		iconStart = BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_start);
		iconEnd = BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_end);
		iconSpot = BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_1);
		carParking = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark)));
		carOnline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline)));
	}

	/**
	 * Scales uniformly so the bitmap's width becomes one twentieth of the screen width, keeping
	 * the aspect ratio. For example, a 1080 px screen gives 54 px, so a 108 px icon is scaled by
	 * 0.5.
	 */
	private Bitmap fitMarker(BitmapDrawable bitmapDrawable) {
		Bitmap bitmap = bitmapDrawable.getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int rect = displayPx[0] / 20;
		float scaleWidth = ((float) rect) / width;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);

		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return bitmap;
	}

	/**
	 * 判断轨迹点是否已定位
	 * 
	 * @param component
	 * @return boolean
	 */
	private boolean isLocated(String component) {
		// Splits the status text on spaces and returns false as soon as a token equals "未定位". For
		// example, "ACC开 未定位" gives false.
		boolean isReturn = true;
		String[] sourceStrArray = component.split(" ");
		for (int i = 0; i < sourceStrArray.length; i++) {
			if (sourceStrArray[i].equals("未定位"))
				return isReturn = false;
		}
		return isReturn;
	}

	/**
	 * 添加默认的轨迹点信息
	 * 
	 * @param isInit
	 * @return void
	 */
	private void initPath(boolean isInit) {
		// Only the true path builds markers, the line and the camera; the label reset below always
		// runs.
		if (isInit) {
			locationBounds = new double[4];
			polylineOptions = new PolylineOptions();
			// 添加默认的起点+终点+中间点
			for (int i = 0; i < arrayPath.length(); i++) {
				JSONObject object = arrayPath.optJSONObject(i);
				// 已定位的点位就添加坐标
				if (isLocated(object.optString("Component"))) {
					double latitude = object.optDouble("Latitude");
					double longitude = object.optDouble("Longitude");
					// Because 0 means unset, the first located point seeds all four bounds and
					// later points only widen them. For example, latitudes 30.3 then 30.1 end with
					// [0] = 30.1 and [2] = 30.3.
					if (locationBounds[0] <= 0) {
						locationBounds[0] = latitude;
					} else if (locationBounds[0] > latitude) {
						locationBounds[0] = latitude;
					}

					if (locationBounds[1] <= 0) {
						locationBounds[1] = longitude;
					} else if (locationBounds[1] > longitude) {
						locationBounds[1] = longitude;
					}

					if (locationBounds[2] <= 0) {
						locationBounds[2] = latitude;
					} else if (locationBounds[2] < latitude) {
						locationBounds[2] = latitude;
					}

					if (locationBounds[3] <= 0) {
						locationBounds[3] = longitude;
					} else if (locationBounds[3] < longitude) {
						locationBounds[3] = longitude;
					}

					polylineOptions.add(new LatLng(latitude, longitude));
				}
			}

			List<LatLng> listLatLon = polylineOptions.getPoints();
			if (listLatLon != null && listLatLon.size() > 0) {
				// Start and end markers need at least two points; a single point only drives the
				// camera fit.
				if (listLatLon.size() >= 2) {
					MarkerOptions markerStart = new MarkerOptions();
					markerStart.anchor(0.5f, 1f);
					markerStart.position(listLatLon.get(0));
					markerStart.icon(iconStart);
					aMap.addMarker(markerStart);

					MarkerOptions markerEnd = new MarkerOptions();
					markerEnd.anchor(0.5f, 1f);
					markerEnd.position(listLatLon.get(listLatLon.size() - 1));
					markerEnd.icon(iconEnd);
					aMap.addMarker(markerEnd);
				}
				try {
					String type;
					// A company login looks up the type by the first point's "Id"; otherwise the
					// personal preference is used. Any exception here is caught so the camera fit
					// below still runs.
					if ((Boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class)) {
						type = CompanyMonitorActivity.mapType.get(arrayPath.getJSONObject(0).getString("Id"));
					} else
						type = (String) CommonUtil.getPreference("personalType", String.class);
					// These three types show interior points as spot markers and draw no line;
					// every other type gets a light-blue polyline.
					if (type.equals("A5B") || type.equals("A5C") || type.equals("A5D")) {
						if (listLatLon.size() > 2) {
							for (int i = 1; i < listLatLon.size() - 1; i++) {
								MarkerOptions markerSpots = new MarkerOptions();
								markerSpots.anchor(0.5f, 1f);
								markerSpots.position(listLatLon.get(i));
								markerSpots.icon(iconSpot);
								aMap.addMarker(markerSpots);
							}
						}
					} else {
						aMap.addPolyline(polylineOptions.color(Color.rgb(18, 182, 247)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				LatLng southBoundsLatLng = new LatLng(locationBounds[0], locationBounds[1]);
				LatLng northBoundsLatLng = new LatLng(locationBounds[2], locationBounds[3]);
				LatLngBounds bounds = new LatLngBounds(southBoundsLatLng, northBoundsLatLng);

				int[] px = CommonUtil.getDisplayPx(context);

				// Fits the bounds into the full display size with 21 px padding.
				aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, px[0], px[1], 21));
			}
		}

		tvInfoTime.setText("时间:--");
		tvInfoTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvInfoVelocity.setText("速度:--");
		tvInfoVelocity.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvInfoMile.setText("里程:--");
		tvInfoMile.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvInfoState.setText("状态:--");
		tvInfoState.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		// The Math.max guard avoids division by zero for an empty path.
		tvSkProgress.setText("播放进度:" + playIndex * 100 / Math.max(arrayPath.length(), 1) + "%");
		tvSkProgress.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
		tvSkMultiple.setText("播放速度:" + playMultiple + "倍");
		tvSkMultiple.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
	}

	/**
	 * 播放循环，每个周期播放一个轨迹点
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(Play_Doing);
			handler.postDelayed(this, timeCycle);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case Play_Init: {
				initPath(true);
			}
				break;
			case Play_Doing: {
				playPath();
			}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 进行播放动画
	 */
	private void playPath() {
		// Past the end, the index resets to 0 and the tag becomes "Stop", so the next play press
		// restarts from the first point.
		if (arrayPath == null || playIndex >= arrayPath.length()) {

			handler.removeCallbacks(runnable);
			handler.sendEmptyMessage(Play_Finish);

			playIndex = 0;
			ivPlay.setImageResource(R.drawable.ic_play_play);
			tvSkProgress.setText("播放进度:" + "100%");
			ivPlay.setTag("Stop");
		} else {
			JSONObject object = arrayPath.optJSONObject(playIndex);
			// 未定位的点直接跳过
			if (!isLocated(object.optString("Component"))) {
				playIndex++;
				handler.sendEmptyMessage(Play_Doing);
			} else {
				// Uses playIndex + 1; for example, index 4 of a 10-point path shows 50%.
				tvSkProgress.setText("播放进度:" + (playIndex + 1) * 100 / arrayPath.length() + "%");
				// The multiple is 2000 / timeCycle: 2000 gives 1, 1000 gives 2 and 125 gives 16.
				tvSkMultiple.setText("播放倍数:" + (2000 / timeCycle) + "倍");

				tvInfoTime.setText("时间:" + object.optString("Time"));
				tvInfoVelocity.setText("速度:" + object.optString("Velocity") + "km/h");
				tvInfoMile.setText("里程:" + object.optString("RunMile") + "km");
				tvInfoState.setText("状态:" + object.optString("Component"));

				int angle = object.optInt("Angle");
				float velocity = (float) object.optDouble("Velocity");
				double latitude = object.optDouble("Latitude");
				double longitude = object.optDouble("Longitude");

				LatLng latLng = new LatLng(latitude, longitude);
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));

				if (markerVehicle == null) {
					MarkerOptions options = new MarkerOptions().position(latLng).anchor(0.5f, 0.5f);
					markerVehicle = aMap.addMarker(options);
				}
				markerVehicle.setPosition(latLng);
				// The "Angle" value is converted to the marker rotation as 360 minus the angle.
				markerVehicle.setRotateAngle((360 - angle));
				// A positive velocity shows the moving icon; zero or missing shows the parked
				// icon.
				if (velocity > 0) {
					markerVehicle.setIcon(carOnline);
				} else {
					markerVehicle.setIcon(carParking);
				}
				playIndex++;
			}
		}
	}
}
