/*
 * Replays one recorded vehicle track on an AMap map, moving a vehicle marker through the points of
 * a JSON array taken from CloudPathActivity.listNotes. initData loads the chosen record and posts
 * Play_Init, so initPath builds the converted polyline and coordinate bounds on a worker thread;
 * INIT_PATH_DATA_DONE then hands them to loadPath on the main thread to draw markers and frame the
 * camera. The play button starts a self-reposting runnable, and each tick calls playPath to
 * advance playIndex by one record, while the slow and fast buttons change timeCycle. Tapping a
 * marker fills its info window from the record at the marker's z-index and looks up an address
 * through GeoCoder.
 */
package com.aldetia.company.main;

import android.app.ProgressDialog;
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
import com.amap.api.maps.CoordinateConverter;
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
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆轨迹播放 类：CloudPlayActivity.java
 */
public class CloudPlayActivity extends BaseActivity implements View.OnClickListener, AMap.OnMarkerClickListener {

    private LinearLayout linear;        // 整个界面
    private ImageView tvBack;           // 返回按钮
    private TextView tvTitle;           // 标题

    private MapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;

    // 轨迹信息
    private Map<String, String> mapPlay;
    private JSONArray arrayPath;
    /**
     * Filled in initPath as [min latitude, min longitude, max latitude, max longitude] from the
     * raw "a"/"o" values; loadPath reads it to fit the camera.
     */
    private double[] locationBounds;// 保存定位最大最小位置数据
    private BitmapDescriptor iconStart, iconEnd, iconParking, iconspot;

    private TextView tvInfoTime, tvInfoVelocity, tvInfoMile, tvInfoState; // 显示车辆信息
    private TextView tvSkProgress, tvSkMultiple;
    private LinearLayout layoutBottom;
    private ImageView ivSlow, ivPlay, ivFast, ivMapType;

    // 模拟车轨迹
    private int playIndex;
    /**
     * Guards playPath so the track polyline is added to the map only on the first tick after the
     * activity starts, not on every tick.
     */
    private boolean isPlayed = false;
    private int playMultiple = 2; // 播放速度倍数
    /**
     * Delay between playback ticks. Slow doubles it only while it is at most 1000 and fast halves
     * it only while it is at least 250, so from 1000 it can reach 2000 or step down through 500,
     * 250 and 125.
     */
    private int timeCycle = 1000; // 播放时间间隔(ms)

    private final int Play_Doing = 0;// 播放过程中
    private final int Play_Finish = 3; // 播放完成

    private final int Play_Init = 4;
    private final int INIT_PATH_DATA_DONE = 5;// 初始化轨迹数据完毕
    /**
     * Screen size from CommonUtil: index 0 is the width (used in fitMarker) and index 1 the height
     * (used for the bottom bar and the text sizes).
     */
    private int[] displayPx;

    /**
     * Snippet text built in setMarkerOption with the address placeholder still in it; the GeoCoder
     * callback swaps the placeholder for the address that comes back.
     */
    private String currentInfo;// 当前点击的Marker的信息内容
    private ProgressDialog progressDialog;

    private String vehtype = null;
    private BitmapDescriptor carParking, carOnline;
    private MarkerOptions pointOptions;
    private PolylineOptions polylineOptions;

    /**
     * Set up once in initWidget with GPS as the source type, then reused everywhere by calling
     * coord(...) and then convert() on the same point, so those two calls must stay in that order.
     */
    CoordinateConverter converter;
    Marker marker;
    /**
     * Moving car marker, created lazily on the first playPath tick and then only moved, turned and
     * given a new icon.
     */
    private Marker markerVehicle;

    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        // initWidget must run first, because fitMarker in initBitmap divides displayPx[0], which
        // initWidget fills in.
        initWidget();
        initBitmap();
        // initData posts Play_Init before it obtains aMap, but the handler runs that message on
        // this thread only after onCreate returns, so aMap is set by the time initPath and
        // loadPath use it.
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
        // Stops the playback loop while the activity is hidden. Setting the tag to "Pause" lets
        // the play button resume from the current playIndex instead of being treated as a stopped
        // run.
        handler.removeCallbacks(runnable);// 移除Runnable

