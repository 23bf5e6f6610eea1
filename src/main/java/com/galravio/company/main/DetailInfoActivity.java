/*
 * Shows live details for one vehicle. onCreate reads the vehicle id, plate and login value from
 * the launching intent, shows the plate and binds DetailService. Once the service connects,
 * detailResult is registered with those values. Its content callback gets a JSON array of arrays
 * of "name=value" strings, and each inner array fills, by position, one group of text views built
 * in initView; the last array holds alarms. A failure before any parsed result opens a blocking
 * dialog whose retry button registers the listener again, and onDestroy unbinds and stops the
 * service.
 */
package com.galravio.company.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.DetailResult;
import com.galravio.company.service.DetailService;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.common.util.LogUtil;

/**
 * 企业用户：车辆监控--车辆详情（TCP）
 */
public class DetailInfoActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	private TextView detail_plate;
	private TextView detail_vehicle_number,detail_vehicle_type,detail_vehicle_terminal,detail_vehicle_name,detail_termainl_number; 
	private TextView detail_location_time,detail_location_lon,detail_location_lat,detail_location_speed,detail_location_direction;
	private TextView detail_location_mileage,detail_location_altitude,detail_location_drivingstate;
	private TextView detail_state_acc,detail_state_location,detail_state_function,detail_state_vehicle,detail_state_locationtype;
	private TextView  detail_state_vehicleload,detail_state_vehicleoil,detail_state_vehiclecircuit,detail_state_location_ele;
	private TextView detail_alarm_info;
	
	/**
	 * Each array lists its views in the same order as the values in the matching inner JSON array,
	 * so reordering one side shifts every displayed value.
	 */
	private TextView[] textVehicle,textLocation,textState,textAlarm;
	/**
	 * Index i of this list pairs with index i of the received JSON array: 0 vehicle, 1 location, 2
	 * state, 3 alarm.
	 */
	private List<TextView[]> group;
	
	private DetailService detailService;
	/**
	 * Records whether bindService succeeded, so onDestroy unbinds only a connection that was
	 * actually made.
	 */
	private boolean isBindDetailService;
	
	private ImageView ivLoading;//自定义刷新加载
	
	private String vehicleid,plate,loginTcp;
	private ImageView detail_textview_back;//返回图标
	private TextView prompt,prompt_content,prompt_request,prompt_goback;//刷新加载的对话框
	/**
	 * Only index 1 is read, to size the prompt dialog and its text.
	 */
	private int[] displayPx;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置状态栏透明
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //透明状态栏
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); //透明导航栏
		}
		context=this;
		setContentView(R.layout.activity_detail);
		// initView must run before the plate is set below, because it is what assigns
		// detail_plate.
		initView();
		loginTcp=getIntent().getStringExtra("loginTcp");
		vehicleid=getIntent().getStringExtra("vehicleid");
		plate=getIntent().getStringExtra("plate");
		detail_plate.setText(plate);
		// Binding happens after the extras are read because onServiceConnected passes vehicleid
		// and loginTcp to the service.
		getBindService();
	}

	/**
	 * 绑定车辆详情服务
	 */
	private void getBindService() {
		Intent intentVehicle = new Intent(context,DetailService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the returned flag is kept for
		// onDestroy.
		isBindDetailService=context.bindService(intentVehicle, detailConnection, Context.BIND_AUTO_CREATE);
		
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Computed before anything else because promptDialog depends on it for all of its sizes.
		displayPx=new CommonUtil().getDisplayPxWithoutStateBar(context);
		ivLoading=(ImageView)findViewById(R.id.activity_detail_img_loading);
		ivLoading.setAnimation(CommonUtil.getRotateAnimation(context));
		ivLoading.animate();		
		
		detail_textview_back=(ImageView)findViewById(R.id.detail_textview_back);
		detail_textview_back.setOnClickListener(this);
		
		detail_plate=(TextView)findViewById(R.id.detail_plate);
		detail_vehicle_number=(TextView)findViewById(R.id.detail_vehicle_number);
		detail_vehicle_type=(TextView)findViewById(R.id.detail_vehicle_type);
		detail_vehicle_terminal=(TextView)findViewById(R.id.detail_vehicle_terminal);
		detail_vehicle_name=(TextView)findViewById(R.id.detail_vehicle_name);
		detail_termainl_number=(TextView)findViewById(R.id.detail_termainl_number);
		
		detail_location_time=(TextView)findViewById(R.id.detail_location_time);
		detail_location_lon=(TextView)findViewById(R.id.detail_location_lon);
		detail_location_lat=(TextView)findViewById(R.id.detail_location_lat);
		detail_location_speed=(TextView)findViewById(R.id.detail_location_speed);
		detail_location_direction=(TextView)findViewById(R.id.detail_location_direction);
		detail_location_mileage=(TextView)findViewById(R.id.detail_location_mileage);
		detail_location_altitude=(TextView)findViewById(R.id.detail_location_altitude);
		detail_location_drivingstate=(TextView)findViewById(R.id.detail_location_drivingstate);
		
		detail_state_acc=(TextView)findViewById(R.id.detail_state_acc);
		detail_state_location=(TextView)findViewById(R.id.detail_state_location);
		detail_state_function=(TextView)findViewById(R.id.detail_state_function);
		detail_state_vehicle=(TextView)findViewById(R.id.detail_state_vehicle);
		detail_state_locationtype=(TextView)findViewById(R.id.detail_state_locationtype);
		detail_state_vehicleload=(TextView)findViewById(R.id.detail_state_vehicleload);
		detail_state_vehicleoil=(TextView)findViewById(R.id.detail_state_vehicleoil);
		detail_state_vehiclecircuit=(TextView)findViewById(R.id.detail_state_vehiclecircuit);
		detail_state_location_ele=(TextView)findViewById(R.id.detail_state_location_ele);
		
		detail_alarm_info=(TextView)findViewById(R.id.detail_alarm_info);
		
		textVehicle=new TextView[]{detail_vehicle_number,detail_vehicle_type,detail_vehicle_terminal,detail_vehicle_name,detail_termainl_number};
		textLocation=new TextView[]{detail_location_time,detail_location_lon,detail_location_lat,detail_location_speed,detail_location_direction,detail_location_mileage,detail_location_altitude,detail_location_drivingstate};
		textState=new TextView[]{detail_state_acc,detail_state_location,detail_state_function,detail_state_vehicle,detail_state_locationtype,detail_state_vehicleload,detail_state_vehicleoil,detail_state_vehiclecircuit,detail_state_location_ele};
		textAlarm=new TextView[]{detail_alarm_info};
		group=new ArrayList<TextView[]>();
		group.add(textVehicle);
		group.add(textLocation);
		group.add(textState);
		group.add(textAlarm);
		
	}


	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding a connection that was never bound throws IllegalArgumentException, hence the
		// flag check.
		if(isBindDetailService){
			context.unbindService(detailConnection);
		}
		// Also stops the service, so it does not keep running if it was started as well as bound.
		stopService(new Intent(context,DetailService.class));
	}



	/**
	 * 车辆详情服务的连接
	 */
	private ServiceConnection detailConnection=new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			detailService=null;
			LogUtil.v("----DetailService已断开");
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			detailService=((DetailService.DetailBinder) service).getService();
			// Registers the callback with the id and login; results come back through
			// detailResult.content.
			detailService.setDetailListener(detailResult,vehicleid,loginTcp);
			LogUtil.v("----DetailService已绑定");
		}
	};
	
	/**
	 * Set by every success result that parses as a JSON array; once non-null, later failures no
	 * longer open the prompt dialog.
	 */
	JSONArray jsonArray;
	@SuppressLint("NewApi")
	DetailResult detailResult=new DetailResult() {
		@Override
		public void content(int state, String result) {
			// The loading spinner stops on every callback, whatever the state.
			ivLoading.clearAnimation();
			ivLoading.setVisibility(View.GONE);
			// State 0 carries data and state 1 means failure; any other state only hides the
			// spinner.
			if(state==0){
				//成功得到车辆详情
				try {
					jsonArray=new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray mArray=jsonArray.getJSONArray(i);
						// Only the last inner array is treated as alarms and is written to the
						// first view of group i; with four inner arrays that view is
						// detail_alarm_info.
						if(i==jsonArray.length()-1){
							//最后一个数组是报警信息--遍历
							String alarm="";
							JSONArray mAlarm=jsonArray.getJSONArray(i);
							for (int k = 0; k < mAlarm.length(); k++) {
								// Keeps the text after the first '='; entries without one are
								// skipped. For example, ["a=X","b=Y"] becomes " X Y".
								String[] divisionAlarm=mAlarm.getString(k).split("=");
								if(divisionAlarm.length>1){
									alarm=alarm+" "+divisionAlarm[1];
								}
							}
							if(alarm.length()>0){
								group.get(i)[0].setText(""+alarm);
							}else{
								group.get(i)[0].setText("--");
							}
						}else{
							// Loops over the views, not over the JSON values, so a shorter inner
							// array throws JSONException and the views after it keep their old
							// text.
							for (int j=0;j<group.get(i).length;j++) {
								String[] divisionStr=mArray.getString(j).split("=");
								// Both "speed" and "speed=" give a length of 1, because split
								// drops trailing empty strings, so either shows "--".
								if(divisionStr.length==1){
									group.get(i)[j].setText("--");
								}else{
									// A value of exactly "-1Km" is also shown as "--".
									if(divisionStr[1].equals("-1Km")){
										group.get(i)[j].setText("--");
									}else{
										group.get(i)[j].setText(divisionStr[1]);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Any parse error stops filling at that point; views already set keep their
					// new values.
					e.printStackTrace();
				}
			}else if(state==1){
				//异常--提示框
				if(jsonArray==null){
					// Shown only while no success has been parsed yet.
					promptDialog();
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_textview_back://返回
			finish();
			showBackwardAnim();
			break;
		default:
			break;
		}
		
	}
	
	
	
	/**
	 * 刷新加载提示框
	 */
	@SuppressLint({ "InflateParams", "ResourceAsColor" })
	private void promptDialog() {
		// Built as not cancelable, so only the two buttons close it.
		final AlertDialog dialog=new AlertDialog.Builder(this).create();
		View view=getLayoutInflater().inflate(R.layout.layout_prompt,null);
		dialog.setView(view);
		dialog.setCancelable(false);
		dialog.show();
		Window window=dialog.getWindow();
		// Setting the window content after show replaces the dialog's layout, which is why the
		// views below are looked up through the window.
		window.setContentView(R.layout.layout_prompt);
		// Width displayPx[1]/2.4 and height displayPx[1]/5; for 1920 this gives 800 by 384.
		window.setLayout((int)(displayPx[1]/2.4), displayPx[1]/5);
		View line=window.findViewById(R.id.line);
		// The divider matches the dialog width and is 1 px tall.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(displayPx[1]/2.4),1);
		line.setLayoutParams(params);
		line.setBackgroundColor(R.color.black);
		
		prompt_goback=(TextView)window.findViewById(R.id.prompt_goback);
		prompt_request=(TextView)window.findViewById(R.id.prompt_request);
		prompt=(TextView)window.findViewById(R.id.prompt);
		prompt_content=(TextView)window.findViewById(R.id.prompt_content);
		
		// Sizes are in pixels with integer division: for 1920, the buttons are 1920/18/2 = 53, the
		// title is 80 and the content is 48.
		prompt_goback.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/18/2);
		prompt_request.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/18/2);
		
		prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/12/2);
		prompt_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/20/2);

		prompt_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Closing the activity leads to onDestroy, which unbinds and stops the service.
				finish();
			}
		});
		prompt_request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ivLoading.setAnimation(CommonUtil.getRotateAnimation(context));
				ivLoading.animate();
				// Registers the same listener, id and login again, as onServiceConnected does, so
				// the next result arrives through content.
				detailService.setDetailListener(detailResult, vehicleid, loginTcp);
			}
		});
	}
}
