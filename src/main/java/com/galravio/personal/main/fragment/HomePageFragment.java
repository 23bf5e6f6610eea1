/*
 * Drives a home screen that rotates news, shows the forecast for the current city and opens
 * service screens from tapped tiles. The news path starts in init: cached news from preferences is
 * shown, and requestNewsRunnable is posted to fetch fresh news every 25 minutes. Each fetch result
 * goes to the handler as MSG_RECEIVE_NEWS, which parses it, caches it and calls bindNews to
 * rebuild the pager. MSG_UPDATE_IMAGE then advances the pager every 3 seconds, and page swipes
 * feed currentItem back through MSG_PAGE_CHANGED. The weather path is separate: a one-shot
 * location fix sets the static cityname, and a forecast search for that city then fills and caches
 * the temperature, driving advice and icon.
 */
package com.galravio.personal.main.fragment;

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
import com.galravio.main.MainActivity;
import com.galravio.personal.homepage.AccidentActivity;
import com.galravio.personal.homepage.AroundServiceActivity;
import com.galravio.personal.homepage.CarKnowledgeActivity;
import com.galravio.personal.homepage.CarRecordActivity;
import com.galravio.personal.homepage.EmergencyActivity;
import com.galravio.personal.homepage.InsureActvity;
import com.galravio.personal.homepage.NewsAdapter;
import com.galravio.personal.homepage.NewsFragment;
import com.galravio.personal.homepage.ParkingTimeActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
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

@ContentView(R.layout.fragment_homepage)
public class HomePageFragment extends BaseFragment implements WeatherSearch.OnWeatherSearchListener, AMapLocationListener {

    @ViewInject(R.id.homepage_temperature_tv)
    TextView mTvTemperature;
    @ViewInject(R.id.homepage_is_fit_drive_tv)
    TextView mTvIsFitDrive;

    @ViewInject(R.id.homepage_query_iv)
    ImageView mIvQuery;
    @ViewInject(R.id.homepage_meter_iv)
    ImageView mIvMeter;
    @ViewInject(R.id.homepage_record_iv)
    ImageView mIvRecord;
    @ViewInject(R.id.homepage_insure_iv)
    ImageView mIvInsure;
    @ViewInject(R.id.homepage_weather_icon_iv)
    ImageView mIvWeather;

    @ViewInject(R.id.activity_homepage_linear_guide)
    LinearLayout mLinGuide;
    @ViewInject(R.id.activity_homepage_linear_accident)
    LinearLayout mLinAccident;
    @ViewInject(R.id.activity_homepage_linear_emergency)
    LinearLayout mLinEmergency;
    @ViewInject(R.id.activity_homepage_linear_fuel)
    LinearLayout mLinFuel;

    @ViewInject(R.id.activity_homepage_sos_ll)
    LinearLayout mLlSos;

    //新闻
    @ViewInject(R.id.homepage_news_fragment_vp)
    ViewPager mVpNews;
    @ViewInject(R.id.homepage_news_fragment_dot_ll)
    LinearLayout mLlDot;
    @ViewInject(R.id.homepage_fragment_poi_service_second_ll)
    LinearLayout mLlPoi;
    @ViewInject(R.id.homepage_news_fragment_news_dot_01_iv)
    ImageView mIvDot1;
    @ViewInject(R.id.homepage_news_fragment_news_dot_02_iv)
    ImageView mIvDot2;
    @ViewInject(R.id.homepage_news_fragment_news_dot_03_iv)
    ImageView mIvDot3;
    @ViewInject(R.id.homepage_news_fragment_news_dot_04_iv)
    ImageView mIvDot4;
    @ViewInject(R.id.homepage_news_fragment_news_dot_05_iv)
    ImageView mIvDot5;
    /**
     * Raw body of the latest news response; the network callback stores it and the handler parses
     * it on the handler's own thread.
     */
    private String newsResult;
    List<Map<String, String>> newsList = new ArrayList<>();
    /**
     * Empty until init assigns newsList to it, after which both names refer to the same list
     * object.
     */
    List<Map<String, String>> tempNewsList = new ArrayList<>();
    /**
     * Absolute count of automatic page advances; the shown page is this value modulo dots.length,
     * and swipes overwrite it.
     */
    private int currentItem = 0;
    /**
     * Its length is the number of pager pages (bindNews resizes it), and it sets the rotation
     * modulus; setCurrentDot fills the entries from mLlDot's children.
     */
    ImageView[] dots = new ImageView[5];

