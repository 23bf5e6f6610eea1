/*
 * A bound Android service that fetches one vehicle's details over TCP for a client that gets the
 * instance through DetailBinder. Calling setDetailListener stores the listener, vehicle id and
 * login value, then creates a SocketTCP that reports states to dataResult. On state 0 the callback
 * sends a type-3 package with the vehicle id. States 1 and 4 report code 1 with empty text, and
 * state 3 reports code 0 with the parsed reply.
 */
package com.galravio.company.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galravio.application.TrackingApiConfig;
import com.galravio.company.interfas.DetailResult;
import com.galravio.company.net.MakePackage;
import com.galravio.company.net.SocketResult;
import com.galravio.company.net.SocketTCP;

import org.xutils.common.util.LogUtil;

public class DetailService extends Service {
	private SocketTCP socketTCP;
	private DetailResult detailResult;
	private DetailBinder binder = new DetailBinder();
	/**
	 * Cleared in onDestroy so later state 1 or 4 callbacks stay silent; state 3 ignores this flag.
	 */
	private boolean  isSend = true;
	private String vehicleid;
	private String loginTcp;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    private void initData() {
    	// Runs only after setDetailListener has set its fields, since loginTcp and vehicleid are
    	// read here and in the callback.
    	socketTCP = new SocketTCP(TrackingApiConfig.TRACKING_COMMON_CENTER, dataResult,loginTcp);
	}
	
	SocketResult dataResult = new SocketResult() {

		@Override
		public void content(int state, byte[] result) {
			switch (state) {
			case 0:  //发送车辆ID 信息
				byte[] vehicledetail = new MakePackage().generalPackage(3,vehicleid);
				socketTCP.sendPkg(vehicledetail);
				break;
			case 1:
				if (detailResult != null && isSend) {
					detailResult.content(1, "");
				}
				break;
			case 3:    
				// Closes the socket before parsing, so each SocketTCP serves a single reply.
				socketTCP.closeSocket();
				String data = new MakePackage().parseBytes(result);
				if (detailResult != null) {
					detailResult.content(0, data);
				}
				break;
			case 4:
				if (detailResult != null && isSend) {
					detailResult.content(1, "");
				}
				break;
			}
		}
	};
	/**
	 *销毁Service 或者置空 
	 */
	public void onDestroy() {
		super.onDestroy();
		if (socketTCP != null) {
			socketTCP.closeSocket();
			isSend = false;
		}
		LogUtil.d("--->DateilService");
	}
	
	public void setDetailListener(DetailResult detailResult,String vehicleid,String loginTcp) {
		this.detailResult = detailResult;
		this.vehicleid = vehicleid;
		this.loginTcp = loginTcp;
		initData();
	}
	public class DetailBinder extends Binder {
		public DetailService getService() {
			return DetailService.this;
		}
	}
}
