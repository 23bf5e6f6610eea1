/*
 * Stand-in for the news services news.example and news-feed.example (NEWS_URL, CLOUD_NEWS_URL), which cannot be
 * reached from here: the home pages' news list from stubs/data/hosts.json, with the pages and pictures it links to.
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

/** 新闻："/<host>/api" 列表，"/<host>/doc/<id>.html" 正文，"/<host>/img/<id>.png" 配图 */
public class NewsApi implements HttpHandler {
	private final JSONArray news = StubHttp.readJson("hosts.json").optJSONArray("news");
	private final String host;

	/** @param host 上下文名 "news" 或 "news-feed" */
	public NewsApi(String host) {
		this.host = host;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String prefix = "/" + host + "/";
		String name = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
		try {
			if (name.equals("api")) {
				list(exchange, StubHttp.query(exchange));
			} else if (name.startsWith("doc/") && item(name, "doc/", ".html") != null) {
				JSONObject item = item(name, "doc/", ".html");
				StubHttp.send(exchange, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>"
						+ item.optString("title") + "</title></head><body><h3>" + item.optString("title")
						+ "</h3><p>" + item.optString("title") + "。</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (name.startsWith("img/") && item(name, "img/", ".png") != null) {
				StubHttp.send(exchange, 200, "image/png", StubHttp.PNG);
			} else {
				StubHttp.notFound(exchange);
			}
		} catch (JSONException e) {
			StubHttp.send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject item(String name, String prefix, String suffix) {
		if (!name.endsWith(suffix)) {
			return null;
		}
		String id = name.substring(prefix.length(), name.length() - suffix.length());
		for (int i = 0; i < news.length(); i++) {
			if (news.optJSONObject(i).optString("id").equals(id)) {
				return news.optJSONObject(i);
			}
		}
		return null;
	}

	/** 按 type 过滤，page 从 1 起，每页 limit 条 */
	private void list(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		String type = params.get("type");
		int page = Math.max(1, parseInt(params.get("page"), 1));
		int limit = Math.max(1, parseInt(params.get("limit"), 20));
		String base = StubServers.baseUrl() + host + "/";
		JSONArray list = new JSONArray();
		int index = 0;
		for (int i = 0; i < news.length(); i++) {
			JSONObject item = news.optJSONObject(i);
			if (type != null && !type.isEmpty() && !type.equals(item.optString("type"))) {
				continue;
			}
			if (index >= (page - 1) * limit && index < page * limit) {
				list.put(new JSONObject().put("title", item.optString("title"))
						.put("docurl", base + "doc/" + item.optString("id") + ".html")
						.put("imgurl", base + "img/" + item.optString("id") + ".png"));
			}
			index++;
		}
		StubHttp.json(exchange, new JSONObject().put("list", list).toString());
	}

	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
