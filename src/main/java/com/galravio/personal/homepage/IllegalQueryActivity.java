/*
 * Looks up traffic violations for a licence plate. On start it restores the saved plate, engine
 * and frame numbers from preferences and re-renders the last saved response. Because isFirst is
 * still true at that point, no error toast or empty-result panel appears. The city field
 * autocompletes from IllegalQueryInfo.QUERY_CITIES, and every edit refilters the matching cities
 * into list. The query button validates the inputs, saves them and calls requestIllegal2, whose
 * response is parsed by bindInfo2 into listIllegal for IllegalAdapter and also stored under
 * "illegal_info".
 */
package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.aldetia.personal.fragment.CloudHomePageFragment;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_illegalquery)
public class IllegalQueryActivity extends BaseActivity implements TextWatcher{
	@ViewInject(R.id.activity_illegalquery_linear)
	LinearLayout linear;	
	@ViewInject(R.id.illegal_query_btn)
	Button illegalquery;	
	@ViewInject(R.id.activity_illegalquery_enginenumber)
	EditText enginenumber;
	@ViewInject(R.id.activity_illegalquery_engine_linear)
	LinearLayout engine_linear;
	@ViewInject(R.id.activity_illegalquery_frame_linear)
	LinearLayout frame_linear;
	@ViewInject(R.id.activity_illegalquery_framenumber)
	EditText framenumber;
	@ViewInject(R.id.activity_illegalquery_city)
	AutoCompleteTextView city;
	@ViewInject(R.id.activity_illegalquery_car_head)
	EditText mEtCarHead;
	@ViewInject(R.id.activity_illegal_query_no_result_ll)
	LinearLayout mLlNoResult;
	@ViewInject(R.id.activity_illegal_query_ll)
	ListView mLlQuery;
	@ViewInject(R.id.activity_illegal_select_part_ll)
	LinearLayout mLlSelect;
	@ViewInject(R.id.activity_illegalquery_city_ll)
	LinearLayout mLlCity;
	
	private ViewHolder viewHolder;
	/**
	 * Stays true until the first query is sent. While it is true, bindInfo2 suppresses the error
	 * toast and the "no result" panel, so re-rendering the cached response on open stays silent.
	 */
	private boolean isFirst=true;
	private JSONArray jsonArray=null;
	/**
	 * City JSON objects whose name matches the current city text, rebuilt by initView; onQuery
	 * treats an empty list with non-empty text as an unsupported city.
	 */
	private List<Object> list=new ArrayList<Object>();
	/**
	 * Violation rows as maps keyed city_name, fen, info, occur_area and occur_date; both bindInfo
	 * methods clear and refill it, and IllegalAdapter renders it.
	 */
	private List<Map<String, String>> listIllegal = new ArrayList<Map<String,String>>();
	/**
	 * Every city name from jsonArray, recreated by each initView call.
	 */
	private String cityNames[];
	private String cityId;
	
