/*
 * Shows one image tile that is either an advertisement or a news item, depending on which
 * constructor built it. A news item comes from a map whose "title", "imageUrl" and "link" entries
 * feed the caption, the image and the detail page. onViewCreated sets the caption for news only,
 * then binds the image through the xUtils image loader. Tapping a news image opens
 * NewsDetailActvity with the link; tapping an ad does nothing.
 */
package com.galravio.personal.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseFragment;
import com.galravio.main.MainActivity;
import com.galravio.util.ToastUtil;

import java.util.Map;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_homepage_news_layout)
public class NewsFragment extends BaseFragment {
    @ViewInject(R.id.homepage_fragment_news_iv)
    ImageView mIvNews; //新闻图片
    @ViewInject(R.id.homepage_fragment_news_tv)
    TextView mTvTitle;//新闻标题

    /**
     * News data read by key: "title" for the caption, "imageUrl" for the picture and "link" for
     * the detail page.
     */
    private Map<String, String> newsContent;

    private boolean isAdType; //是否是广告页
    private String adUrl; //广告图片URL

    @Event(R.id.homepage_fragment_news_iv)
    private void clickImage(View view) { //点击跳转新闻详情
        // A news tile with a link opens the detail page, a news tile with no map or no link shows
        // a "still loading" toast, and an ad tile ignores the tap.
        if (!isAdType && newsContent != null && newsContent.get("link") != null) {
            Intent intent = new Intent(MainActivity.instance, NewsDetailActvity.class);
            intent.putExtra("link", newsContent.get("link"));
            startActivity(intent);
            showForwardAnim();
        } else if (!isAdType) {
            ToastUtil.showShort("正在加载新闻，请稍后重试");
        }
    }

    /**
     * The no-argument form leaves newsContent null and isAdType false, so the title and image
     * lookups throw, are caught, and leave the tile empty.
     */
    public NewsFragment() {
    }

    public NewsFragment(String url) {
        this.adUrl = url;
        isAdType = true;
    }

    public NewsFragment(Map<String, String> newsContent) {
        this.newsContent = newsContent;
        isAdType = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //设置新闻标题
        if (!isAdType) {
            // Catches the NullPointerException raised when no news map was supplied.
            try {
                mTvTitle.setText(newsContent.get("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //设置新闻图片
        setImage();
    }

    private void setImage() {
        String url = null;
        if (!isAdType) {
            try {
                url = newsContent.get("imageUrl");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Ads use the given URL and hide the caption entirely.
            url = adUrl;
            mTvTitle.setVisibility(View.GONE);
        }
        ImageOptions imageOptions;
        // Ad images are stretched with FIT_XY to fill the view exactly, while news images use
        // CENTER_CROP, which keeps their aspect ratio and trims the overflow.
        if (isAdType) {
            imageOptions = new ImageOptions.Builder()
                    .setCrop(true)
                    .setImageScaleType(ImageView.ScaleType.FIT_XY)
                    .setUseMemCache(true)
                    .build();
        } else {
            imageOptions = new ImageOptions.Builder()
                    .setCrop(true)
                    .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setUseMemCache(true)
                    .build();
        }

        // A null url, which happens when the news map lacked an image, is passed through unchanged
        // to the loader.
        x.image().bind(mIvNews, url, imageOptions);
    }


}
