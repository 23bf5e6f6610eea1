/*
 * Stand-in for the jisuapi traffic violation service (ILLEGAL_URL, http://api.jisuapi.com:8080/illegal/), which
 * cannot be reached from here: the violation query answered in its style from stubs/data/hosts.json.
 */
package com.galravio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 违章查询 "/illegal/"：status "0" 与 result.list，否则 status 与 msg */
public class IllegalApi implements HttpHandler {
	private final JSONObject illegal = StubHttp.readJson("hosts.json").optJSONObject("illegal");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubHttp.query(exchange);
		try {
			StubHttp.json(exchange, query(params).toString());
		} catch (JSONException e) {
			StubHttp.send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject query(Map<String, String> params) throws JSONException {
		if (!illegal.optString("appkey").equals(params.get("appkey"))) {
			return failure("101", "APPKEY为空或不存在");
		}
		String plate = value(params, "lsprefix") + value(params, "lsnum");
		if (value(params, "lsnum").isEmpty()) {
			return failure("201", "车牌号为空");
		}
		JSONArray vehicles = illegal.optJSONArray("vehicles");
		for (int i = 0; i < vehicles.length(); i++) {
			JSONObject vehicle = vehicles.optJSONObject(i);
			if (!vehicle.optString("plate").equalsIgnoreCase(plate)) {
				continue;
			}
			if (!vehicle.optString("frameno").toUpperCase().endsWith(value(params, "frameno").toUpperCase())) {
				return failure("203", "车架号不正确");
			}
			if (!vehicle.optString("engineno").toUpperCase().endsWith(value(params, "engineno").toUpperCase())) {
				return failure("204", "发动机号不正确");
			}
			JSONObject result = new JSONObject().put("lsprefix", value(params, "lsprefix"))
					.put("lsnum", value(params, "lsnum")).put("list", vehicle.optJSONArray("list"));
			return new JSONObject().put("status", "0").put("msg", "ok").put("result", result);
		}
		return failure("205", "没有查询到该车辆的信息");
	}

	private static String value(Map<String, String> params, String key) {
		return params.get(key) == null ? "" : params.get(key).trim();
	}

	private static JSONObject failure(String status, String msg) throws JSONException {
		return new JSONObject().put("status", status).put("msg", msg).put("result", "");
	}
}
