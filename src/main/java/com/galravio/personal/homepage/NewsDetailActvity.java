package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseActivity;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 新闻详情
 */
@ContentView(R.layout.activity_news_detail)
public class NewsDetailActvity extends BaseActivity {
	@ViewInject(R.id.activity_news_detail_web)
	WebView newsWeb;
	@ViewInject(R.id.activity_news_detail_linear)
	LinearLayout linear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "新闻详情", "", null);

		init();
	}

	public void init() {
		WebSettings webSettings = newsWeb.getSettings();
		/**设置支持缩放 */
		webSettings.setBuiltInZoomControls(true);
		/**设置自适应屏幕，两者合用 */
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		/**滑动条覆盖在内容内部 */
		newsWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Links open inside this WebView, so the back key can walk the page history.
		newsWeb.setWebViewClient(new MyWebViewClient());
		/**加载新闻链接 */
		newsWeb.loadUrl(getIntent().getStringExtra("link"));

		// Shown after loadUrl starts; hidden again on page finish or on error.
		showProgressBar();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first and leaves the screen only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && newsWeb.canGoBack()) {
			newsWeb.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			disMissProgressBar();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The bar is also hidden on error, so a failed load does not leave it showing.
			disMissProgressBar();
		}
	}
}
