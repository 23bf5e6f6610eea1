/*
 * Base fragment that builds its view through xUtils injection and offers shared helpers: slide
 * transitions on the host activity, a getChildFragmentManager that returns the fragment's own
 * manager, and sizing an ImageView to full screen width while keeping an image's aspect ratio. The
 * image size comes from decoding only the bounds of a file in the download directory, with the
 * view's current drawable as the fallback.
 */
package com.galravio.main;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galravio.application.TrackingConfig;
import com.galravio.cloud_tsxcl.R;
import com.galravio.util.CommonUtil;

import org.xutils.x;

public class BaseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 根据@ContentView加载布局，并注入@ViewInject和@Event
		return x.view().inject(this, inflater, container);
	}

	/**
	 * 子页面的FragmentManager：support-v4 r7没有嵌套Fragment，页面放在所属Activity的FragmentManager中
	 */
	public FragmentManager getChildFragmentManager() {
		// Child pages therefore share the manager this fragment belongs to, including its
		// transactions and back stack.
		return getFragmentManager();
	}

	public void showForwardAnim() {
		// overridePendingTransition affects only the transition that is pending, so this must be
		// called right after starting or finishing an activity.
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	public void showBackwardAnim() {
		getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * 按屏幕宽度等比缩放登录页广告图片
	 *
	 * @param imageName
	 *            DOCUMENT_FILE_PATH下的图片文件名，为null或无法解码时使用ImageView当前的图片
	 */
	public ViewGroup.LayoutParams calImageLayoutParams(Activity activity, ImageView imageView, String imageName) {
		int imageWidth = 0;
		int imageHeight = 0;
		if (imageName != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the size without allocating pixels; a missing or
			// undecodable file leaves outWidth and outHeight at -1, which the next check treats as
			// no size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(TrackingConfig.DOCUMENT_FILE_PATH + imageName, options);
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;
		}
		Drawable drawable = imageView.getDrawable();
		if ((imageWidth <= 0 || imageHeight <= 0) && drawable != null) {
			imageWidth = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();
		}
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (imageWidth > 0 && imageHeight > 0) {
			int screenWidth = CommonUtil.getDisplayPx(activity)[0];
			params.width = screenWidth;
			// Height keeps the aspect ratio: a 600×300 image on a 1080 px screen becomes 1080×540,
			// with integer division rounding down.
			params.height = screenWidth * imageHeight / imageWidth;
		}
		// These are the view's own params, changed in place; if no size is known they come back
		// unchanged.
		return params;
	}
}
