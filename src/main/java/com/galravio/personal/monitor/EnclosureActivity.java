/*
 * Shows one vehicle on an AMap map and lets the user draw, save, inspect and remove a circular
 * fence around it. The vehicle JSON arrives as an intent extra at start and later through a
 * broadcast. Both paths redraw the marker and, while no fence is saved, recenter a preview circle
 * on the vehicle. Saving and removing a fence use TrackingRequest HTTP calls, but removal first
 * sends a command over SocketTCP and only calls the HTTP delete after a positive socket reply. The
 * isEnclosure flag is shared by the seek bar, the receiver and the response handlers, and it
 * decides whether the circle may still move or resize.
 */
package com.galravio.personal.monitor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.company.net.FormaterBytes;
import com.galravio.company.net.MakePackage;
import com.galravio.company.net.SocketResult;
import com.galravio.company.net.SocketTCP;
import com.galravio.main.BaseActivity;
import com.galravio.main.MainActivity;
import com.galravio.personal.main.fragment.MonitorFragment;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_cloud_enclosure)
public class EnclosureActivity extends BaseActivity {

	@ViewInject(R.id.activity_enclosure_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_enclosure_tvquery)
	TextView tvquery;
	@ViewInject(R.id.activity_enclosure_tvreset)
	TextView tvreset;
	@ViewInject(R.id.activity_enclosure_tvsetting)
	TextView tvsetting;
	@ViewInject(R.id.activity_enclosure_tvdelete)
	TextView tvdelete;
	@ViewInject(R.id.activity_enclosure_tvsbnumber)
	TextView tvsbnumber;
	@ViewInject(R.id.activity_enclosure_sbprogress)
	SeekBar sbprogress;

    /**
     * Created anew by initData for each removal attempt; the socketResult callback sends on it and
     * closes it.
     */
    private SocketTCP socketTCP;

	/**
	 * Replaced on every position update; the receiver removes the old marker before drawMarker
	 * adds the next one.
	 */
	private Marker mkVehicle;
	/**
	 * Scaled icons built once in initBitmap, which must run before drawMarker picks one of them by
	 * the vehicle status bits.
	 */
	private BitmapDescriptor carParking, carOnline, carOffline, carAlarm;

	private AMap aMap;
	private MapView mapView;
	private String data;
	private LatLng vehLatLng;  // 车辆坐标值
	/**
	 * Center of the saved fence, or null when none is known, so the view-fence button does nothing
	 * until a fence is loaded or saved.
	 */
	private LatLng latLng; // 获取圆形中心坐标值
	/**
	 * Kept in step with the seek bar as 200 + progress * 18 metres and sent as the radius when a
	 * fence is saved.
	 */
	private int radius = 200; // 圆形半径
	private Circle circle;
	/**
	 * True once the server reports or accepts a fence; while true the seek bar is locked and
	 * broadcasts no longer move the circle.
	 */
	private boolean isEnclosure = false;
	private int[] screenSize = new int[2];
	private JSONObject enclosureObject;
	private JSONObject object;
    /**
     * Last accepted seek bar position, used to snap the bar back while the fence is locked.
     */
    private int mProgress = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
        // Icons are prepared before initWidget because initWidget may already draw the marker from
        // the intent data.
        super.init(true, "围栏设置", "", null);
        initBitmap();
        initWidget(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerPositionChangeReceiver();
    }

