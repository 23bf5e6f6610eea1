/*
 * Stand-in for the vendor's video server (TRACKING_COMMON_VIDEO, the invite reply's VideoPort), which cannot be
 * reached from here: opens, stops and keeps alive a stream session per device (simID) and channel, for the
 * vehicles of LegacyData, and serves the stream address it hands out.
 */
package com.galravio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 视频："/video?simID&sessionID&devType&devChn&cmdType"，cmdType 1 打开、2 停止、3 心跳（devChn 15）；
 * 应答以通道序号（devChn - 1）结尾；"/video/live/<simID>/<序号>.m3u8" 为打开后的视频地址
 */
public class VideoApi implements HttpHandler {
	/** 没有心跳的会话保留的时间 */
	private static final long SESSION_TIMEOUT = 60 * 1000L;
	/** "simID/序号" -> 最后一次打开或心跳的时间 */
	private final Map<String, Long> sessions = new HashMap<String, Long>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/video/live/") && path.endsWith(".m3u8")) {
			String key = path.substring("/video/live/".length(), path.length() - ".m3u8".length());
			if (isOpen(key)) {
				// This playlist lists no media segments, so a player gets no picture from it,
				// unlike a live stream.
				StubHttp.send(exchange, 200, "application/vnd.apple.mpegurl",
						"#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
								.getBytes(StandardCharsets.UTF_8));
			} else {
				StubHttp.notFound(exchange);
			}
			return;
		}
		if (!path.equals("/video") && !path.equals("/video/")) {
			StubHttp.notFound(exchange);
			return;
		}
		Map<String, String> params = StubHttp.query(exchange);
		String sim = params.get("simID") == null ? "" : params.get("simID");
		int channel;
		try {
			channel = Integer.parseInt(params.get("devChn").trim());
		} catch (RuntimeException e) {
			channel = 0;
		}
		String command = params.get("cmdType") == null ? "" : params.get("cmdType");
		StubHttp.text(exchange, command(sim, channel, command));
	}

	private synchronized boolean isOpen(String key) {
		Long last = sessions.get(key);
		return last != null && System.currentTimeMillis() - last < SESSION_TIMEOUT;
	}

	private synchronized String command(String sim, int channel, String command) {
		long now = System.currentTimeMillis();
		int index = channel - 1;
		String key = sim + "/" + index;
		switch (command) {
			case "1": {
				JSONObject vehicle = LegacyData.get().vehicleByDevice(sim);
				if (vehicle == null) {
					return "open fail:unknown device " + sim + ",chn=" + index;
				}
				String state = vehicle.optString("state");
				if (state.equals("offline") || state.equals("never")) {
					return "open fail:device 3G not online,chn=" + index;
				}
				if (channel < 1 || channel > vehicle.optInt("G")) {
					return "open fail:no such channel,chn=" + index;
				}
				sessions.put(key, now);
				return "open ok:" + StubServers.baseUrl() + "video/live/" + key + ".m3u8";
			}
			case "2":
				sessions.remove(key);
				return "stop ok,chn=" + index;
			case "3": {
				int count = 0;
				Iterator<Map.Entry<String, Long>> iterator = sessions.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Long> session = iterator.next();
					if (now - session.getValue() >= SESSION_TIMEOUT) {
						iterator.remove();
					} else if (session.getKey().startsWith(sim + "/")) {
						session.setValue(now);
						count++;
					}
				}
				return "heartbeat ok:" + count;
			}
			default:
				return "cmd fail:unknown cmdType,chn=" + index;
		}
	}
}
