/*
 * Stand-in for the vendor's cloud tracking platform (its app API under TRACKING_HTTP_URL cannot be reached from here):
 * answers the cloud app's calls under "login/", "app/" and "http/" (logins, groups, vehicles, alarms, commands,
 * tracks, fences, vehicle files, password, expense ledger) and the push registration "http/Push/AppRegister.json"
 * (sent by the cloud app and by the older app) from stubs/data/cloud.json, held in memory;
 * commands, settings, fences, vehicle files, passwords, expense records and push masks change it.
 */
package com.galravio.stub;

import com.galravio.application.TrackingApiConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 云平台接口：登录会话、车组、车辆、指令与设置、轨迹与报警（按请求的时间段从车辆路线生成）、围栏、资料、随车记录、推送注册 */
public class CloudApi implements HttpHandler {
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	/** 单程行驶 40 分钟，20 段 21 个点 */
	private static final long TRIP_TIME = 40 * MINUTE;
	private static final int TRIP_POINTS = 20;
	private static final String[] INFO_KEYS = {"installDate", "owner", "brand", "engineNo", "frameNo", "license",
			"address", "serviceCode", "installPerson", "installPlace", "phone", "remark"};
	private static final List<String> RECORD_TYPES = Arrays.asList("加油", "保险", "购物", "维修", "其他");

	private static CloudApi current;

	private final JSONObject data;
	private final long loadTime;
	/** 会话号 -> 企业用户或个人车辆 */
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	/** 推送别名 -> 报警掩码 */
	private final Map<String, String> pushMasks = new HashMap<String, String>();

