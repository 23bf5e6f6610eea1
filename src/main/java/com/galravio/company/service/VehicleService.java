/*
 * Loads vehicle groups and a paged vehicle list from the tracking HTTP API for a bound client.
 * setRespondListener stores the EmuResult and VehicleResult callbacks and queues Handler messages
 * 0 and 1, which start the group request and the first vehicle page. Vehicle pages are requested
 * one after another from index 0 and merged into arrayVehicles. When the server answers with an
 * object holding IsOver, the merged array goes to VehicleResult with code 0. Request errors are
 * shown as toasts.
 */
package com.galravio.company.service;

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
import com.galravio.company.interfas.EmuResult;
import com.galravio.company.interfas.VehicleResult;
import com.galravio.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class VehicleService extends Service {
	private ScheduledExecutorService scheduledThreadPool;
	private JSONArray arrayEmus;
	private JSONArray arrayVehicles;
	private Context context;
	private VehicleBinder binder = new VehicleBinder();
	private VehicleResult vehicleResult;
	private EmuResult emuResult;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	/**
	 * 服务创建
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
	
	/**
	 * 获取EMU车辆组
	 */
	private void getEmuArray() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", "");
		map.put("uid",Resource.EVUid);
		// Math.random() gives the "r" parameter a different value on each request.
		map.put("r", ""+Math.random());
		TrackingRequest.sendRequest(context, "VehGroup", map, new TrackingRequest.SuccessResponseListener(){

			@Override
			public void onResponse(String result) {
				try {
					if (result.startsWith("{") && result.endsWith("}")) {
						if (new JSONObject(result).has("IsOver")) {
							emuResult.content(0, new JSONArray());
						}
					} else {
						arrayEmus = new JSONArray(result);
						if (emuResult != null) emuResult.content(1, arrayEmus);
					}
				} catch (Exception e) {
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
	 * 列表 ALL车辆  迭代 
	 * @param index 页数
	 */
	private void getVehiclesArray(final int index){
		
		if (index == 0) {
			arrayVehicles = new JSONArray();
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", Resource.EVToken);
		map.put("uid", Resource.EVUid);
		map.put("index", ""+index);
		map.put("r",""+ Math.random());
		
		TrackingRequest.sendRequest(context, "Vehicle", map, new TrackingRequest.SuccessResponseListener(){

			@Override
			public void onResponse(String result) {
				// addToVehicleArray returns false both for a merged page and after a parse error,
				// so either case moves on to the next page.
				if (!addToVehicleArray(result)) getVehiclesArray(index+1);
			}
			
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String reason) {
				ToastUtil.showShort(reason);
			}
		});
		
	}
	
	/**
	 * 迭代车辆
	 * @param content 服务器返回的一页数据
	 * @return 是否已取完全部车辆
	 */
	private boolean addToVehicleArray(String content) {
		
		boolean result = false;
		try {
			if (arrayVehicles == null || arrayVehicles.length() == 0) {
				if (content.startsWith("{") && content.endsWith("}")) {
					if (new JSONObject(content).has("IsOver")) {
						if (vehicleResult != null) vehicleResult.content(0, arrayVehicles);
					}
					result = true;
				} else {
					arrayVehicles = new JSONArray(content);
				}
			} else {
				if (content.startsWith("[") && content.endsWith("]")) {
					String temp = arrayVehicles.toString();
					temp = temp.substring(0, temp.length() - 1) + ",";
					temp += content.substring(1, content.length());
					arrayVehicles = new JSONArray(temp);
				} else if (content.startsWith("{") && content.endsWith("}")) {
					if (new JSONObject(content).has("IsOver")) {
						if (vehicleResult != null) vehicleResult.content(0, arrayVehicles);
					}
					result = true;
				}
			}
		} catch (Exception e) {
			LogUtil.i("拼接车辆数组出错", e);
		}
		
		return result;
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Message 0 loads the groups, and message 1 loads the vehicle list from page 0.
			if (msg.what == 0) {
				getEmuArray();
			} else if (msg.what == 1) {
				getVehiclesArray(0);
			}
		}
		
	};
	
    /**
     * Both requests go through the Handler; calling again starts the vehicle listing over from
     * page 0.
     */
    public void setRespondListener(VehicleResult vehicleResult,EmuResult emuResult) {
    	this.vehicleResult = vehicleResult;
    	this.emuResult = emuResult;
    	handler.sendEmptyMessage(0);
		handler.sendEmptyMessage(1);
	}
	public void onDestroy() {
		super.onDestroy();
		if (scheduledThreadPool != null) {
			scheduledThreadPool.shutdown();
		}
		LogUtil.d("--->VehileService");
	}
	
	/**
	 * Returns this service itself, so a client in the same process can call setRespondListener on
	 * it.
	 */
	public class VehicleBinder extends Binder {
		public VehicleService getService() {
			return VehicleService.this;
		}
	}

}
