/*
 * Lists saved accounts, each stored as a JSON string. A row shows only the account field, and
 * tapping it hands the whole string to the LoginResult callback.
 */
package com.galravio.company.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.company.interfas.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 历史账号列表适配器，每条记录为{account,pwd,invite}的JSON文本
 */
public class LoginAdapter extends BaseAdapter {

	private Activity activity;
	private List<String> list;
	private LoginResult loginResult;

	public LoginAdapter(Activity activity, List<String> list, LoginResult loginResult) {
		this.activity = activity;
		this.list = list;
		this.loginResult = loginResult;
	}

	@Override
	public int getCount() {
		return list.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given and inflates a new one only when there is
		// none.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_login_account, parent, false);
		}
		TextView mTvAccount = (TextView) convertView.findViewById(R.id.item_login_account_tv);
		String account = "";
		// Text that is not valid JSON leaves the row blank instead of failing; a JSON object
		// without an account key also shows empty, because optString returns an empty string.
		try {
			account = new JSONObject(list.get(position)).optString("account");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mTvAccount.setText(account);
		// 选中账号后交给登录页填写并登录
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the raw JSON text rather than just the account, so the receiver can read
				// the other fields as well.
				loginResult.result(list.get(position));
			}
		});
		return convertView;
	}
}
