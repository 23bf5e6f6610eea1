/*
 * Renders a home tab with a news carousel, a weather summary and shortcut tiles that open other
 * screens. After the view is created, init sizes the pager and tiles, restores cached weather and
 * news from preferences, schedules a news request that repeats itself, and starts a one-shot
 * location fix. The location callback stores the city in the static cityname and starts an
 * asynchronous forecast search, whose callback updates and caches the weather views. One Handler
 * runs news arrival, the three-second auto-advance and manual page changes in order, all through
 * the shared currentItem counter. onDestroy removes every pending message and runnable from that
 * handler, which ends both repeating loops.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.galravio.api.TrackingRequest;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.personal.homepage.AccidentActivity;
import com.galravio.personal.homepage.AroundServiceActivity;
import com.galravio.personal.homepage.CarKnowledgeActivity;
import com.galravio.personal.homepage.EmergencyActivity;
import com.galravio.personal.homepage.IllegalQueryActivity;
import com.galravio.personal.homepage.InsureActvity;
import com.galravio.personal.homepage.NewsAdapter;
import com.galravio.personal.homepage.ParkingTimeActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.aldetia.personal.homepage.CloudCarRecordActivity;
import com.aldetia.personal.homepage.CloudNewsFragment;
import com.aldetia.personal.main.CloudMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Implements both listener interfaces so this instance itself receives the location fix and the
 * weather search result; the fields below are filled by xUtils view injection from the layout ids.
 */
