/*
 * Makes the status bar translucent on KitKat and later, and pads the top of the title view by the
 * status bar height so its content is not drawn under the bar.
 */
package com.galravio.widget;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * 沉浸式状态栏：状态栏透明，标题栏下移状态栏的高度
 */
public class ImmersedStatusbarUtils {

	/**
	 * 在setContentView之后调用
	 * @param activity
	 * @param titleViewGroup 标题栏布局，为空时只设置透明状态栏
	 */
	public static void initAfterSetContentView(Activity activity, View titleViewGroup) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (titleViewGroup != null) {
			// Replaces the top padding rather than adding to it, so a second call does not double
			// it.
			titleViewGroup.setPadding(titleViewGroup.getPaddingLeft(), getStatusBarHeight(activity),
					titleViewGroup.getPaddingRight(), titleViewGroup.getPaddingBottom());
		}
	}

	private static int getStatusBarHeight(Activity activity) {
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Reads the platform's status_bar_height dimension; if it is missing, the padding becomes
		// 0.
		return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
	}
}
