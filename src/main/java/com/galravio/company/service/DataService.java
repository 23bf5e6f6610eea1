/*
 * Keeps a TCP connection to the tracking center open for a bound client, asks it for vehicle data
 * and hands the parsed JSON to the registered DataResult listener. A client binds through
 * DataBinder and then calls setRespondListener, which opens the socket. The SocketResult callback
 * then reacts to login, failure, incoming packets and closure. Every outgoing packet is built and
 * sent from the Handler, keyed by message code: 1 reconnect, 2 vehicle request, 3 heartbeat, 4 and
 * 5 oil-electric on and off, 6 alarm push. Failures schedule a reconnect, and onDestroy clears
 * isCreate so its own socket close does not start one.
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
import android.text.TextUtils;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.company.interfas.DataResult;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.company.net.FormaterBytes;
import com.galravio.company.net.MakePackage;
import com.galravio.company.net.SocketResult;
import com.galravio.company.net.SocketTCP;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.xutils.common.util.LogUtil;

public class DataService extends Service implements ControlActivity.OnSettingChangedListener {
	
	private SocketTCP socketTCP;
	private ScheduledExecutorService scheduledThreadPool;
	
	private Context context;
	
	private DataResult dataResult;
	private int cycleSend = 10;       //心跳发送周期(秒)
	/**
	 * Milliseconds to wait before asking for vehicle data again after an empty reply.
	 */
	private int delayedSend = 10000;  //为空，延时发送
	/**
	 * Reconnect delay in milliseconds when a network is available; noNetdelayedcreate is used when
	 * none is.
	 */
	private int delayedcreate = 10000;
	private int noNetdelayedcreate = 30000;
	private boolean isJudge = false;   //心跳启动标记
	/**
	 * Stays true until onDestroy; a closed connection (state 4) leads to a reconnect only while it
	 * is true.
	 */
	private boolean isCreate = true;   //是否TCP正常关闭标志
	private boolean isPushSend = true;   //是否刚登陆的push推送
	private DataBinder binder = new DataBinder();
	private JSONArray arrayVehicles;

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
		// The listener is registered on a newly created ControlActivity instance, and onSet
		// receives the switch requests.
		new ControlActivity().setOnSettingChangedListener(this); //设置油电开关监听
		context = this;
	}
	/**
	 * 创建TCP连接
	 */
	public void initData() {
		System.out.println("----->创建TCP");
		// Each call builds a new SocketTCP; its login text "1,<uid>" is the same body that message
		// 2 sends.
		socketTCP = new SocketTCP(TrackingApiConfig.TRACKING_COMMON_CENTER, socketResult,"1,"+Resource.EVUid); //TCP信息传递
	}
	/**
	 * TCP连接状态回调
	 */
	SocketResult socketResult = new SocketResult() {

		@Override
		public void content(int state, byte[] result) {
			switch (state) {
			// Login succeeded, so vehicle data is requested at once; isJudge lets only the first
			// login start the heartbeat.
			case 0:											// 登陆成功 开始推送接收
				handler.sendEmptyMessage(2);
				
				if (isPushSend) {					//刚登陆的推送时加入	
					isPushSend = false;
				}
				 
				if (!isJudge) {   						//判断心跳是否开启,没有自动开启
					isJudge = true;
					startHeartBeat();
				}
				break;
			case 1:											//如果登陆失败重新登陆
				socketTCP.closeSocket();
				onNetworkFailure();
				break;
			case 3:
				
				// Byte 5 must equal FROM_CENTER and byte 6 must be 2, the command used by message
				// 2, so this branch handles the vehicle data reply.
				if ((result[5] & 0xff) == MakePackage.FROM_CENTER && (result[6] & 0xff) == 2) {		//向监听者传输推送的数据
					 try {
						 String data =  new MakePackage().parseBytes(result);
						 if (data != null && data.length() > 0) {
							 arrayVehicles = null;
							 if (arrayVehicles == null) {
								 arrayVehicles = new JSONArray(data);
							 }
							
							if(dataResult != null)
								dataResult.content(0, arrayVehicles);
						 } else {
							// An empty reply gives the listener code 1 with an empty array, and
							// message 2 is posted again after delayedSend (10 s).
							arrayVehicles = new JSONArray();  
							handler.postDelayed(runnable, delayedSend);        //为空，延时发送
							dataResult.content(1, arrayVehicles);
						 }
						 
					} catch (Exception e) {
						e.printStackTrace();
					}
	
				}
				// Command 4 answers an oil-electric request, and only the text after the last
				// comma is shown; for example "a,b,ok" shows "ok".
				if ((result[5] & 0xff) == MakePackage.FROM_CENTER && (result[6] & 0xff) == 4) {    //油电控制回复，提示结果
					 String data =  new MakePackage().parseBytes(result);
					 ToastUtil.showShort(data.substring(data.lastIndexOf(",")+1));
				}
				break;
			// State 4 means the connection closed; a reconnect is scheduled unless the service is
			// being destroyed.
			case 4:									//连接关闭，非主动关闭时重连
				if (isCreate) {
					socketTCP.closeSocket();
					onNetworkFailure();
				}
				break;
			}
		}
	};
	/**
	 * 数据为空时延时重新请求
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(2);
		}
	};
	
	/**
	 * 网络异常，重新创建TCP
	 */
	Runnable createTCP = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};
	/**
	 * 消息队列   
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:				//重新创建TCP
				isPushSend = true;
				initData();
				break;
			case 2:				//获取车辆数据
				// Body "1,<uid>"; the packet is logged in hex before it is sent.
				byte[] send = new MakePackage().generalPackage(2, "1,"+Resource.EVUid);
				LogUtil.v(new FormaterBytes().toHexString(send));
				socketTCP.sendPkg(send);
				break;
			case 3:				//发送心跳包
				byte[] heartBeat = new MakePackage().generalPackage(0, "");
				socketTCP.sendPkg(heartBeat);
				break;
			case 4:
	            //打开油电
				byte[] openOil = new MakePackage().generalPackage(4,CompanyMonitorActivity.CarID+",1,");
				socketTCP.sendPkg(openOil);
				break;
			case 5:
	            //关闭油电
	            byte[] closeOil = new MakePackage().generalPackage(4,CompanyMonitorActivity.CarID+",2,");
	            socketTCP.sendPkg(closeOil);
				break;
			case 6:
				// Uses the stored pushTcpTime preference, or the current formatted date when none
				// is stored.
				String pushTcpTime = (String) CommonUtil.getPreference("pushTcpTime", String.class);
				if (TextUtils.isEmpty(pushTcpTime)) {
					pushTcpTime = UtilDate.getDateFormatter();
				     }
				byte[] pushalarm = new MakePackage().generalPackage(6,pushTcpTime);   //推送报警信息
				socketTCP.sendPkg(pushalarm);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 网络异常提示，延时重新创建TCP
	 */
	public void onNetworkFailure() {
		if (!CommonUtil.isNetworkConnected(context)) {
			ToastUtil.showShort("网络不可用,请检查...");
			handler.postDelayed(createTCP, noNetdelayedcreate);
		} else {
			handler.postDelayed(createTCP, delayedcreate);
		}
	}
	
	/**
	 * 周期发送心跳包
	 */
	private void startHeartBeat() {
		// The first call creates a five-thread pool. The task posts message 3 after 1 s, then
		// cycleSend (10) seconds after each run ends.
		if (scheduledThreadPool == null) {
			scheduledThreadPool = Executors.newScheduledThreadPool(5);
		} else {
			scheduledThreadPool.shutdown();
		}
		scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(3);
			} // 第一次执行工作的延迟 ,任务之间时间间隔
		}, 1, cycleSend, TimeUnit.SECONDS);
	}
	/**
	 *服务销毁
	 */
	public void onDestroy() {
		super.onDestroy();
		// isCreate is cleared before the socket is closed, so the resulting state 4 callback does
		// not reconnect. Pending reconnect and delayed-request callbacks are then removed.
		isCreate = false;
		if (scheduledThreadPool != null) {
			scheduledThreadPool.shutdownNow();
		}
		if (socketTCP != null) {
			socketTCP.closeSocket();
		}
		handler.removeCallbacks(createTCP);
		handler.removeCallbacks(runnable);
	}
	
	//设置消息监听  和 创建TCP连接
	public void setRespondListener(DataResult dataResult) {
		this.dataResult = dataResult;
		initData();
	}
	public class DataBinder extends Binder {	//用于绑定的对象
		public DataService getService() {
			return DataService.this;
		}
	}
	@Override
	public void onSet(int type) {
		switch (type) {
		case 1:
			handler.sendEmptyMessage(4);  
			break;

		case 2:
			handler.sendEmptyMessage(5);
			break;
		}
		
	}
}
