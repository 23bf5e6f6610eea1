/*
 * Part of the stand-in for the vendor's older tracking platform (its /common/ API and its TCP data center cannot be
 * reached from here): the data set of stubs/data/legacy.json held in memory, the state that commands and settings
 * change, and the time-stamped data (realtime records, track points, alarms) computed from the stored vehicles.
 */
package com.galravio.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 旧平台的数据：用户、车组、车辆及其状态；轨迹、报警按请求的时间段从车辆的路线和行程生成 */
public class LegacyData {
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	/** 里程起算日 2020-01-01 */
	private static final long MILE_EPOCH = 1577808000000L;

	private static LegacyData current;

	private final JSONObject data;
	private final JSONArray users;
	private final JSONArray groups;
	private final JSONArray vehicles;

	/** 一个轨迹点 */
	public static class Point {
		public long time;
		public double lon, lat;
		public int speed, angle, mile;
		public boolean located;
	}

	private LegacyData() {
		data = StubHttp.readJson("legacy.json");
		users = data.optJSONArray("users");
		groups = data.optJSONArray("groups");
		vehicles = data.optJSONArray("vehicles");
	}

	/** 当前数据（首次使用时载入） */
	public static synchronized LegacyData get() {
		if (current == null) {
			current = new LegacyData();
		}
		return current;
	}

	/** 重新载入数据文件，丢弃所有改动 */
	public static synchronized void reload() {
		current = new LegacyData();
	}