    /**
     * 继续初始化其他东西
     */
    public void initWidget(Bundle savedInstanceState) {
		mapView = (MapView) findViewById(R.id.activity_enclosure_map);
		mapView.onCreate(savedInstanceState);

		if (aMap == null) {
			aMap = mapView.getMap();
		}

		sbprogress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Reverting the bar keeps the shown radius equal to the one already saved.
				if (isEnclosure) {
					ToastUtil.showShort("围栏已设置");
					sbprogress.setProgress(mProgress);
				} else {
					if (circle != null) {
						mProgress = progress;
						// Each step adds 18 m to a 200 m minimum, so progress 10 gives 200 + 180 =
						// 380 m. When no circle exists yet the move is ignored and mProgress is
						// kept.
						radius = 200 + (progress * 18);
						tvsbnumber.setText("围栏半径为:" + radius + "m");
						circle.setRadius(radius);
					}
				}
				
			}
		});

		data = getIntent().getStringExtra("vehicleInfo");
		try {
			object = new JSONObject(data);
			// The marker and fence query only run when both coordinates are present; a parse
			// failure leaves the map empty and sends no query.
			if (object != null && object.has("B") && object.has("C")) {
				// drawMarker runs first so that vehLatLng is set when the fence query answers with
				// no fence and the preview circle is centered on it.
				drawMarker(object);
				getEnclosure(object.getString("F"));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void initBitmap() {
		final Bitmap bitmap = fitMarker((BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_carpark));
		carParking = BitmapDescriptorFactory.fromBitmap(bitmap);
		final Bitmap bitmap2 = fitMarker((BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_caronline));
		carOnline = BitmapDescriptorFactory.fromBitmap(bitmap2);
		final Bitmap bitmap3 = fitMarker((BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_caroffline));
		carOffline = BitmapDescriptorFactory.fromBitmap(bitmap3);
		final Bitmap bitmap4 = fitMarker((BitmapDrawable) getResources()
				.getDrawable(R.drawable.ic_caralarm));
		carAlarm = BitmapDescriptorFactory.fromBitmap(bitmap4);
	}

	/**
	 * xUtils routes clicks on the four action buttons here by view id.
	 */
	@Event(value = { R.id.activity_enclosure_tvreset,
			R.id.activity_enclosure_tvquery, R.id.activity_enclosure_tvsetting,
			R.id.activity_enclosure_tvdelete })
	private void touchSettingEnclosure(final View v) {
		switch (v.getId()) {
		case R.id.activity_enclosure_tvreset:
			// Reset unlocks the circle, moves it back to the vehicle, forgets the fence center and
			// restores the 200 m radius, all without contacting the server.
			isEnclosure = false;
            if (circle != null && vehLatLng != null) { /** 重置设置的圆心位置，重置圆形带领中心坐标*/
                circle.setCenter(vehLatLng);
            }
            latLng = null;
            mProgress = 0;
			if (circle != null) {
                sbprogress.setProgress(mProgress);
                circle.setRadius(200.0);/** 重置设置的圆半径*/
            }
			tvdelete.setVisibility(View.GONE);
			tvsetting.setVisibility(View.VISIBLE);
			break;
		case R.id.activity_enclosure_tvquery:
			// The label names what the next tap will show, and it only flips after the camera
			// actually moves, so a missing coordinate leaves it unchanged.
			if (tvquery.getText().toString().equals("查看车辆")) {
				if (vehLatLng != null) {
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							vehLatLng, 15));
					tvquery.setText("查看围栏");
				}
			} else if (tvquery.getText().toString().equals("查看围栏")) {
				if (latLng != null) {
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							latLng, 15));
					tvquery.setText("查看车辆");
				}

			}
			break;
		case R.id.activity_enclosure_tvsetting:
			// The value under "F" is sent as the uid in every fence request.
			if (object != null && object.has("F")) {
				setEnclosure(object.optString("F") + "");
			}
			break;
		case R.id.activity_enclosure_tvdelete:
			// Removal starts with the socket command; the HTTP delete follows only from the socket
			// reply handler.
			if (object != null && object.has("F")) {
                initData();  /** TCP取消当前车辆的围栏报警 */
			}
			break;
		}
	}

	private PopupWindow mRetryPopup;
	private View popupView;
	private TextView ppwTitle, ppwContent, ppwBack, ppwAgain;

    /**
     *  dialog_common.xml布局
     */
	public void showRetryPopupWindow(String content, final String retryAction) {// 初始化布局添加设置围栏区域dialog_common.xml布局
		// Builds a new popup on every call; the retry action string selects which request the
		// retry button repeats.
		popupView = LinearLayout.inflate(this, R.layout.dialog_common, null);
		// Width is 90% of the screen width reported for MainActivity.instance, for example 972 px
		// on a 1080 px screen.
		mRetryPopup = new PopupWindow(popupView, (int) (CommonUtil
				.getScreenWidth(MainActivity.instance) * 0.9),
				LayoutParams.WRAP_CONTENT);

		ppwTitle = (TextView) popupView.findViewById(R.id.dialog_common_title_tv);
		ppwContent = (TextView) popupView
				.findViewById(R.id.dialog_common_content_tv);
		ppwBack = (TextView) popupView.findViewById(R.id.dialog_common_certain_tv);
		ppwAgain = (TextView) popupView.findViewById(R.id.dialog_common_cancel_tv);
		/** 参数传过来的content  */
		ppwTitle.setText("网络提示");
		ppwContent.setText(content);
		ppwBack.setText("返回上一级");
		ppwAgain.setText("重试");
		mRetryPopup.setOutsideTouchable(true);
		// Not focusable and closed by outside touches, so the activity behind it stays usable.
		mRetryPopup.setFocusable(false);
		mRetryPopup.setContentView(popupView);
		mRetryPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		ppwBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				showBackwardAnim();
			}
		});
		ppwAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mRetryPopup.dismiss();
				// The retry values "Enclosure", "TCP" and "DeleteEnclosure" match the three
				// callers of this method.
				if (retryAction.equals("Enclosure")) { /** 当前车辆是否已设置围栏，并获取围栏信息 */
					getEnclosure(object.optString("F") + "");
				} else if (retryAction.equals("TCP")) {  /** TCP取消当前车辆的围栏报警 */
					initData();
				} else if (retryAction.equals("DeleteEnclosure")) { /** 取消当前车辆的电子围栏 */
					getDeleteEnclosure(object.optString("F") + "");
				}
			}
		});
	}

	/**
	 * Scales the icon so its width is one fifteenth of the screen width and keeps its aspect
	 * ratio. On a 1080 px screen a 144 px icon gets scale 72 / 144 = 0.5, halving both sides. The
	 * screen size is also stored in screenSize.
	 */
	private Bitmap fitMarker(final BitmapDrawable bitmapDrawable) {
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenSize[0] = dm.widthPixels;
		screenSize[1] = dm.heightPixels;

		final Bitmap bitmap = bitmapDrawable.getBitmap();
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int newWidth = screenSize[0] / 15;

		final float scaleWidth = (float) newWidth / w;
		final Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	/** 广播接收车辆数据 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only ENCLOSURE_ACTION broadcasts are handled. The payload replaces both data and
			// object, so later setting or removal uses the newest vehicle JSON.
			if (intent.getAction().equals(
					MonitorFragment.ENCLOSURE_ACTION)) {
				data = (String) intent.getExtras().get("vehicleInfo");
				try {
					object = new JSONObject(data);
					if (object == null || !object.has("B")
							|| !object.has("C")) {
						return;
					}
					// "C" is taken as latitude and "B" as longitude, the same order drawMarker
					// uses.
					vehLatLng = new LatLng(object.optDouble("C"), object
							.optDouble("B"));
					// Updates are ignored until the first marker has been drawn from the intent
					// data.
					if (mkVehicle != null) {
						mkVehicle.remove();
						drawMarker(object);
						// While no fence is saved, the preview circle is rebuilt at the new
						// position with the current radius; a saved fence stays where the server
						// put it.
						if (!isEnclosure) {
							if (circle != null) {
								circle.remove();
							}
							/** 每当车辆位置对象发生改变，添加圆形指的是当前车辆位置 */
							circle = aMap.addCircle(new CircleOptions()
									.center(vehLatLng).radius(radius)
									.strokeColor(Color.argb(50, 1, 1, 1))
									.fillColor(Color.argb(50, 1, 1, 1))
									.strokeWidth(5));
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void registerPositionChangeReceiver() {
		registerReceiver(receiver, new IntentFilter(
				MonitorFragment.ENCLOSURE_ACTION));
	}

	/** 查询车辆是否已设置围栏 */
	public void getEnclosure(final String uid) {
		// Asks the server for the vehicle's fence. The literal response "null" means none exists;
		// any other body is read as JSON with Radius, Longitude and Latitude.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("getcircle", "");

		TrackingRequest.sendRequest(EnclosureActivity.this, "Circle", map,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(final String response) {
						if (response.equals("null")) {
							// The preview circle is added only when none is drawn yet, so a
							// repeated query does not stack circles.
							if (circle == null) {
								isEnclosure = false;
								tvdelete.setVisibility(View.GONE);
								tvsetting.setVisibility(View.VISIBLE);
								tvsbnumber.setText("围栏半径:200m");
								if (vehLatLng != null) {
									/** 不用去设置圆形，只是显示车辆的位置，围栏中心 */
									circle = aMap.addCircle(new CircleOptions()
											.center(vehLatLng).radius(radius)
											.strokeColor(Color.argb(50, 1, 1, 1))
											.fillColor(Color.argb(50, 1, 1, 1))
											.strokeWidth(5));
									aMap.animateCamera(CameraUpdateFactory
											.newLatLngZoom(vehLatLng, 15));
								}
							}
						} else {
							try {
								enclosureObject = new JSONObject(response);
								// A reply missing any of the three keys leaves the screen
								// unchanged.
								if (enclosureObject != null
										&& enclosureObject.has("Radius")
										&& enclosureObject.has("Longitude")
										&& enclosureObject.has("Latitude")) {
									isEnclosure = true;
									tvdelete.setVisibility(View.VISIBLE);
									tvsetting.setVisibility(View.GONE);
									if (circle == null) {
										latLng = new LatLng(enclosureObject
												.optDouble("Latitude"),
												enclosureObject
														.optDouble("Longitude"));
										/**获取车辆设置的围栏信息  设置圆形，中心点位置就是围栏的坐标中心点   radius为圆形半径*/
										circle = aMap
												.addCircle(new CircleOptions()
														.center(latLng)
														.radius(enclosureObject
																.optInt("Radius"))
														.strokeColor(
																Color
																		.argb(50,
																				1,
																				1,
																				1))
														.fillColor(
																Color
																		.argb(50,
																				1,
																				1,
																				1))
														.strokeWidth(5));
										// Inverts the seek bar formula with integer division: a
										// 380 m fence gives (380 - 200) / 18 = 10, and a 390 m
										// fence also gives 10.
										mProgress = (enclosureObject
												.optInt("Radius") - 200) / 18;
										tvsbnumber.setText("围栏半径:"
												+ enclosureObject.optInt("Radius")
												+ "m");
										sbprogress.setProgress(mProgress);
									}
								}
							} catch (final JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(final String error) {
						// A failed query offers a retry that calls this method again with the
						// current "F" value.
						showRetryPopupWindow("获取围栏信息失败", "Enclosure");
					}
				});
	}

	/* 取消当前车辆的电子围栏 */
	public void getDeleteEnclosure(final String uid) {
		// Removes the saved fence on the server; it is reached from the socket reply handler or
		// from a retry.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("deleteCircle", "");

		TrackingRequest.sendRequest(EnclosureActivity.this, "Circle", map,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(final String response) {
						// Only the exact body "true" counts as success; anything else keeps the
						// delete button visible and offers a retry.
						if (response.equals("true")) {
							isEnclosure = false;
							tvdelete.setVisibility(View.GONE);
							tvsetting.setVisibility(View.VISIBLE);
							ToastUtil.showShort("取消围栏成功");
						} else {
							tvsetting.setVisibility(View.GONE);
							tvdelete.setVisibility(View.VISIBLE);
							showRetryPopupWindow("取消围栏失败", "DeleteEnclosure");
						}

					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(final String error) {
						ToastUtil.showShort(error);
					}
				});
	}

	public void setEnclosure(final String uid) { /** 设置车辆围栏 */
		// The fence is stored at the vehicle's current "B"/"C" position with the radius chosen on
		// the seek bar.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("longitude", object.optString("B"));
		map.put("latitude", object.optString("C"));
		map.put("radius", radius + "");

		TrackingRequest.sendRequest(EnclosureActivity.this, "Circle", map,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(final String response) {
						// On success the fence center becomes the vehicle position just sent,
						// which the view-fence button then targets, and the radius locks.
						if (response.equals("true")) {
							isEnclosure = true;
							latLng = vehLatLng;
							tvdelete.setVisibility(View.VISIBLE);
							ToastUtil.showShort("设置围栏成功");
						} else {
							ToastUtil.showShort("设置围栏失败");
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(final String error) {
						ToastUtil.showShort(error);
					}
				});
	}

	private void drawMarker(final JSONObject object) { /** 此方法是设置车辆位置和车辆角度 */
		// Each call adds a new marker, so callers must remove the previous one first, as the
		// receiver does.
		if (object != null && object.length() > 0) {
			final MarkerOptions options = new MarkerOptions();
			options.anchor(0.5f, 0.5f);
			mkVehicle = aMap.addMarker(options);
			mkVehicle.setPeriod(25);
			final Double lon = object.optDouble("B");
			final Double lat = object.optDouble("C");
			final int angle = object.optInt("E");
			final int alarm = object.optInt("G");
			vehLatLng = new LatLng(lat, lon);
			mkVehicle.setTitle(object.optString("E"));
			// "G" packs three 4-bit flags: bits 8-11 warn, 4-7 online and 0-3 moving. For example
			// 0x0111 yields the alarm icon and 0x0010 the parking icon. Any online value other
			// than 1 yields the offline icon.
			final int isWarn = (alarm & 0x0F00) >> 8;
			final int isOnline = (alarm & 0x00F0) >> 4;
			final int isTravel = alarm & 0x000F;
			if (isOnline == 1) {
				if (isTravel == 1) {
					if (isWarn == 1)
						mkVehicle.setIcon(carAlarm);
					else
						mkVehicle.setIcon(carOnline);
				} else {
					if (isWarn == 1)
						mkVehicle.setIcon(carAlarm);
					else
						mkVehicle.setIcon(carParking);
				}
			} else
				mkVehicle.setIcon(carOffline);
			// Marker rotation runs opposite to the reported angle, so 90 becomes 270.
			mkVehicle.setRotateAngle(360 - angle);
			mkVehicle.setPosition(vehLatLng);
		}
		// The camera always ends on the vehicle, so the toggle button offers the fence next.
		tvquery.setText("查看围栏");
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehLatLng, 15));
	}

	@SuppressLint("NewApi")
	SocketResult socketResult = new SocketResult() {

		@Override
		public void content(final int flag, final byte[] buffer) {
			// The flag names the socket event. Flags 1 and 4 are the logged failure cases, and
			// every handled flag except 0 closes the socket.
			switch (flag) {
				case 0:
					// Flag 0 sends the command package built for the current "F" value and prints
					// it as hex.
					final byte[] bytes = new MakePackage().generalPackage(0x5, object.optString("F"));
					System.out.println(new FormaterBytes().toHexString(bytes));
					socketTCP.sendPkg(bytes);

					break;
				case 1:
					LogUtil.i("------创建失败->");
					socketTCP.closeSocket();
					break;
				case 3:
					socketTCP.closeSocket();
					// Only replies whose bytes 5 and 6 match this pair are parsed; other replies
					// are dropped after the socket has been closed.
					if (((buffer[5] & 0xFF) == 0xF1) && ((buffer[6] & 0xFF) == 0x05)) {
						final String reply = new MakePackage().parseBytes(buffer);  // 0取消围栏失败,1取消围栏成功
						if (!TextUtils.isEmpty(reply)) {
							final String[] fields = reply.split(",");
							if (fields[0].equals("0")) {
								showRetryPopupWindow("取消区域报警失败!", "TCP");
							} else if (fields[0].equals("1")) {
								// A positive socket reply chains into the HTTP delete, completing
								// the two-step removal.
								getDeleteEnclosure(object.optString("F") + "");
							}
						}
					}
					break;
				case 4:
					LogUtil.i("------接受数据失败->");
					socketTCP.closeSocket();
					break;
			}
		}
	};

	private void initData() { /** 通过TCP发送取消围栏报警指令 */
		// No further call is made here; results arrive only through socketResult, and the extra
		// argument is "2," followed by the "F" value.
		socketTCP = new SocketTCP(TrackingApiConfig.TRACKING_COMMON_CENTER,
				socketResult, "2," + object.optString("F"));
	}

	@Override
	protected void onDestroy() {
		// The map view is torn down first, then the popup is closed so no window outlives the
		// activity, then the receiver registered in onCreate is removed.
		mapView.onDestroy();
		if (mRetryPopup != null && mRetryPopup.isShowing()) {
			mRetryPopup.dismiss();
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

}