    private LocalWeatherForecast weatherforecast;
    private WeatherSearchQuery mquery;
    private WeatherSearch mweathersearch;
    private List<LocalDayWeatherForecast> forecastlist = null;
    //声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption locationOption = null;
    /**
     * Static, so every instance shares it; the default city is queried only until a location fix
     * replaces it.
     */
    public static String cityname = "北京市";

    private static final int MSG_RECEIVE_NEWS = 0;
    private static final int MSG_UPDATE_IMAGE = 1;
    private static final int MSG_PAGE_CHANGED = 2;
    /**
     * Interval in milliseconds between automatic page advances.
     */
    private static final long MSG_DELAY = 3000;

    /**
     * Builds a request for the first page of 20 travel news items and reposts itself whether or
     * not the request succeeds, so the fetch chain continues until onDestroy removes it.
     */
    Runnable requestNewsRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, String> maps = new HashMap<>();
            maps.put("type", "travel");
            maps.put("page", "1");
            maps.put("limit", "20");
            TrackingRequest.sendRecordRequest(getActivity(), com.galravio.application.TrackingApiConfig.NEWS_URL, "", maps,
                    new TrackingRequest.SuccessResponseListener() {
                        @Override
                        public void onResponse(String result) {
                            newsResult = result;
                            // Parsing happens in the handler rather than in this callback, so that
                            // the list and the views are changed on the handler's thread.
                            handler.sendEmptyMessage(MSG_RECEIVE_NEWS);
                        }
                    }, new TrackingRequest.ErrorResponseListener() {
                        @Override
                        public void onErrorResponse(String reason) {
                            LogUtil.e(reason);
                        }
                    });
            // 每隔25分钟请求一次新闻
            handler.postDelayed(requestNewsRunnable, 1500000);
        }
    };

    /**
     * Handles all news messages on one thread, so newsList, currentItem and dots are read and
     * written without overlap.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECEIVE_NEWS:
                    // The list is cleared before the empty check, so an empty response leaves no
                    // news to bind.
                    newsList.clear();
                    JSONArray jsonNewsList = new JSONArray();
                    if(TextUtils.isEmpty(newsResult)) {
                        break;
                    }
                    JSONObject jobject = null;
                    try {
                        jobject = new JSONObject(newsResult);
                        JSONArray array = jobject.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            Map<String, String> map = new HashMap<>();
                            JSONObject jsonNews = (JSONObject) array.get(i);
                            map.put("title", jsonNews.getString("title"));
                            // Network keys docurl and imgurl are stored under link and imageUrl,
                            // the same keys init reads back from the cached copy.
                            map.put("link", jsonNews.getString("docurl"));
                            map.put("imageUrl", jsonNews.getString("imgurl"));
                            newsList.add(map);

                            JSONObject newObject = new JSONObject();
                            newObject.put("title", jsonNews.getString("title"));
                            newObject.put("link", jsonNews.getString("docurl"));
                            newObject.put("imageUrl", jsonNews.getString("imgurl"));
                            jsonNewsList.put(newObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // When neither main activity instance exists, the parsed list is neither
                    // cached nor bound.
                    if(CloudMainActivity.instance == null && MainActivity.instance == null) {
                        break;
                    }
                    CommonUtil.setPreferences("newsList", jsonNewsList.toString());
                    bindNews();
                    // Rotation starts here only when tempNewsList is empty, which avoids adding a
                    // second rotation chain to the one init started. Once init has made
                    // tempNewsList the same object as newsList, this test sees the items just
                    // parsed.
                    if(tempNewsList == null || tempNewsList.size() == 0) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    }
                    break;
                case MSG_UPDATE_IMAGE:
                    currentItem++;
                    // With 5 pages, advancing currentItem from 4 to 5 gives page 0, which is the
                    // wrap back to the first page.
                    int page = currentItem % dots.length;
                    if(page == 0) {
                        // The wrap to page 0 is made without animation, so the pager does not
                        // visibly scroll back across every page.
                        mVpNews.setCurrentItem(page, false);
                    } else {
                        mVpNews.setCurrentItem(page);
                    }
                    setCurrentDot(page);
                    // Each advance schedules the next one, so rotation continues until onDestroy
                    // removes MSG_UPDATE_IMAGE.
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                case MSG_PAGE_CHANGED:
                    // Puts a page the user swiped to into currentItem, so the next automatic
                    // advance goes on from that page.
                    currentItem = msg.arg1;
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        mLlPoi.setVisibility(View.GONE);
        // Sets the pager to full screen width with a height of 0.6 of that width; for a 1080 px
        // wide screen this gives 1080 x 648.
        RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) mVpNews.getLayoutParams();
        pagerParams.width = CommonUtil.getScreenWidth(getActivity());
        //取控件框高度     
        pagerParams.height = (int) (CommonUtil.getScreenWidth(getActivity()) * 0.6);
        mVpNews.setLayoutParams(pagerParams);

        // Restores the last cached forecast text and icon, so the header has content before a new
        // location and forecast arrive.
        if (!TextUtils.isEmpty(CommonUtil.getPreference("temperature", String.class).toString())) {
            mTvTemperature.setText(CommonUtil.getPreference("temperature", String.class).toString());
            mTvIsFitDrive.setText(CommonUtil.getPreference("isFitDrive", String.class).toString());
            mIvWeather.setBackgroundResource((Integer) CommonUtil.getPreference("weatherDrawable", Integer.class));
        }
        // Each call builds a new params object, so the four icons get the same size without
        // sharing one instance.
        mIvQuery.setLayoutParams(calculateImage());
        mIvMeter.setLayoutParams(calculateImage());
        mIvRecord.setLayoutParams(calculateImage());
        mIvInsure.setLayoutParams(calculateImage());

        // The first fetch runs 100 ms after setup; later fetches are scheduled by the runnable
        // itself.
        handler.postDelayed(requestNewsRunnable, 100);
        // dots still has its initial length of 5 here, so the first five dot views are read.
        setCurrentDot(0);
        try {
            // The cached JSON uses the keys written by the MSG_RECEIVE_NEWS handler, so title,
            // link and imageUrl are read directly.
            String newsStr = (String) CommonUtil.getPreference("newsList", String.class);
            JSONArray array = new JSONArray();
            if (!TextUtils.isEmpty(newsStr)) {
                array = new JSONArray(newsStr);
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonNews = array.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("title", jsonNews.getString("title"));
                map.put("link", jsonNews.getString("link"));
                map.put("imageUrl", jsonNews.getString("imageUrl"));
                newsList.add(map);
            }
            tempNewsList = newsList;
            bindNews();
            // Rotation starts even when the cache is empty; a JSONException skips both binding and
            // this start.
            handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Weather depends on the city from the location fix, so it is requested only after this
        // starts.
        initLocation();
    }

    //设置选中的tip的背景  
    private void setCurrentDot(int position) {
        for (int i = 0; i < dots.length; i++) {
            dots[i] = (ImageView) mLlDot.getChildAt(i);
            dots[i].setEnabled(false);
        }

        dots[position].setEnabled(true);
    }

    @Event({R.id.homepage_gasstation_ll, R.id.homepage_parking_ll, R.id.homepage_drive_ll, R.id.homepage_4sshop_ll, R.id.homepage_autoparts_ll, R.id.homepage_repair_ll, R.id.homepage_carwash_ll})
    private void touchAroundService(View view) {
        Intent intent = new Intent(MainActivity.instance, AroundServiceActivity.class);
        switch (view.getId()) {
            case R.id.homepage_gasstation_ll:
                intent.putExtra("type", "加油站");
                break;
            case R.id.homepage_parking_ll:
                intent.putExtra("type", "停车场");
                break;
            case R.id.homepage_drive_ll:
                intent.putExtra("type", "代驾服务");
                break;
            case R.id.homepage_4sshop_ll:
                intent.putExtra("type", "4S店服务");
                break;
            case R.id.homepage_autoparts_ll:
                intent.putExtra("type", "汽配服务");
                break;
            case R.id.homepage_repair_ll:
                intent.putExtra("type", "维修服务");
                break;
            case R.id.homepage_carwash_ll:
                intent.putExtra("type", "洗车服务");
                break;
        }
        startActivity(intent);
        showForwardAnim();
    }

    @Event({R.id.homepage_insure_iv, R.id.homepage_record_iv, R.id.homepage_meter_iv, R.id.homepage_query_iv})
    private void touchVehicleLife(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.homepage_insure_iv:
                intent.setClass(MainActivity.instance, InsureActvity.class);
                break;
            case R.id.homepage_record_iv:
                intent.setClass(MainActivity.instance, CarRecordActivity.class);
                break;
            case R.id.homepage_meter_iv:
                intent.setClass(MainActivity.instance, ParkingTimeActivity.class);
                break;
            case R.id.homepage_query_iv:
                ToastUtil.showShort("当前功能暂未开放");
                // 没有目标页面，不启动
                return;
        }
        startActivity(intent);
        showForwardAnim();
    }

    @Event({R.id.activity_homepage_linear_emergency, R.id.activity_homepage_linear_fuel, R.id.activity_homepage_linear_accident, R.id.activity_homepage_linear_guide})
    private void touchEncyclopedias(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.activity_homepage_linear_guide:
                intent.setClass(getActivity(), CarKnowledgeActivity.class);
                intent.putExtra("title", "保养指南");
                intent.putExtra("index", 0);
                break;
            case R.id.activity_homepage_linear_accident:
                intent.setClass(getActivity(), CarKnowledgeActivity.class);
                intent.putExtra("title", "省油宝典");
                intent.putExtra("index", 1);
                break;
            case R.id.activity_homepage_linear_fuel:
                intent.setClass(getActivity(), EmergencyActivity.class);
                break;
            case R.id.activity_homepage_linear_emergency:
                intent.setClass(getActivity(), AccidentActivity.class);
                break;
        }
        startActivity(intent);
        showForwardAnim();
    }

    @Event({R.id.homepage_more_tv})
    private void touchMore(View view) {
        // Toggles only between VISIBLE and GONE; when the panel is INVISIBLE this leaves it
        // unchanged.
        if (mLlPoi.getVisibility() == View.VISIBLE) {
            mLlPoi.setVisibility(View.GONE);
        } else if (mLlPoi.getVisibility() == View.GONE) {
            mLlPoi.setVisibility(View.VISIBLE);
        }
    }

    //计算图标大小，用于布局
    private LinearLayout.LayoutParams calculateImage() {
        int parentWidth = CommonUtil.getScreenWidth(MainActivity.instance);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and loads no
        // pixels.
        BitmapFactory.decodeResource(getResources(), R.drawable.homepage_query, opts);
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = false;
        // 获取图片的宽高
        int imageWidth = opts.outWidth;
        int imageHeight = opts.outHeight;
        float scale = (float) ((parentWidth - 40) / 2) / imageWidth;
        // The margins are copied from mIvQuery's params, so all four icons get its margins.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(mIvQuery.getLayoutParams());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margin);
        layoutParams.width = (int) (imageWidth * scale);
        layoutParams.height = (int) (imageHeight * scale);
        return layoutParams;
    }

    /**
     * Below four items only hides dots; it never makes dots visible again. With one item, dots 1
     * and 2 stay as they are, matching one ad page and one news page.
     */
    private void setDotVisible(List<Map<String, String>> tempList) {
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

    /**
     * Rebuilds the pager from newsList. Duplicates are dropped, the dot count is set, and an ad
     * page is put before up to four news pages.
     */
    private void bindNews() {
        List<Map<String, String>> tempList = new ArrayList<>();
        for (Map<String, String> news : newsList) {
            // Matches on the list's whole string form, so an item counts as a duplicate whenever
            // its title occurs anywhere in an earlier item's text, not only in its title.
            if (!tempList.toString().contains(news.get("title"))) {
                tempList.add(news);
            }
        }
        // The dot count equals the page count, one ad page plus at most four news pages; with 3
        // unique items this gives 4 dots and rotation pages 1, 2, 3, 0.
        if (tempList.size() > 4) {
            dots = new ImageView[5]; //新闻小圆点数量
        } else {
            dots = new ImageView[tempList.size() + 1]; //新闻小圆点数量
        }
        List<BaseFragment> fragmentList = new ArrayList<>();
        String adUrl = (String) CommonUtil.getPreference("AdUrl", String.class);
        // With no cached ad URL, no pages are added and the adapter is empty, although dots still
        // has its computed length.
        if (!TextUtils.isEmpty(adUrl)) {
            fragmentList.add(new NewsFragment(adUrl));
            for (int i = 0; i < tempList.size(); i++) {
                if (i < 4) {
                    fragmentList.add(new NewsFragment(tempList.get(i)));
                }
            }
            setDotVisible(tempList);
        }
        NewsAdapter adapter = new NewsAdapter(getChildFragmentManager(), fragmentList);
        mVpNews.setAdapter(adapter);
        //每次滑动结束后调用
        mVpNews.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Reports the page to the handler rather than setting currentItem here, so the
                // rotation state changes only on the handler's thread.
                handler.sendMessage(Message.obtain(handler, MSG_PAGE_CHANGED, pos, 0));
                setCurrentDot(pos);
            }

        });

    }

    /**
     * Starts an asynchronous forecast search for cityname; the result comes back through
     * onWeatherForecastSearched on this fragment.
     */
    private void searchForecastWeather() {
        // 检索参数为城市和天气类型，天气类型为WEATHER_TYPE_FORCAST
        mquery = new WeatherSearchQuery(cityname, WeatherSearchQuery.WEATHER_TYPE_FORECAST);
        mweathersearch = new WeatherSearch(MainActivity.instance);
        mweathersearch.setOnWeatherSearchListener(this);
        mweathersearch.setQuery(mquery);
        mweathersearch.searchWeatherAsyn(); //异步搜索
    }

    /**
     * Builds a new client for each call and asks for one high-accuracy fix, which is delivered to
     * onLocationChanged.
     */
    private void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(MainActivity.instance.getApplicationContext());
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置只定位一次
        locationOption.setOnceLocation(true);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult weatherForecastResult, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (weatherForecastResult != null && weatherForecastResult.getForecastResult() != null
                    && weatherForecastResult.getForecastResult().getWeatherForecast() != null
                    && weatherForecastResult.getForecastResult().getWeatherForecast().size() > 0) {
                String temperature;
                String isFitDrive;
                weatherforecast = weatherForecastResult.getForecastResult();
                forecastlist = weatherforecast.getWeatherForecast();
                LocalDayWeatherForecast localdayweatherforecast = forecastlist.get(0);
                //计算温度
                temperature = String.format("%-3s/%3s", localdayweatherforecast.getDayTemp() + "°", localdayweatherforecast.getNightTemp() + "°");
                //计算是否宜出行
                String weather = localdayweatherforecast.getDayWeather() + localdayweatherforecast.getNightWeather();
                // Day and night weather are joined, so rain or snow in either half marks the day
                // as unfit for travel.
                if (weather.contains("雨") || weather.contains("雪")) {
                    isFitDrive = "不适宜出行";
                } else {
                    isFitDrive = "适宜出行";
                }
                String dayWeather = localdayweatherforecast.getDayWeather();
                // The order of these tests matters: a thunder shower contains the rain character
                // too, so it must be tested before the general rain test.
                if (dayWeather.equals("晴")) {
                    mIvWeather.setBackgroundResource(R.drawable.icon_sunny);
                    // The cached value is a drawable resource id, which init applies again on the
                    // next start.
                    CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_sunny);
                } else if (dayWeather.equals("雷阵雨")) {
                    mIvWeather.setBackgroundResource(R.drawable.icon_storm_rain);
                    CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_storm_rain);
                } else if (dayWeather.contains("雨")) {
                    mIvWeather.setBackgroundResource(R.drawable.icon_rain);
                    CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_rain);
                } else {
                    mIvWeather.setBackgroundResource(R.drawable.icon_cloudy);
                    CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_cloudy);
                }
                // When the day temperature is empty, only the night temperature is shown and
                // cached.
                if (!TextUtils.isEmpty(localdayweatherforecast.getDayTemp())) {
                    CommonUtil.setPreferences("temperature", temperature);
                    CommonUtil.setPreferences("isFitDrive", isFitDrive);
                    mTvTemperature.setText(temperature);
                    mTvIsFitDrive.setText(isFitDrive);
                } else {
                    CommonUtil.setPreferences("temperature", localdayweatherforecast.getNightTemp() + "°");
                    CommonUtil.setPreferences("isFitDrive", isFitDrive);
                    mTvTemperature.setText(localdayweatherforecast.getNightTemp() + "°");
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
        if (location != null) {
            cityname = location.getCity();
            searchForecastWeather();
        } else {
            initLocation();
        }

    }

    @Override
    public void onDestroy() {
        // Removes the news runnable and the pending page advance, so neither chain reposts or
        // touches views after the fragment is gone.
        BaseActivity.disMissProgressBar();
        handler.removeCallbacks(requestNewsRunnable);
        handler.removeMessages(MSG_UPDATE_IMAGE);
        super.onDestroy();
    }
}