@ContentView(R.layout.fragment_homepage_cloud)
public class CloudHomePageFragment extends BaseFragment
		implements WeatherSearch.OnWeatherSearchListener, AMapLocationListener {

	@ViewInject(R.id.homepage_news_fragment_vp_cloud)
	ViewPager mVpNews;

	@ViewInject(R.id.homepage_query_iv_cloud)
	ImageView mIvQuery;

	@ViewInject(R.id.homepage_weather_icon_iv_cloud)
	ImageView mIvWeather;

	@ViewInject(R.id.homepage_temperature_tv_cloud)
	TextView mTvTemperature;

	@ViewInject(R.id.homepage_is_fit_drive_tv_cloud)
	TextView mTvIsFitDrive;

	@ViewInject(R.id.homepage_meter_iv_cloud)
	ImageView mIvMeter;

	@ViewInject(R.id.homepage_record_iv_cloud)
	ImageView mIvRecord;

	@ViewInject(R.id.homepage_insure_iv_cloud)
	ImageView mIvInsure;

	@ViewInject(R.id.homepage_news_fragment_news_dot_01_iv_cloud)
	ImageView mIvDot1;

	@ViewInject(R.id.homepage_news_fragment_news_dot_02_iv_cloud)
	ImageView mIvDot2;

	@ViewInject(R.id.homepage_news_fragment_news_dot_03_iv_cloud)
	ImageView mIvDot3;

	@ViewInject(R.id.homepage_news_fragment_news_dot_04_iv_cloud)
	ImageView mIvDot4;

	@ViewInject(R.id.homepage_news_fragment_news_dot_05_iv_cloud)
	ImageView mIvDot5;

	@ViewInject(R.id.activity_homepage_linear_guide_cloud)
	LinearLayout mLinGuide;

	@ViewInject(R.id.activity_homepage_linear_fuel_cloud)
	LinearLayout mLinFuel;

	@ViewInject(R.id.activity_homepage_linear_emergency_cloud)
	LinearLayout mLinEmergency;

	@ViewInject(R.id.activity_homepage_linear_accident_cloud)
	LinearLayout mLinAccident;

	@ViewInject(R.id.homepage_fragment_poi_service_second_ll_cloud)
	LinearLayout mLlPoi;

	@ViewInject(R.id.homepage_news_fragment_dot_ll_cloud)
	LinearLayout mLlDot;

	/**
	 * Declared static, so the injected view is shared by every instance of this class and can be
	 * read by other classes without a fragment reference.
	 */
	@ViewInject(R.id.activity_homepage_sos_ll_cloud)
	public static LinearLayout mLlSos;

	/**
	 * Each story is a map with the keys title, link and imageUrl, the same key names used for the
	 * cached JSON in preferences.
	 */
	List<Map<String, String>> newsList = new ArrayList<Map<String, String>>();
	/**
	 * init assigns newsList to this field, so from then on both names refer to one list object.
	 */
	List<Map<String, String>> tempNewsList = new ArrayList<Map<String, String>>();
	/**
	 * Grows by one on each auto-advance step and is overwritten on a manual page change; it is
	 * never wrapped itself, only the page derived from it is reduced modulo dots.length.
	 */
	private int currentItem = 0;
	/**
	 * Resized in bindNews to the number of carousel pages; the entries are re-read from mLlDot's
	 * children on each setCurrentDot call.
	 */
	ImageView[] dots = new ImageView[5];
	/**
	 * Used as the forecast query city; it keeps this default until a location fix replaces it.
	 */
	public static String cityname = "北京市";

	private static final int MSG_RECEIVE_NEWS = 0;
	private static final int MSG_UPDATE_IMAGE = 1;
	private static final int MSG_PAGE_CHANGED = 2;
	/**
	 * Auto-advance interval in milliseconds.
	 */
	private static final long MSG_DELAY = 3000;

	/**
	 * 定位start
	 */
	private List<LocalDayWeatherForecast> forecastlist = null;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;

	private LocalWeatherForecast weatherforecast;
	private WeatherSearchQuery mquery;
	private WeatherSearch mweathersearch;

	@Event({ R.id.homepage_gasstation_ll_cloud, R.id.homepage_parking_ll_cloud, R.id.homepage_drive_ll_cloud,
			R.id.homepage_4sshop_ll_cloud, R.id.homepage_autoparts_ll_cloud, R.id.homepage_repair_ll_cloud,
			R.id.homepage_carwash_ll_cloud })
	private void touchAroundService(View v) {
		// Needs CloudMainActivity.instance to be non-null as the intent's context; each tile sends
		// its service category to AroundServiceActivity as the "type" extra.
		Intent intent = new Intent(CloudMainActivity.instance, AroundServiceActivity.class);
		switch (v.getId()) {
		case R.id.homepage_gasstation_ll_cloud:
			intent.putExtra("type", "加油站");
			break;
		case R.id.homepage_parking_ll_cloud:
			intent.putExtra("type", "停车场");
			break;
		case R.id.homepage_drive_ll_cloud:
			intent.putExtra("type", "代驾服务");
			break;
		case R.id.homepage_4sshop_ll_cloud:
			intent.putExtra("type", "4S店服务");
			break;
		case R.id.homepage_autoparts_ll_cloud:
			intent.putExtra("type", "汽配服务");
			break;
		case R.id.homepage_repair_ll_cloud:
			intent.putExtra("type", "维修服务");
			break;
		case R.id.homepage_carwash_ll_cloud:
			intent.putExtra("type", "洗车服务");
			break;
		default:
			break;
		}
		startActivity(intent);
		showForwardAnim();
	}

	@Event({ R.id.homepage_query_iv_cloud, R.id.homepage_meter_iv_cloud, R.id.homepage_record_iv_cloud,
			R.id.homepage_insure_iv_cloud })
	private void touchVehicleLife(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {

		case R.id.homepage_query_iv_cloud:
			// The illegal-query tile only shows a "not yet available" toast when the trimmed app
			// name equals either of these two values; otherwise it opens the query screen.
			if (getResources().getString(R.string.app_name).trim().equals("智驾云")
					|| getResources().getString(R.string.app_name).trim().equals("智驾通17")) {
				ToastUtil.showShort("该功能暂未开放");
			} else {
				intent.setClass(CloudMainActivity.instance, IllegalQueryActivity.class);
				startActivity(intent);
				showForwardAnim();
			}
			break;
		case R.id.homepage_meter_iv_cloud:
			intent.setClass(CloudMainActivity.instance, ParkingTimeActivity.class);
			startActivity(intent);
			showForwardAnim();
			break;
		case R.id.homepage_record_iv_cloud:
			intent.setClass(CloudMainActivity.instance, CloudCarRecordActivity.class);
			startActivity(intent);
			showForwardAnim();
			break;
		case R.id.homepage_insure_iv_cloud:
			intent.setClass(CloudMainActivity.instance, InsureActvity.class);
			startActivity(intent);
			showForwardAnim();
			break;
		default:
			break;
		}
	}

	@Event({ R.id.activity_homepage_linear_emergency_cloud, R.id.activity_homepage_linear_fuel_cloud,
			R.id.activity_homepage_linear_accident_cloud, R.id.activity_homepage_linear_guide_cloud })
	private void touchEncyclopedias(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.activity_homepage_linear_emergency_cloud:
			intent.setClass(getActivity(), AccidentActivity.class);
			break;
		case R.id.activity_homepage_linear_fuel_cloud:
			intent.setClass(getActivity(), EmergencyActivity.class);
			break;
		case R.id.activity_homepage_linear_accident_cloud:
			intent.setClass(getActivity(), CarKnowledgeActivity.class);
			// Both knowledge tiles open the same activity and are told apart by the "index" extra,
			// 1 here and 0 below, along with a display title.
			intent.putExtra("title", "省油宝典");
			intent.putExtra("index", 1);
			break;
		case R.id.activity_homepage_linear_guide_cloud:
			intent.setClass(getActivity(), CarKnowledgeActivity.class);
			intent.putExtra("title", "保养指南");
			intent.putExtra("index", 0);
			break;
		default:
			break;
		}
		startActivity(intent);
		showForwardAnim();
	}

	@Event({ R.id.homepage_fragment_poi_service_more_ll_cloud })
	private void touchMore(View v) {
		// An INVISIBLE state matches neither branch and is left unchanged; init sets GONE first,
		// so clicks toggle between GONE and VISIBLE.
		if (mLlPoi.getVisibility() == View.VISIBLE) {
			mLlPoi.setVisibility(View.GONE);
		} else if (mLlPoi.getVisibility() == View.GONE) {
			mLlPoi.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init runs here because it reads and resizes the injected views.
		init();
	}

	private void init() {
		mLlPoi.setVisibility(View.GONE);
		// The cast requires the pager's parent to be a RelativeLayout; the height is 0.6 of the
		// screen width, so a 1080 px wide screen gives a 648 px tall carousel.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVpNews.getLayoutParams();
		params.width = CommonUtil.getScreenWidth(getActivity());
		params.height = (int) (CommonUtil.getScreenWidth(getActivity()) * 0.6);
		mVpNews.setLayoutParams(params);
		// A non-empty cached temperature is taken as the sign that a forecast was saved earlier,
		// and only then are all three cached weather values restored.
		if (!TextUtils.isEmpty(CommonUtil.getPreference("temperature", String.class).toString())) {
			mTvTemperature.setText(CommonUtil.getPreference("temperature", String.class).toString());
			mTvIsFitDrive.setText(CommonUtil.getPreference("isFitDrive", String.class).toString());
			mIvWeather.setBackgroundResource((Integer) CommonUtil.getPreference("weatherDrawable", Integer.class));
		}
		// calculateImageParams builds a new params object on every call, so each tile gets its own
		// instance.
		mIvQuery.setLayoutParams(calculateImageParams());
		mIvMeter.setLayoutParams(calculateImageParams());
		mIvRecord.setLayoutParams(calculateImageParams());
		mIvInsure.setLayoutParams(calculateImageParams());
		// The first network request for news runs 100 ms later on the handler's thread; after that
		// the runnable reschedules itself.
		handler.postDelayed(requestNewsRunnable, 100);
		// Uses the five-element dots array from the field initializer, since bindNews has not
		// resized it yet.
		setCurrentDot(0);
		try {
			String newsStr = (String) CommonUtil.getPreference("newsList", String.class);
			JSONArray jsonNewsList = new JSONArray();
			// An empty cache leaves an empty array, so the loop is skipped and bindNews shows only
			// the cover page.
			if (!TextUtils.isEmpty(newsStr)) {
				jsonNewsList = new JSONArray(newsStr);
			}
			for (int i = 0; i < jsonNewsList.length(); i++) {
				JSONObject jsonNews = jsonNewsList.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("title", jsonNews.getString("title"));
				map.put("link", jsonNews.getString("link"));
				map.put("imageUrl", jsonNews.getString("imageUrl"));
				newsList.add(map);
			}
			// Binding the cached stories fills the carousel before the network reply arrives, and
			// the delayed message starts the auto-advance chain.
			tempNewsList = newsList;
			bindNews();
			handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initLocation();
	}

	private void setCurrentDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			// Reads the dot views from mLlDot on each call, so mLlDot needs at least dots.length
			// children and position must be below dots.length.
			dots[i] = (ImageView) mLlDot.getChildAt(i);
			dots[i].setEnabled(false);
		}
		dots[position].setEnabled(true);
	}

	/**
	 * Tile size is derived from the query drawable's natural size, scaled so its width is half the
	 * screen less 40 px.
	 */
	private LinearLayout.LayoutParams calculateImageParams() {
		int parentWidth = CommonUtil.getScreenWidth(CloudMainActivity.instance);
		int itemWidth = 0;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating a bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.homepage_query, opts);
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;
		int imageWidth = opts.outWidth;
		int imageHeight = opts.outHeight;
		itemWidth = (parentWidth - 40) / 2;
		// Example: a 1080 px screen gives itemWidth 520; a 500x300 image then scales by 1.04 to
		// 520x312, so the aspect ratio is kept.
		float scale = ((float) itemWidth / (float) imageWidth);
		// Copying mIvQuery's current params keeps its margins in the new params.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(mIvQuery.getLayoutParams());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margin);
		layoutParams.width = (int) (imageWidth * scale);
		layoutParams.height = (int) (imageHeight * scale);
		return layoutParams;
	}

	Runnable requestNewsRunnable = new Runnable() {
		@Override
		public void run() {
			Map<String, String> params = new HashMap<>();
			params.put("type", "travel");
			params.put("page", "1");
			params.put("limit", "20");
			// Asks for page 1 of the "travel" news, 20 items; the success listener only stores the
			// raw body and posts a message, so parsing and view changes happen inside the handler.
			TrackingRequest.sendRecordRequest(getActivity(), com.galravio.application.TrackingApiConfig.CLOUD_NEWS_URL, "",
					params, new TrackingRequest.SuccessResponseListener() {
						@Override
						public void onResponse(String response) {
							newsResult = response;
							handler.sendEmptyMessage(MSG_RECEIVE_NEWS);
						}
					}, new TrackingRequest.ErrorResponseListener() {
						@Override
						public void onErrorResponse(String error) {
							// Failures are only logged; the cached or previous stories stay on
							// screen.
							LogUtil.e(error);
						}
					});
			// Reschedules itself whatever the result: 1500 * 1000 ms is 25 minutes. The loop stops
			// only when onDestroy clears the handler.
			handler.postDelayed(requestNewsRunnable, 1500 * 1000);
		}
	};

	/**
	 * Carries the latest response body from the request listener to the MSG_RECEIVE_NEWS case; a
	 * newer response overwrites it.
	 */
	private String newsResult;

	/**
	 * Created in a field initializer with no Looper argument, so it is bound to the looper of the
	 * thread that constructs the fragment; every carousel state change passes through it in order.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECEIVE_NEWS:
				// The list is cleared before the empty check, so an empty response leaves newsList
				// empty without rebinding the carousel.
				newsList.clear();
				JSONArray jsonNewsList = new JSONArray();
				if (!TextUtils.isEmpty(newsResult)) {
					try {
						JSONObject jsonObject = new JSONObject(newsResult);
						JSONArray array = jsonObject.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							// Each item is stored twice: as a map for display, with docurl read as
							// link and imgurl as imageUrl, and as JSON under the cache key names
							// that init reads back.
							JSONObject jsonObjectData = (JSONObject) array.get(i);
							map.put("title", jsonObjectData.getString("title"));
							map.put("link", jsonObjectData.getString("docurl"));
							map.put("imageUrl", jsonObjectData.getString("imgurl"));
							newsList.add(map);
							JSONObject jsonNews = new JSONObject();
							jsonNews.put("title", jsonObjectData.getString("title"));
							jsonNews.put("link", jsonObjectData.getString("docurl"));
							jsonNews.put("imageUrl", jsonObjectData.getString("imgurl"));
							jsonNewsList.put(jsonNews);
						}
					} catch (JSONException e) {
						// A parse error stops the loop, but the items parsed before it are still
						// cached and bound below.
						e.printStackTrace();
					}
					// Caching and rebinding only happen while the main activity's static instance
					// is set.
					if (CloudMainActivity.instance != null) {
						CommonUtil.setPreferences("newsList", jsonNewsList.toString());
						bindNews();
						if (tempNewsList == null || tempNewsList.size() == 0) {
							handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
						}
					}
				}
				break;
			case MSG_UPDATE_IMAGE:
				currentItem = currentItem + 1;
				int page = currentItem;
				if (page >= dots.length) {
					// Example with five dots: currentItem 5 gives page 0 and 7 gives page 2.
					page = page % dots.length;
				}
				if (page == 0) {
					// The wrap back to the first page jumps without animation, so the pager does
					// not visibly scroll back over every page.
					mVpNews.setCurrentItem(page, false);
				} else {
					mVpNews.setCurrentItem(page);
				}
				setCurrentDot(page);
				// Each step schedules the next one, so this runs every 3 s until the handler is
				// cleared.
				handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
				break;
			case MSG_PAGE_CHANGED:
				// Syncing the counter with a swipe makes the next auto step continue from the page
				// the user chose.
				currentItem = msg.arg1;
				break;
			default:
				break;
			}
			return true;
		}
	});

	private void setDotVisible(List<Map<String, String>> tempList) {
		// There is one more page than stories (the cover), so the visible dots match the page
		// count: 2 stories show dots 1 to 3. Sizes 0 to 3 only hide trailing dots, and only 4 or
		// more makes all five visible again.
		if (tempList.size() == 0) {
			mIvDot1.setVisibility(View.INVISIBLE);
			mIvDot2.setVisibility(View.INVISIBLE);
			mIvDot3.setVisibility(View.INVISIBLE);
			mIvDot4.setVisibility(View.INVISIBLE);
			mIvDot5.setVisibility(View.INVISIBLE);
		} else if (tempList.size() == 1) {
			mIvDot3.setVisibility(View.INVISIBLE);
			mIvDot4.setVisibility(View.INVISIBLE);
			mIvDot5.setVisibility(View.INVISIBLE);
		} else if (tempList.size() == 2) {
			mIvDot4.setVisibility(View.INVISIBLE);
			mIvDot5.setVisibility(View.INVISIBLE);
		} else if (tempList.size() == 3) {
			mIvDot5.setVisibility(View.INVISIBLE);
		} else if (tempList.size() >= 4) {
			mIvDot1.setVisibility(View.VISIBLE);
			mIvDot2.setVisibility(View.VISIBLE);
			mIvDot3.setVisibility(View.VISIBLE);
			mIvDot4.setVisibility(View.VISIBLE);
			mIvDot5.setVisibility(View.VISIBLE);
		}
	}

	private void bindNews() {
		List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
		for (Map<String, String> newsMap : newsList) {
			// A story is dropped when its title appears anywhere in the text of the stories
			// already kept, so a title that is a substring of an earlier item is treated as a
			// duplicate.
			if (!tempList.toString().contains(newsMap.get("title"))) {
				tempList.add(newsMap);
			}
		}
		// Dots equal pages, which is the cover plus at most four stories: 2 unique stories give 3
		// dots, and 7 give 5.
		if (tempList.size() > 4) {
			dots = new ImageView[5];
		} else {
			dots = new ImageView[tempList.size() + 1];
		}
		List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
		// The first page is always a fixed image, and the stories start at page 1.
		fragmentList.add(new CloudNewsFragment(R.drawable.ic_face_tsxcl));
		for (int i = 0; i < tempList.size(); i++) {
			if (i < 4) {
				fragmentList.add(new CloudNewsFragment(tempList.get(i)));
			}
		}
		setDotVisible(tempList);
		// Each call builds a new adapter and listener, which replaces all pages, for example when
		// cached news is swapped for fresh news.
		NewsAdapter adapter = new NewsAdapter(getChildFragmentManager(), fragmentList);
		mVpNews.setAdapter(adapter);
		mVpNews.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// The page index goes through the handler so the update to currentItem is ordered
				// with the pending auto-advance messages.
				handler.sendMessage(Message.obtain(handler, MSG_PAGE_CHANGED, position, 0));
				setCurrentDot(position);
			}
		});
	}

	private void searchForecastWeather() {
		// A new query is built on each call, so it uses whatever city the latest location fix
		// stored.
		mquery = new WeatherSearchQuery(cityname, WeatherSearchQuery.WEATHER_TYPE_FORECAST);// 检索参数为城市和天气类型，实时天气为1、天气预报为2
		mweathersearch = new WeatherSearch(CloudMainActivity.instance);
		mweathersearch.setOnWeatherSearchListener(this);
		mweathersearch.setQuery(mquery);
		mweathersearch.searchWeatherAsyn(); // 异步搜索
	}

	/**
	 * 初始化定位
	 *
	 */
	private void initLocation() {
		// A new client is created on each call; a single high-accuracy fix is requested, and the
		// result arrives in onLocationChanged.
		locationClient = new AMapLocationClient(CloudMainActivity.instance.getApplicationContext());
		locationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// 设置定位监听
		locationClient.setLocationListener(this);
		locationOption.setOnceLocation(true);
		locationClient.setLocationOption(locationOption);
		locationClient.startLocation();
	}

	@Override
	public void onWeatherForecastSearched(LocalWeatherForecastResult weatherForecastResult, int rCode) {
		// Non-success codes are ignored silently; a success with no forecast days shows a toast.
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			if (weatherForecastResult != null && weatherForecastResult.getForecastResult() != null
					&& weatherForecastResult.getForecastResult().getWeatherForecast() != null
					&& weatherForecastResult.getForecastResult().getWeatherForecast().size() > 0) {
				weatherforecast = weatherForecastResult.getForecastResult();
				forecastlist = weatherforecast.getWeatherForecast();
				LocalDayWeatherForecast localdayweatherforecast = forecastlist.get(0);
				// Uses the first forecast day; the day value is left-aligned and the night value
				// right-aligned in three characters, so 12 and 17 give "12°/17°" and 5 and -3 give
				// "5° /-3°".
				String temperature = String.format("%-3s/%3s",
						new StringBuilder(String.valueOf(localdayweatherforecast.getDayTemp())).append("°").toString(),
						new StringBuilder(String.valueOf(localdayweatherforecast.getNightTemp())).append("°")
								.toString()); // 12/17°
				String weather = new StringBuilder(String.valueOf(localdayweatherforecast.getDayWeather()))
						.append(localdayweatherforecast.getNightWeather()).toString();// 晴转晴
				String isFitDrive;
				// Day and night descriptions are checked together, so rain or snow at either time
				// marks the day as not suitable for travel.
				if (weather.contains("雨") || weather.contains("雪")) {
					isFitDrive = "不适宜出行";
				} else {
					isFitDrive = "适宜出行";
				}
				String dayWeather = localdayweatherforecast.getDayWeather();
				// The icon depends on the day description only; branches are tested in order, the
				// first match wins, and cloudy is the fallback.
				if (dayWeather.equals("晴")) {
					mIvWeather.setBackgroundResource(R.drawable.icon_sunny);
					CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_sunny);
				} else if (dayWeather.contains("雨")) {
					mIvWeather.setBackgroundResource(R.drawable.icon_rain);
					CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_rain);
				} else if (dayWeather.equals("雷阵雨")) {
					mIvWeather.setBackgroundResource(R.drawable.icon_storm_rain);
					CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_storm_rain);
				} else {
					mIvWeather.setBackgroundResource(R.drawable.icon_cloudy);
					CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_cloudy);
				}

				// When no day temperature is given, only the night temperature with a degree sign
				// is shown and cached; the cached values are what init restores on the next start.
				if (!TextUtils.isEmpty(localdayweatherforecast.getDayTemp())) {
					CommonUtil.setPreferences("temperature", temperature);
					CommonUtil.setPreferences("isFitDrive", isFitDrive);
					mTvTemperature.setText(temperature);
					mTvIsFitDrive.setText(isFitDrive);
				} else {
					CommonUtil.setPreferences("temperature",
							new StringBuilder(String.valueOf(localdayweatherforecast.getNightTemp())).append("°")
									.toString());
					CommonUtil.setPreferences("isFitDrive", isFitDrive);
					mTvTemperature.setText(
							new StringBuilder(String.valueOf(localdayweatherforecast.getNightTemp())).append("°")
									.toString());
					mTvIsFitDrive.setText(isFitDrive);
				}
			} else {
				ToastUtil.showShort("未查询到天气数据");
			}
		}
	}

	@Override
	public void onWeatherLiveSearched(LocalWeatherLiveResult arg0, int arg1) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null fix restarts location with a new client; a non-null one replaces the static city
		// and starts the forecast search.
		if (location != null) {
			cityname = location.getCity();
			searchForecastWeather();
		} else {
			initLocation();
		}
	}

	@Override
	public void onDestroy() {
		BaseActivity.disMissProgressBar();
		// A null token removes every pending message and runnable, which stops both the news
		// refresh and the carousel loop.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
