/*
 * Pages a list of BaseFragment using FragmentAdapter's behaviour unchanged; the narrower list type
 * only restricts what callers may pass.
 */
package com.galravio.personal.homepage;

import android.support.v4.app.FragmentManager;

import com.galravio.company.adapter.FragmentAdapter;
import com.galravio.main.BaseFragment;

import java.util.List;

/**
 * 首页新闻轮播适配器
 */
public class NewsAdapter extends FragmentAdapter {

	public NewsAdapter(FragmentManager fm, List<BaseFragment> fragmentList) {
		super(fm, fragmentList);
	}
}
