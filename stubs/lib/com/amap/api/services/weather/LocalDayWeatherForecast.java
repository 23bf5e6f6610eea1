/*
 * Stand-in for AMap's SDK class com.amap.api.services.weather.LocalDayWeatherForecast: one day of a forecast
 * (weather by day and by night, e.g. "晴", "雷阵雨"; temperatures in °C as text).
 */
package com.amap.api.services.weather;

public class LocalDayWeatherForecast {
	private final String dayWeather;
	private final String nightWeather;
	private final String dayTemp;
	private final String nightTemp;

	LocalDayWeatherForecast(String dayWeather, String nightWeather, String dayTemp, String nightTemp) {
		this.dayWeather = dayWeather;
		this.nightWeather = nightWeather;
		this.dayTemp = dayTemp;
		this.nightTemp = nightTemp;
	}

	public String getDayWeather() {
		return dayWeather;
	}

	public String getNightWeather() {
		return nightWeather;
	}

	public String getDayTemp() {
		return dayTemp;
	}

	public String getNightTemp() {
		return nightTemp;
	}
}
