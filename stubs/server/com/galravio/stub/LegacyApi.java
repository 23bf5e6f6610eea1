/*
 * Stand-in for the vendor's older tracking platform API (TRACKING_COMMON_URL + method, the invite code service at
 * TRACKING_INVITE_URL), which cannot be reached from here: answers the invite code and the methods validate,
 * VehGroup, Vehicle, Circle, Install, WakeUp, remind, tally and GetHistory from LegacyData (stubs/data/legacy.json).
 */
package com.galravio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 旧平台接口："/common/" + 方法名，以及 "/invite" 邀请码 */
public class LegacyApi implements HttpHandler {
	private static final int VEHICLE_PAGE = 5;
	private static final int ALARM_PAGE = 50;
	private static final int HISTORY_PAGE = 100;
	private static final String IS_OVER = "{\"IsOver\":true}";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = StubHttp.query(exchange);
		try {
			if (path.startsWith("/invite")) {
				invite(exchange, params);
				return;
			}
			String method = path.substring(path.lastIndexOf('/') + 1);
			switch (method) {
				case "validate":
					validate(exchange, params);
					break;
				case "VehGroup":
					vehGroup(exchange, params);
					break;
				case "Vehicle":
					vehicle(exchange, params);
					break;
				case "Circle":
					circle(exchange, params);
					break;
				case "Install":
					install(exchange, params);
					break;
				case "WakeUp":
					wakeUp(exchange, params);
					break;
				case "remind":
					remind(exchange, params);
					break;
				case "tally":
					tally(exchange, params);
					break;
				case "GetHistory":
					history(exchange, params);
					break;
				default:
					StubHttp.notFound(exchange);
			}
		} catch (JSONException | RuntimeException e) {
			StubHttp.send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static String error(String detail) throws JSONException {
		return new JSONObject().put("ErrorCode", 0).put("Detail", detail).toString();
	}

	/** 邀请码（invite）：平台地址、中心地址、广告与启动图、视频服务地址 */
	private void invite(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		if (!LegacyData.get().isInvite(params.get("Invite"))) {
			StubHttp.json(exchange, error("邀请码不存在"));
			return;
		}
		String base = StubServers.baseUrl();
		JSONObject reply = new JSONObject();
		reply.put("web", base + "common/");
		reply.put("center", StubServers.centerAddress());
		reply.put("login", "login.png");
		reply.put("load", "load.png");
		reply.put("VideoPort", base + "video");
		StubHttp.json(exchange, reply.toString());
	}

	/** 登录（validate）：企业 user/psw，个人 cph/psw */
	private void validate(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		String psw = params.get("psw");
		if (params.containsKey("cph")) {
			JSONObject vehicle = data.vehicleByPlate(params.get("cph"));
			if (vehicle == null || !vehicle.has("password")) {
				StubHttp.json(exchange, error("车牌号不存在"));
			} else if (!vehicle.optString("password").equals(psw)) {
				StubHttp.json(exchange, error("密码错误"));
			} else {
				StubHttp.json(exchange, new JSONObject().put("VehID", vehicle.optInt("A"))
						.put("Token", LegacyData.token(vehicle.optString("A"), psw))
						.put("Cph", vehicle.optString("C")).toString());
			}
			return;
		}
		JSONObject user = data.user(params.get("user"));
		if (user == null) {
			StubHttp.json(exchange, error("用户名不存在"));
		} else if (!user.optString("psw").equals(psw)) {
			StubHttp.json(exchange, error("密码错误"));
		} else {
			StubHttp.json(exchange, new JSONObject().put("Uid", user.optString("Uid"))
					.put("Token", LegacyData.token(user.optString("Uid"), psw)).toString());
		}
	}

	/** 车组（VehGroup）：用户可见的车组，没有车辆时 IsOver */
	private void vehGroup(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		JSONObject user = data.userByUid(params.get("uid"));
		if (user == null || !data.tokenValid(params.get("uid"), params.get("token"))
				|| data.vehiclesOf(user).isEmpty()) {
			StubHttp.json(exchange, IS_OVER);
			return;
		}
		JSONArray array = new JSONArray();
		for (JSONObject group : data.groupsOf(user)) {
			array.put(group);
		}
		StubHttp.json(exchange, array.toString());
	}

	/** Vehicle：车辆分页列表 / 个人车辆 / 修改密码 */
	private void vehicle(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		String uid = params.get("uid");
		if (!data.tokenValid(uid, params.get("token"))) {
			StubHttp.json(exchange, error("登录已失效，请重新登录"));
			return;
		}
		if (params.containsKey("oldpassword")) {
			JSONObject vehicle = data.vehicle(uid);
			if (vehicle == null || !vehicle.optString("password").equals(params.get("oldpassword"))) {
				StubHttp.json(exchange, error("原密码错误"));
			} else if (params.get("newpassword") == null || params.get("newpassword").isEmpty()) {
				StubHttp.json(exchange, error("新密码不能为空"));
			} else {
				data.setPassword(vehicle, params.get("newpassword"));
				StubHttp.text(exchange, "true");
			}
			return;
		}
		if (params.containsKey("getForApp")) {
			JSONObject vehicle = data.vehicle(uid);
			StubHttp.json(exchange, vehicle == null ? IS_OVER : data.listItem(vehicle).toString());
			return;
		}
		JSONObject user = data.userByUid(uid);
		List<JSONObject> vehicles = user == null ? new ArrayList<JSONObject>() : data.vehiclesOf(user);
		int index = parseInt(params.get("index"));
		JSONArray page = new JSONArray();
		for (int i = index * VEHICLE_PAGE; i >= 0 && i < vehicles.size() && i < (index + 1) * VEHICLE_PAGE; i++) {
			page.put(data.listItem(vehicles.get(i)));
		}
		StubHttp.json(exchange, page.length() == 0 ? IS_OVER : page.toString());
	}

	/** Circle：查询围栏 / 设置围栏 / 删除围栏（uid 为车辆 id） */
	private void circle(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		JSONObject vehicle = data.vehicle(params.get("uid"));
		if (params.containsKey("getcircle")) {
			JSONObject fence = vehicle == null ? null : vehicle.optJSONObject("fence");
			StubHttp.text(exchange, fence == null ? "null" : fence.toString());
		} else if (params.containsKey("deleteCircle")) {
			boolean has = vehicle != null && vehicle.has("fence");
			if (has) {
				data.setFence(vehicle, null);
			}
			StubHttp.text(exchange, has ? "true" : "false");
		} else {
			double lon = parseDouble(params.get("longitude"));
			double lat = parseDouble(params.get("latitude"));
			int radius = parseInt(params.get("radius"));
			if (vehicle == null || lon == 0 || lat == 0 || radius <= 0) {
				StubHttp.text(exchange, "false");
				return;
			}
			data.setFence(vehicle, new JSONObject().put("Radius", radius).put("Longitude", lon).put("Latitude", lat));
			StubHttp.text(exchange, "true");
		}
	}

	/** Install：报警记录（分页，uid + 车辆或车组 id）/ 按车牌查询报警 */
	private void install(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		long now = System.currentTimeMillis();
		long from = LegacyData.parse(params.get("from"));
		long to = LegacyData.parse(params.get("to"));
		List<JSONObject> vehicles = new ArrayList<JSONObject>();
		boolean paged = !params.containsKey("Cph");
		if (paged) {
			JSONObject user = data.userByUid(params.get("uid"));
			String id = params.get("id");
			boolean isGroup = "true".equals(params.get("isGroup"));
			for (JSONObject vehicle : user == null ? new ArrayList<JSONObject>() : data.vehiclesOf(user)) {
				if (isGroup ? vehicle.optString("E").equals(id) : vehicle.optString("A").equals(id)) {
					vehicles.add(vehicle);
				}
			}
		} else if (data.vehicleByPlate(params.get("Cph")) != null) {
			vehicles.add(data.vehicleByPlate(params.get("Cph")));
		}
		List<JSONObject> records = new ArrayList<JSONObject>();
		String type = params.get("type");
		for (JSONObject vehicle : vehicles) {
			for (Object[] alarm : data.alarms(vehicle, from, to, now)) {
				LegacyData.Point point = (LegacyData.Point) alarm[0];
				if (type != null && !type.isEmpty() && !alarm[1].toString().contains(type)) {
					continue;
				}
				records.add(new JSONObject().put("N", vehicle.optString("C"))
						.put("O", data.groupName(vehicle.optInt("E")))
						.put("F", LegacyData.format(point.time)).put("J", point.speed).put("G", alarm[1]));
			}
		}
		records.sort(Comparator.comparing(record -> record.optString("F")));
		int index = paged ? parseInt(params.get("index")) : 0;
		int size = paged ? ALARM_PAGE : Math.max(1, records.size());
		JSONArray page = new JSONArray();
		for (int i = index * size; i >= 0 && i < records.size() && i < (index + 1) * size; i++) {
			page.put(records.get(i));
		}
		StubHttp.json(exchange, page.length() == 0 ? IS_OVER : page.toString());
	}

	/** WakeUp：读取 / 设置 A5 回传与唤醒 */
	private void wakeUp(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		JSONObject vehicle = data.vehicle(params.get("vehid"));
		if (vehicle == null || !data.tokenValid(params.get("uid"), params.get("token"))) {
			StubHttp.json(exchange, error("车辆不存在"));
			return;
		}
		if (params.containsKey("BackInterval") || params.containsKey("AwakenTime")) {
			String interval = params.get("BackInterval");
			data.setWakeUp(vehicle, interval == null || interval.isEmpty() ? "0" : interval,
					params.get("AwakenTime") == null ? "" : params.get("AwakenTime"));
			StubHttp.text(exchange, "true");
			return;
		}
		JSONObject wakeUp = vehicle.optJSONObject("wakeUp");
		StubHttp.json(exchange, (wakeUp != null ? wakeUp
				: new JSONObject().put("TimeBackInterval", "0").put("AwakenTime", "")).toString());
	}

	/** remind：个人车辆最近 7 天的点火提醒（getacc）或某类报警（alarm=低电压/防拆除/超速/离线） */
	private void remind(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		JSONObject vehicle = data.vehicle(params.get("uid"));
		if (vehicle == null || !data.tokenValid(params.get("uid"), params.get("token"))) {
			StubHttp.json(exchange, error("车辆不存在"));
			return;
		}
		long now = System.currentTimeMillis();
		long from = now - 7 * 24 * 3600 * 1000L;
		JSONArray array = new JSONArray();
		String place = vehicle.optString("place");
		if (params.containsKey("getacc")) {
			for (LegacyData.Point point : data.accOn(vehicle, from, now, now)) {
				array.put(new JSONObject().put("Time", LegacyData.format(point.time)).put("Lat", point.lat)
						.put("Lng", point.lon).put("addr", place));
			}
		} else {
			String alarm = params.get("alarm") == null ? "" : params.get("alarm");
			for (Object[] item : data.alarms(vehicle, from, now, now)) {
				LegacyData.Point point = (LegacyData.Point) item[0];
				if (alarm.isEmpty() || !item[1].toString().contains(alarm)) {
					continue;
				}
				array.put(new JSONObject().put("Time", LegacyData.format(point.time)).put("Lat", point.lat)
						.put("Lng", point.lon).put("addr", place).put("Alarm", item[1])
						.put("Velocity", point.speed).put("Angle", String.valueOf(point.angle)));
			}
		}
		StubHttp.json(exchange, array.toString());
	}

	/** tally：某月支出（Date=yyyy-MM，按类型分组）/ 记一笔支出（money） */
	private void tally(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		JSONObject vehicle = data.vehicle(params.get("uid"));
		if (vehicle == null || !data.tokenValid(params.get("uid"), params.get("token"))) {
			StubHttp.json(exchange, error("车辆不存在"));
			return;
		}
		if (params.containsKey("money")) {
			int money;
			try {
				money = (int) Math.round(Double.parseDouble(params.get("money").trim()));
			} catch (NumberFormatException e) {
				StubHttp.text(exchange, "false");
				return;
			}
			String time = params.get("time");
			data.addTally(vehicle, params.get("type"), money, params.get("remark") == null ? "" : params.get("remark"),
					LegacyData.parse(time) < 0 ? LegacyData.format(System.currentTimeMillis()) : time);
			StubHttp.text(exchange, "true");
			return;
		}
		List<JSONObject> records = data.tally(vehicle, params.get("Date") == null ? "" : params.get("Date"));
		int total = 0;
		Map<String, JSONArray> byType = new LinkedHashMap<String, JSONArray>();
		Map<String, Integer> sums = new LinkedHashMap<String, Integer>();
		for (JSONObject record : records) {
			String type = record.optString("Type");
			if (!byType.containsKey(type)) {
				byType.put(type, new JSONArray());
				sums.put(type, 0);
			}
			byType.get(type).put(record);
			sums.put(type, sums.get(type) + record.optInt("Money"));
			total += record.optInt("Money");
		}
		JSONArray array = new JSONArray();
		for (String type : byType.keySet()) {
			long ratio = total == 0 ? 0 : Math.round(sums.get(type) * 100.0 / total);
			array.put(new JSONObject().put("Type", type).put("Ratio", ratio + "%").put("Detail", byType.get(type)));
		}
		StubHttp.json(exchange, array.toString());
	}

	/** GetHistory：历史轨迹（分页，结束或没有数据时 IsOver） */
	private void history(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		LegacyData data = LegacyData.get();
		String uid = params.get("uid");
		JSONObject vehicle = data.vehicle(params.get("ID"));
		JSONObject user = data.userByUid(uid);
		boolean allowed = vehicle != null && data.tokenValid(uid, params.get("token"))
				&& (uid != null && uid.equals(vehicle.optString("A"))
						|| user != null && data.vehiclesOf(user).contains(vehicle));
		long now = System.currentTimeMillis();
		List<LegacyData.Point> points = allowed
				? data.track(vehicle, LegacyData.parse(params.get("from")), LegacyData.parse(params.get("to")), now)
				: new ArrayList<LegacyData.Point>();
		int index = parseInt(params.get("index"));
		JSONArray page = new JSONArray();
		for (int i = index * HISTORY_PAGE; i >= 0 && i < points.size() && i < (index + 1) * HISTORY_PAGE; i++) {
			LegacyData.Point point = points.get(i);
			page.put(new JSONObject().put("RunMile", point.mile)
					.put("Component", point.located ? "ACC开 已定位" : "ACC开 未定位")
					.put("Latitude", point.lat).put("Longitude", point.lon)
					.put("Time", LegacyData.format(point.time)).put("Velocity", point.speed)
					.put("Angle", point.angle).put("Id", vehicle.optString("A")));
		}
		StubHttp.json(exchange, page.length() == 0 ? IS_OVER : page.toString());
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static double parseDouble(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