	class  ViewHolder{
		TextView time;
		TextView value;
		TextView detail;
		TextView address;
		TextView city;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "违章查询", null, null);
		init();
		// The city row is hidden, but onQuery still checks the hidden field, whose text is preset
		// from CloudHomePageFragment.cityname.
		mLlCity.setVisibility(View.GONE);
	}
	
	public void init(){
		
		ToastUtil.showShort("数据来源免费接口,仅作参考!");
		// Delete clears the whole city text at once and consumes the event; any other key returns
		// false so normal handling continues.
		city.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    city.setText("");
                    return true;
                }
                return false;
            }
        });
		mEtCarHead.setText((String)CommonUtil.getPreference("car_number", String.class));
		enginenumber.setText((String)CommonUtil.getPreference("engine_number", String.class));
		framenumber.setText((String)CommonUtil.getPreference("class_number",String.class));
		// Renders the cached response with isFirst still true, so a failed or empty cached result
		// hides both panels quietly.
		bindInfo2((String)CommonUtil.getPreference("illegal_info",String.class));
		try {
			// Must be parsed before initView runs below, because initView reads its length.
			jsonArray=new JSONArray(IllegalQueryInfo.QUERY_CITIES);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set before the text watcher is registered, so this programmatic change does not trigger
		// afterTextChanged; initView is called directly instead.
		city.setText(CloudHomePageFragment.cityname);
		city.addTextChangedListener(this);
		initView(CloudHomePageFragment.cityname);
		
		// Must come after initView, which creates cityNames. The adapter keeps this first array,
		// while later initView calls only assign a new array to the field.
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String> 
		(this,R.layout.item_illegal_query_auto_compte,R.id.item_illegal_query_auto_tv,cityNames) {
		};
		city.setAdapter(cityAdapter);
		// Suggestions appear after a single typed character.
		city.setThreshold(1);
	}
	
	@Event(R.id.illegal_query_btn)
	private void onQuery(View view) {
		// Checks run in order: unsupported city, then empty city, plate, engine number and frame
		// number. A number field is required only while its row is visible. For example, city text
		// that matches no entry leaves list empty and produces the "not supported" toast.
		if (list.size()<=0&&!TextUtils.isEmpty(city.getText().toString())) {
			ToastUtil.showShort("当前城市暂不支持违章查询");
		}else if (TextUtils.isEmpty(city.getText())) {
			ToastUtil.showShort("请输入城市");
		}else if (TextUtils.isEmpty(mEtCarHead.getText())){
			ToastUtil.showShort("请输入车牌号");
		} else if ((engine_linear.getVisibility()==View.VISIBLE)&TextUtils.isEmpty(enginenumber.getText())) {
			ToastUtil.showShort("请输入发动机号");
		} else if(((frame_linear.getVisibility()==View.VISIBLE)&TextUtils.isEmpty(framenumber.getText()))){
			ToastUtil.showShort("请输入车架号");
		}else {
			// Inputs are saved before the request, so they are restored on the next open even if
			// the query fails.
			CommonUtil.setPreferences("car_number", mEtCarHead.getText().toString());
			CommonUtil.setPreferences("engine_number", enginenumber.getText().toString());
			CommonUtil.setPreferences("class_number", framenumber.getText().toString());
			requestIllegal2();
			// Cleared after the request call, so any later parse shows error toasts and the
			// empty-result panel.
			isFirst=false;
		}
	}
	/**
	 * Posts uid, token, plate, frame number, engine number and cityId to TRACKING_COMMON_URL. On
	 * success it renders and caches the response the same way requestIllegal2 does.
	 */
	private void requestIllegal() {
		showProgressBar();
		String url = TrackingApiConfig.TRACKING_COMMON_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", String.valueOf(Resource.VehID));
		params.put("token", Resource.Token);
		params.put("hphm", mEtCarHead.getText().toString().trim());
		params.put("classno", framenumber.getText().toString().trim());
		params.put("engineno", enginenumber.getText().toString().trim());
		params.put("city_id", cityId);
		TrackingRequest.sendRecordRequest(this, url, "Illegal", params,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String response) {
						disMissProgressBar();
						bindInfo2(response);
						CommonUtil.setPreferences("illegal_info", response);
					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String strInfo) {
						disMissProgressBar();
						ToastUtil.showShort(strInfo);
						mLlNoResult.setVisibility(View.GONE);
						mLlQuery.setVisibility(View.GONE);
					}
				});
	}
	private void requestIllegal2() {
		showProgressBar();
		String url = TrackingApiConfig.ILLEGAL_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("appkey", "YOUR_JISU_APPKEY");
		String plate = mEtCarHead.getText().toString().trim();
		// plate number is sent as prefix (first character) and the remaining digits
		params.put("lsnum", plate.substring(1));
		params.put("frameno", framenumber.getText().toString().trim());
		params.put("engineno", enginenumber.getText().toString().trim());
		params.put("lsprefix", plate.substring(0, 1));
		TrackingRequest.sendRecordRequest(this, url, "", params,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String response) {
						disMissProgressBar();
						bindInfo2(response);
						// The raw response is cached, so the next launch re-renders it through
						// bindInfo2.
						CommonUtil.setPreferences("illegal_info", response);
					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String strInfo) {
						disMissProgressBar();
						ToastUtil.showShort(strInfo);
						// On error, both the result list and the no-result panel are hidden,
						// leaving only the toast.
						mLlNoResult.setVisibility(View.GONE);
						mLlQuery.setVisibility(View.GONE);
					}
				});
	}
	/**
	 * Expects an object whose "status" is "0" on success, with rows in result.list. Each row's
	 * city, score, content, address and time fields are mapped to the keys the adapter reads. A
	 * non-zero status hides both panels and returns early, showing "msg" only after the first
	 * query.
	 */
	private void bindInfo2(String info) {
		listIllegal.clear();
		try {
			JSONObject jsonObject=new JSONObject(info);
			if (!jsonObject.getString("status").equals("0")) {
				if (!isFirst) {
					ToastUtil.showShort(jsonObject.getString("msg"));
				}
				mLlNoResult.setVisibility(View.GONE);
				mLlQuery.setVisibility(View.GONE);
				return;
			}
			// A missing "list" leaves listIllegal empty, which falls through to the empty-result
			// handling below.
			JSONArray jsonArray = jsonObject.optJSONObject("result").optJSONArray("list");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, String> itemMap=new HashMap<String,String>(); 
					// getString throws on a missing field; the catch is outside the loop, so rows
					// parsed before the failing one are kept and still displayed.
					JSONObject item=(JSONObject)jsonArray.get(i);
					itemMap.put("city_name",item.getString("city"));
					itemMap.put("fen",item.getString("score"));
					itemMap.put("info",item.getString("content"));
					itemMap.put("occur_area",item.getString("address"));
					itemMap.put("occur_date",item.getString("time"));
					listIllegal.add(itemMap);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Rows present: show the list with a fresh adapter. No rows: hide both panels on the first
		// render, or show the no-result panel after a query.
		if(listIllegal.size()>0){
    		mLlNoResult.setVisibility(View.GONE);
    		mLlQuery.setVisibility(View.VISIBLE);
    		mLlQuery.setAdapter(new IllegalAdapter());
    	}else{
    		if (isFirst) {
    			mLlNoResult.setVisibility(View.GONE);
        		mLlQuery.setVisibility(View.GONE);
			} else {
				mLlNoResult.setVisibility(View.VISIBLE);
				mLlQuery.setVisibility(View.GONE);
			}
    	}
	}
	/**
	 * Handles a different response format: a plain JSON array with rows already using the
	 * adapter's keys, or an object carrying ErrorCode. ErrorCode 0 is treated as a message case
	 * that shows "Detail" and hides both panels. A non-zero ErrorCode adds no rows and falls
	 * through to the empty-result handling.
	 */
	private void bindInfo(String info) {
		listIllegal.clear();
		try {
			if(!info.contains("ErrorCode")){
				JSONArray jsonArray = new JSONArray(info);
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, String> itemMap=new HashMap<String,String>(); 
					JSONObject item=(JSONObject) jsonArray.get(i);
					itemMap.put("city_name", item.getString("city_name"));
					itemMap.put("fen", item.getString("fen"));
					itemMap.put("info", item.getString("info"));	
					itemMap.put("occur_area", item.getString("occur_area"));
					itemMap.put("occur_date", item.getString("occur_date"));
					listIllegal.add(itemMap);
				}
			}else{
				JSONObject jsonObject=new JSONObject(info);
				int errorCode=jsonObject.getInt("ErrorCode");
				if (errorCode==0) {
					if (!isFirst) {
						ToastUtil.showShort(jsonObject.getString("Detail"));							
					}
					mLlNoResult.setVisibility(View.GONE);
					mLlQuery.setVisibility(View.GONE);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		if(listIllegal.size()>0){
    		mLlNoResult.setVisibility(View.GONE);
    		mLlQuery.setVisibility(View.VISIBLE);
    		mLlQuery.setAdapter(new IllegalAdapter());
    	}else{
    		if (isFirst) {
    			mLlNoResult.setVisibility(View.GONE);
        		mLlQuery.setVisibility(View.GONE);
			} else {
				mLlNoResult.setVisibility(View.VISIBLE);
				mLlQuery.setVisibility(View.GONE);
			}
    	}
	}
	class IllegalAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return listIllegal.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// All five text views are looked up again on every call, for both new and recycled
			// views, before the row is bound.
			viewHolder=new ViewHolder();
			if (convertView==null) {
				convertView=LayoutInflater.from(IllegalQueryActivity.this).inflate(R.layout.item_illegal_query_list, null);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			viewHolder.time=(TextView) convertView.findViewById(R.id.item_illegal_query_time_tv);
			viewHolder.value=(TextView) convertView.findViewById(R.id.item_illegal_query_value_tv);
			viewHolder.detail=(TextView) convertView.findViewById(R.id.item_illegal_query_detail_tv);
			viewHolder.city=(TextView) convertView.findViewById(R.id.item_illegal_query_city_tv);
			viewHolder.address=(TextView) convertView.findViewById(R.id.item_illegal_query_address_tv);
			viewHolder.time.setText(listIllegal.get(position).get("occur_date"));
			// The score is shown with "分" appended.
			viewHolder.value.setText(listIllegal.get(position).get("fen")+"分");
			viewHolder.detail.setText(listIllegal.get(position).get("info"));
			viewHolder.city.setText(listIllegal.get(position).get("city_name"));
			viewHolder.address.setText(listIllegal.get(position).get("occur_area"));
			return convertView;
		}
	}
	/**
	 * Rebuilds cityNames from every entry and collects into list each entry whose city_name
	 * contains the given text with "市" removed. For example, "成都市" becomes "成都" and matches an
	 * entry named "成都". Empty text is contained in every name, so every city is added.
	 */
	private void initView(String newText) {
		if (list != null && list.size() > 0) {
            list.clear();
        }
		cityNames=new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject=jsonArray.optJSONObject(i);
			cityNames[i]=jsonObject.optString("city_name");
			if (jsonObject.optString("city_name").contains(newText.replace("市", ""))) {
				list.add(jsonObject);
			}
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	/**
	 * Refilters after every edit, including an autocomplete selection and the clear triggered by
	 * the delete key.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		initView(s.toString());
	}
}
