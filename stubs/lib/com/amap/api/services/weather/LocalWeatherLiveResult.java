/*
 * Stand-in for AMap's SDK class com.amap.api.services.weather.LocalWeatherLiveResult: the answer of a live-weather
 * search. The code only receives it in WeatherSearch.OnWeatherSearchListener and asks for no live weather, so it
 * has no members.
 */
package com.amap.api.services.weather;

public class LocalWeatherLiveResult {
	private LocalWeatherLiveResult() {
	}
}
