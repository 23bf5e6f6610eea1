/*
 * Pages fragments from a list supplied by the caller. The list is kept by reference, not copied,
 * so the count and items come from whatever the caller's list holds.
 */
package com.galravio.company.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 车辆分组页面（全部、在线、离线、报警）适配器
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private List<? extends Fragment> list;

	public FragmentAdapter(FragmentManager fm, List<? extends Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
