/*
 * Stand-in for the vendor's TCP data center (TRACKING_COMMON_CENTER), which cannot be reached from here: it speaks
 * the app's package format (com.galravio.company.net.MakePackage) and answers login, heartbeat, realtime data,
 * vehicle detail, oil/power commands and fence-alarm cancelling (package types 0-5) from LegacyData,
 * and counts the heartbeats of each login.
 */
package com.galravio.stub;

import com.galravio.company.net.MakePackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** TCP 中心：每个连接先登录（类型 1），再按类型应答 */
public class TcpCenter {
	/** 一个实时数据包最多的记录数 */
	private static final int RECORDS_PER_PACKAGE = 100;
	private final ServerSocket serverSocket;
	/** 每种登录内容的连接发来的心跳数 */
	private static final Map<String, Integer> heartbeats = new HashMap<String, Integer>();

	public TcpCenter() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "stub-tcp-center");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** 以该登录内容（如 "1,501"）登录的连接至今发来的心跳数 */
	public static synchronized int heartbeats(String loginBody) {
		Integer count = heartbeats.get(loginBody);
		return count == null ? 0 : count;
	}

	private void accept() {
		while (true) {
			try {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "stub-tcp-connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		MakePackage makePackage = new MakePackage();
		try (Socket connection = socket) {
			InputStream in = connection.getInputStream();
			OutputStream out = connection.getOutputStream();
			byte[] login = makePackage.readPackage(in);
			if (login == null) {
				return;
			}
			String loginBody = makePackage.parseBytes(login);
			if ((login[6] & 0xFF) != 1 || LegacyData.get().loginVehicles(loginBody) == null) {
				out.write(makePackage.centerPackage(1, "0"));
				return;
			}
			out.write(makePackage.centerPackage(1, "1"));
			while (true) {
				byte[] pkg = makePackage.readPackage(in);
				if (pkg == null) {
					return;
				}
				answer(out, pkg[6] & 0xFF, makePackage.parseBytes(pkg), loginBody);
			}
		} catch (IOException | JSONException e) {
			// 连接断开
		}
	}

	private void answer(OutputStream out, int type, String body, String loginBody) throws IOException, JSONException {
		MakePackage makePackage = new MakePackage();
		LegacyData data = LegacyData.get();
		List<JSONObject> allowed = data.loginVehicles(loginBody);
		long now = System.currentTimeMillis();
		switch (type) {
			case 0: // 心跳
				synchronized (TcpCenter.class) {
					heartbeats.put(loginBody, heartbeats(loginBody) + 1);
				}
				out.write(makePackage.centerPackage(0, ""));
				break;
			case 2: { // 实时数据：数据包，再一个空包
				List<JSONObject> vehicles = data.loginVehicles(body);
				JSONArray records = new JSONArray();
				for (JSONObject vehicle : vehicles == null ? allowed : vehicles) {
					JSONObject record = data.realtime(vehicle, now);
					if (record != null) {
						records.put(record);
					}
					if (records.length() == RECORDS_PER_PACKAGE) {
						out.write(makePackage.centerPackage(2, records.toString()));
						records = new JSONArray();
					}
				}
				if (records.length() > 0) {
					out.write(makePackage.centerPackage(2, records.toString()));
				}
				out.write(makePackage.centerPackage(2, ""));
				break;
			}
			case 3: { // 车辆详情
				JSONObject vehicle = allowedVehicle(allowed, body);
				out.write(makePackage.centerPackage(3, vehicle == null ? "[]" : data.detail(vehicle, now).toString()));
				break;
			}
			case 4: { // 断油电 "id,1," / 恢复油电 "id,2,"
				String[] parts = body.split(",");
				JSONObject vehicle = allowedVehicle(allowed, parts[0]);
				String command = parts.length > 1 ? parts[1] : "";
				String result;
				if (vehicle == null) {
					result = "车辆不存在";
				} else if (command.equals("1") || command.equals("2")) {
					result = data.oil(vehicle, command.equals("1"));
				} else {
					result = "指令错误";
				}
				out.write(makePackage.centerPackage(4, parts[0] + "," + command + "," + result));
				break;
			}
			case 5: { // 取消区域报警：1 成功，0 失败
				JSONObject vehicle = allowedVehicle(allowed, body);
				if (vehicle != null) {
					data.cancelFenceAlarm(vehicle);
				}
				out.write(makePackage.centerPackage(5, (vehicle != null ? "1," : "0,") + body));
				break;
			}
			default:
				break;
		}
		out.flush();
	}

	private static JSONObject allowedVehicle(List<JSONObject> allowed, String id) {
		for (JSONObject vehicle : allowed) {
			if (vehicle.optString("A").equals(id.trim())) {
				return vehicle;
			}
		}
		return null;
	}
}
