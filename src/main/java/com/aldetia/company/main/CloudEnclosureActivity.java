/*
 * Shows one vehicle on an AMap map and lets the user query, set or delete a circular safety fence
 * around it through the tracking HTTP API. onCreate builds the marker icons, map and slider, then
 * reads the vehicle JSON from the intent, draws the marker and asks the server for an existing
 * fence. A single Circle overlay is reused for every state, and the isEnclosure flag decides
 * whether the slider may still change its radius. Vehicle coordinates are converted from GPS into
 * the map's coordinate system before drawing, while the unconverted lon and lat are what the set
 * request sends. A broadcast receiver moves the marker when newer vehicle data arrives.
 */
package com.aldetia.company.main;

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
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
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
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_cloud_enclosure)
public class CloudEnclosureActivity extends BaseActivity {
	@ViewInject(R.id.activity_cloud_enclosure_linear)
	LinearLayout linear;
	private MapView mapView;
	private AMap aMap; 
	private String data;
	private  Marker mkVehicle;
	private JSONObject object ;
	private int vehicleId;
	private int groupId;
	private Circle circle;
	/**
	 * Fence radius in metres; 200 is the value for slider position 0 under the radius =
	 * progress*48+200 mapping.
	 */
	private int radius=200;
	private LatLng latLng;
	/**
	 * Raw GPS longitude from the vehicle JSON, sent as-is to the set request; lat below is its
	 * partner.
	 */
	private double lon;
	private double lat;
	/**
	 * True while the server holds a fence for this vehicle; while set, slider moves are undone
	 * instead of resizing the circle.
	 */
	private boolean isEnclosure=false;
	private BitmapDescriptor carOnline;
	private BitmapDescriptor carOffline;
	private BitmapDescriptor carAlarm;
	private BitmapDescriptor carParking;
	  private int[] screenPx = new int[2];
	@ViewInject(R.id.activity_cloud_enclosure_set_tv)
	TextView tvset;
	@ViewInject(R.id.activity_cloud_enclosure_delete_tv)
	TextView tvdelete;
	@ViewInject(R.id.activity_cloud_enclosure_query_tv)
	TextView tvquery;
	@ViewInject(R.id.activity_cloud_enclosure_tvsbnumber)
	TextView tvsbnumber;
	@ViewInject(R.id.activity_cloud_enclosure_progress_sb)
	SeekBar sbprogress;
	CoordinateConverter addressConverter;
	/**
	 * Vehicle position after GPS conversion; new circles are centred here and it must be set
	 * before getEnclosure can draw a fence-less circle.
	 */
	private LatLng vehLatLng;
	private JSONObject circleObject;
	/**
	 * Last slider value accepted, restored when a move is rejected because a fence already exists.
	 */
	private int mProgress=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 重构通知栏
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		// Placeholder title; drawMarker replaces it with the vehicle name once the data is parsed.
		super.init(true, "围栏设置","",null);
		// Icons must exist before initData, because drawMarker picks one of them; initWidget must
		// also run first so aMap, the converter and data are ready.
		initBitmap();
		initWidget(savedInstanceState);
		initData();
		 registerPositionChangeReceiver();
	}
	 /**
		 * 初始化布局组件
		 */
		public void initWidget(Bundle savedInstanceState) {
			mapView = (MapView) findViewById(R.id.activity_cloud_enclosure_map);
			// 创建地图
			mapView.onCreate(savedInstanceState);
			if (aMap == null) {
				aMap = mapView.getMap();
			}
			//坐标转换
			addressConverter = new CoordinateConverter(this);
			// Input is marked as GPS so convert() returns coordinates that line up with the map
			// tiles.
			addressConverter.from(CoordinateConverter.CoordType.GPS);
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
					// Re-setting the progress fires this callback again with the old value, which
					// only repeats the toast.
					if (isEnclosure) {
						ToastUtil.showShort("围栏已设置");
						sbprogress.setProgress(mProgress);
					}else {
						if (circle!=null) {
							mProgress=progress;
							// Example: progress 10 gives 10*48+200 = 680 m; nothing changes on the
							// map until a circle exists.
							radius=progress*48+200;
							tvsbnumber.setText("围栏半径为:"+radius+"m");
							circle.setRadius(radius);
							circle.setVisible(true);
						}
					}

				}
			});
			//获取上个页面传入数据
			data = getIntent().getStringExtra("vehicleInfo");
		}
		private void initData(){
			try {
				object = new JSONObject(data);
				// Missing keys throw JSONException, which skips drawing and the fence query; the
				// has() checks below are therefore reached only when i and j are present.
				vehicleId=object.getInt("a");
				groupId=object.getInt("e");
				lon=object.getDouble("i");
				lat=object.getDouble("j");
				if (object != null && object.has("i") && object.has("j")){
					//画车辆图标
					drawMarker(object);
					//获取电子围栏
					getEnclosure();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		/**
		 * 初始化地图标记
		 */
		private void initBitmap() {
			// Each icon is scaled by fitMarker and built once, then reused by every drawMarker
			// call.
			carParking = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark)));
			carOnline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline)));
			carOffline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caroffline)));
			carAlarm = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caralarm)));
		}
		/**
		 * 自定义标记大小
		 */
		private Bitmap fitMarker(BitmapDrawable bitmapDrawable) {
			// 1. 获得手机分辨率
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 2. 按屏幕宽度等比缩放图片
			screenPx[0] = dm.widthPixels;
			screenPx[1] = dm.heightPixels;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// Target width is one fifteenth of the screen width, e.g. 1080 px gives 72 px; for a
			// 144 px wide icon the scale is 0.5, applied to both axes so the aspect ratio stays.
			int markerWidth = screenPx[0]/15;  //设置图片直径
			float scale = (float) markerWidth/bitmapWidth;  
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,matrix,true);
			return bitmap;
		}
		
		/**
		 * 点击事件
		 */
		@Event(value = { R.id.activity_cloud_enclosure_delete_tv, R.id.activity_cloud_enclosure_query_tv, R.id.activity_cloud_enclosure_set_tv })
		private void touchSettingEnclosure(View v) {
			switch (v.getId()) {
			case R.id.activity_cloud_enclosure_delete_tv:
				// Delete is sent as a set with radius 0; the circle is shrunk locally at once,
				// before the server answers.
				setOrDeleteEnclosure(0);
				if (circle!=null) {
					circle.setRadius(0);
				}
				break;
			case R.id.activity_cloud_enclosure_query_tv:
				getEnclosure();
				break;
			case R.id.activity_cloud_enclosure_set_tv:
				// Sends whatever radius the slider last produced, 200 m if it was never moved.
				setOrDeleteEnclosure(radius);
				break;

			default:
				break;
			}
		}	
		/**
		 * 查询围栏
		 */
		public void getEnclosure(){
			showProgressBar();
			Map<String, String> params=new HashMap<String, String>();
			params.put("vehicleId", String.valueOf(vehicleId));
			params.put("groupId", String.valueOf(groupId));
			TrackingRequest.sendRecordRequest(CloudEnclosureActivity.this, TrackingApiConfig.TRACKING_HTTP_URL, "http/SafetyZone/GetVehicleCircle.json",
					params, new TrackingRequest.SuccessResponseListener() {
						
						@Override
						public void onResponse(String response) {
							disMissProgressBar();
							// A reply without the text obj is treated as no fence stored for this
							// vehicle.
							if (!response.contains("obj")) {
								if (circle==null) {
									isEnclosure=false;
									tvsbnumber.setText("当前车辆暂未设置围栏");
									 if (vehLatLng!=null) {
										 // A hidden circle at the vehicle gives the slider
										 // something to resize, since onProgressChanged ignores
										 // moves while circle is null.
										 circle = aMap.addCircle(new CircleOptions()
											 .center(vehLatLng)
											 .radius(radius)
											 .strokeColor(Color.argb(50, 1, 1, 1))
											 .fillColor(Color.argb(50, 1, 1, 1))
											 .strokeWidth(5));
										aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehLatLng, 15));
										circle.setVisible(false);
								}
								}else {
									tvsbnumber.setText("当前车辆暂未设置围栏");
									circle.setVisible(false);
								}
								ToastUtil.showShort("当前车辆暂未设置围栏");
								
							}
							else {
								try {
									JSONObject jsonObject=new JSONObject(response);
								    circleObject=jsonObject.getJSONObject("obj");
									// Only a reply with radii, lon and lat counts as a fence;
									// other replies leave the map as it is.
									if (circleObject != null && circleObject.has("radii") && circleObject.has("lon") && circleObject.has("lat")) {
										isEnclosure=true;
										latLng=new LatLng(circleObject.optDouble("lat"), circleObject.optDouble("lon"));
										// Server coordinates are converted the same way as vehicle
										// coordinates before being drawn.
										addressConverter.coord(latLng);
										latLng=addressConverter.convert();
										if (circle==null) {
											circle = aMap.addCircle(new CircleOptions()
														 .center(latLng)
														 .radius(circleObject.optInt("radii"))
														 .strokeColor(Color.argb(50, 1, 1, 1))
														 .fillColor(Color.argb(50, 1, 1, 1))
														 .strokeWidth(5));
										}else {
											circle.setCenter(latLng);
											circle.setRadius(circleObject.optInt("radii"));
										}			
										// Inverse of the slider mapping with integer division,
										// e.g. 700 m gives (700-200)/48 = 10, which shows as 680 m
										// if the slider is moved again.
										mProgress=(circleObject.optInt("radii")-200)/48;
										tvsbnumber.setText("围栏半径:"+circleObject.optInt("radii")+"m");
										sbprogress.setProgress(mProgress);
										aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
										circle.setVisible(true);
									}								
								} catch (JSONException e) {
									e.printStackTrace();
								}								
							}
						}
					}, new TrackingRequest.ErrorResponseListener() {
						
						@Override
						public void onErrorResponse(String reason) {
							disMissProgressBar();
							ToastUtil.showShort("获取围栏信息失败");
						}
					});	
		}
		/**
		 * 设置或者删除围栏，半径为0时删除
		 */
		public void setOrDeleteEnclosure(final int radius){
			showProgressBar();
			Map<String, String> params=new HashMap<String, String>();			
			params.put("vehicleId", String.valueOf(vehicleId));
			params.put("groupId", String.valueOf(groupId));
			params.put("radii", String.valueOf(radius));
			params.put("lat", String.valueOf(lat));
			params.put("lon", String.valueOf(lon));
			TrackingRequest.sendRecordRequest(CloudEnclosureActivity.this, TrackingApiConfig.TRACKING_HTTP_URL, "http/SafetyZone/SetVehicleCircle.json",
					params, new TrackingRequest.SuccessResponseListener() {
						
						@Override
						public void onResponse(String response) {
							disMissProgressBar();
							if (radius!=0) {
								// Success is judged by the reply containing the server's success
								// text, not by a status field.
								if (response.contains("操作成功")) {
									isEnclosure=true;
									latLng=vehLatLng;
									if (circle!=null) {
										circle.remove();
									}
									// The old circle is removed and a new one drawn at the
									// converted vehicle position, because the fence is always set
									// around where the vehicle is.
									circle = aMap.addCircle(new CircleOptions()
									 .center(vehLatLng)
									 .radius(radius)
									 .strokeColor(Color.argb(50, 1, 1, 1))
									 .fillColor(Color.argb(50, 1, 1, 1))
									 .strokeWidth(5));
									 tvsbnumber.setText("围栏半径:"+radius+"m");
									ToastUtil.showShort("设置围栏成功");
								}else {
									ToastUtil.showShort("设置围栏失败");
								}
							}else {
								if (response.contains("操作成功")) {
									isEnclosure=false;
									if (circle!=null) {
										circle.setVisible(false);
									}
									ToastUtil.showShort("删除围栏成功");
									if (circle!=null) {
										// Re-centring on the vehicle means a later slider move
										// shows the new fence around its current position rather
										// than the deleted one.
										circle.setCenter(vehLatLng);
									}
								}else {
									ToastUtil.showShort("删除围栏失败");
								}
							}								
						}
					}, new TrackingRequest.ErrorResponseListener() {
						
						@Override
						public void onErrorResponse(String reason) {
							disMissProgressBar();
							// The error reason is shown to the user as received.
							ToastUtil.showShort(reason);
						}
					});
		}
		
		private void drawMarker(JSONObject object) {
			if (object != null && object.length() > 0) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.anchor(0.5f, 0.5f);
				mkVehicle = aMap.addMarker(markerOptions);
				// setPeriod controls how often the AMap marker refreshes its icon.
				mkVehicle.setPeriod(25);
				Double lon = object.optDouble("i");
				Double lat = object.optDouble("j");
				int heading = object.optInt("m");
				int alarmStatus = object.optInt("p");
				vehLatLng = new LatLng(lat, lon);
				addressConverter.coord(vehLatLng);
				vehLatLng=addressConverter.convert();
				mkVehicle.setTitle(object.optString("c") );
				super.init(true, object.optString("c"), null,null);
				// Status p picks the icon: 4 alarm, 2 parking, 1 online, anything else offline.
				if (alarmStatus == 4) {
					mkVehicle.setIcon(carAlarm);
				} else if (alarmStatus == 2) {
					mkVehicle.setIcon(carParking);
				} else if (alarmStatus == 1) {
					mkVehicle.setIcon(carOnline);
				} else {
					mkVehicle.setIcon(carOffline);
				}
				// Example: heading 90 gives a rotate angle of 270.
				mkVehicle.setRotateAngle(360 - heading);
				mkVehicle.setPosition(vehLatLng);
			}
			// Moves the camera without changing zoom; this runs even when object is empty, reusing
			// whatever vehLatLng already holds.
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(vehLatLng));
		}
		
		private BroadcastReceiver receiver = new BroadcastReceiver() {
			  
				@Override
				public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Only the fence action is handled, matching the filter registered in
				// registerPositionChangeReceiver.
				if (action.equals(CloudMonitorActivity.ENCLOSURE_ACTION)) {
					data = (String) intent.getExtras().get("vehicleInfo");
					try {
						object = new JSONObject(data);
						if (object != null && object.has("i")
								&& object.has("j") ) {
							vehLatLng=new LatLng(object.optDouble("j"), object.optDouble("i"));
							addressConverter.coord(vehLatLng);
							vehLatLng=addressConverter.convert();
							lon=object.getDouble("i");
							lat=object.getDouble("j");
							// The marker is replaced only if one was drawn before; drawMarker then
							// recomputes vehLatLng from the same JSON.
							if (mkVehicle != null) {
								mkVehicle.remove();
								drawMarker(object);
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		};
		/*
		 * 注册广播
		 */
		private void registerPositionChangeReceiver() {
			// Registered in onCreate and paired with the unregister in onDestroy, so updates
			// arrive for as long as the screen lives.
			registerReceiver(receiver, new IntentFilter(
					CloudMonitorActivity.ENCLOSURE_ACTION));
		}
		@Override
		protected void onDestroy() {
			unregisterReceiver(receiver);
			// Releases the MapView along with the activity, as the AMap view lifecycle requires.
			mapView.onDestroy();
			super.onDestroy();
		}
}
