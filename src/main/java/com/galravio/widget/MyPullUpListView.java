/*
 * Extends ListView with a footer load bar and a scroll listener that reports when the user stops
 * scrolling at the end of the list. onScroll records the visible range, forwards the first visible
 * index to an optional MyPullSelection and shows the footer only while the last item is on screen.
 * onScrollStateChanged then uses that stored range to call MyPullUpListViewCallBack. setDissFooter
 * removes the footer and turns that call off.
 */
package com.galravio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galravio.cloud_tsxcl.R;

public class MyPullUpListView extends ListView implements AbsListView.OnScrollListener {
	private Context context;
	/**
	 * Last values from onScroll, read later by onScrollStateChanged.
	 */
	private int totalItemCount;
	private int visibleItemCount;
	private int firstVisibleItem;
	private View footerView = null;
	private MyPullUpListViewCallBack myPullUpListViewCallBack;
	private MyPullSelection myPullSelection;
	/**
	 * Cleared by setDissFooter; nothing here sets it back to true.
	 */
	private boolean canLoadMore = true;

	public MyPullUpListView(Context context) {
		super(context);
		this.context = context;
		initListView();
	}

	public MyPullUpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initListView();
	}

	private void initListView() {
		setOnScrollListener(this);
		setFooterDividersEnabled(false);
		initBottomView();
	}

	/**
	 * The footer is inflated once and the same view is added on each call.
	 */
	public void initBottomView() {
		if (footerView == null) {
			footerView = LayoutInflater.from(context).inflate(
					R.layout.listview_loadbar, null);
		}
		addFooterView(footerView); // 添加底部视图
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Fires only when scrolling has stopped, the list is off its top, and the visible range
		// reaches the total, which counts the footer: 20 items plus footer, first 12 and 9 visible
		// gives 21 == 21. A list that fits on one screen keeps firstVisibleItem at 0 and never
		// fires, and the callback must be set before scrolling ends.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& firstVisibleItem != 0
				&& firstVisibleItem + visibleItemCount == totalItemCount
				&& canLoadMore) {
			myPullUpListViewCallBack.scrollBottomState();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;

		if (myPullSelection != null) {
			myPullSelection.scrollSelection(firstVisibleItem);
		}

		if (footerView != null) {
			// The footer is shown only while the end of the list is on screen.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				footerView.setVisibility(View.VISIBLE);
			} else {
				footerView.setVisibility(View.GONE);
			}
		}

	}

	public void setMyPullUpListViewCallBack(
			MyPullUpListViewCallBack myPullUpListViewCallBack) {
		this.myPullUpListViewCallBack = myPullUpListViewCallBack;
	}

	public void setMyPullSelection(MyPullSelection myPullSelection) {
		this.myPullSelection = myPullSelection;
	}

	public void setDissFooter() {
		if (footerView != null) {
			canLoadMore = false;
			removeFooterView(footerView);
		}
	}

	public interface MyPullUpListViewCallBack {
		public void scrollBottomState();
	}

	public interface MyPullSelection {
		public void scrollSelection(int firstVisibleItem);
	}
}
