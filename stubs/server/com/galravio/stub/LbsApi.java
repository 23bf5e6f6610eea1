/*
 * Stand-in for the base station location service (LBS_URL + "LbsMulti/v1.json", http://203.0.113.10:8080/),
 * which cannot be reached from here: turns the LBS text the app sends into points from the cell table of
 * stubs/data/hosts.json (MoreLBSShow: all the cells' points, MoreLBS: the last position).
 */
package com.galravio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 基站定位："MoreLBSShow" 回 "1:" + 每个基站的 "lon,lat"（未知基站 0,0），"MoreLBS" 回估算的最后位置 "lon,lat" */
public class LbsApi implements HttpHandler {
	private final JSONArray cells = StubHttp.readJson("hosts.json").optJSONArray("cells");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubHttp.query(exchange);
		if (!exchange.getRequestURI().getPath().equals("/LbsMulti/v1.json")) {
			StubHttp.notFound(exchange);
		} else if (params.containsKey("MoreLBSShow")) {
			StringBuilder reply = new StringBuilder("1:");
			List<JSONObject> found = locate(params.get("MoreLBSShow"));
			for (int i = 0; i < found.size(); i++) {
				JSONObject cell = found.get(i);
				reply.append(i == 0 ? "" : ":").append(cell == null ? "0,0" : cell.optString("lon") + "," + cell.optString("lat"));
			}
			if (found.isEmpty()) {
				reply.append("0,0");
			}
			StubHttp.text(exchange, reply.toString());
		} else if (params.containsKey("MoreLBS")) {
			double lon = 0, lat = 0;
			int count = 0;
			for (JSONObject cell : locate(params.get("MoreLBS"))) {
				if (cell != null) {
					lon += cell.optDouble("lon");
					lat += cell.optDouble("lat");
					count++;
				}
			}
			StubHttp.text(exchange, count == 0 ? "0,0"
					: Math.round(lon / count * 1000000) / 1000000.0 + "," + Math.round(lat / count * 1000000) / 1000000.0);
		} else {
			StubHttp.notFound(exchange);
		}
	}

	/** 每组（以 ';' 或 '@' 分隔）对应的基站，未知为 null */
	private List<JSONObject> locate(String text) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (String group : text.split("[;@]")) {
			if (group.trim().isEmpty()) {
				continue;
			}
			String[] fields = group.split(",");
			JSONObject found = null;
			for (int i = 0; i + 1 < fields.length && found == null; i++) {
				for (int k = 0; k < cells.length(); k++) {
					JSONObject cell = cells.optJSONObject(k);
					if (cell.optString("lac").equals(fields[i].trim()) && cell.optString("ci").equals(fields[i + 1].trim())) {
						found = cell;
					}
				}
			}
			result.add(found);
		}
		return result;
	}
}
