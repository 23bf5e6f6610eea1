/*
 * Not an AMap class: the data that stands in for AMap's servers behind the search, geocode, weather and location
 * stand-ins. It is read from /amap.json (stubs/data): "places" (name, type, address, tel, province, city,
 * district, GCJ-02 lat/lng) around Shenzhen and Beijing, and "weather": per city, the forecast days (dayWeather,
 * nightWeather, dayTemp, nightTemp).
 */
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AMapServerData {
	public static final class Place {
		public final String name;
		public final String type;
		public final String address;
		public final String tel;
		public final String province;
		public final String city;
		public final String district;
		public final double latitude;
		public final double longitude;

		Place(JSONObject json) {
			name = json.optString("name");
			type = json.optString("type");
			address = json.optString("address");
			tel = json.optString("tel");
			province = json.optString("province");
			city = json.optString("city");
			district = json.optString("district");
			latitude = json.optDouble("lat");
			longitude = json.optDouble("lng");
		}

		/** The address as AMap formats it: province, city (when not the province), district, street address. */
		public String formatAddress() {
			return province + (city.equals(province) ? "" : city) + district + address;
		}
	}

	private static List<Place> places;
	private static JSONObject weather;

	private AMapServerData() {
	}

	private static synchronized void load() {
		if (places != null) {
			return;
		}
		try (InputStream in = AMapServerData.class.getResourceAsStream("/amap.json")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			JSONObject data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
			JSONArray array = data.getJSONArray("places");
			List<Place> list = new ArrayList<Place>();
			for (int i = 0; i < array.length(); i++) {
				list.add(new Place(array.getJSONObject(i)));
			}
			weather = data.getJSONObject("weather");
			places = Collections.unmodifiableList(list);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read /amap.json", e);
		}
	}

	public static List<Place> places() {
		load();
		return places;
	}

	/** The place nearest to the point, or null when there is none. */
	public static Place nearest(double latitude, double longitude) {
		Place nearest = null;
		double best = Double.MAX_VALUE;
		for (Place place : places()) {
			double d = distance(latitude, longitude, place.latitude, place.longitude);
			if (d < best) {
				best = d;
				nearest = place;
			}
		}
		return nearest;
	}

	/** The forecast days of the city ("深圳市" or "深圳"), or null for a city without weather data. */
	public static JSONArray forecast(String city) {
		load();
		if (city == null || city.isEmpty()) {
			return null;
		}
		JSONArray days = weather.optJSONArray(city);
		return days != null ? days : weather.optJSONArray(city + "市");
	}

	/** Great-circle distance in metres (haversine formula). */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dLat = p2 - p1;
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
