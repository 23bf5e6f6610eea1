/*
 * Runs as a bound Android service that polls a cloud backend for vehicle groups, vehicles, alarms,
 * online counts and search results, and passes each result to a listener set by the client. A
 * client binds, takes the service from the binder and calls setRespondListener, which loads the
 * group tree and online counts once and then starts a polling runnable that repeats every 10
 * seconds; setVehListener and setSearchListener add vehicle loading and searches. All work is
 * queued as handler messages 0 to 3, and the response callbacks write shared fields such as
 * object, mapVeh, posTime, vehicleTime and mapOnline. The group tree is built on a separate thread
 * into the static vehicleTreeDataList.
 */
package com.aldetia.company.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.galravio.api.TrackingRequest;
import com.galravio.bean.Node;
import com.galravio.company.interfas.AlarmResult;
import com.galravio.company.interfas.CloudEmuResult;
import com.galravio.company.interfas.CloudSearchResult;
import com.galravio.company.interfas.OnLineResult;
import com.galravio.company.interfas.VehCloudResult;
import com.galravio.util.ToastUtil;
import com.aldetia.api.CloudRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class EmuVehCloudService extends Service {

	/**
	 * Set only through the public set*Listener methods; every callback checks its listener for
	 * null, so results that arrive before a listener is set are dropped.
	 */
	private CloudEmuResult emuResult;
	private OnLineResult onlineResult;
	private CloudSearchResult vCloudSearchResult;
	private AlarmResult alarm;
	private VehCloudResult vCloudResult;
	/**
	 * Rebuilt on each successful LoadVehicles response and keyed by each vehicle's "a" value; a
	 * repeated key keeps its first position but takes the later object.
	 */
	private LinkedHashMap<String, JSONObject> mapVeh;
	private String charSeq, groupId;
	/**
	 * Scratch field reused by three response handlers; getEmuArray sets it back to null after use.
	 */
	private JSONObject object;
	/**
	 * Flat group list from the latest getVehGroups2 response, read by the tree-building thread.
	 */
	private JSONArray arrayEmus;
	private Context context;
	/**
	 * Counts polling ticks: runs 1 to 10 raise it from 0 to 10, and run 11 finds 10, resets it and
	 * refreshes online counts, so counts refresh every 11th tick, about every 110 seconds.
	 */
	private int onlineRefreshTicks = 0;
	/**
	 * Empty means the next vehicle response is a full load that stores pmt and vmt; once they are
	 * stored, later requests send them and are reported as updates.
	 */
	private String posTime = "", vehicleTime = "";
	/**
	 * Static, so the tree outlives the instance; it holds only root Nodes and is cleared on each
	 * group response and in onDestroy.
	 */
	public static List<Node> vehicleTreeDataList = new ArrayList<Node>();
	public static Thread getEmuThread;
	/**
	 * Entries are only added or overwritten, never removed, so the map builds up across refreshes.
	 */
	private Map<String, String> mapOnline = new HashMap<String, String>();
	private EmuVehCloudBinder binder = new EmuVehCloudBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept as the context passed to every CloudRequest call.
		context = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static list stops a later instance from seeing this tree, and removing the
		// runnable ends the 10-second polling.
		vehicleTreeDataList.clear();
		handler.removeCallbacks(runnable);
		LogUtil.d("--->VehileService");
	}

	/**
	 * Message codes: 0 loads the group tree and online counts, 1 loads vehicles for groupId, 2
	 * loads alarms, 3 runs a search.
	 */
	@SuppressLint("HandlerLeak") Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// wait until the previous group tree thread has finished
				while (getEmuThread != null && getEmuThread.isAlive()) {

				}
				getEmuArray();
				getEmuVehOnline();
			} else if (msg.what == 1) {
				getVehiclesArray();
			} else if (msg.what == 2) {
				getAlarmInfo();
			} else if (msg.what == 3) {
				getSearchVeh();
			}
		};
	};

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (!TextUtils.isEmpty(groupId)) {
				handler.sendEmptyMessage(1);
			}
			if (onlineRefreshTicks == 10) {
				onlineRefreshTicks = 0;
				getEmuVehOnline();
			} else {
				onlineRefreshTicks++;
			}
			handler.sendEmptyMessage(2);
			handler.postDelayed(this, 10000);
		}
	};

	/**
	 * Requests all groups with no parameters; flag 0 shows the server message, and flag 1 builds
	 * the tree on a new thread.
	 */
	private void getEmuArray() {
		Map<String, String> map = new HashMap<String, String>();
		String method = "app/App/getVehGroups2.json";
		CloudRequest.sendRecordRequest(context, method, map, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				try {
					// Cleared before the flag is checked, so any parsed response, even a failing
					// one, empties the tree.
					vehicleTreeDataList.clear();
					object = new JSONObject(result);
					if (object.optInt("flag") == 0) {
						ToastUtil.showShort(object.optString("msg"));
					} else if (object.optInt("flag") == 1) {
						// Reading obj as a string and parsing it again works whether obj is an
						// array or a string that holds one.
						arrayEmus = new JSONArray(object.optString("obj"));
						getEmuThread = new Thread(new Runnable() {

							@Override
							public void run() {
								// builds the group tree from the root groups (fVehGroupID == -1) down to nine levels
								for (int i = 0; i < arrayEmus.length(); i++) {
									JSONObject topObject = arrayEmus.optJSONObject(i);
									if (topObject.optInt("fVehGroupID") == -1) {
										Node topNode = new Node(null, topObject.optString("vehGroupName"), topObject
												.optInt("vehGroupID"), topObject.optInt("fVehGroupID"), topObject
												.optInt("subVehicleCount"), topObject.optInt("vehicleCount"));
										int fid1 = topObject.optInt("vehGroupID");
										for (int k = 0; k < arrayEmus.length(); k++) {
											JSONObject object = arrayEmus.optJSONObject(k);
											if (object.optInt("fVehGroupID") == fid1) {
												Node node = new Node(topNode, object.optString("vehGroupName"), object
														.optInt("vehGroupID"), object.optInt("fVehGroupID"), object
														.optInt("subVehicleCount"), object.optInt("vehicleCount"));
												int fid2 = object.optInt("vehGroupID");
												for (int j = 0; j < arrayEmus.length(); j++) {
													JSONObject temp = arrayEmus.optJSONObject(j);
													if (temp.optInt("fVehGroupID") == fid2) {
														Node node2 = new Node(node, temp.optString("vehGroupName"), temp
																.optInt("vehGroupID"), temp.optInt("fVehGroupID"), temp
																.optInt("subVehicleCount"), temp.optInt("vehicleCount"));
														int fid3 = temp.optInt("vehGroupID");
														for (int x = 0; x < arrayEmus.length(); x++) {
															JSONObject jsonObject = arrayEmus.optJSONObject(x);
															if (jsonObject.optInt("fVehGroupID") == fid3) {
																Node node3 = new Node(node2, jsonObject.optString("vehGroupName"),
																		jsonObject.optInt("vehGroupID"), jsonObject.optInt("fVehGroupID"),
																		jsonObject.optInt("subVehicleCount"), jsonObject.optInt("vehicleCount"));
																int fid4 = jsonObject.optInt("vehGroupID");
																for (int n = 0; n < arrayEmus.length(); n++) {
																	JSONObject obj = arrayEmus.optJSONObject(n);
																	if (obj.optInt("fVehGroupID") == fid4) {
																		Node node4 = new Node(node3, obj.optString("vehGroupName"),
																				obj.optInt("vehGroupID"), obj.optInt("fVehGroupID"),
																				obj.optInt("subVehicleCount"), obj.optInt("vehicleCount"));
																		int fid5 = obj.optInt("vehGroupID");
																		for (int v = 0; v < arrayEmus.length(); v++) {
																			JSONObject json = arrayEmus.optJSONObject(v);
																			if (json.optInt("fVehGroupID") == fid5) {
																				Node node5 = new Node(node4, json.optString("vehGroupName"), json
																						.optInt("vehGroupID"), json.optInt("fVehGroupID"), json
																						.optInt("subVehicleCount"), json.optInt("vehicleCount"));
																				int fid6 = json.optInt("vehGroupID");
																				for (int w = 0; w < arrayEmus.length(); w++) {
																					JSONObject jObj = arrayEmus.optJSONObject(w);
																					if (jObj.optInt("fVehGroupID") == fid6) {
																						Node node6 = new Node(node5, jObj.optString("vehGroupName"),
																								jObj.optInt("vehGroupID"), jObj.optInt("fVehGroupID"),
																								jObj.optInt("subVehicleCount"),
																								jObj.optInt("vehicleCount"));
																						int fid7 = jObj.optInt("vehGroupID");
																						for (int y = 0; y < arrayEmus.length(); y++) {
																							JSONObject jobj = arrayEmus.optJSONObject(y);
																							if (jobj.optInt("fVehGroupID") == fid7) {
																								Node node7 = new Node(node6, jobj.optString("vehGroupName"),
																										jobj.optInt("vehGroupID"),
																										jobj.optInt("fVehGroupID"), jobj
																												.optInt("subVehicleCount"), jobj
																												.optInt("vehicleCount"));
																								int fid8 = jobj.optInt("vehGroupID");
																								for (int z = 0; z < arrayEmus
																										.length(); z++) {
																									JSONObject leafObject = arrayEmus.optJSONObject(z);
																									if (leafObject.optInt("fVehGroupID") == fid8) {
																										new Node(node7,
																												leafObject.optString("vehGroupName"),
																												leafObject.optInt("vehGroupID"),
																												leafObject.optInt("fVehGroupID"),
																												leafObject.optInt("subVehicleCount"),
																												leafObject.optInt("vehicleCount"));
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
										// Only roots go into the list; deeper nodes are reached
										// only through the parent passed to each Node.
										vehicleTreeDataList.add(topNode);
									}
									// Fires once, after the last entry, so the whole tree is built
									// first, and it runs on the tree thread. An empty array never
									// calls the listener.
									if (i == arrayEmus.length() - 1) {
										if (emuResult != null) {
											emuResult.content(1, arrayEmus);
										}
									}
								}

							}
						});
						getEmuThread.start();
					}
					// Runs right after the thread starts; the thread reads arrayEmus, not object.
					object = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				ToastUtil.showShort(reason);
			}
		});
	}

	/**
	 * Sends the selected group and the two stored timestamps.
	 */
	private void getVehiclesArray() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("groupId", groupId);
		map.put("posTime", posTime);
		map.put("vehicleTime", vehicleTime);
		String method = "app/App/LoadVehicles.json";
		CloudRequest.sendRecordRequest(context, method, map, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				try {
					object = new JSONObject(result);
					// Read before the flag check because the four counts come from it.
					JSONObject tempObject = object.optJSONObject("obj");
					if (object.optInt("flag") == 1) {
						JSONArray vehArr = object.optJSONObject("obj").optJSONArray("data");
						mapVeh = new LinkedHashMap<String, JSONObject>();
						for (int i = 0; i < vehArr.length(); i++) {
							mapVeh.put(vehArr.getJSONObject(i).optString("a"), vehArr.getJSONObject(i));
						}
						// An empty data array sends no callback, and if posTime was empty it stays
						// empty, so the next tick again asks for a full load.
						if (vCloudResult != null && mapVeh.size() > 0) {
							// Order passed on: total, online, offline, expired.
							int[] everyTypeCount = { tempObject.optInt("allVehicleTotal"), tempObject.optInt("onLineCount"), tempObject.optInt("offLineCount"), tempObject.optInt("expireCount") };
							// The first response after setVehListener stores pmt and vmt and
							// reports type 1; later ticks send the same stored values and report
							// type 2 until setVehListener clears them.
							if (TextUtils.isEmpty(posTime)) {
								posTime = object.optJSONObject("obj").optString("pmt");
								vehicleTime = object.optJSONObject("obj").optString("vmt");
								vCloudResult.content(1, mapVeh, everyTypeCount);
							} else {
								vCloudResult.content(2, mapVeh, everyTypeCount);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				System.out.println(reason);
			}
		});
	}

	/**
	 * Sends a fixed updateTime value on every call.
	 */
	private void getAlarmInfo() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("updateTime", "");
		String method = "http/Monitor/AlarmQuery.json";
		CloudRequest.sendRecordRequest(context, method, map, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.optString("flag").equals("1")) {
						JSONArray array = object.optJSONObject("obj").optJSONArray("alarm");
						// Only non-empty alarm arrays reach the listener, always with code 0.
						if (array != null && array.length() > 0 && alarm != null) {
							alarm.content(0, array);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				ToastUtil.showShort(reason);
			}
		});
	}

	/**
	 * Builds a per-group online label and a combined summary for onlineResult.
	 */
	private void getEmuVehOnline() {
		Map<String, String> map = new HashMap<String, String>();
		String method = "app/App/AddUpVehicleStatusCount.json";
		CloudRequest.sendRecordRequest(context, method, map, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.optString("flag").equals("1")) {
						JSONArray online = object.optJSONObject("obj").optJSONArray("groupList");
						for (int i = 0; i < online.length(); i++) {
							JSONObject obj = online.optJSONObject(i);
							// Groups with total "0" are skipped; for onLine 3 and total 10 the
							// label is "(3/10)".
							if (!obj.optString("total").equals("0")) {
								mapOnline.put(obj.optString("groupId"), "(" + obj.optString("onLine") + "/" + obj.optString("total") + ")");
							}
						}
						if (onlineResult != null) {
							// Joined with "*" as total, online, offline, expired, for example
							// "10*3*6*1".
							String off_online = object.optJSONObject("obj").optString("allVehicleCount") + "*";
							off_online = off_online + object.optJSONObject("obj").optString("allOnlineCount") + "*";
							off_online = off_online + object.optJSONObject("obj").optString("allOffLineCount") + "*";
							off_online = off_online + object.optJSONObject("obj").optString("allExpiredCount");
							onlineResult.content(0, mapOnline, off_online);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				ToastUtil.showShort(reason);
			}
		});
	}

	/**
	 * Searches with the last charSeq given to setSearchListener; a flag other than "1" shows the
	 * server message.
	 */
	private void getSearchVeh() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("charSeq", charSeq);
		String method = "app/App/SearchVehicle.json";
		CloudRequest.sendRecordRequest(context, method, map, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				try {
					object = new JSONObject(result);
					if (object.optString("flag").equals("1")) {
						if (vCloudSearchResult != null) {
							vCloudSearchResult.Content(1, object.optJSONArray("obj"));
						}
					} else {
						ToastUtil.showShort(object.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				ToastUtil.showShort(reason);
			}
		});
	}

	/**
	 * Returns the running service itself, so bound clients call the set* methods directly on it.
	 */
	public class EmuVehCloudBinder extends Binder {

		public EmuVehCloudService getService() {
			return EmuVehCloudService.this;
		}
	}

	/**
	 * Stores the three listeners, queues the first group and online load, and starts polling one
	 * second later.
	 */
	public void setRespondListener(CloudEmuResult emuResult, OnLineResult online, AlarmResult alarm) {
		this.emuResult = emuResult;
		this.onlineResult = online;
		this.alarm = alarm;
		handler.sendEmptyMessage(0);
		handler.postDelayed(runnable, 1000);
	}

	/**
	 * Clearing the timestamps makes the next response a full load; message 1 loads at once, and
	 * from then on every polling tick also loads this group.
	 */
	public void setVehListener(VehCloudResult vCloudResult, String groupId) {
		this.vCloudResult = vCloudResult;
		this.groupId = groupId;
		posTime = "";
		vehicleTime = "";
		handler.sendEmptyMessage(1);
	}

	/**
	 * Stores the search listener and text, then queues message 3 so the search runs on the
	 * handler.
	 */
	public void setSearchListener(CloudSearchResult vCloudSearchResult, String charSeq) {
		this.vCloudSearchResult = vCloudSearchResult;
		this.charSeq = charSeq;
		handler.sendEmptyMessage(3);
	}
}
