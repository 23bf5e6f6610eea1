/*
 * Stand-in for AMap's SDK class com.amap.api.services.weather.LocalWeatherForecastResult: the answer of a forecast
 * search.
 */
package com.amap.api.services.weather;

public class LocalWeatherForecastResult {
	private final LocalWeatherForecast forecastResult;

	LocalWeatherForecastResult(LocalWeatherForecast forecastResult) {
		this.forecastResult = forecastResult;
	}

	public LocalWeatherForecast getForecastResult() {
		return forecastResult;
	}
}
