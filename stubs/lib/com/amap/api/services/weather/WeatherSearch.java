/*
 * Stand-in for AMap's SDK class com.amap.api.services.weather.WeatherSearch: the weather forecast of a city. The
 * answer comes on the main thread, as AMap's does, from the stand-in data (AMapServerData), with code 1000; for a
 * city without data the forecast has no days. It answers forecast queries, the only kind the code makes.
 */
package com.amap.api.services.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.AMapServerData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WeatherSearch {
	public interface OnWeatherSearchListener {
		void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode);

		void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnWeatherSearchListener listener;
	private WeatherSearchQuery query;

	public WeatherSearch(Context context) {
	}

	public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
		this.listener = listener;
	}

	public void setQuery(WeatherSearchQuery query) {
		this.query = query;
	}

	public void searchWeatherAsyn() {
		final String city = query.city;
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<LocalDayWeatherForecast> days = new ArrayList<LocalDayWeatherForecast>();
				JSONArray array = AMapServerData.forecast(city);
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject day = array.optJSONObject(i);
					days.add(new LocalDayWeatherForecast(day.optString("dayWeather"), day.optString("nightWeather"),
							day.optString("dayTemp"), day.optString("nightTemp")));
				}
				if (listener != null) {
					listener.onWeatherForecastSearched(new LocalWeatherForecastResult(new LocalWeatherForecast(days)),
							AMapException.CODE_AMAP_SUCCESS);
				}
			}
		});
	}
}
