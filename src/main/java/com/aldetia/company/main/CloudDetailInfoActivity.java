/*
 * Shows one vehicle's details in a fixed set of text views. onCreate reads the vehicle id and
 * plate from the intent, binds the views in initView and shows the plate at once. It then fetches
 * the rest through getDetailInfo. The success callback unwraps the reply and copies single-letter
 * fields into the views, using placeholders for empty values and hiding rows this screen does not
 * fill. Both callbacks stop and hide the loading spinner. initView also stores the screen size
 * that promptDialog uses to size a non-cancelable dialog whose go-back button closes the dialog
 * and the screen.
 */
package com.aldetia.company.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApplication;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.aldetia.api.CloudRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆详细信息界面
 * 
 */
public class CloudDetailInfoActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView detail_plate;
	private TextView detail_vehicle_number;
	private TextView detail_vehicle_type;
	private TextView detail_vehicle_terminal;
	private TextView detail_vehicle_terminal_name;
	private TextView detail_vehicle_group_name;
	private TextView detail_vehicle_name;
	private TextView detail_termainl_number;
	private TextView detail_service_pwd;
	private TextView detail_sim_number;

	private TextView detail_location_time;
	private TextView detail_location_lon;
	private TextView detail_location_lat;
	private TextView detail_location_speed;
	private TextView detail_location_direction;
	private TextView detail_location_mileage;
	private TextView detail_location_altitude;
	private TextView detail_location_drivingstate;

	private TextView detail_state_acc;
	private TextView detail_state_location;
	private TextView detail_state_function;
	private TextView detail_state_vehicle;
	private TextView detail_state_locationtype;
	private TextView detail_state_vehicleload;
	private TextView detail_state_vehicleoil;
	private TextView detail_state_vehiclecircuit;
	
	private TextView detail_alarm_info;
	private TextView detail_state__ele;
	private TextView tvtype;
	private TextView detail_service_pwd_left;
	private TextView detail_sim_number_left;
	private String vehicleid;
	private String plate;
	
	private ImageView detail_textview_back;
	
	/**
	 * Screen size from CommonUtil without the status bar; promptDialog reads only index 1 to size
	 * its window and text.
	 */
	private int[] displayPx;
	private Context context;
	private ImageView ivLoading;
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		
		context = this;
		setContentView(R.layout.activity_detail);
		initView();
		vehicleid = getIntent().getStringExtra("vehicleid");
		plate = getIntent().getStringExtra("plate");
		detail_plate.setText(plate);
		getDetailInfo(vehicleid);
	}

	/**
	 * Holds the whole reply first and is then replaced by the inner "obj" object, so later reads
	 * see only the vehicle fields.
	 */
	JSONObject object;
	private void getDetailInfo(String vehid) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", vehid);

		String method = "app/App/getVehDetail.json";
		// Posts the vehicle id as "id"; the spinner started in initView keeps turning until one of
		// the two callbacks runs.
		CloudRequest.sendRecordRequest(context, method, params,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String response) {
						ivLoading.clearAnimation();
						ivLoading.setVisibility(View.GONE);
						try {
							object = new JSONObject(response);
							// optString gives an empty string for a missing flag, so this
							// comparison cannot throw and any reply without flag "1" falls to the
							// message toast.
							if (object.optString("flag").equals("1")) {
								// The vehicle fields arrive under "obj", whose text is parsed a
								// second time into its own object.
								object = new JSONObject(object.optString("obj"));

								detail_vehicle_number.setText(object
										.optString("a"));
								
								
								// This runs after initView, so the type row stays hidden after a
								// successful load even when initView made it visible.
								tvtype.setVisibility(View.GONE);
								detail_vehicle_type.setVisibility(View.GONE);
								detail_vehicle_terminal.setText(object
										.optString("b"));
								detail_vehicle_name.setText(object
										.optString("c"));
								detail_termainl_number.setText(object
										.optString("d"));
								// An empty or missing "x" shows the "- -" placeholder instead of a
								// blank.
								if (!TextUtils.isEmpty(object
										.optString("x"))) {
									detail_service_pwd.setText(object
											.optString("x"));
								}else{
									detail_service_pwd.setText("- -");
								}
								detail_sim_number.setText(object
										.optString("w"));
								detail_location_time.setText(object
										.optString("e"));
								detail_location_lon.setText(object
										.optString("f"));
								detail_location_lat.setText(object
										.optString("g"));
								// The unit is always appended, so an empty "h" shows just "km/h".
								detail_location_speed.setText(object
										.optString("h") + "km/h");
								detail_location_direction.setText(CommonUtil
										.getAngleDecribe(object
												.optString("i")));

								// The mileage placeholder is used only when "b" contains "KM" and
								// "j" is exactly "0.0km"; any other case shows "j" as received,
								// for example "12.5km".
								if (object.optString("b").contains("KM")
										&& object.optString("j")
												.equals("0.0km")) {
									detail_location_mileage.setText("- -");
								} else {
									detail_location_mileage.setText(object
											.optString("j"));
								}
								
								detail_location_altitude.setVisibility(View.GONE);
								detail_location_drivingstate.setVisibility(View.GONE);
								detail_state_acc.setText(object
										.optString("m"));
								String locationState=object
										.optString("n");
								// For two specific app names only, a location state containing
								// "不定位" is replaced with the placeholder; any other app shows "n"
								// unchanged.
								if(TrackingApplication.getApplication().getString(R.string.app_name).equals("智驾云")||TrackingApplication.getApplication().getString(R.string.app_name).equals("智驾通17")){
									if(locationState.contains("不定位")){
										detail_state_location.setText("- -");
									}else{
										detail_state_location.setText(object
												.optString("n"));
									}
								}else{
									detail_state_location.setText(object
											.optString("n"));
								}
								detail_state_function.setVisibility(View.GONE);
								detail_state_vehicle.setVisibility(View.GONE);
								detail_state_locationtype.setVisibility(View.GONE);
								detail_state_vehicleload.setVisibility(View.GONE);
								detail_state_vehicleoil.setVisibility(View.GONE);
								detail_state_vehiclecircuit.setVisibility(View.GONE);
								// A non-empty "u" gets a percent sign, so "85" shows as "85%".
								if (TextUtils.isEmpty(object
										.optString("u"))) {
									detail_state__ele.setText("- -");
								}else{
									detail_state__ele.setText(object
											.optString("u")+"%");
								}
								if (TextUtils.isEmpty(object
										.optString("v"))) {
									detail_alarm_info.setText("- -");
								}else{
									detail_alarm_info.setText(object
										.optString("v"));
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
					public void onErrorResponse(String response) {
						// The spinner is stopped on failure too, and the error text is shown to
						// the user as received.
						ivLoading.clearAnimation();
						ivLoading.setVisibility(View.GONE);
						ToastUtil.showShort(response);
					}
				});

	}

	private void initView() {
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);

		ivLoading = (ImageView) findViewById(R.id.activity_detail_img_loading);
		// The rotation set here keeps running until a callback in getDetailInfo clears it.
		ivLoading.setAnimation(new CommonUtil().getRotateAnimation(context));
		ivLoading.animate();
		
		detail_textview_back = (ImageView) findViewById(R.id.detail_textview_back);
		detail_textview_back.setOnClickListener(this);

		detail_plate = (TextView) findViewById(R.id.detail_plate);

		detail_vehicle_number = (TextView) findViewById(R.id.detail_vehicle_number);
		detail_vehicle_type = (TextView) findViewById(R.id.detail_vehicle_type);
		detail_vehicle_terminal = (TextView) findViewById(R.id.detail_vehicle_terminal);
		detail_vehicle_terminal_name = (TextView) findViewById(R.id.detail_vehicle_terminal_name);
		detail_vehicle_group_name = (TextView) findViewById(R.id.detail_vehicle_group_name);
		detail_vehicle_name = (TextView) findViewById(R.id.detail_vehicle_name);
		detail_termainl_number = (TextView) findViewById(R.id.detail_termainl_number);
		detail_service_pwd_left = (TextView) findViewById(R.id.detail_service_pwd_left);
		detail_sim_number_left = (TextView) findViewById(R.id.detail_sim_number_left);
		detail_service_pwd = (TextView) findViewById(R.id.detail_service_pwd);
		detail_sim_number = (TextView) findViewById(R.id.detail_sim_number);
		
		// The password and SIM rows and their labels are set visible whatever the layout's
		// defaults are.
		detail_service_pwd_left.setVisibility(View.VISIBLE);
		detail_sim_number_left.setVisibility(View.VISIBLE);
		detail_service_pwd.setVisibility(View.VISIBLE);
		detail_sim_number.setVisibility(View.VISIBLE);
		
		detail_location_time = (TextView) findViewById(R.id.detail_location_time);
		detail_location_lon = (TextView) findViewById(R.id.detail_location_lon);
		detail_location_lat = (TextView) findViewById(R.id.detail_location_lat);
		detail_location_speed = (TextView) findViewById(R.id.detail_location_speed);
		detail_location_direction = (TextView) findViewById(R.id.detail_location_direction);
		detail_location_mileage = (TextView) findViewById(R.id.detail_location_mileage);
		detail_location_altitude = (TextView) findViewById(R.id.detail_location_altitude);
		detail_location_drivingstate = (TextView) findViewById(R.id.detail_location_drivingstate);

		detail_state_acc = (TextView) findViewById(R.id.detail_state_acc);
		detail_state_location = (TextView) findViewById(R.id.detail_state_location);
		detail_state_function = (TextView) findViewById(R.id.detail_state_function);
		detail_state_vehicle = (TextView) findViewById(R.id.detail_state_vehicle);
		detail_state_locationtype = (TextView) findViewById(R.id.detail_state_locationtype);
		detail_state_vehicleload = (TextView) findViewById(R.id.detail_state_vehicleload);
		detail_state_vehicleoil = (TextView) findViewById(R.id.detail_state_vehicleoil);
		detail_state_vehiclecircuit = (TextView) findViewById(R.id.detail_state_vehiclecircuit);
		detail_state__ele = (TextView) findViewById(R.id.detail_state_location_ele);
		
		detail_alarm_info = (TextView) findViewById(R.id.detail_alarm_info);
		tvtype=(TextView) findViewById(R.id.detail_vehicle_tvtype);
		// When the app name contains "智驾" and the stored preference says the last login was
		// personal, the vehicle type, terminal, group and name rows are hidden; otherwise they are
		// shown.
		if(getString(R.string.app_name).contains("智驾")&&(Boolean) (CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class))){
			detail_vehicle_type.setVisibility(View.GONE);
			detail_vehicle_type.setVisibility(View.GONE);
			detail_vehicle_terminal.setVisibility(View.GONE);
			detail_vehicle_terminal_name.setVisibility(View.GONE);
			detail_vehicle_group_name.setVisibility(View.GONE);
			detail_vehicle_name.setVisibility(View.GONE);
		}else{
			detail_vehicle_type.setVisibility(View.VISIBLE);
			detail_vehicle_type.setVisibility(View.VISIBLE);
			detail_vehicle_terminal.setVisibility(View.VISIBLE);
			detail_vehicle_terminal_name.setVisibility(View.VISIBLE);
			detail_vehicle_group_name.setVisibility(View.VISIBLE);
			detail_vehicle_name.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_textview_back:
			// finish is called first, then the base class's backward animation.
			finish();
			showBackwardAnim();
			break;
		}
	}

	private TextView prompt_goback;
	private TextView prompt_request;
	private TextView prompt;
	private TextView prompt_content;
	@SuppressLint({ "InflateParams", "ResourceAsColor" })
	private void promptDialog() {
		// Both setView and window.setContentView use layout_prompt; the views below are looked up
		// in the content set on the window after show.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(getLayoutInflater().inflate(
				R.layout.layout_prompt, null));
		// Back presses and outside touches do not close it; in the code shown, only the go-back
		// button below dismisses it.
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_prompt);

		// The width is displayPx[1] divided by 2.4 and the height is a fifth of displayPx[1]. With
		// displayPx[1] of 1200 the window is 500 by 240 pixels, and the divider line below gets
		// the same 500-pixel width.
		window.setLayout((int) (displayPx[1]/2.4), displayPx[1]/5); // 设置窗体显示大小
		View line = window.findViewById(R.id.line);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (displayPx[1]/2.4), 1);
		line.setLayoutParams(params);
		line.setBackgroundColor(R.color.black);
		prompt_goback = (TextView) window.findViewById(R.id.prompt_goback);
		prompt_request = (TextView) window.findViewById(R.id.prompt_request);
		prompt = (TextView) window.findViewById(R.id.prompt);
		prompt_content = (TextView) window.findViewById(R.id.prompt_content);
		
		// Sizes are pixel values from integer division. With displayPx[1] of 1200, the buttons get
		// 1200/18/2 = 33 px, the title 1200/12/2 = 50 px and the content 1200/20/2 = 30 px.
		prompt_goback.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/18/2);
		prompt_request.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/18/2);
		prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/12/2);
		prompt_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1]/20/2);
		// 返回按钮关闭对话框并退出界面
		prompt_goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the dialog first and then finishes the activity.
				dialog.dismiss();
				finish();
			}
		});
	}
}
