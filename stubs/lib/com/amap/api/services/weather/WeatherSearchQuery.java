/*
 * Stand-in for AMap's SDK class com.amap.api.services.weather.WeatherSearchQuery: the city (name, e.g. "深圳市")
 * and the kind of weather asked for (WEATHER_TYPE_FORECAST = 2, as in AMap).
 */
package com.amap.api.services.weather;

public class WeatherSearchQuery {
	public static final int WEATHER_TYPE_FORECAST = 2;

	final String city;

	public WeatherSearchQuery(String city, int type) {
		this.city = city;
	}
}