        ivPlay.setImageResource(R.drawable.ic_play_play);
        ivPlay.setTag("Pause");
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);// 保存地图当前的状态
    }

    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 轨迹播放
     */
    private Runnable runnable = new Runnable() {
        // Each run queues one Play_Doing tick and then reschedules itself, so playback keeps going
        // until removeCallbacks cancels it.
        public void run() {
            /** 发送更新消息 */
            handler.sendEmptyMessage(Play_Doing);
            // Rescheduling happens before the queued Play_Doing message is handled on this same
            // thread, so when playPath reaches the end of the track, its removeCallbacks cancels
            // this pending repost.
            handler.postDelayed(this, timeCycle);
        }
    };

    /**
     * 控制播放类别
     */
    private Handler handler = new Handler() {
        // Runs on the thread that created the activity, so the map and view work in loadPath and
        // playPath happen on the UI thread even though initPath's loop runs on a worker thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Play_Doing: // 播放中
                    playPath();
                    break;
                case INIT_PATH_DATA_DONE:// 轨迹数据初始化完毕
                    // Reached only after the worker loop in initPath has filled polylineOptions
                    // and locationBounds, which loadPath reads here.
                    loadPath();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                case Play_Init: // 播放初始化
                    initPath(true);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_play_textview_back:
                finish();
                showBackwardAnim();
                break;
            case R.id.activity_play_imageview_slow:
                // Speed changes apply only while playing. Removing the runnable before posting it
                // again keeps a single timer chain running, and the new delay takes effect at
                // once.
                if (ivPlay.getTag().equals("Play")) {
                    if (timeCycle <= 1000) {
                        // Example: 500 becomes 1000, and 1000 becomes 2000; at 2000 the check
                        // fails, so 2000 ms is the slowest rate.
                        timeCycle *= 2;
                        handler.removeCallbacks(runnable);// 移除Runnable
                        handler.post(runnable);
                    }
                }
                break;
            case R.id.activity_play_imageview_play:
                Object playTag = ivPlay.getTag();

                // The tag tracks the button state: "Stop" when first opened or after a finished
                // run, "Play" while running, and "Pause" after a user pause or onPause.
                if (playTag.equals("Stop") || playTag.equals("Pause")) {
                    handler.removeCallbacks(runnable);// 移除Runnable
                    // Posting straight away gives the first tick with no wait; removing first
                    // avoids two timer chains when play is pressed again.
                    handler.post(runnable);

                    ivPlay.setImageResource(R.drawable.ic_play_pause);
                    ivPlay.setTag("Play");
                } else {
                    handler.removeCallbacks(runnable);// 移除Runnable
                    ivPlay.setImageResource(R.drawable.ic_play_play);
                    ivPlay.setTag("Pause");
                }

                if (marker != null) {
                    marker.destroy();
                }
                break;
            case R.id.activity_play_imageview_fast:
                if (ivPlay.getTag().equals("Play")) {
                    if (timeCycle >= 250) {
                        // Example: 250 halves to 125; at 125 the check fails, so 125 ms is the
                        // fastest rate, which playPath shows as 2000/125 = 16x.
                        timeCycle /= 2;
                        handler.removeCallbacks(runnable);// 移除Runnable
                        handler.post(runnable);
                    }
                }
                break;
            case R.id.activity_play_imageview_maptype:
                // Toggles only between satellite and normal; any other map type is left unchanged.
                if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    ToastUtil.showShort("正在切换为普通地图");
                } else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    ToastUtil.showShort("正在切换为卫星地图");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化控件
     */
    private void initWidget() {
        linear = (LinearLayout) findViewById(R.id.activity_play_linear);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        tvBack = (ImageView) findViewById(R.id.activity_play_textview_back);
        tvTitle = (TextView) findViewById(R.id.activity_play_textview_title);

        mapView = (MapView) findViewById(R.id.activity_play_mapview);

        tvInfoTime = (TextView) findViewById(R.id.activity_play_textview_info_time);
        tvInfoVelocity = (TextView) findViewById(R.id.activity_play_textview_info_velocity);
        tvInfoMile = (TextView) findViewById(R.id.activity_play_textview_info_mile);
        tvInfoState = (TextView) findViewById(R.id.activity_play_textview_info_state);

        tvSkProgress = (TextView) findViewById(R.id.activity_play_textview_seekbar_progress);
        tvSkMultiple = (TextView) findViewById(R.id.activity_play_textview_seekbar_multiple);
        layoutBottom = (LinearLayout) findViewById(R.id.activity_play_layout_bottom);

        ivSlow = (ImageView) findViewById(R.id.activity_play_imageview_slow);
        ivPlay = (ImageView) findViewById(R.id.activity_play_imageview_play);

        ivMapType = (ImageView) findViewById(R.id.activity_play_imageview_maptype);
        // Starting state of the button; onClick compares this tag as a string to decide what a
        // press does.
        ivPlay.setTag("Stop");

        ivFast = (ImageView) findViewById(R.id.activity_play_imageview_fast);

        converter = new CoordinateConverter(this);
        converter.from(CoordinateConverter.CoordType.GPS);// 设置源坐标类型为GPS，转为高德

        // Read here so initBitmap and initData can size icons and the bottom bar from it.
        displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);  //获取屏幕宽高
    }

    /**
     * 初始化设置
     */
    private void initData(Bundle savedInstanceState) {

        try { // 车类型
            // Both lookups sit in one try, so an index that is out of range leaves mapPlay null,
            // and the code below then shows the no-track message.
            vehtype = getIntent().getStringExtra("vehtype");
            // 获取轨迹数据
            mapPlay = CloudPathActivity.listNotes.get(getIntent().getIntExtra("index", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果有轨迹信息，重绘
        if ((mapPlay != null) && (mapPlay.size() != 0)) {
            try {
                // The "path" value must parse as a JSON array of point objects; if parsing fails,
                // the exception is logged and Play_Init is never sent, so no track is drawn.
                arrayPath = new JSONArray(mapPlay.get("path"));
                handler.sendEmptyMessage(Play_Init);
            } catch (Exception e) {
                Log.e("initData", "Exception", e);
            }
        } else {
            ToastUtil.showShort("没有轨迹信息");
        }

        if (mapPlay != null) {
            tvTitle.setText(mapPlay.get("plate"));
        }

        tvBack.setOnClickListener(CloudPlayActivity.this); // 返回上一界面

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutBottom.getLayoutParams();

        // Bottom bar height is one fifteenth of the screen height, e.g. 1800 px gives 120 px;
        // loadPath sets the info text size to a third of that, 40 px.
        linearParams.height = displayPx[1] / 15; // 改变控件高度
        layoutBottom.setLayoutParams(linearParams);

        // The MapView must get its lifecycle onCreate before getMap is called below.
        mapView.onCreate(savedInstanceState);

        // 初始化地图
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        // Rotation gestures are turned off, so the map stays north-up and the car icon's rotate
        // angle lines up with the recorded heading.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        // 设置监听
        ivSlow.setOnClickListener(this); // 减速按钮监听
        ivPlay.setOnClickListener(this); // 播放按钮监听
        ivFast.setOnClickListener(this); // 加速按钮监听
        ivMapType.setOnClickListener(this);
        aMap.setOnMarkerClickListener(this);
    }

    /**
     * 初始化图标bitmap
     */
    private void initBitmap() {
        // BitmapDescriptorFactory构造marker图标
        iconStart = BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_start);
        // Start and end icons are added at their natural size, while the two car icons below go
        // through fitMarker to scale with the screen.
        iconEnd = BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_end);
        iconParking = BitmapDescriptorFactory.fromResource(R.drawable.ic_play_path_parking);
        iconspot = BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_3);

        BitmapDrawable carParkingDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark);
        Bitmap carParkingBmp = fitMarker(carParkingDrawable);
        carParking = BitmapDescriptorFactory.fromBitmap(carParkingBmp);

        BitmapDrawable carOnlineDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline);
        Bitmap carOnlineBmp = fitMarker(carOnlineDrawable);
        carOnline = BitmapDescriptorFactory.fromBitmap(carOnlineBmp);
    }

    private Bitmap fitMarker(BitmapDrawable drawable) {
        // 获得Drawable对象的宽和高
        Bitmap bm = drawable.getBitmap();
        // The scale is taken from the width alone and applied to both axes, so the aspect ratio is
        // kept. Example: on a 1080 px wide screen the target is 54 px, so a 108 px wide image is
        // scaled by 0.5 in both directions.
        int w = bm.getWidth();
        int h = bm.getHeight();
        // 定义行列缩放比例
        int width = displayPx[0] / 20;
        float scaleWidth = ((float) width / w);

        // 设置图片缩放比例
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);

        // 建立新的Bitmap对象
        return Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
    }

    /**
     * 初始化播放轨迹线
     */
    private void initPath(boolean isRepaint) {

        // With isRepaint false nothing happens; the handler always passes true.
        if (isRepaint) {
            progressDialog = CommonUtil.showProgressDialog(this, "正在绘制轨迹，请稍候...");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Fresh zeros mark every slot as unset; each check below treats a value of
                    // zero or less as unset and takes the current point's coordinate.
                    locationBounds = new double[4];

                    polylineOptions = new PolylineOptions();
                    for (int i = 0; i < arrayPath.length(); i++) {
                        JSONObject object = arrayPath.optJSONObject(i);

                        // 记录范围
                        // [0] 最小 latitude
                        // [1] 最小 longitude
                        // [2] 最大 latitude
                        // [3] 最大 longitude
                        double latitude = object.optDouble("a");
                        // Bounds are kept in the raw coordinates, while the polyline points below
                        // are converted; loadPath frames the camera from these raw bounds.
                        double longitude = object.optDouble("o");
                        // 循环获取坐标的取值范围
                        if (locationBounds[0] <= 0) {
                            // Example: for latitudes 30.1, 30.3 and 30.2, slot 0 ends at 30.1 and
                            // slot 2 at 30.3.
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

                        // Adds one polyline point per record, so point index i matches arrayPath
                        // index i; later code relies on this when it uses list indexes as
                        // z-indexes and record indexes.
                        converter.coord(new LatLng(latitude, longitude));
                        polylineOptions.add(converter.convert());
                    }
                    // Hands the finished data back to the UI thread, where loadPath draws it and
                    // the progress dialog shown above is dismissed.
                    handler.sendEmptyMessage(INIT_PATH_DATA_DONE);
                }
            }).start();
        }
    }

    /**
     * Draws the static overlays for the loaded track, frames the camera, and resets the info panel
     * to placeholders. Each marker's zIndex is set to the index of its record in arrayPath, which
     * setMarkerOption later uses to look up that marker's data.
     */
    private void loadPath() {
        // 设置首尾点图标

        List<LatLng> listLatLon = polylineOptions.getPoints();
        if ((listLatLon != null) && (listLatLon.size() > 0)) {
            // Start and end markers need two points; with a single point only the bounds and
            // camera steps below apply.
            if (listLatLon.size() >= 2) {

                MarkerOptions startMarker = new MarkerOptions();
                startMarker.anchor(0.5f, 1f);
                startMarker.position(listLatLon.get(0));
                startMarker.icon(iconStart);
                startMarker.zIndex(0);
                aMap.addMarker(startMarker);// loadPath
                MarkerOptions endMarker = new MarkerOptions();
                endMarker.anchor(0.5f, 1f);
                endMarker.position(listLatLon.get(listLatLon.size() - 1));
                endMarker.icon(iconEnd);
                // Using the last index as zIndex lets setMarkerOption read the final record for
                // the end marker.
                endMarker.zIndex(listLatLon.size() - 1);
                aMap.addMarker(endMarker);// loadPath

            }

            // Vehicle types whose name contains "A5" but not "A5E" get a spot marker at each
            // interior point and no line or parking icons; every other type gets the polyline plus
            // parking markers.
            if (vehtype.contains("A5") && !vehtype.contains("A5E")) {
                // 圈圈显示
                if (listLatLon.size() > 2) {
                    MarkerOptions markers = new MarkerOptions();
                    // Runs from 1 to size-2, leaving out the first and last points, which already
                    // carry the start and end icons.
                    for (int i = 1; i < listLatLon.size() - 1; i++) {
                        markers = new MarkerOptions();
                        markers.anchor(0.5f, 1f);
                        markers.position(listLatLon.get(i));
                        markers.icon(iconspot);
                        markers.zIndex(i);
                        aMap.addMarker(markers);// loadPath
                    }

                }

            } else {
                aMap.addPolyline(polylineOptions.color(Color.rgb(0x12, 0xb6, 0xf7)));

                // 显示停放点
                JSONObject pointObject = new JSONObject();
                // Goes over every record and adds a parking icon wherever "x" is not 1. playPath
                // shows x=1 as the moving state, so each other state, including a missing field,
                // gets an icon.
                for (int i = 0; i < arrayPath.length(); i++) {
                    try {
                        pointObject = arrayPath.getJSONObject(i);
                        if (pointObject.optInt("x") != 1) {
                            // This point is converted on its own here, because the polyline holds
                            // only positions and not the "x" flag.
                            LatLng latlon = new LatLng(Double.valueOf(pointObject.optString("a")), Double.valueOf(pointObject.optString("o")));
                            converter.coord(latlon);// 转为高德
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.anchor(0.5f, 1f);
                            markerOptions.icon(iconParking);
                            markerOptions.zIndex(i);
                            markerOptions.position(converter.convert());// 转为高德
                            aMap.addMarker(markerOptions);// 显示停放点
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            // 定位到轨迹范围
            LatLng southWest = new LatLng(locationBounds[0], locationBounds[1]);
            // Fits the bounds to the full screen size with 50 px padding.
            LatLng northEast = new LatLng(locationBounds[2], locationBounds[3]);
            LatLngBounds bounds = new LatLngBounds(southWest, northEast);
            int[] px = CommonUtil.getDisplayPx(context);
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, px[0], px[1], 50));
            // When all points share one position, min and max are equal, so the camera is also
            // centred on that point over 500 ms. Example: a single record at 30, 120 gives bounds
            // [30,120,30,120].
            if (locationBounds[0] > 0 && locationBounds[1] > 0 && locationBounds[0] == locationBounds[2] && locationBounds[1] == locationBounds[3]) {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(southWest), 500, null);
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

        // The ternary avoids a divide by zero on an empty track; at load playIndex is still 0, so
        // this shows 0%.
        tvSkProgress.setText("播放进度:" + (arrayPath.length() == 0 ? 0 : playIndex * 100 / arrayPath.length()) + "%");
        tvSkProgress.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvSkMultiple.setText("播放速度:" + playMultiple + "倍");
        tvSkMultiple.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
    }

    private void playPath() {
        if (!isPlayed) {
            // 设置轨迹颜色
            aMap.addPolyline(polylineOptions.color(Color.rgb(0x12, 0xb6, 0xf7)));
        }
        // Set after the first tick so the polyline above is added only once.
        isPlayed = true;

        // Once every record has been shown, the timer stops, playIndex goes back to 0 and the tag
        // becomes "Stop", so the next press replays from the start.
        if (playIndex >= arrayPath.length()) {
            handler.removeCallbacks(runnable);// 移除Runnable
            handler.sendEmptyMessage(Play_Finish);

            // 播放完成
            playIndex = 0;
            // Progress is shown as a fixed 100% here, since the formula below runs only for
            // indexes inside the track.
            ivPlay.setImageResource(R.drawable.ic_play_play);
            tvSkProgress.setText("播放进度:100%");
            ivPlay.setTag("Stop");
        } else {
            JSONObject object = arrayPath.optJSONObject(playIndex);

            // 播放进度
            tvSkProgress.setText("播放进度:" + ((playIndex + 1) * 100 / arrayPath.length()) + "%");
            // 播放倍数
            tvSkMultiple.setText("播放倍数:" + (2000 / timeCycle) + "倍");

            // Progress counts the record now being shown, e.g. playIndex 0 of 4 records shows 25%,
            // and the last record shows 100%. The multiplier is 2000/timeCycle: 1000 ms gives 2x,
            // 250 ms gives 8x.
            tvInfoTime.setText("时间:" + object.optString("t"));
            tvInfoVelocity.setText("速度:" + object.optString("s") + "km/h");
            tvInfoMile.setText("里程:" + object.optString("g") + "km");

            String location = "";
            // The status line joins up to three parts: a fix flag when "i" is "1", ACC on or off
            // from "e", and a state from "x" where 1, 2 and any other value map to three labels.
            if (object.optString("i").equals("1")) {
                location = "已定位";
            }
            String acc;
            if (object.optString("e").equals("0")) {
                acc = "ACC开";
            } else {
                acc = "ACC关";
            }
            String state;
            if (object.optString("x").equals("1")) {
                state = "行驶";
            } else if (object.optString("x").equals("2")) {
                state = "停车";
            } else {
                state = "离线";
            }
            tvInfoState.setText("状态:" + location + "\t" + acc + "\t" + state);

            int direction = object.optInt("d");
            float speed = (float) object.optDouble("s");

            double latitude = object.optDouble("a");
            double longitude = object.optDouble("o");
            LatLng latlon = new LatLng(latitude, longitude);
            converter.coord(latlon);// 转为高德
            // The camera follows the converted point of each record, keeping the car centred
            // during playback.
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(converter.convert()));
            if (markerVehicle == null) {
                // Created only on the first tick; the setPosition call below then moves it to the
                // converted point every tick.
                markerVehicle = aMap.addMarker(new MarkerOptions().position(latlon).anchor(0.5f, 0.5f));
            }

            markerVehicle.setPosition(converter.convert());// 转为高德
            // The heading "d" is subtracted from 360 to set the marker's rotate angle, e.g. 90
            // gives 270.
            markerVehicle.setRotateAngle(360 - direction);
            // The moving-car icon is used when speed is above zero and the parked icon otherwise.
            if (speed > 0) {
                markerVehicle.setIcon(carOnline);
            } else {
                markerVehicle.setIcon(carParking);
            }
            // Advancing after the update means the next tick shows the next record; after the last
            // one, the check above ends playback.
            playIndex++;
        }
    }

    /**
     * 地图覆盖物，点击(自定义)气泡事件
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean isClick = false;

        // 窗口显示
        if (marker.isInfoWindowShown()) {
            // A second tap hides the open window, except on the vehicle marker, whose window stays
            // open. Returning true then marks the click as handled.
            if (!marker.equals(markerVehicle)) {
                marker.hideInfoWindow();// 隐藏窗口
            }

            isClick = true;
        } else {
            // The first tap fills the window with a placeholder address and opens it; returning
            // false leaves the click to the map's default handling as well.
            setMarkerOption(marker, "地址:正在获取...");
            marker.showInfoWindow();// 显示窗口
            isClick = false;
        }
        return isClick;
    }

    // 停放和起始点，设置图标，内容
    private String location = "";
    /**
     * Along with location, this holds the title parts for the GeoCoder callback, which rebuilds
     * the title after this method has returned.
     */
    private String acc;

    private void setMarkerOption(final Marker marker, String address) {

        // The options are kept in a field so the async callback can update the same object and
        // apply it to the marker again.
        pointOptions = marker.getOptions();
        // 内容
        JSONObject object = arrayPath.optJSONObject((int) pointOptions.getZIndex());
        // The marker's zIndex, set in loadPath to its record index, is used here to pick the
        // record; the fix text is added to location only when "i" is "1".
        if (object.optString("i").equals("1")) {
            location = "已定位\t";
        }

        if (object.optString("e").equals("0")) {
            acc = "ACC开";
        } else {
            acc = "ACC关";
        }

        double latitude = object.optDouble("a");
        double longitude = object.optDouble("o");
        LatLng latlon = new LatLng(latitude, longitude);
        // The converted point is not used here; the GeoCoder gets the raw latlon.
        converter.coord(latlon);// 转为高德

        // The address lookup is started only when the placeholder text is passed in, which is what
        // onMarkerClick does.
        if (address.equals("地址:正在获取...")) {
            new GeoCoder(context, latlon, new CoderResult() {
                @Override
                public void address(String address, String subAddress) {
                    String info;
                    // A null address means the lookup failed, and the snippet shows a failure
                    // message in place of the placeholder.
                    if (address == null) {
                        info = "地址:获取地址失败...";
                    } else {
                        CommonUtil commonUtil = new CommonUtil();
                        int length = 12;
                        // The address is passed through CommonUtil.lengthDivision with 12 before
                        // it is shown.
                        String str = commonUtil.lengthDivision(length, address);
                        info = "地址:" + str;
                    }

                    // Depends on currentInfo having been built below before this callback runs;
                    // the placeholder text must match the one in that string exactly for the
                    // replace to work.
                    String tempInfo = currentInfo.replace("地址:正在获取...", info);

                    pointOptions.title("状态:" + "" + location + acc); // 标题
                    pointOptions.snippet(tempInfo); // 内容
                    marker.setMarkerOptions(pointOptions);
                    marker.showInfoWindow();
                }
            });
        }

        // Any "~~" in the time value becomes "~" followed by a line break and tabs, so a time
        // range is split over two indented lines in the snippet.
        currentInfo = "速度:" + object.optString("s") + "km/h\n里程:" + object.optString("g") + "km\n时间:" + object.optString("t").replace("~~", "~\r\n\t\t\t") + "\n" + address;

        pointOptions.title("状态:" + "" + location + "\t" + acc); // 标题
        pointOptions.snippet(currentInfo); // 内容
        // Applying the options here shows the placeholder content at once; the GeoCoder callback
        // applies them again when the address arrives.
        marker.setMarkerOptions(pointOptions);
    }

}