	public static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time);
	}

	/** 解析请求中的时间（yyyy-MM-dd HH:mm:ss / yyyy-MM-dd HH:mm，可含 %20），失败为 -1 */
	public static long parse(String text) {
		if (text == null) {
			return -1;
		}
		text = text.replace("%20", " ").trim();
		for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
			try {
				return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
			} catch (ParseException ignored) {
			}
		}
		return -1;
	}

	// ---------------- 查询 ----------------

	public synchronized boolean isInvite(String code) {
		JSONArray invites = data.optJSONArray("invites");
		for (int i = 0; i < invites.length(); i++) {
			if (invites.optString(i).equalsIgnoreCase(code)) {
				return true;
			}
		}
		return false;
	}

	public synchronized JSONObject user(String name) {
		return find(users, "user", name);
	}

	public synchronized JSONObject userByUid(String uid) {
		return find(users, "Uid", uid);
	}

	public synchronized JSONObject vehicle(String id) {
		return find(vehicles, "A", id);
	}

	public synchronized JSONObject vehicleByPlate(String plate) {
		return find(vehicles, "C", plate);
	}

	public synchronized JSONObject vehicleByDevice(String deviceNo) {
		return find(vehicles, "F", deviceNo);
	}

	private static JSONObject find(JSONArray array, String key, String value) {
		if (value == null) {
			return null;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item.optString(key).equals(value.trim())) {
				return item;
			}
		}
		return null;
	}

	/** 登录凭证：由账号和密码算出，改密码后旧凭证失效 */
	public static String token(String uid, String password) {
		return Integer.toHexString((uid + ":" + password).hashCode()).toUpperCase(Locale.ROOT);
	}

	/** uid 为企业用户 Uid 或个人车辆 VehID；空 token 不校验 */
	public synchronized boolean tokenValid(String uid, String token) {
		if (token == null || token.isEmpty()) {
			return true;
		}
		JSONObject user = userByUid(uid);
		if (user != null) {
			return token.equals(token(uid, user.optString("psw")));
		}
		JSONObject vehicle = vehicle(uid);
		return vehicle != null && token.equals(token(uid, vehicle.optString("password")));
	}

	/** 用户可见的车组（所属车组及其下级） */
	public synchronized List<JSONObject> groupsOf(JSONObject user) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray roots = user.optJSONArray("groups");
		for (int i = 0; i < roots.length(); i++) {
			addGroup(result, roots.optInt(i));
		}
		return result;
	}

	private void addGroup(List<JSONObject> result, int groupId) {
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			if (group.optInt("VehGroupID") == groupId) {
				result.add(group);
			}
		}
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			if (group.optInt("FVehGroupID") == groupId) {
				addGroup(result, group.optInt("VehGroupID"));
			}
		}
	}

	public synchronized String groupName(int groupId) {
		for (int i = 0; i < groups.length(); i++) {
			if (groups.optJSONObject(i).optInt("VehGroupID") == groupId) {
				return groups.optJSONObject(i).optString("VehGroupName");
			}
		}
		return "";
	}

	/** 用户可见的车辆 */
	public synchronized List<JSONObject> vehiclesOf(JSONObject user) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject group : groupsOf(user)) {
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject vehicle = vehicles.optJSONObject(i);
				if (vehicle.optInt("E") == group.optInt("VehGroupID")) {
					result.add(vehicle);
				}
			}
		}
		return result;
	}

	/** TCP 登录内容 "1,Uid"（企业用户的全部车辆）或 "2,VehID"（一辆车）对应的车辆，无效时为 null */
	public synchronized List<JSONObject> loginVehicles(String body) {
		String[] parts = body.split(",");
		if (parts.length < 2) {
			return null;
		}
		if (parts[0].equals("1")) {
			JSONObject user = userByUid(parts[1]);
			return user == null ? null : vehiclesOf(user);
		}
		if (parts[0].equals("2")) {
			JSONObject vehicle = vehicle(parts[1]);
			if (vehicle == null) {
				return null;
			}
			List<JSONObject> result = new ArrayList<JSONObject>();
			result.add(vehicle);
			return result;
		}
		return null;
	}

	/** 列表中的车辆对象 {A,B,C,D,E,F,G,H} */
	public synchronized JSONObject listItem(JSONObject vehicle) throws JSONException {
		JSONObject item = new JSONObject();
		for (String key : new String[]{"A", "B", "C", "D", "E", "F", "G", "H"}) {
			item.put(key, vehicle.get(key));
		}
		return item;
	}

	// ---------------- 状态改动 ----------------

	public synchronized void setPassword(JSONObject vehicle, String password) throws JSONException {
		vehicle.put("password", password);
	}

	public synchronized void setFence(JSONObject vehicle, JSONObject fence) throws JSONException {
		if (fence == null) {
			vehicle.remove("fence");
		} else {
			vehicle.put("fence", fence);
		}
	}

	public synchronized void setWakeUp(JSONObject vehicle, String backInterval, String awakenTime) throws JSONException {
		vehicle.put("wakeUp", new JSONObject().put("TimeBackInterval", backInterval).put("AwakenTime", awakenTime));
	}

	/** 记一笔支出，time 为 yyyy-MM-dd HH:mm:ss */
	public synchronized void addTally(JSONObject vehicle, String type, int money, String remark, String time)
			throws JSONException {
		JSONArray added = vehicle.optJSONArray("tallyAdded");
		if (added == null) {
			added = new JSONArray();
			vehicle.put("tallyAdded", added);
		}
		added.put(new JSONObject().put("Type", type).put("Money", money).put("Time", time).put("Remark", remark));
	}

	/** 某月（yyyy-MM）的支出 [{Type, Money, Time, Remark}] */
	public synchronized List<JSONObject> tally(JSONObject vehicle, String month) throws JSONException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray stored = vehicle.optJSONArray("tally");
		Calendar today = Calendar.getInstance();
		for (int i = 0; stored != null && i < stored.length(); i++) {
			JSONObject record = stored.optJSONObject(i);
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, -record.optInt("monthsAgo"));
			int day = Math.min(record.optInt("day"), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			if (record.optInt("monthsAgo") == 0) {
				day = Math.min(day, today.get(Calendar.DAY_OF_MONTH));
			}
			calendar.set(Calendar.DAY_OF_MONTH, day);
			String time = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime()) + " "
					+ record.optString("time");
			result.add(new JSONObject().put("Type", record.optString("type")).put("Money", record.optInt("money"))
					.put("Time", time).put("Remark", record.optString("remark")));
		}
		JSONArray added = vehicle.optJSONArray("tallyAdded");
		for (int i = 0; added != null && i < added.length(); i++) {
			result.add(added.optJSONObject(i));
		}
		List<JSONObject> inMonth = new ArrayList<JSONObject>();
		for (JSONObject record : result) {
			if (record.optString("Time").startsWith(month)) {
				inMonth.add(record);
			}
		}
		return inMonth;
	}

	/** 断油电（cut = true）或恢复；返回应答文字 */
	public synchronized String oil(JSONObject vehicle, boolean cut) throws JSONException {
		String state = vehicle.optString("state");
		if (state.equals("offline") || state.equals("never")) {
			return "终端不在线，指令下发失败";
		}
		if (cut) {
			if (!vehicle.has("oilCutTime")) {
				vehicle.put("oilCutTime", System.currentTimeMillis());
			}
			return "断油电指令下发成功";
		}
		vehicle.remove("oilCutTime");
		return "恢复油电指令下发成功";
	}

	/** 取消区域报警 */
	public synchronized void cancelFenceAlarm(JSONObject vehicle) throws JSONException {
		JSONArray alarms = vehicle.optJSONArray("alarms");
		JSONArray left = new JSONArray();
		for (int i = 0; i < alarms.length(); i++) {
			if (!alarms.optString(i).contains("区域")) {
				left.put(alarms.optString(i));
			}
		}
		vehicle.put("alarms", left);
	}

	// ---------------- 实时数据与详情 ----------------

	/** 实时记录 {A..K}；从未上线的车辆为 null */
	public synchronized JSONObject realtime(JSONObject vehicle, long now) throws JSONException {
		String state = vehicle.optString("state");
		if (state.equals("never")) {
			return null;
		}
		boolean cut = vehicle.has("oilCutTime");
		boolean moving = state.equals("moving") && !cut;
		boolean online = !state.equals("offline");
		JSONArray route = vehicle.optJSONArray("route");
		long time = now;
		double[] position;
		int angle = 0;
		String label;
		long since;
		if (moving) {
			int minutes = (int) ((now / MINUTE) % 60);
			double fraction = minutes / 60.0;
			position = along(route, fraction);
			angle = heading(route, fraction);
			label = "行驶";
			since = now - minutes * MINUTE;
		} else if (online) {
			position = along(route, 1);
			label = "停车";
			since = cut ? vehicle.optLong("oilCutTime") : now - vehicle.optInt("parkedMinutes") * MINUTE;
		} else {
			position = along(route, 0);
			label = "离线";
			since = offlineTime(vehicle, now);
			time = since;
		}
		JSONArray alarms = vehicle.optJSONArray("alarms");
		StringBuilder alarmText = new StringBuilder("[");
		for (int i = 0; i < alarms.length(); i++) {
			alarmText.append(i == 0 ? "" : ",").append(alarms.optString(i));
		}
		alarmText.append("]");
		int status = (alarms.length() > 0 ? 0x100 : 0) | (online ? 0x10 : 0) | (moving ? 0x1 : 0);
		JSONObject record = new JSONObject();
		record.put("A", format(time));
		record.put("B", position[0]);
		record.put("C", position[1]);
		record.put("D", moving ? vehicle.optInt("speed") : 0);
		record.put("E", angle);
		record.put("F", vehicle.optInt("A"));
		record.put("G", status);
		record.put("H", alarmText.toString());
		record.put("I", label + "[" + Math.max(0, (now - since) / MINUTE) + "," + format(since) + "]");
		record.put("J", String.valueOf(vehicle.optInt("fix", 1)));
		if (vehicle.has("battery")) {
			record.put("K", vehicle.optInt("battery") + "%");
		}
		return record;
	}

	/** 车辆详情：[车辆 5 项, 位置 8 项, 状态 9 项, 报警]，每项 "名称=值" */
	public synchronized JSONArray detail(JSONObject vehicle, long now) throws JSONException {
		JSONObject record = realtime(vehicle, now);
		JSONArray detail = new JSONArray();
		detail.put(new JSONArray()
				.put("车辆编号=" + vehicle.optString("A"))
				.put("车辆类型=" + vehicle.optString("vehicleType"))
				.put("终端类型=" + vehicle.optString("D"))
				.put("车主姓名=" + vehicle.optString("owner"))
				.put("终端号码=" + vehicle.optString("F")));
		if (record == null) {
			detail.put(new JSONArray().put("定位时间=").put("经度=").put("纬度=").put("速度=").put("方向=")
					.put("里程=-1Km").put("海拔=").put("行驶状态=从未上线"));
			detail.put(new JSONArray().put("ACC=").put("定位=").put("功能=").put("车辆=").put("定位方式=")
					.put("载重=").put("油路=").put("电路=").put("电量="));
			detail.put(new JSONArray());
			return detail;
		}
		boolean moving = (record.optInt("G") & 0xF) == 1;
		boolean online = (record.optInt("G") & 0xF0) == 0x10;
		boolean cut = vehicle.has("oilCutTime");
		String[] fixNames = {"", "GPS", "", "", "基站", "Wifi"};
		int fix = vehicle.optInt("fix", 1);
		detail.put(new JSONArray()
				.put("定位时间=" + record.optString("A"))
				.put("经度=" + record.optString("B"))
				.put("纬度=" + record.optString("C"))
				.put("速度=" + record.optInt("D") + "km/h")
				.put("方向=" + record.optInt("E") + "°")
				.put("里程=" + mileAt(vehicle, now) + "Km")
				.put("海拔=" + (online ? "35m" : ""))
				.put("行驶状态=" + (moving ? "行驶" : online ? "停车" : "离线")));
		detail.put(new JSONArray()
				.put("ACC=" + (moving ? "开" : "关"))
				.put("定位=" + (online ? "已定位" : "未定位"))
				.put("功能=正常")
				.put("车辆=" + (moving ? "行驶" : "静止"))
				.put("定位方式=" + (fix < fixNames.length ? fixNames[fix] : ""))
				.put("载重=空载")
				.put("油路=" + (cut ? "断开" : "正常"))
				.put("电路=" + (cut ? "断开" : "正常"))
				.put("电量=" + (vehicle.has("battery") ? vehicle.optInt("battery") + "%" : "")));
		JSONArray alarms = new JSONArray();
		JSONArray stored = vehicle.optJSONArray("alarms");
		for (int i = 0; i < stored.length(); i++) {
			alarms.put("报警=" + stored.optString(i));
		}
		detail.put(alarms);
		return detail;
	}

	// ---------------- 行程、轨迹与报警 ----------------

	/** 离线车辆最后在线的时间：offlineDays 天前的 20:00 */
	private static long offlineTime(JSONObject vehicle, long now) {
		return dayStart(now) - vehicle.optInt("offlineDays") * DAY + 20 * 60 * MINUTE;
	}

	private static long dayStart(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** [from, to] 内（且已发生）的行程：{开始时间, 分钟数, 行程序号} */
	private List<long[]> trips(JSONObject vehicle, long from, long to, long now) {
		List<long[]> result = new ArrayList<long[]>();
		JSONArray trips = vehicle.optJSONArray("trips");
		String weekdays = vehicle.optString("weekdays");
		String state = vehicle.optString("state");
		if (from < 0 || to < from || state.equals("never")) {
			return result;
		}
		Calendar calendar = Calendar.getInstance();
		for (long day = dayStart(from); day <= to; day = dayStart(day + DAY + 2 * 60 * MINUTE)) {
			calendar.setTimeInMillis(day);
			int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			if (!weekdays.contains(String.valueOf(weekday))) {
				continue;
			}
			for (int i = 0; i < trips.length(); i++) {
				JSONArray trip = trips.optJSONArray(i);
				String[] clock = trip.optString(0).split(":");
				long start = day + (Integer.parseInt(clock[0]) * 60 + Integer.parseInt(clock[1])) * MINUTE;
				long minutes = trip.optLong(1);
				long end = start + minutes * MINUTE;
				if (end > now || (state.equals("offline") && end > offlineTime(vehicle, now))) {
					continue;
				}
				if (end >= from && start <= to) {
					result.add(new long[]{start, minutes, i});
				}
			}
		}
		return result;
	}

	/** 一个行程的点：每分钟一个，第一个点未定位 */
	private List<Point> tripPoints(JSONObject vehicle, long[] trip) {
		JSONArray route = vehicle.optJSONArray("route");
		double length = routeLength(route);
		int tripCount = vehicle.optJSONArray("trips").length();
		long dayIndex = Math.max(0, (dayStart(trip[0]) - MILE_EPOCH) / DAY);
		double dayMile = vehicle.optInt("mileage") + dayIndex * length * tripCount + trip[2] * length;
		int average = (int) Math.round(length / (trip[1] / 60.0));
		List<Point> points = new ArrayList<Point>();
		for (int i = 0; i <= trip[1]; i++) {
			double fraction = i / (double) trip[1];
			double position = trip[2] % 2 == 0 ? fraction : 1 - fraction;
			double[] lonLat = along(route, position);
			Point point = new Point();
			point.time = trip[0] + i * MINUTE;
			point.lon = lonLat[0];
			point.lat = lonLat[1];
			point.speed = (i == 0 || i == trip[1]) ? 0 : Math.max(5, average + (i * 7 % 11) - 5);
			int angle = heading(route, Math.min(position, 0.999));
			point.angle = trip[2] % 2 == 0 ? angle : (angle + 180) % 360;
			point.mile = (int) (dayMile + fraction * length);
			point.located = i > 0;
			points.add(point);
		}
		return points;
	}

	/** 当前里程 km */
	private int mileAt(JSONObject vehicle, long now) {
		List<long[]> trips = trips(vehicle, dayStart(now) - 7 * DAY, now, now);
		if (trips.isEmpty()) {
			return vehicle.optInt("mileage");
		}
		List<Point> points = tripPoints(vehicle, trips.get(trips.size() - 1));
		return points.get(points.size() - 1).mile;
	}

	/** [from, to] 内的轨迹点 */
	public synchronized List<Point> track(JSONObject vehicle, long from, long to, long now) {
		List<Point> result = new ArrayList<Point>();
		for (long[] trip : trips(vehicle, from, to, now)) {
			for (Point point : tripPoints(vehicle, trip)) {
				if (point.time >= from && point.time <= to) {
					result.add(point);
				}
			}
		}
		return result;
	}

	/** [from, to] 内的报警：每个行程中间一次，类型依次取 alarmKinds；返回 {点, 报警类型} */
	public synchronized List<Object[]> alarms(JSONObject vehicle, long from, long to, long now) {
		List<Object[]> result = new ArrayList<Object[]>();
		JSONArray kinds = vehicle.optJSONArray("alarmKinds");
		if (kinds.length() == 0) {
			return result;
		}
		for (long[] trip : trips(vehicle, from, to, now)) {
			Point point = tripPoints(vehicle, trip).get((int) (trip[1] / 2));
			long dayIndex = (dayStart(trip[0]) - MILE_EPOCH) / DAY;
			String kind = kinds.optString((int) ((dayIndex + trip[2]) % kinds.length()));
			if (point.time >= from && point.time <= to) {
				result.add(new Object[]{point, kind});
			}
		}
		return result;
	}

	/** [from, to] 内的点火（每个行程开始） */
	public synchronized List<Point> accOn(JSONObject vehicle, long from, long to, long now) {
		List<Point> result = new ArrayList<Point>();
		for (long[] trip : trips(vehicle, from, to, now)) {
			Point point = tripPoints(vehicle, trip).get(0);
			if (point.time >= from && point.time <= to) {
				result.add(point);
			}
		}
		return result;
	}

	// ---------------- 路线几何 ----------------

	private static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	private static double routeLength(JSONArray route) {
		double length = 0;
		for (int i = 1; i < route.length(); i++) {
			length += distance(route.optJSONArray(i - 1).optDouble(0), route.optJSONArray(i - 1).optDouble(1),
					route.optJSONArray(i).optDouble(0), route.optJSONArray(i).optDouble(1));
		}
		return length;
	}

	/** 路线上某一比例处的位置 {lon, lat}（保留 6 位小数） */
	private static double[] along(JSONArray route, double fraction) {
		double target = routeLength(route) * fraction;
		for (int i = 1; i < route.length(); i++) {
			JSONArray a = route.optJSONArray(i - 1);
			JSONArray b = route.optJSONArray(i);
			double segment = distance(a.optDouble(0), a.optDouble(1), b.optDouble(0), b.optDouble(1));
			if (target <= segment || i == route.length() - 1) {
				double t = segment == 0 ? 0 : Math.min(1, target / segment);
				return new double[]{round(a.optDouble(0) + (b.optDouble(0) - a.optDouble(0)) * t),
						round(a.optDouble(1) + (b.optDouble(1) - a.optDouble(1)) * t)};
			}
			target -= segment;
		}
		JSONArray only = route.optJSONArray(0);
		return new double[]{only.optDouble(0), only.optDouble(1)};
	}

	/** 路线上某一比例处的行驶方向（0-359，正北为 0） */
	private static int heading(JSONArray route, double fraction) {
		double[] a = along(route, fraction);
		double[] b = along(route, Math.min(1, fraction + 0.01));
		if (a[0] == b[0] && a[1] == b[1]) {
			return 0;
		}
		double y = Math.sin(Math.toRadians(b[0] - a[0])) * Math.cos(Math.toRadians(b[1]));
		double x = Math.cos(Math.toRadians(a[1])) * Math.sin(Math.toRadians(b[1]))
				- Math.sin(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.cos(Math.toRadians(b[0] - a[0]));
		return ((int) Math.round(Math.toDegrees(Math.atan2(y, x))) + 360) % 360;
	}

	private static double round(double value) {
		return Math.round(value * 1000000) / 1000000.0;
	}
}
