/*
 * Shows one of ten fixed web pages in a WebView, picked by the "index" extra from the launching
 * activity and headed by the "title" extra. init builds the URL array in a fixed order, configures
 * the WebView, starts loading the chosen page and shows a progress bar. The inner client hides
 * that bar when the page finishes or fails. The back key walks back through WebView history before
 * it closes the activity, and tel: links are handed to the system instead of being loaded.
 */
package com.galravio.personal.homepage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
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

@ContentView(R.layout.activity_insurance)
public class InsuranceActvity extends BaseActivity {
    @ViewInject(R.id.activity_insurance_web)
    WebView insuranceWeb;
    @ViewInject(R.id.activity_insurance_linear)
    LinearLayout linear;

    /**
     * Position in the URL array built by init; it defaults to 0 when the extra is missing, and a
     * value outside 0 to 9 makes the array lookup in init throw ArrayIndexOutOfBoundsException.
     */
    private int index;
    private String title;

    /**
     * Quote pages, which sit at array positions 0 to 2.
     */
    private String pingan = "http://u.pingan.com/upingan/insure/insureOfferCustomer.html?mediasource=SC03-Direct-00002";
    private String taipingyang = "http://m.ecpic.com.cn/mobilecar/sales/businessCollect/quickQuote?sourceType=T&otherSource=&channel=01";
    private String renmin = "http://www.epicc.com.cn/wap/views/carProposal/carIndex.jsp";

    /**
     * Claim pages, which sit at array positions 3 to 5.
     */
    private String pinganclaim = "http://u.pingan.com/upingan/upingan/helperAmendsProcess.html";
    private String taipingyangclaim = "http://service1.cpic.com.cn/xlj/pages/lipei/danzhang_lipei.html";
    private String renminclaim = "http://www.epicc.com.cn/wap/views/policyClaim/claimPolicy.jsp";

    /**
     * Guide articles at array positions 6 to 9; InsureActvity only ever sends indexes 0 to 5, so
     * it never reaches these.
     */
    private String carGuide = "http://jingyan.baidu.com/article/9f63fb9182b2c6c8400f0ec0.html?st=5&from=&ssid=&net_type=&bd_page_type=1&os=1&rst=&word=%E6%B1%BD%E8%BD%A6%E4%BF%9D%E5%85%BB";
    private String carSelfHelp = "http://jingyan.baidu.com/article/93f9803f0e9998e0e46f55ca.html?tj=exp_relate_4&st=5&from=&ssid=&net_type=&bd_page_type=1&os=1&rst=&word=%E5%BA%94%E6%80%A5%E8%87%AA%E5%8A%A9";
    private String carFuel = "http://jingyan.baidu.com/article/c45ad29c3a2629051753e22c.html?st=5&from=&ssid=&net_type=&bd_page_type=1&os=1&rst=&word=%E7%9C%81%E6%B2%B9%E5%AE%9D%E5%85%B8";
    private String carAccident = "http://jingyan.baidu.com/article/e4511cf35a07fb2b845eaf9d.html?st=5&from=&ssid=&net_type=&bd_page_type=1&os=1&rst=&word=%E4%BA%A4%E9%80%9A%E4%BA%8B%E6%95%85";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }

        index = getIntent().getIntExtra("index", 0);
        title = getIntent().getStringExtra("title");
        // The title comes straight from the extra and is null if the launcher did not set one.
        super.init(true, title, "", null);

        init();
    }

    @SuppressLint("SdCardPath")
    public void init() {
        // The order here is the contract with the launcher: for example, index 4 from
        // InsureActvity selects the second claim page.
        String[] insuranceUrl = {pingan, taipingyang, renmin,
                pinganclaim, taipingyangclaim, renminclaim,
                carGuide, carSelfHelp, carFuel, carAccident};

        // Zoom, wide viewport and overview mode together let desktop-sized pages be scaled to fit
        // the screen and zoomed by the user.
        WebSettings webSettings = insuranceWeb.getSettings();
        /**设置支持缩放 */
        webSettings.setBuiltInZoomControls(true);

        /**设置自适应屏幕，两者合用 */
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        /**设置是否适应视窗 */
        webSettings.setUseWideViewPort(true);
        /**是否支持内缩 */
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(true);
        // JavaScript, geolocation, DOM storage and the database API are switched on so the pages'
        // scripts can run and keep their state.
        webSettings.setJavaScriptEnabled(true);
        // enable navigator.geolocation
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");

        // enable Web Storage: localStorage, sessionStorage
        webSettings.setDomStorageEnabled(true);

        webSettings.setDatabaseEnabled(true);

        /**设置快速滑动 */
        insuranceWeb.flingScroll(2000, 1100);
        insuranceWeb.requestFocus();
        /**滑动条覆盖在内容内部 */
        insuranceWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        /**加载链接 */
        insuranceWeb.loadUrl(insuranceUrl[index]);
        insuranceWeb.setWebViewClient(new MyWebViewClient());

        // Shows the progress bar after loading starts; only onPageFinished or onReceivedError in
        // MyWebViewClient dismisses it.
        showProgressBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through pages visited inside the WebView, and only closes
        // the screen once there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && insuranceWeb.canGoBack()) {
            insuranceWeb.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * Keeps navigation inside this WebView and ties the progress bar to the page-load lifecycle.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A tel: link is opened with ACTION_VIEW so the system can offer a dialer, and any
            // other link loads in this same view; returning true tells the WebView that the app
            // has handled the navigation itself.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                view.loadUrl(url);
            }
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
            disMissProgressBar();
        }

    }
}
