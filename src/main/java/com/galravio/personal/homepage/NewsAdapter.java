package com.galravio.personal.homepage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galravio.main.BaseFragment;

import java.util.List;

/**
 * 首页新闻轮播适配器
 */
public class NewsAdapter extends FragmentPagerAdapter {

	private List<BaseFragment> fragmentList;

	public NewsAdapter(FragmentManager fm, List<BaseFragment> fragmentList) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
