/*
 * Stand-in for the app's update server (BOYUN_UPDATE_URL), which cannot be reached from here: the update check
 * (a text reply) with the version from stubs/data/hosts.json, and the APK download it points at.
 */
package com.galravio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 检测更新 "/update" 与安装包下载 "/update/<apk>" */
public class UpdateApi implements HttpHandler {
	private final JSONObject update = StubHttp.readJson("hosts.json").optJSONObject("update");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String apk = update.optString("apk");
		if (path.equals("/update") || path.equals("/update/")) {
			StubHttp.text(exchange, "<address>app," + update.optString("version") + "," + StubServers.baseUrl()
					+ "update/" + apk + "</address>");
		} else if (path.equals("/update/" + apk)) {
			// 替身安装包：没有应用的签名，安装前的签名校验不会通过
			StubHttp.send(exchange, 200, "application/vnd.android.package-archive",
					("stand-in apk " + update.optString("version")).getBytes(StandardCharsets.UTF_8));
		} else {
			StubHttp.notFound(exchange);
		}
	}
}