	/** 载入 stubs/data/cloud.json（每个新实例都从数据文件开始） */
	public CloudApi() {
		data = StubHttp.readJson("cloud.json");
		loadTime = System.currentTimeMillis();
		try {
			JSONArray vehicles = data.getJSONArray("vehicles");
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject vehicle = vehicles.getJSONObject(i);
				vehicle.put("since", loadTime - vehicle.getLong("stateMinutes") * MINUTE);
				vehicle.put("infoTime", loadTime);
			}
			JSONArray records = data.getJSONArray("records");
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				record.put("insertTime", day(loadTime - record.getInt("daysAgo") * DAY) + " " + record.getString("time"));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("cloud.json", e);
		}
		synchronized (CloudApi.class) {
			current = this;
		}
	}

	/** 最近挂载的云平台替身为别名 id 保存的推送掩码（未注册为 null） */
	public static String pushMask(String id) {
		CloudApi api;
		synchronized (CloudApi.class) {
			api = current;
		}
		synchronized (api) {
			return api.pushMasks.get(id);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubHttp.query(exchange);
		String reply;
		synchronized (this) {
			try {
				reply = answer(exchange, exchange.getRequestURI().getPath(), params);
			} catch (JSONException e) {
				StubHttp.send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
				return;
			}
		}
		if (reply == null) {
			StubHttp.notFound(exchange);
		} else {
			StubHttp.json(exchange, reply);
		}
	}

	private String answer(HttpExchange exchange, String path, Map<String, String> params) throws JSONException {
		long now = System.currentTimeMillis();
		switch (path) {
			case "/login/AppLogin/login.json":
				return login(exchange, params);
			case "/login/AppSingleLogin/login.json":
				return singleLogin(exchange, params);
			case "/http/Push/AppRegister.json":
				return appRegister(params);
			default:
				break;
		}
		JSONObject session = session(exchange);
		if (session == null) {
			return fail("登录已失效，请重新登录");
		}
		switch (path) {
			case "/app/App/getVehGroups2.json":
				return groups(session);
			case "/app/App/AddUpVehicleStatusCount.json":
				return statusCount(session);
			case "/app/App/LoadVehicles.json":
				return loadVehicles(session, params, now);
			case "/http/Monitor/AlarmQuery.json":
				return currentAlarms(session);
			case "/app/App/SearchVehicle.json":
				return search(session, params);
			case "/app/App/QueryVehicleInfo.json":
				return vehicleInfo(session, params, now);
			case "/app/App/commandDown.json":
				return oilCommand(session, params, now);
			case "/app/App/CommandDown.json":
				return commandDown(session, params);
			case "/http/Monitor/QueryIntervalTime.json":
			case "/http/Monitor/QueryAcarSetInfo.json":
			case "/http/Monitor/QueryA5MSetInfo.json":
				return setting(session, params, path);
			case "/http/CarVehicle/GetRealTimeByVehListState.json":
				return related(session, params);
			case "/app/App/GetVehicleRemainingPower.json":
				return lowPower(session, params);
			case "/http/Vehicle/getVehTrackMongo.json":
				return track(params, visible(session, params.get("vehicleId")), now);
			case "/app/AppSingle/getVehTrackMongo.json":
				return track(params, personal(session, params.get("vehicleId")), now);
			case "/app/App/getAlarmInfo.json":
				return alarmHistory(session, params, now);
			case "/app/App/getVehDetail.json":
				return detail(session, params, now);
			case "/http/SafetyZone/GetVehicleCircle.json":
				return getCircle(session, params);
			case "/http/SafetyZone/SetVehicleCircle.json":
				return setCircle(session, params);
			case "/app/App/A5PassBackInfoQuery.json":
				return a5Setting(session, params);
			case "/app/App/backSet.json":
				return backSet(session, params);
			case "/app/App/GetVehicleInfo.json":
				return vehicleFile(session, params);
			case "/app/App/UpdateVehicleBaseInfo.json":
				return updateFile(session, params, false, now);
			case "/app/AppSingle/UpdateVehicleBaseInfo.json":
				return updateFile(session, params, true, now);
			case "/app/AppSingle/GetGroupNote.json":
				return ok("", new JSONObject().put("notice", groupOf(session).getString("notice")));
			case "/app/AppSingle/GetGroupInfo.json":
				return ok("", new JSONObject().put("groupName", groupOf(session).getString("vehGroupName"))
						.put("phone", groupOf(session).getString("phone")));
			case "/app/AppSingle/modifyPwd.json":
				return modifyPassword(session, params);
			case "/app/AppSingle/alarmQuery.json":
				return alarmsByType(session, params, now);
			case "/app/AppSingle/accQuery.json":
				return accEvents(session, params, now);
			case "/app/AppSingle/getTrackRecord.json":
				return records(session, params);
			case "/app/AppSingle/addTrackRecord.json":
				return addRecord(session, params, now);
			default:
				return null;
		}
	}

	// ---------------- 应答 ----------------

	private static String ok(String msg, Object obj) throws JSONException {
		JSONObject reply = new JSONObject().put("flag", "1").put("msg", msg);
		if (obj != null) {
			reply.put("obj", obj);
		}
		return reply.toString();
	}

	private static String fail(String msg) throws JSONException {
		return new JSONObject().put("flag", "0").put("msg", msg).toString();
	}

	// ---------------- 登录与会话 ----------------

	/** 企业登录（login/AppLogin/login.json） */
	private String login(HttpExchange exchange, Map<String, String> params) throws JSONException {
		JSONObject user = find(data.getJSONArray("users"), "user", params.get("user"));
		if (user == null) {
			return fail("用户名不存在");
		}
		if (!user.getString("password").equals(params.get("psw"))) {
			return fail("密码错误");
		}
		startSession(exchange, user);
		return ok("登录成功", new JSONObject().put("name", user.getString("user")).put("password", user.getString("password"))
				.put("userId", user.getInt("userId")).put("accountType", user.getInt("accountType")));
	}

	/** 个人登录（login/AppSingleLogin/login.json）：车牌号与车辆密码 */
	private String singleLogin(HttpExchange exchange, Map<String, String> params) throws JSONException {
		JSONObject vehicle = find(data.getJSONArray("vehicles"), "plate", params.get("plate"));
		if (vehicle == null || !vehicle.has("password")) {
			return fail("车牌号不存在");
		}
		if (!vehicle.getString("password").equals(params.get("psw"))) {
			return fail("密码错误");
		}
		startSession(exchange, vehicle);
		return ok("登录成功", new JSONObject().put("VehID", vehicle.getInt("vehicleId"))
				.put("CarType", vehicle.getString("terminalType")));
	}

	private void startSession(HttpExchange exchange, JSONObject owner) {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
		sessions.put(id, owner);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
	}

	/** 请求带的会话：Cookie 头里 "JSESSIONID=值" 或单独的值 */
	private JSONObject session(HttpExchange exchange) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers == null) {
			return null;
		}
		for (String header : headers) {
			for (String part : header.split("[;,]")) {
				String value = part.substring(part.indexOf('=') + 1).trim();
				if (sessions.containsKey(value)) {
					return sessions.get(value);
				}
			}
		}
		return null;
	}

	// ---------------- 车组与车辆范围 ----------------

	private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optString(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	/** 车组及其下级车组（数据中上级在前） */
	private List<Integer> subtree(int root) throws JSONException {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(root);
		JSONArray groups = data.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			if (ids.contains(groups.getJSONObject(i).getInt("fVehGroupID"))) {
				ids.add(groups.getJSONObject(i).getInt("vehGroupID"));
			}
		}
		return ids;
	}

	private List<JSONObject> vehiclesIn(List<Integer> groupIds) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray vehicles = data.getJSONArray("vehicles");
		for (int i = 0; i < vehicles.length(); i++) {
			if (groupIds.contains(vehicles.getJSONObject(i).getInt("groupId"))) {
				list.add(vehicles.getJSONObject(i));
			}
		}
		return list;
	}

	/** 会话可见的车辆：企业用户为其车组树下的车辆，个人为自己的车辆 */
	private List<JSONObject> scope(JSONObject session) throws JSONException {
		if (session.has("userId")) {
			return vehiclesIn(subtree(session.getInt("groupId")));
		}
		return Arrays.asList(session);
	}

	private JSONObject visible(JSONObject session, String vehicleId) throws JSONException {
		for (JSONObject vehicle : scope(session)) {
			if (vehicle.getString("vehicleId").equals(vehicleId)) {
				return vehicle;
			}
		}
		return null;
	}

	/** 个人接口的 vid 须是登录的车辆 */
	private static JSONObject personal(JSONObject session, String vid) throws JSONException {
		return session.has("vehicleId") && session.getString("vehicleId").equals(vid) ? session : null;
	}

	private JSONObject groupOf(JSONObject session) throws JSONException {
		return find(data.getJSONArray("groups"), "vehGroupID", session.getString("groupId"));
	}

	private static boolean online(int state) {
		return state == 1 || state == 2 || state == 4;
	}

	/** 车组树（app/App/getVehGroups2.json） */
	private String groups(JSONObject user) throws JSONException {
		if (!user.has("userId")) {
			return fail("请使用企业账号登录");
		}
		JSONArray list = new JSONArray();
		for (int id : subtree(user.getInt("groupId"))) {
			JSONObject group = find(data.getJSONArray("groups"), "vehGroupID", String.valueOf(id));
			list.put(new JSONObject().put("vehGroupID", id)
					.put("fVehGroupID", id == user.getInt("groupId") ? -1 : group.getInt("fVehGroupID"))
					.put("vehGroupName", group.getString("vehGroupName"))
					.put("subVehicleCount", vehiclesIn(Arrays.asList(id)).size())
					.put("vehicleCount", vehiclesIn(subtree(id)).size()));
		}
		return ok("", list);
	}

	/** 各车组（本组车辆）在线数/总数与全部车辆的统计（app/App/AddUpVehicleStatusCount.json） */
	private String statusCount(JSONObject user) throws JSONException {
		if (!user.has("userId")) {
			return fail("请使用企业账号登录");
		}
		JSONArray groupList = new JSONArray();
		int all = 0, onLine = 0, offLine = 0, expired = 0;
		for (int id : subtree(user.getInt("groupId"))) {
			int groupOnline = 0;
			List<JSONObject> vehicles = vehiclesIn(Arrays.asList(id));
			for (JSONObject vehicle : vehicles) {
				int state = vehicle.getInt("state");
				groupOnline += online(state) ? 1 : 0;
				offLine += state == 0 || state == 3 ? 1 : 0;
				expired += state == 5 ? 1 : 0;
			}
			all += vehicles.size();
			onLine += groupOnline;
			groupList.put(new JSONObject().put("groupId", id).put("onLine", groupOnline).put("total", vehicles.size()));
		}
		return ok("", new JSONObject().put("groupList", groupList).put("allVehicleCount", all)
				.put("allOnlineCount", onLine).put("allOffLineCount", offLine).put("allExpiredCount", expired));
	}

	/** 车组的车辆（app/App/LoadVehicles.json）；带 posTime/vehicleTime 时只回此后位置或资料有变化的车辆，统计总是全组的 */
	private String loadVehicles(JSONObject user, Map<String, String> params, long now) throws JSONException {
		if (!user.has("userId")) {
			return fail("请使用企业账号登录");
		}
		Integer groupId = null;
		for (int id : subtree(user.getInt("groupId"))) {
			if (String.valueOf(id).equals(params.get("groupId"))) {
				groupId = id;
			}
		}
		if (groupId == null) {
			return fail("车组不存在");
		}
		long posTime = number(params.get("posTime")), vehicleTime = number(params.get("vehicleTime"));
		long pmt = loadTime, vmt = loadTime;
		int onLine = 0, offLine = 0, expired = 0;
		JSONArray list = new JSONArray();
		List<JSONObject> vehicles = vehiclesIn(Arrays.asList(groupId));
		for (JSONObject vehicle : vehicles) {
			int state = vehicle.getInt("state");
			onLine += online(state) ? 1 : 0;
			offLine += state == 0 || state == 3 ? 1 : 0;
			expired += state == 5 ? 1 : 0;
			long changed = changeTime(vehicle, now);
			pmt = Math.max(pmt, changed);
			vmt = Math.max(vmt, vehicle.getLong("infoTime"));
			if (posTime < 0 || changed > posTime || vehicle.getLong("infoTime") > vehicleTime) {
				list.put(vehicleObject(vehicle, now));
			}
		}
		return ok("", new JSONObject().put("data", list).put("allVehicleTotal", vehicles.size()).put("onLineCount", onLine)
				.put("offLineCount", offLine).put("expireCount", expired).put("pmt", String.valueOf(pmt))
				.put("vmt", String.valueOf(vmt)));
	}

	private static long number(String text) {
		return text != null && text.matches("\\d{1,18}") ? Long.parseLong(text) : -1;
	}

	/** 当前报警的车辆（http/Monitor/AlarmQuery.json） */
	private String currentAlarms(JSONObject session) throws JSONException {
		JSONArray alarm = new JSONArray();
		for (JSONObject vehicle : scope(session)) {
			if (vehicle.getInt("state") == 4) {
				alarm.put(new JSONObject().put("P", vehicle.getString("plate")).put("T", alarms(vehicle))
						.put("V", vehicle.getInt("vehicleId")));
			}
		}
		return ok("", new JSONObject().put("alarm", alarm));
	}

	private static String alarms(JSONObject vehicle) throws JSONException {
		JSONArray alarms = vehicle.getJSONArray("alarms");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < alarms.length(); i++) {
			text.append(i == 0 ? "" : ",").append(alarms.getString(i));
		}
		return text.toString();
	}

	/** 搜索车辆（app/App/SearchVehicle.json）：按车牌（1）、终端号（2）、SIM 卡号（3） */
	private String search(JSONObject session, Map<String, String> params) throws JSONException {
		String key = params.get("charSeq") == null ? "" : params.get("charSeq").trim();
		JSONArray list = new JSONArray();
		for (JSONObject vehicle : scope(session)) {
			int type = vehicle.getString("plate").contains(key) ? 1
					: vehicle.getString("terminalNo").contains(key) ? 2 : vehicle.getString("sim").contains(key) ? 3 : 0;
			if (type > 0) {
				list.put(new JSONObject().put("vehicleId", vehicle.getInt("vehicleId")).put("plate", vehicle.getString("plate"))
						.put("vehicleStatus", vehicle.getString("state")).put("type", type)
						.put("terminalType", vehicle.getString("terminalType")));
			}
		}
		return ok("", list);
	}

	/** 一辆车的实时数据 V（app/App/QueryVehicleInfo.json） */
	private String vehicleInfo(JSONObject session, Map<String, String> params, long now) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehicleId"));
		return vehicle == null ? fail("车辆不存在") : ok("", vehicleObject(vehicle, now));
	}

	// ---------------- 车辆实时数据 ----------------

	/** 经度、纬度、方向：行驶的车辆沿路线往返（单程 40 分钟），其余停在数据中的位置 */
	private double[] position(JSONObject vehicle, long now) throws JSONException {
		if (vehicle.getInt("state") == 1) {
			long phase = now % (2 * TRIP_TIME);
			boolean back = phase >= TRIP_TIME;
			return along(route(vehicle), (double) (back ? phase - TRIP_TIME : phase) / TRIP_TIME, back);
		}
		return new double[]{vehicle.optDouble("lon", 0), vehicle.optDouble("lat", 0), vehicle.optInt("heading")};
	}

	/** 最后定位时间：在线车辆为最近一次上报（10 秒一次），离线、到期车辆为离线时刻 */
	private static long changeTime(JSONObject vehicle, long now) throws JSONException {
		return online(vehicle.getInt("state")) ? now - now % 10000 : vehicle.getLong("since");
	}

	private static String stateText(JSONObject vehicle, long now) throws JSONException {
		int state = vehicle.getInt("state");
		String oilCut = vehicle.optBoolean("oilCut") ? ",已断油电" : "";
		if (state == 1 || state == 2) {
			return (state == 1 ? "行驶：" : "停车：") + duration(now - vehicle.getLong("since")) + oilCut;
		} else if (state == 4) {
			return "报警：" + alarms(vehicle) + oilCut;
		} else if (state == 0) {
			return "从未上线";
		}
		return String.valueOf(now - vehicle.getLong("since"));
	}

	private static String duration(long millis) {
		long minutes = millis / MINUTE;
		if (minutes >= 24 * 60) {
			return minutes / (24 * 60) + "天" + minutes % (24 * 60) / 60 + "小时";
		} else if (minutes >= 60) {
			return minutes / 60 + "小时" + minutes % 60 + "分钟";
		}
		return minutes + "分钟";
	}

	/** 车辆对象 V（车组车辆 LoadVehicles 的 data[] 与一辆车 QueryVehicleInfo 的 obj） */
	private JSONObject vehicleObject(JSONObject vehicle, long now) throws JSONException {
		int state = vehicle.getInt("state");
		double[] position = position(vehicle, now);
		JSONObject object = new JSONObject().put("a", vehicle.getInt("vehicleId")).put("c", vehicle.getString("plate"))
				.put("d", vehicle.getString("terminalType")).put("e", vehicle.getInt("groupId"))
				.put("g", stateText(vehicle, now)).put("h", vehicle.getString("signal")).put("i", position[0])
				.put("j", position[1]).put("k", String.valueOf(state == 1 || state == 4 ? vehicle.getInt("speed") : 0))
				.put("l", alarms(vehicle)).put("m", String.valueOf((int) position[2])).put("n", vehicle.getString("locate"));
		if (vehicle.has("battery")) {
			object.put("o", vehicle.getString("battery"));
		}
		object.put("p", state);
		if (vehicle.has("lbs")) {
			object.put("r", vehicle.getString("lbs"));
		}
		object.put("car", vehicle.getJSONArray("related").length());
		if (state != 0) {
			object.put("PT", changeTime(vehicle, now));
		}
		return object.put("EP", day(loadTime + vehicle.getInt("expireDays") * DAY));
	}

	// ---------------- 指令与设置 ----------------

	/** 断油电 / 恢复油电（app/App/commandDown.json）：A5 终端不支持，车辆须在线；断油电后行驶的车辆停下 */
	private String oilCommand(JSONObject session, Map<String, String> params, long now) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehicleId"));
		String command = params.get("commandType");
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (!"OFFOIL".equals(command) && !"ONOIL".equals(command)) {
			return fail("不支持的指令类型");
		} else if (vehicle.getString("terminalType").contains("A5")) {
			return fail("该终端类型不支持此功能");
		} else if (!online(vehicle.getInt("state"))) {
			return fail("车辆不在线，指令下发失败");
		}
		if (command.equals("ONOIL")) {
			vehicle.put("oilCut", false);
			return ok("恢复油电指令下发成功", null);
		}
		if (vehicle.getInt("state") == 1) {
			double[] position = position(vehicle, now);
			vehicle.put("lon", position[0]).put("lat", position[1]).put("heading", (int) position[2]).put("state", 2)
					.put("since", now);
		}
		vehicle.put("oilCut", true).put("speed", 0);
		return ok("断油电指令下发成功", null);
	}

	private static boolean supports(JSONObject vehicle, String command) throws JSONException {
		String type = vehicle.getString("terminalType");
		switch (command) {
			case "INTERVAL":
				return type.contains("A5E") || type.contains("KM") || type.contains("GT02");
			case "ACARSET":
				return type.contains("ACAR");
			case "A5MSET":
				return type.contains("A5M");
			case "A5SET":
				return type.contains("A5") && !type.contains("A5E") || type.contains("ACAR");
			default:
				return false;
		}
	}

	/** 设置指令（app/App/CommandDown.json）：INTERVAL "30|"，ACARSET "0,3,60" / "1, , "，A5MSET "60|0" */
	private String commandDown(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehicleId"));
		String command = String.valueOf(params.get("commandType"));
		String message = params.get("commandMsg") == null ? "" : params.get("commandMsg");
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (!supports(vehicle, command) || command.equals("A5SET")) {
			return fail("该终端类型不支持此指令");
		}
		String[] fields = message.split(command.equals("ACARSET") ? "," : "\\|", -1);
		if (command.equals("INTERVAL")) {
			if (!fields[0].trim().matches("\\d{1,5}") || Integer.parseInt(fields[0].trim()) == 0) {
				return fail("回传间隔格式错误");
			}
			vehicle.put("interval", String.valueOf(Integer.parseInt(fields[0].trim())));
		} else if (command.equals("ACARSET")) {
			JSONObject acar = vehicle.getJSONObject("acar");
			if (fields.length != 3 || !fields[0].trim().matches("[01]")) {
				return fail("下发指令失败");
			}
			if (fields[0].trim().equals("0")) {
				if (!fields[1].trim().matches("\\d{1,5}") || !fields[2].trim().matches("\\d{1,5}")) {
					return fail("报警次数或间隔时间格式错误");
				}
				acar.put("alarmCount", fields[1].trim()).put("alarmInterval", fields[2].trim());
			}
			acar.put("btIsOn", fields[0].trim());
		} else {
			if (fields.length != 2 || !fields[0].trim().matches("\\d{1,3}") || Integer.parseInt(fields[0].trim()) < 1
					|| Integer.parseInt(fields[0].trim()) > 255 || !fields[1].matches("[01]")) {
				return fail("回传时间或模式格式错误");
			}
			vehicle.getJSONObject("a5m").put("time", String.valueOf(Integer.parseInt(fields[0].trim())))
					.put("mode", Integer.parseInt(fields[1]));
		}
		return ok("命令下发成功", null);
	}

	/** 读取设置：回传间隔（QueryIntervalTime，文本）、ACAR 报警设置（QueryAcarSetInfo）、A5M 模式与回传时间（QueryA5MSetInfo） */
	private String setting(JSONObject session, Map<String, String> params, String path) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehicleId"));
		String command = path.contains("Interval") ? "INTERVAL" : path.contains("Acar") ? "ACARSET" : "A5MSET";
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (!supports(vehicle, command)) {
			return fail("该终端类型不支持此功能");
		}
		return ok("", vehicle.get(command.equals("INTERVAL") ? "interval" : command.equals("ACARSET") ? "acar" : "a5m"));
	}

	/** 关联车辆（http/CarVehicle/GetRealTimeByVehListState.json）：Z 0/3 离线、1 在线、2 停车、4 到期，B 为报警 */
	private String related(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehicleId"));
		if (vehicle == null) {
			return fail("车辆不存在");
		}
		JSONArray list = new JSONArray();
		JSONArray related = vehicle.getJSONArray("related");
		for (int i = 0; i < related.length(); i++) {
			JSONObject other = find(data.getJSONArray("vehicles"), "vehicleId", related.getString(i));
			int state = other.getInt("state");
			JSONObject item = new JSONObject().put("P", other.getString("plate"))
					.put("Z", state == 4 ? 1 : state == 5 ? 4 : state).put("V", other.getInt("vehicleId"));
			if (state == 4) {
				item.put("B", alarms(other));
			}
			list.put(item);
		}
		return ok("", list);
	}

	/** 电量不高于 percent 的车辆（app/App/GetVehicleRemainingPower.json）：vehicleStatus 1 行驶、2 停车、3 离线 */
	private String lowPower(JSONObject session, Map<String, String> params) throws JSONException {
		long percent = number(params.get("percent"));
		if (percent < 0) {
			return fail("查询失败");
		}
		JSONArray list = new JSONArray();
		for (JSONObject vehicle : scope(session)) {
			if (vehicle.has("battery") && vehicle.getInt("battery") <= percent) {
				int state = vehicle.getInt("state");
				list.put(new JSONObject().put("vehicleId", vehicle.getInt("vehicleId")).put("plate", vehicle.getString("plate"))
						.put("lastPower", vehicle.getString("battery"))
						.put("vehicleStatus", state == 1 || state == 4 ? "1" : state == 2 ? "2" : "3"));
			}
		}
		return ok("", list);
	}

	/** A5 回传与唤醒设置（app/App/A5PassBackInfoQuery.json） */
	private String a5Setting(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = visible(session, params.get("id"));
		if (vehicle == null) {
			return fail("车辆不存在");
		}
		return supports(vehicle, "A5SET") ? ok("", vehicle.getJSONObject("a5")) : fail("该终端类型不支持此功能");
	}

	/** 保存 A5 回传间隔（3 位数字）与唤醒时间（app/App/backSet.json） */
	private String backSet(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehId"));
		String awakenTime = params.get("AwakenTime"), interval = params.get("BackInterval");
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (!supports(vehicle, "A5SET")) {
			return fail("该终端类型不支持此功能");
		} else if (awakenTime == null || !awakenTime.startsWith("*") || interval == null || !interval.matches("\\d{3}")) {
			return fail("设置参数格式错误");
		}
		vehicle.getJSONObject("a5").put("TimeBackInterval", String.valueOf(Integer.parseInt(interval)))
				.put("AwakenTime", awakenTime);
		return ok("A5回传设置下发成功", null);
	}

	// ---------------- 围栏 ----------------

	/** 查询围栏（http/SafetyZone/GetVehicleCircle.json）：没有围栏时应答中不含 "obj" */
	private String getCircle(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehicleId"));
		if (vehicle == null) {
			return fail("车辆不存在");
		}
		JSONObject fence = find(data.getJSONArray("fences"), "vehicleId", vehicle.getString("vehicleId"));
		return fence == null ? fail("该车辆未设置围栏") : ok("", new JSONObject().put("radii", fence.getInt("radii"))
				.put("lon", fence.getDouble("lon")).put("lat", fence.getDouble("lat")));
	}

	/** 设置围栏（http/SafetyZone/SetVehicleCircle.json，radii 为 0 时删除），成功时应答含 "操作成功" */
	private String setCircle(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehicleId"));
		long radii = number(params.get("radii"));
		String lon = String.valueOf(params.get("lon")), lat = String.valueOf(params.get("lat"));
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (radii < 0 || radii > 100000) {
			return fail("围栏半径格式错误");
		} else if (radii > 0 && !(lon + "," + lat).matches("-?\\d{1,3}(\\.\\d+)?,-?\\d{1,2}(\\.\\d+)?")) {
			return fail("围栏中心格式错误");
		}
		JSONArray fences = data.getJSONArray("fences");
		int index = -1;
		for (int i = 0; i < fences.length(); i++) {
			if (fences.getJSONObject(i).getString("vehicleId").equals(vehicle.getString("vehicleId"))) {
				index = i;
			}
		}
		if (index >= 0) {
			fences.remove(index);
		}
		if (radii == 0) {
			return index >= 0 ? ok("操作成功", null) : fail("该车辆未设置围栏");
		}
		fences.put(new JSONObject().put("vehicleId", vehicle.getInt("vehicleId")).put("radii", radii)
				.put("lon", Double.parseDouble(lon)).put("lat", Double.parseDouble(lat)));
		return ok("操作成功", null);
	}

	// ---------------- 车辆资料 ----------------

	/** 车辆详情（app/App/getVehDetail.json） */
	private String detail(JSONObject session, Map<String, String> params, long now) throws JSONException {
		JSONObject vehicle = visible(session, params.get("id"));
		if (vehicle == null) {
			return fail("车辆不存在");
		}
		int state = vehicle.getInt("state");
		double[] position = position(vehicle, now);
		JSONObject info = vehicle.getJSONObject("info");
		String[] locates = {"不定位", "卫星定位", "Wifi定位", "多基站定位", "单基站定位"};
		int speed = state == 1 || state == 4 ? vehicle.getInt("speed") : 0;
		return ok("", new JSONObject().put("a", vehicle.getString("plate")).put("b", vehicle.getString("terminalType"))
				.put("c", info.getString("owner")).put("d", vehicle.getString("terminalNo"))
				.put("x", info.getString("serviceCode")).put("w", vehicle.getString("sim"))
				.put("e", state == 0 ? "" : format(changeTime(vehicle, now))).put("f", String.valueOf(position[0]))
				.put("g", String.valueOf(position[1])).put("h", String.valueOf(speed))
				.put("i", String.valueOf((int) position[2]))
				.put("j", String.format(Locale.US, "%.1fkm", vehicle.getDouble("mileage")))
				.put("m", speed > 0 ? "ACC开" : "ACC关").put("n", locates[vehicle.getInt("locate")])
				.put("u", vehicle.optString("battery")).put("v", alarms(vehicle)));
	}

	/** 车辆档案（app/App/GetVehicleInfo.json） */
	private String vehicleFile(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = visible(session, params.get("vehicleId"));
		if (vehicle == null) {
			return fail("车辆不存在");
		}
		JSONObject group = find(data.getJSONArray("groups"), "vehGroupID", vehicle.getString("groupId"));
		JSONObject object = new JSONObject().put("vehicleId", vehicle.getString("vehicleId"))
				.put("iccid", vehicle.getString("iccid")).put("groupId", vehicle.getString("groupId"))
				.put("ipAddress", vehicle.getString("ipAddress")).put("plate", vehicle.getString("plate"))
				.put("terminalType", vehicle.getString("terminalType")).put("groupName", group.getString("vehGroupName"))
				.put("sim", vehicle.getString("sim")).put("terminalNo", vehicle.getString("terminalNo"));
		for (String key : INFO_KEYS) {
			object.put(key, vehicle.getJSONObject("info").getString(key));
		}
		return ok("", object);
	}

	/** 修改车辆资料 UpdateVehicleBaseInfo.json（企业 app/App/，须 accountType 3 / 个人 app/AppSingle/）：车牌与档案字段，终端类型与车组不改 */
	private String updateFile(JSONObject session, Map<String, String> params, boolean single, long now)
			throws JSONException {
		JSONObject json;
		try {
			json = new JSONObject(String.valueOf(params.get("jsonData")));
		} catch (JSONException e) {
			return fail("资料格式错误");
		}
		JSONObject vehicle = visible(session, json.optString("vehicleId"));
		String plate = json.optString("plate").trim();
		if (single == session.has("userId")) {
			return fail(single ? "请使用个人账号登录" : "请使用企业账号登录");
		} else if (!single && session.getInt("accountType") != 3) {
			return fail("当前账号为监控客户,无修改资料等权限");
		} else if (vehicle == null) {
			return fail("车辆不存在");
		} else if (plate.length() < 2) {
			return fail("车牌号长度不能少于俩位");
		}
		JSONObject other = find(data.getJSONArray("vehicles"), "plate", plate);
		if (other != null && other != vehicle) {
			return fail("车牌号已存在");
		}
		vehicle.put("plate", plate).put("infoTime", now);
		for (String key : INFO_KEYS) {
			if (json.has(key)) {
				vehicle.getJSONObject("info").put(key, json.getString(key));
			}
		}
		return ok("修改成功", null);
	}

	/** 修改个人车辆的登录密码（app/AppSingle/modifyPwd.json） */
	private String modifyPassword(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = personal(session, params.get("vid"));
		String password = params.get("newPwd");
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (!vehicle.getString("password").equals(params.get("oldPwd"))) {
			return fail("原密码错误");
		} else if (password == null || password.isEmpty()) {
			return fail("新密码不能为空");
		}
		vehicle.put("password", password);
		return ok("密码修改成功，请重新登录", null);
	}

	// ---------------- 轨迹、报警、点火（按时间段生成） ----------------

	private JSONArray route(JSONObject vehicle) throws JSONException {
		return data.getJSONObject("routes").getJSONArray(vehicle.getString("route"));
	}

	/** 两点间的距离（公里） */
	private static double distance(JSONObject from, JSONObject to) throws JSONException {
		double x = (to.getDouble("lon") - from.getDouble("lon")) * 111.32 * Math.cos(Math.toRadians(from.getDouble("lat")));
		double y = (to.getDouble("lat") - from.getDouble("lat")) * 110.57;
		return Math.sqrt(x * x + y * y);
	}

	private static double length(JSONArray route) throws JSONException {
		double length = 0;
		for (int i = 0; i + 1 < route.length(); i++) {
			length += distance(route.getJSONObject(i), route.getJSONObject(i + 1));
		}
		return length;
	}

	/** 路线上行驶了 fraction（0..1）处的经度、纬度、方向和最近的路线点下标；back 为从终点驶回起点 */
	private static double[] along(JSONArray route, double fraction, boolean back) throws JSONException {
		double rest = (back ? 1 - fraction : fraction) * length(route);
		for (int i = 0; i + 1 < route.length(); i++) {
			JSONObject from = route.getJSONObject(i), to = route.getJSONObject(i + 1);
			double segment = distance(from, to);
			if (rest <= segment || i + 2 == route.length()) {
				double t = segment == 0 ? 0 : Math.min(1, rest / segment);
				double lon = from.getDouble("lon") + (to.getDouble("lon") - from.getDouble("lon")) * t;
				double lat = from.getDouble("lat") + (to.getDouble("lat") - from.getDouble("lat")) * t;
				double heading = Math.toDegrees(Math.atan2((to.getDouble("lon") - from.getDouble("lon"))
						* Math.cos(Math.toRadians(lat)), to.getDouble("lat") - from.getDouble("lat")));
				return new double[]{Math.round(lon * 1e6) / 1e6, Math.round(lat * 1e6) / 1e6,
						Math.floor((heading + (back ? 540 : 360)) % 360), t < 0.5 ? i : i + 1};
			}
			rest -= segment;
		}
		return new double[]{route.getJSONObject(0).getDouble("lon"), route.getJSONObject(0).getDouble("lat"), 0, 0};
	}

	/** 行程 {开始时间, 0 去程 / 1 回程, 当天 0 点}：[from 当天, to] 内每个行驶日两趟，截止到现在或离线时刻 */
	private static List<long[]> trips(JSONObject vehicle, long from, long to, long now) throws JSONException {
		List<long[]> trips = new ArrayList<long[]>();
		if (!vehicle.has("route")) {
			return trips;
		}
		long end = Math.min(to, lastSeen(vehicle, now));
		int id = vehicle.getInt("vehicleId");
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(from);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (; day.getTimeInMillis() <= end; day.add(Calendar.DATE, 1)) {
			if ((day.get(Calendar.YEAR) * 400 + day.get(Calendar.DAY_OF_YEAR) + id) % 7 == 0) {
				continue;
			}
			for (int trip = 0; trip < 2; trip++) {
				long start = day.getTimeInMillis() + ((trip == 0 ? 8 * 60 : 18 * 60) + id % 6 * 5) * MINUTE;
				if (start <= end) {
					trips.add(new long[]{start, trip, day.getTimeInMillis()});
				}
			}
		}
		return trips;
	}

	/** 行程中 fraction 处的里程表读数（公里）；数据里程为 0 的终端不报里程 */
	private double mileage(JSONObject vehicle, long[] trip, double km, double fraction) throws JSONException {
		double base = vehicle.getDouble("mileage");
		if (base == 0) {
			return 0;
		}
		long days = Math.round((trip[2] - startOfDay(loadTime)) / (double) DAY);
		return Math.round(Math.max(0, base + (days * 2 + trip[1] + fraction) * km) * 100) / 100.0;
	}

	private static long startOfDay(long time) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	private static int tripSpeed(double km) {
		return (int) Math.round(km / (TRIP_TIME / 3600000.0));
	}

	/** 轨迹点 getVehTrackMongo.json（企业 http/Vehicle/，vehicleId / 个人 app/AppSingle/，vehicleId 须是登录的车辆）；时间段内没有行驶时为空数组 */
	private String track(Map<String, String> params, JSONObject vehicle, long now) throws JSONException {
		long from = parse(params.get("from")), to = parse(params.get("to"));
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (from < 0 || to < 0 || from >= to) {
			return fail("查询时间段错误");
		}
		JSONArray points = new JSONArray();
		long end = Math.min(to, lastSeen(vehicle, now));
		for (long[] trip : trips(vehicle, from, to, now)) {
			JSONArray route = route(vehicle);
			double km = length(route);
			boolean back = trip[1] == 1;
			for (int k = 0; k <= TRIP_POINTS; k++) {
				long time = trip[0] + k * TRIP_TIME / TRIP_POINTS;
				if (time >= from && time <= end) {
					points.put(trackPoint(along(route, (double) k / TRIP_POINTS, back), format(time),
							k == 0 ? 0 : tripSpeed(km), mileage(vehicle, trip, km, (double) k / TRIP_POINTS), true));
				}
			}
			long arrive = trip[0] + TRIP_TIME;
			long leave = Math.min(end, back ? trip[2] + DAY - 1000 : trip[0] + 10 * 60 * MINUTE);
			if (arrive >= from && arrive <= leave) {
				points.put(trackPoint(along(route, 1, back), format(arrive) + "~~" + format(leave), 0,
						mileage(vehicle, trip, km, 1), false));
			}
		}
		return ok("", points);
	}

	private static long lastSeen(JSONObject vehicle, long now) throws JSONException {
		return online(vehicle.getInt("state")) ? now : vehicle.getLong("since");
	}

	private static JSONObject trackPoint(double[] position, String time, int speed, double mileage, boolean moving)
			throws JSONException {
		return new JSONObject().put("a", position[1]).put("o", position[0]).put("t", time).put("s", String.valueOf(speed))
				.put("g", mileage).put("d", (int) position[2]).put("e", moving ? "0" : "1").put("i", "1")
				.put("x", moving ? 1 : 2);
	}

	/** 报警 {时间, 类型, 位置, 速度}：去程开始后 10 + 7k 分钟报 alarmTypes 的第 k 种 */
	private List<Object[]> alarmEvents(JSONObject vehicle, long from, long to, long now) throws JSONException {
		List<Object[]> events = new ArrayList<Object[]>();
		JSONArray types = vehicle.getJSONArray("alarmTypes");
		for (long[] trip : trips(vehicle, from, to, now)) {
			for (int k = 0; k < types.length() && trip[1] == 0; k++) {
				long time = trip[0] + (10 + 7 * k) * MINUTE;
				JSONArray route = route(vehicle);
				if (time >= from && time <= Math.min(to, lastSeen(vehicle, now))) {
					int speed = tripSpeed(length(route)) + (types.getString(k).equals("超速报警") ? 70 : 0);
					events.add(new Object[]{time, types.getString(k),
							along(route, (10 + 7 * k) / 40.0, false), speed});
				}
			}
		}
		return events;
	}

	/** 时间段内的报警记录（app/App/getAlarmInfo.json） */
	private String alarmHistory(JSONObject session, Map<String, String> params, long now) throws JSONException {
		JSONObject vehicle = visible(session, params.get("id"));
		long from = parse(params.get("startTime")), to = parse(params.get("endTime"));
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (from < 0 || to < 0 || from >= to) {
			return fail("查询时间段错误");
		}
		String group = find(data.getJSONArray("groups"), "vehGroupID", vehicle.getString("groupId"))
				.getString("vehGroupName");
		JSONArray list = new JSONArray();
		for (Object[] event : alarmEvents(vehicle, from, to, now)) {
			list.put(new JSONObject().put("a", vehicle.getString("plate")).put("b", group)
					.put("c", format((Long) event[0])).put("e", event[1]));
		}
		return ok("", list);
	}

	/** 近 7 天某类报警（app/AppSingle/alarmQuery.json）：lowVoltage 低电压、overSpeed 超速、isIllegalRemove 防拆除 */
	private String alarmsByType(JSONObject session, Map<String, String> params, long now) throws JSONException {
		JSONObject vehicle = personal(session, params.get("vid"));
		Map<String, String> names = new HashMap<String, String>();
		names.put("lowVoltage", "低电压报警");
		names.put("overSpeed", "超速报警");
		names.put("isIllegalRemove", "防拆除报警");
		String type = names.get(params.get("type"));
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (type == null) {
			return fail("报警类型错误");
		}
		JSONArray list = new JSONArray();
		for (Object[] event : alarmEvents(vehicle, now - 7 * DAY, now, now)) {
			double[] position = (double[]) event[2];
			if (event[1].equals(type)) {
				list.put(new JSONObject().put("time", format((Long) event[0]))
						.put("address", route(vehicle).getJSONObject((int) position[3]).getString("name"))
						.put("speed", String.valueOf(event[3])).put("direct", String.valueOf((int) position[2])));
			}
		}
		return ok("", list);
	}

	/** 近 7 天的点火（app/AppSingle/accQuery.json，每趟行程开始） */
	private String accEvents(JSONObject session, Map<String, String> params, long now) throws JSONException {
		JSONObject vehicle = personal(session, params.get("vid"));
		if (vehicle == null) {
			return fail("车辆不存在");
		}
		JSONArray list = new JSONArray();
		for (long[] trip : trips(vehicle, now - 7 * DAY, now, now)) {
			if (trip[0] >= now - 7 * DAY) {
				JSONArray route = route(vehicle);
				list.put(new JSONObject().put("time", format(trip[0]))
						.put("address", route.getJSONObject(trip[1] == 0 ? 0 : route.length() - 1).getString("name")));
			}
		}
		return ok("", list);
	}

	// ---------------- 随车记录 ----------------

	/** 某月（yyyy-MM）的支出（app/AppSingle/getTrackRecord.json），按类型汇总占比 */
	private String records(JSONObject session, Map<String, String> params) throws JSONException {
		JSONObject vehicle = personal(session, params.get("vid"));
		String month = params.get("time");
		if (vehicle == null || month == null || !month.matches("\\d{4}-\\d{2}")) {
			String message = vehicle == null ? "车辆不存在" : "查询月份格式错误";
			return fail(message);
		}
		Map<String, JSONArray> details = new LinkedHashMap<String, JSONArray>();
		Map<String, Integer> sums = new HashMap<String, Integer>();
		int total = 0;
		JSONArray records = data.getJSONArray("records");
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			if (record.getString("vehicleId").equals(vehicle.getString("vehicleId"))
					&& record.getString("insertTime").startsWith(month + "-")) {
				String type = record.getString("type");
				if (!details.containsKey(type)) {
					details.put(type, new JSONArray());
					sums.put(type, 0);
				}
				details.get(type).put(new JSONObject().put("type", type).put("money", record.getInt("money"))
						.put("insertTime", record.getString("insertTime")).put("remark", record.getString("remark")));
				sums.put(type, sums.get(type) + record.getInt("money"));
				total += record.getInt("money");
			}
		}
		JSONArray list = new JSONArray();
		for (String type : details.keySet()) {
			list.put(new JSONObject().put("Type", type)
					.put("Ratio", String.format(Locale.US, "%.1f%%", sums.get(type) * 100.0 / total))
					.put("Detail", details.get(type)));
		}
		return ok("", list);
	}

	/** 添加一条支出（app/AppSingle/addTrackRecord.json，时间为现在） */
	private String addRecord(JSONObject session, Map<String, String> params, long now) throws JSONException {
		JSONObject vehicle = personal(session, params.get("vid"));
		String money = params.get("money");
		if (vehicle == null) {
			return fail("车辆不存在");
		} else if (money == null || !money.matches("\\d{1,7}") || Integer.parseInt(money) == 0) {
			return fail("请输入正确的金额");
		} else if (!RECORD_TYPES.contains(params.get("type"))) {
			return fail("请选择类型");
		}
		data.getJSONArray("records").put(new JSONObject().put("vehicleId", vehicle.getInt("vehicleId"))
				.put("type", params.get("type")).put("money", Integer.parseInt(money))
				.put("remark", params.get("remark") == null ? "" : params.get("remark")).put("insertTime", format(now)));
		return ok("添加成功", null);
	}

	// ---------------- 推送注册 ----------------

	/**
	 * 推送注册：云平台 app 的（带 appkey/mastersecret，userId 或 vehicleId 为云平台的号，掩码为 "0"/"1"/"null" 串）与
	 * 旧版 app 的（掩码为 32 位十六进制）；按别名 id 保存掩码
	 */
	private String appRegister(Map<String, String> params) throws JSONException {
		String id = params.get("id"), mask = params.get("mask");
		String message = null;
		if (id == null || id.isEmpty()) {
			message = "别名不能为空";
		} else if (params.containsKey("appkey")) {
			boolean known = params.containsKey("userId")
					? find(data.getJSONArray("users"), "userId", params.get("userId")) != null
					: find(data.getJSONArray("vehicles"), "vehicleId", params.get("vehicleId")) != null;
			if (!TrackingApiConfig.PUSH_AppKey.equals(params.get("appkey"))
					|| !TrackingApiConfig.PUSH_MasterSecret.equals(params.get("mastersecret"))) {
				message = "appkey或mastersecret错误";
			} else if (!known) {
				message = "用户不存在";
			} else if (mask == null || !mask.matches("(0|1|null)+")) {
				message = "报警掩码格式错误";
			}
		} else if (mask == null || !mask.matches("[0-9A-Fa-f]{32}")) {
			message = "报警掩码格式错误";
		}
		if (message != null) {
			return new JSONObject().put("ret", "FAIL").put("msg", message).toString();
		}
		pushMasks.put(id, mask);
		return new JSONObject().put("ret", "OK").toString();
	}

	// ---------------- 时间 ----------------

	private static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time);
	}

	private static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(time);
	}

	/** "yyyy-MM-dd HH:mm:ss"，失败为 -1 */
	private static long parse(String text) {
		try {
			return text == null ? -1 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}
}
