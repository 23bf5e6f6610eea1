/*
 * Shows one slide of a news area, either as a bundled image resource (ad mode) or as a news item
 * given as a string map with a title, an image URL and a link. Each constructor puts its data into
 * the fragment arguments. onViewCreated reads the data back, sets isAdType when no map was given,
 * fills in the title and then calls setImage. Clicking the image opens NewsDetailActvity with the
 * item's link.
 */
package com.aldetia.personal.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.cloud_tsxcl.R;
import com.galravio.main.BaseFragment;
import com.galravio.personal.homepage.NewsDetailActvity;
import com.galravio.util.ToastUtil;
import com.aldetia.personal.main.CloudMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 功能描述:资讯部分
 */
@ContentView(R.layout.fragment_homepage_news_layout)
public class CloudNewsFragment extends BaseFragment {

    @ViewInject(R.id.homepage_fragment_news_iv)
    ImageView mIvNews;
    @ViewInject(R.id.homepage_fragment_news_tv)
    TextView mTvTitle;

    /**
     * Null when the fragment was built with an image resource, and that null is what marks ad
     * mode.
     */
    private Map<String, String> newsContent;
    private int imageResource;
    private boolean isAdType;

    public CloudNewsFragment() {
    }

    public CloudNewsFragment(int imageResource) {
        Bundle arguments = new Bundle();
        arguments.putInt("imageResource", imageResource);
        setArguments(arguments);
    }

    public CloudNewsFragment(Map<String, String> newsContent) {
        Bundle arguments = new Bundle();
        // The map is copied into a HashMap because a Bundle needs a Serializable value and the Map
        // interface does not guarantee one.
        arguments.putSerializable("newsContent", new HashMap<String, String>(newsContent));
        setArguments(arguments);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 页面的内容放在arguments里，系统重建页面时也还在
        imageResource = getArguments().getInt("imageResource");
        newsContent = (Map<String, String>) getArguments().getSerializable("newsContent");
        isAdType = newsContent == null;
        if (!isAdType) {
            try {
                mTvTitle.setText(newsContent.get("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
            mTvTitle.setVisibility(View.GONE);
        }

        // Ad mode shows the local resource id taken from the arguments. A news item loads its
        // imageUrl through xUtils, cropped to fill the view and cached in memory; the URL stays
        // null if the map lookup threw.
        if (isAdType) {
            mIvNews.setImageResource(imageResource);
        } else {
            ImageOptions imageOptions = new ImageOptions.Builder().setCrop(true).setImageScaleType(ImageView.ScaleType.CENTER_CROP).setUseMemCache(true).build();
            x.image().bind(mIvNews, url, imageOptions);
        }
    }


    @Event(R.id.homepage_fragment_news_iv)
    private void clickImage(View view) {
        // Ad images do nothing on click. A news item with no link yet shows a "still loading, try
        // again later" toast instead of opening the detail page.
        if (isAdType || newsContent.get("link") == null) {
            if (!isAdType)
                ToastUtil.showShort("正在加载新闻，请稍后重试");
            return;
        }

        // 点击新闻
        Intent intent = new Intent(CloudMainActivity.instance, NewsDetailActvity.class);
        intent.putExtra("link", newsContent.get("link"));
        startActivity(intent);
        showForwardAnim();
    }

}
