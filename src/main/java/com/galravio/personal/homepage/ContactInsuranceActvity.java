/*
 * Lists insurance companies parsed from the constant IllegalQueryInfo.INSURANCE_COMPANIES, one row
 * per JSON object showing its "A" and "B" fields. Tapping a row passes that row's "B" value to
 * showDialog, which displays it as a phone number with cancel and call buttons. Call starts a
 * direct ACTION_CALL only when CommonUtil reports "SIM_OK"; otherwise it shows a toast saying no
 * SIM card was detected. The adapter reads the activity's jsonArray field, so it can only be
 * attached after init has parsed that array.
 */
package com.galravio.personal.homepage;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.ToastUtil;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ci)
public class ContactInsuranceActvity extends BaseActivity {
	
	@ViewInject(R.id.activity_ci_listview)
	ListView listview;
	@ViewInject(R.id.activity_ci_linear)
	LinearLayout linear;
	
	/**
	 * Shared by every getView call; each call reassigns it before using it, so it only holds the
	 * holder of the row being bound at that moment.
	 */
	private ViewHolder viewHolder;
	/**
	 * Stays null until init parses it; getCount dereferences it, which is why the adapter is set
	 * only after a successful parse.
	 */
	private JSONArray jsonArray=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "联系保险", "", null);
		init();
		
	}
	/**
	 * Parses the company list and attaches the adapter in one try block, so if parsing throws, no
	 * adapter is set and the list stays empty.
	 */
	public void init(){
		try {
			jsonArray=new JSONArray(IllegalQueryInfo.INSURANCE_COMPANIES);
			listview.setAdapter(new ContactInsuranceAdapter());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds and shows a new dialog on every call. The phone text view and both buttons are looked
	 * up through the dialog window after setContentView has inflated them.
	 */
	private  Dialog  showDialog(final String phone){
		LayoutInflater factory = LayoutInflater.from(ContactInsuranceActvity.this);
		final View dialogView = factory.inflate(R.layout.dialog_ci_phone, null);
		final Dialog dialog = new Dialog(ContactInsuranceActvity.this,R.style.dialog);
		dialog.setContentView(dialogView);
		Window dialogWindow = dialog.getWindow();
		TextView mPhone=(TextView) dialogWindow.findViewById(R.id.dialog_ci_phone);
		mPhone.setText(phone);
		TextView cancel=(TextView) dialogWindow.findViewById(R.id.dialog_ci_cancel);
		TextView call=(TextView) dialogWindow.findViewById(R.id.dialog_ci_call);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL dials at once, without a confirmation screen, and needs the
				// CALL_PHONE permission; the SIM check only guards against launching a call with
				// no SIM.
				if (new CommonUtil().getSimState(ContactInsuranceActvity.this).equals("SIM_OK")) {
				Intent phoneIntent = new Intent("android.intent.action.CALL",Uri.parse("tel:"+phone));
				startActivity(phoneIntent);
				//用intent启动拨打电话  
				} else {
					ToastUtil.showShort("手机未检测到SIM卡");
				}
				 // Runs in both branches, so the dialog closes whether or not a call was started.
				 dialog.dismiss();
			}
		});
		WindowManager windowManager = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is 60% of the screen and height wraps the content; for example, a 1080 px wide
        // screen gives a 648 px wide dialog.
        params.width = (int)(width*0.6);
        dialogWindow.setAttributes(params);
        dialog.show();
        return dialog;
        
	}
	class ContactInsuranceAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the JSON object; rows read their data from
			// jsonArray directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Declared final so the click listener below keeps this row's object even after the
			// view is recycled for another position.
			final JSONObject jsonObject=jsonArray.optJSONObject(position);
			viewHolder=new ViewHolder();
			// A new view is inflated and the holder stored as its tag; a recycled view supplies
			// its stored holder instead, and the newly created one is discarded.
			if (convertView==null) {
				convertView=LayoutInflater.from(ContactInsuranceActvity.this).inflate(R.layout.layout_personal_ci_item, null);
				convertView.setTag(viewHolder);
				viewHolder.contactinsurance=(TextView) convertView.findViewById(R.id.contactinsurance);
			}else {
				viewHolder=(ViewHolder) convertView.getTag();
			}	
			// The row text is "A", a colon and a tab, then "B".
			viewHolder.contactinsurance.setText(jsonObject.optString("A")+":	"+jsonObject.optString("B"));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(jsonObject.optString("B"));
				}
			});
			return convertView;
		}
		
	}
	class  ViewHolder{
		TextView contactinsurance;
	}
}
