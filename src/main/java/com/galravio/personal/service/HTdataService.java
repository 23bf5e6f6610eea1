/*
 * Keeps a TCP link to a tracking center for one vehicle, polls it for real-time location and
 * merges each fix with vehicle details fetched over HTTP before handing the result to a registered
 * DataResult. onCreate starts the HTTP vehicle request, and setRespondListener stores the listener
 * and opens the socket. The socket callback drives everything else through the handler: message 1
 * rebuilds the socket, 2 asks for a location, 3 sends a heartbeat, and 4 and 5 send oil commands
 * coming from onSet. vehData, arrayData, isData and noRealtimeData are shared by the HTTP and
 * socket callbacks, and combinArray reads them whenever either side delivers data.
 */
package com.galravio.personal.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.company.net.DataResult;
import com.galravio.company.net.MakePackage;
import com.galravio.company.net.SocketResult;
import com.galravio.company.net.SocketTCP;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class HTdataService extends Service implements
		ControlActivity.OnSettingChangedListener {
	private Context context;
	/**
	 * Set true only in onDestroy, so onNetworkFailure stops scheduling reconnects once the service
	 * is gone.
	 */
	private boolean isClose = false;
	/**
	 * Cleared when the vehicle response contains "IsOver"; combinArray then reports code 0 with
	 * vehData alone.
	 */
	private boolean isData = true;
	private DataResult dataResult;
	private SocketTCP socketTCP;
	private JSONArray arrayData;
	private int cycleSend = 30;// 心跳发送间隔(秒)
	/**
	 * In milliseconds, 30 * 1000 = 30000, and used as the gap between a location reply and the
	 * next location request.
	 */
	private int delayedSend = 30 * 1000;// 请求发送时间
	/**
	 * Created on the first successful connect and kept afterwards, so later reconnects reuse the
	 * running heartbeat.
	 */
	private ScheduledExecutorService scheduledThreadPool = null;//心跳状态
	private HTDataBinder binder = new HTDataBinder();
	private JSONObject vehData = new JSONObject();

	public class HTDataBinder extends Binder {
		public HTdataService getService() {
			return HTdataService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY; // 服务被杀后重新启动
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Gives this service to a newly constructed ControlActivity as its setting listener, which
		// is how onSet receives setting codes 1 and 2.
		new ControlActivity().setOnSettingChangedListener(this);
		isClose = false;
		context = this;
		getVehicle();
	}

	@Override
	public void onDestroy() {
		isClose = true;
		handler.removeCallbacks(create);
		handler.removeCallbacks(runnable);
		if(scheduledThreadPool != null){
			scheduledThreadPool.shutdown();
		}
		if (socketTCP != null) {
			socketTCP.closeSocket();
		}
		super.onDestroy();
	}

	/**
	 * The socket is only created here, so no location traffic starts until a client binds and
	 * registers a listener.
	 */
	public void setRespondListener(DataResult dataResult) {
		this.dataResult = dataResult;
		initData();
	}

	/**加载车辆和设备相关信息*/
	private void getVehicle() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", Resource.VehID + "");
		map.put("token", Resource.Token + "");
		map.put("getForApp", "");
		TrackingRequest.sendRequest(context, "Vehicle", map,
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String response) {
						if (response.contains("IsOver")) {
							isData = false;
						} else {
							try {
								vehData = new JSONObject(response);
								// The merge runs here only if socket data came first; otherwise
								// the socket callback merges once its data arrives.
								if (arrayData != null && arrayData.length() > 0 ) {
									LogUtil.i("---------http数据-----");
									combinArray();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					@Override
					public void onErrorResponse(String error) {
						ToastUtil.showShort(error);
					}
				});
	}



	/**连接socket*/
	private void initData() {
		// Also called from handler message 1, so each reconnect replaces socketTCP with a new
		// instance for the same "2,VehID" id.
		socketTCP = new SocketTCP(TrackingApiConfig.TRACKING_COMMON_CENTER, socketResult, "2,"+ Resource.VehID);
	}

	@SuppressLint("NewApi")
	SocketResult socketResult = new SocketResult() {
		@Override
		public void content(int state, byte[] result) {
			switch (state) {
			case 0:// 与中心创建Socket成功
				handler.sendEmptyMessage(2);
				// The null check stops a reconnect from starting a second heartbeat schedule.
				if(scheduledThreadPool == null){
					startHeartBeat();//心跳
				}
				break;
			case 1:// 与中心创建Socket失败
				LogUtil.i("------创建失败->");
				socketTCP.closeSocket();
				onNetworkFailure();
				break;
			case 3:// 接收数据
				LogUtil.i("接收成功---->" + result);
				// Masking turns the signed byte into 0 to 255, so the byte 0xF1, which Java holds
				// as -15, compares equal to 241.
				if ((result[5] & 0xFF) == 0xF1 // byte转换int类型
						&& (result[6] & 0xFF) == 0x02) {// 接收实时定位数据返回结果
					try {
						String data = new MakePackage().parseBytes(result);
						if (data != null && data.length() > 0) {
							arrayData = new JSONArray(data);
							LogUtil.i("---------实时数据-----");
							combinArray();
							// Each non-empty reply schedules the next request, forming a chain:
							// reply, wait 30 s, message 2, reply. An empty reply schedules none.
							handler.postDelayed(runnable,delayedSend);
						} else {
							// Only when no fix has ever arrived, so combinArray can still report
							// the vehicle details with code 1.
							if(arrayData == null){//无实时数据
								noRealtimeData = true;
								combinArray();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if ((result[5] & 0xFF) == 0xF1 // byte转换int类型
						&& (result[6] & 0xFF) == 0x00) {// 接收心跳数据返回结果
					LogUtil.i("" + result);
				}
				if ((result[5] & 0xFF) == 0xF1 // byte转换int类型
						&& (result[6] & 0xFF) == 0x04) {// 接收断油电返回结果
					String data = new MakePackage().parseBytes(result);
					System.out.println(data);
					// Shows only the text after the last comma, so a parsed reply "a,b,ok" shows
					// "ok".
					ToastUtil.showShort(data.substring(data.lastIndexOf(",") + 1));
				}
				break;
			case 4:// 接收数据失败
				LogUtil.i("------接受数据失败->");
				socketTCP.closeSocket();
				onNetworkFailure();
				break;
			}
		}
	};
	private boolean noRealtimeData = false;

	/**实时定位 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(2);
		}
	};

	/**重新创建socket*/
	Runnable create = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initData();
				break;
			case 2:
				byte[] location = new MakePackage().generalPackage(2, "2,"
						+ Resource.VehID);
				socketTCP.sendPkg(location);
				break;
			case 3:
				byte[] heartbeat = new MakePackage().generalPackage(0, "");
				socketTCP.sendPkg(heartbeat);
				break;
			case 4:
				// Messages 4 and 5 send the same command number and differ only in the ",1," or
				// ",2," field after the vehicle id.
				byte[] openOil = new MakePackage().generalPackage(4,Resource.VehID + ",1,");
				socketTCP.sendPkg(openOil);
				break;
			case 5:
				byte[] closeOil = new MakePackage().generalPackage(4,Resource.VehID+ ",2,");
				socketTCP.sendPkg(closeOil);
				break;
			}
		}
	};

	/**网络连接失败 */
	private void onNetworkFailure() {
		// Both branches wait 10 s and then rebuild the socket. Only when there is no network does
		// the listener also get code 3 with the current vehData, along with a toast.
		if (!isClose) {
			if(!CommonUtil.isNetworkConnected(context)){
				ToastUtil.showShort("网络不可用,请检查...");
				if(dataResult != null){
					dataResult.content(3, vehData);
				}
				handler.postDelayed(create, 10 * 1000);// 10秒后创建
			}else{
				handler.postDelayed(create, 10 * 1000);// 10秒后创建
			}
		}
	}

	/**心跳状态*/
	private void startHeartBeat() {
		if (scheduledThreadPool == null) {
			scheduledThreadPool = Executors.newScheduledThreadPool(5);
		} else {
			scheduledThreadPool.shutdown();
		}
		// First heartbeat after 1 s, then cycleSend seconds after each previous run ends. The pool
		// thread only posts message 3, and the handler does the actual send.
		scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(3);
			}
		}, 1, cycleSend, TimeUnit.SECONDS);
	}

	/** 整合数据 */
	private void combinArray() {
		if (!isData) {
			if (dataResult != null) {
				dataResult.content(0, vehData);
			}
		} else {// 获取到车辆或实时数据
			if (arrayData == null && vehData != null && noRealtimeData) {//无实时数据
				dataResult.content(1, vehData);
			} else if (vehData != null && arrayData != null
					&& vehData.length() > 0 && arrayData.length() > 0) {//合并车辆信息与实时数据
				// Only the first array element is used. optString yields an empty string for any
				// missing vehicle key, so absent fields are still put.
				JSONObject object = arrayData.optJSONObject(0);
				try {
					object.put("vehName", vehData.optString("C"));
					object.put("BZ", vehData.optString("H"));
					object.put("type", vehData.optString("D"));
					object.put("SIM", vehData.optString("B"));
					object.put("DeviceNo", vehData.optString("F"));
					object.put("CameraNo", vehData.optString("G"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (dataResult != null) {
					dataResult.content(0, object);
				}
			}
		}
	}

	@Override
	public void onSet(int setting) {
		switch (setting) {
		case 1:
			handler.sendEmptyMessage(4);
			break;
		case 2:
			handler.sendEmptyMessage(5);
			break;
		default:
			break;
		}
	}
}
