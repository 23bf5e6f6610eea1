/*
 * Stand-in for the image hosts app.company.example and app.tracking.example (COMPANY_APP_URL, TRACKING_APP_URL),
 * which cannot be reached from here: the ad and splash images named by the invite reply.
 */
package com.galravio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** "/company/*.png" 与 "/tracking/*.png"：广告图与启动图 */
public class ImageApi implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith(".png")) {
			StubHttp.send(exchange, 200, "image/png", StubHttp.PNG);
		} else {
			StubHttp.notFound(exchange);
		}
	}
}
