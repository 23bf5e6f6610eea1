/*
 * Lists places of one kind near the user and offers a map view or navigation for the chosen place.
 * The "type" extra is both the screen title and the search keyword. A handler retries one-shot
 * AMap location every 3 seconds until a fix arrives; the first fix stores the position and city
 * and starts a 5000 m POI search. Results fill a list whose rows show the distance from that fix.
 * Tapping a row stores its title and coordinates, which the dialog's buttons later pass to
 * ServiceMapActivity or NaviActivity.
 */
package com.galravio.personal.homepage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.navi.NaviActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 主页-周边服务
 * 
 */
@ContentView(R.layout.activity_homepage_around_service)
public class AroundServiceActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener, AMapLocationListener {
	@ViewInject(R.id.activity_home_around_service_lv)
	ListView mLvService;
	@ViewInject(R.id.homepage_around_service_linear)
	LinearLayout linear;

	/**
	 * Taken from the "type" extra; drives the title, the POI query and the row icon.
	 */
	private String keyWord;
	private String title = null;
	private Dialog mDialog = null;

	/**
	 * Set by a row tap and read by the dialog's buttons, so they always act on the last tapped
	 * place.
	 */
	private LatLng selectLatLng = null;
	private LatLonPoint latLon;
	private ArrayList<PoiItem> listResult = null;
	private int currentPage = 0;
	private PoiSearch.Query query;
	private PoiSearch poiSearch;
	private String city;
	/**
	 * Stays true until the first successful fix, so later location callbacks do not start another
	 * search.
	 */
	private boolean isFirstLocationed = true;
	// 声明AMapLocationClient类对象
	private AMapLocationClient locationClient = null;
	// 声明locationOption对象
	private AMapLocationClientOption locationOption = null;
	/**
	 * Location attempt that reposts itself every 3 seconds until onLocationChanged removes it.
	 */
	private Runnable runnable;
	private Handler handler = new Handler();
	/**
	 * Kept apart from handler so onDestroy can clear every pending timeout without touching the
	 * location retry.
	 */
	private Handler timeOutHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the intent carries extras; without them getExtras() returns null and this line
		// throws.
		keyWord = getIntent().getExtras().getString("type");
		super.init(true, keyWord, null, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		// Dismissed from the adapter's getView, so it stays up until at least one result row is
		// drawn.
		showProgressBar();
		// 初始化定位
		initLocation();

		mLvService.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes listResult directly; the adapter wraps that same list, so
				// rows and entries line up.
				title = listResult.get(position).getTitle();
				selectLatLng = new LatLng(listResult.get(position).getLatLonPoint().getLatitude(), listResult.get(position).getLatLonPoint().getLongitude());
				mDialog = showDialog();
			}
		});

	}

	/**
	 * 开始搜索
	 */
	protected void doSearchQuery() {
		// Every search starts again from the first page of 20 results.
		currentPage = 0;
		query = new PoiSearch.Query(keyWord, "", city);
		query.setPageSize(20);
		query.setPageNum(currentPage);
		// With no fix yet the query is built but not sent; onLocationChanged only calls this after
		// setting latLon.
		if (latLon != null) {
			poiSearch = new PoiSearch(AroundServiceActivity.this, query);
			poiSearch.setOnPoiSearchListener(AroundServiceActivity.this);
			// 设置搜索区域为以latLon点为圆心，其周围5000米范围
			poiSearch.setBound(new SearchBound(latLon, 5000, true));
			poiSearch.searchPOIAsyn();
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {

	}

	@Override
	public void onPoiSearched(PoiResult poiResult, int resultCode) {
		if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
			if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
				// Only the result of the latest query is shown; a result for a different query
				// shows the no-results toast instead.
				if (poiResult.getQuery().equals(query)) {// 是否是同一条
					listResult = poiResult.getPois();
					mLvService.setAdapter(new AroundAdapter(listResult));
				} else {
					ToastUtil.showLong("当前区域暂无搜索结果");
				}
			}
		}
	}

	/**
	 * 定位
	 */
	private void initLocation() {
		// Each run destroys the previous client before making a new one, so at most one client is
		// active at a time.
		runnable = new Runnable() {
			@Override
			public void run() {
				if (locationClient != null) {// 上一次的定位客户端不再使用
					locationClient.onDestroy();
				}
				// 初始化AMapLocationClient
				locationClient = new AMapLocationClient(getApplicationContext());
				// 初始化locationOption
				locationOption = new AMapLocationClientOption();
				// 设置定位模式
				locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
				// 设置定位监听接口
				locationClient.setLocationListener(AroundServiceActivity.this);
				// 设置只定位一次
				locationOption.setOnceLocation(true);
				// 给定位客户端对象设置定位参数
				locationClient.setLocationOption(locationOption);
				// 启动定位
				locationClient.startLocation();
				// Reposts itself, so a failed or slow fix is retried with a fresh client 3 seconds
				// later.
				handler.postDelayed(runnable, 3000);// 每隔3秒执行一次
			}
		};
		handler.postDelayed(runnable, 0);// 立即执行

		// 设置超时15秒
		Runnable timeOutRunnable = new Runnable() {
			@Override
			public void run() {
				// A null list after 15 seconds means no successful search has been shown yet; the
				// toast does not stop the retries.
				if (listResult == null) {
					ToastUtil.showLong("网络连接缓慢，请重试");
				}
			}
		};
		timeOutHandler.postDelayed(timeOutRunnable, 15 * 1000);

	}

	/**
	 * 定位监听
	 */
	@Override
	public void onLocationChanged(AMapLocation loc) {
		// A non-zero error code leaves the retry runnable scheduled, so the next attempt comes
		// from the 3-second loop.
		if (null != loc && loc.getErrorCode() != 0) {
			return; // 定位失败：3秒后再次定位
		}
		if (null != loc) {
			latLon = new LatLonPoint(loc.getLatitude(), loc.getLongitude());
			city = loc.getCity();

			// The first fix triggers the only search; later fixes still update latLon and city,
			// which changes row distances in new row views.
			if (isFirstLocationed) {
				doSearchQuery();
			}
			isFirstLocationed = false;
			// Stops the retry loop once any fix has arrived.
			handler.removeCallbacks(runnable);
		} else {
			// A null location starts the whole location setup again, including a new 15-second
			// timeout.
			initLocation();
		}
	}

	// 实现Adapter
	class AroundAdapter extends BaseAdapter {
		/**
		 * Holds the same list object as listResult; the adapter does not copy it.
		 */
		private ArrayList<PoiItem> list;

		public AroundAdapter(ArrayList<PoiItem> list) {
			this.list = list;
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return this.list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mVh = new ViewHolder();

			// New rows look up their views once and keep them in a tag; recycled rows reuse that
			// holder.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_service_list, null);
				mVh.mIvIcon = (ImageView) convertView.findViewById(R.id.around_service_iv);
				mVh.mTvName = (TextView) convertView.findViewById(R.id.around_service_name_tv);
				mVh.mTvAddress = (TextView) convertView.findViewById(R.id.around_service_address_tv);
				mVh.mTvTel = (TextView) convertView.findViewById(R.id.around_service_tel_tv);
				mVh.mTvDistance = (TextView) convertView.findViewById(R.id.around_service_distance_tv);

				convertView.setTag(mVh);
			} else {
				mVh = (ViewHolder) convertView.getTag();
			}
			// The icon is chosen by the keyword's ending; a keyword matching none of these endings
			// leaves the icon as it is.
			if (keyWord.endsWith("加油站")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_gasstation);
			}else if (keyWord.endsWith("停车场")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_parking);
			}else if (keyWord.endsWith("代驾服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_drive);
			}else if (keyWord.endsWith("4S店服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_4sshop);
			}else if (keyWord.endsWith("汽配服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_autoparts);
			}else if (keyWord.endsWith("维修服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_repair);
			}else if (keyWord.endsWith("洗车服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_carwash);
			}
			mVh.mTvName.setText(list.get(position).getTitle());
			mVh.mTvAddress.setText(list.get(position).getSnippet());
			// Several numbers are separated by ";" in the tel field; each goes on its own line,
			// and rows without one hide the field.
			if (!TextUtils.isEmpty(list.get(position).getTel())) {
				mVh.mTvTel.setVisibility(View.VISIBLE);
				mVh.mTvTel.setText(list.get(position).getTel().replace(";", "\n"));
			} else {
				mVh.mTvTel.setVisibility(View.GONE);
			}

			// latLon is never null here, because a search, and so this adapter, only exists after
			// a fix set it.
			LatLng startLatlng = new LatLng(latLon.getLatitude(), latLon.getLongitude());
			LatLng endLatlng = new LatLng(list.get(position).getLatLonPoint().getLatitude(), list.get(position).getLatLonPoint().getLongitude());
			float distance = AMapUtils.calculateLineDistance(startLatlng, endLatlng);
			// Metres become kilometres rounded to two decimals, e.g. 1234.5 m gives 1.2345, times
			// 100 is 123.45, rounded to 123, divided by 100 shows "1.23km".
			mVh.mTvDistance.setText(Math.round(distance / 1000 * 100) / 100.0f + "km");// 小数点两位数

			// Runs for every row drawn; after the first it has no visible effect beyond the first
			// dismissal.
			disMissProgressBar();
			return convertView;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Ignores null observers and passes any other observer to the base class.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}
	}

	static class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvAddress;
		TextView mTvTel;
		TextView mTvDistance;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(runnable);
		timeOutHandler.removeCallbacksAndMessages(null);
		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
	}

	private Dialog showDialog() {
		View layout = LayoutInflater.from(AroundServiceActivity.this).inflate(R.layout.dialog_around_service, null);
		// Built on each row tap with the dialog style; the three text views below act as its
		// buttons.
		final Dialog dialog = new Dialog(AroundServiceActivity.this, R.style.dialog);
		dialog.setContentView(layout);
		// 获取对话框窗口
		Window dialogWindow = dialog.getWindow();
		TextView mTvOverview = (TextView) dialogWindow.findViewById(R.id.dialog_overview_map_tv);
		TextView mTvNavi = (TextView) dialogWindow.findViewById(R.id.dialog_map_nvai_tv);
		TextView mTvCancel = (TextView) dialogWindow.findViewById(R.id.dialog_cancle_tv);

		mTvOverview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AroundServiceActivity.this, ServiceMapActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("selectLatLng", selectLatLng);
				startActivity(intent);
				showForwardAnim();
				dialog.cancel();
			}
		});
		mTvNavi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation needs a network connection and the GPS provider; each check that
				// fails shows a toast and leaves the dialog open.
				if (!CommonUtil.isNetworkConnected(AroundServiceActivity.this)) { // 网络异常
					ToastUtil.showShort("网络异常，请确认您的网络是否正常");
				} else if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)) // GPS异常
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					ToastUtil.showLong("请开启GPS功能");
					// Opens the system location settings so the user can turn GPS on.
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); // 系统定义的常量
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 将创建的Task（任务栈）重新移动到最前端（如果已创建）
					startActivity(intent);
					showForwardAnim();
				} else {
					Intent intent = new Intent(AroundServiceActivity.this, NaviActivity.class);
					// Navigation runs from the stored fix to the tapped place, under the
					// "peoLatLng" and "vehLatlng" keys.
					LatLng startLatlng = new LatLng(latLon.getLatitude(), latLon.getLongitude());
					intent.putExtra("peoLatLng", startLatlng);
					intent.putExtra("vehLatlng", selectLatLng);
					startActivity(intent);
					showForwardAnim();
					dialog.cancel();
				}
			}
		});
		mTvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the field instead of the local dialog; it is assigned when showDialog
				// returns, before any click can happen.
				mDialog.cancel();
			}
		});
		// 获取屏幕的宽高
		WindowManager windowManager = getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		int parentWidth = outMetrics.widthPixels;
		// 获取对话框当前的参数值
		android.view.WindowManager.LayoutParams params = dialogWindow.getAttributes();
		params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;// 设置对话框的高
		// Width is 90% of the screen, e.g. 1080 px wide gives 972 px; height wraps the content.
		params.width = (int) (parentWidth * 0.9);// 设置对话框的宽，这里是将屏幕宽度的90%作为实际的对话框宽度
		dialogWindow.setAttributes(params);
		dialog.show();
		return dialog;
	}

}
