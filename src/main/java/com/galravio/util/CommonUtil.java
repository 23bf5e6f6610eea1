/*
 * Static Android helpers for an app: reading its version and name, checking network, SIM and
 * foreground state, storing typed values in one SharedPreferences file, writing images and asset
 * copies to disk, reading screen metrics, building confirm dialogs from one shared layout,
 * controlling the soft keyboard, downloading files through xUtils, and formatting angles and
 * durations as Chinese text. The only shared state is the cached InputMethodManager field.
 * Preference helpers open the file named by Resource.SharedPreferencesFile through
 * TrackingApplication.getApplication(). Dialog helpers size themselves from Resource.ScreenWidth,
 * so that value must be set first. A few methods are instance methods and need a CommonUtil
 * object.
 */
package com.galravio.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApplication;
import com.galravio.application.TrackingConfig;
import com.galravio.cloud_tsxcl.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 
 * 描述：公用工具类
 */
public class CommonUtil {
	/**
	 * Filled lazily by hiddenKeyboard from whichever Context is passed first, then reused for
	 * every later call.
	 */
	private static InputMethodManager imm;

	/**
	 * App版本信息
	 */
	public static int getCurrentVersion(Context context) {
		// Stays 0 when the package lookup fails, so callers cannot tell a failure from a real
		// version code of 0.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getCurrentVersionName(Context context) {
		// Starts as the empty string, which is returned when the package is not found.
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 按段比较版本号（如1.0.10与1.1），缺的段按0算；小于0表示mine较旧
	 */
	public static int compareVersion(String mine, String other) {
		// Trimmed strings are split on literal dots, so "1.0.10" gives three segments and "1.1"
		// gives two.
		String[] a = mine.trim().split("\\."), b = other.trim().split("\\.");
		// Runs to the longer array's length; a segment beyond the shorter array counts as 0, so
		// "1.0" and "1.0.0" compare equal.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Each segment is parsed as a number, not compared as text: for "1.0.10" against
			// "1.1", segment 1 is 0 against 1, so -1 is returned. A non-numeric segment makes
			// Long.valueOf throw NumberFormatException.
			long x = i < a.length ? Long.valueOf(a[i].trim()) : 0, y = i < b.length ? Long.valueOf(b[i].trim()) : 0;
			if (x != y) {
				// Returns at the first differing segment; later segments are never read.
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * 判断网络连接状态
	 */
	public static boolean isNetworkConnected(Context context) {
		// A null context skips the lookup and falls through to false.
		if (context != null) {
			try {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager
						.getActiveNetworkInfo();
				// No active network gives null here, which also ends in false; any exception from
				// the service is printed and likewise gives false.
				if (mNetworkInfo != null) {
					return mNetworkInfo.isAvailable();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 判断是否是json结构
	 */
	public static boolean isGoodJson(String json) {
		boolean ret = false;
		// An empty string returns false without parsing.
		if (json.length() != 0) {
			JsonParser parser = new JsonParser();
			try {
				JsonElement el = parser.parse(json);
				// Valid JSON that is not an object, such as an array or a bare number, still
				// returns false.
				ret = el.isJsonObject();
			} catch (JsonSyntaxException jse) {
				System.err.println("不是有效的Json" + jse);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 
	 * 描述：获取应用程序名称
	 */
	public static String getApplicationName(Context context) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			// On NameNotFoundException applicationInfo is set to null and the label lookup still
			// runs with it.
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName = (String) packageManager
				.getApplicationLabel(applicationInfo);
		return applicationName;
	}

	/**
	 * 
	 * 描述：获取APP存储文件夹
	 */
	public static String getAPKFilesDir(Context context) {
		// Ends with a slash so callers can append a file name directly.
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * 
	 * 描述：获取存储卡路径
	 */
	public static String getSDCardPath() {
		// Also ends with a slash, matching how storeImageToFile appends folder and file names.
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/**
	 * 
	 * 描述：写入 key-value 到 SharedPreferences中
	 */
	public static void setPreferences(String key, Object value) {
		// Every preference helper opens the same private file, so keys share one namespace across
		// the app.
		SharedPreferences preferences = TrackingApplication.getApplication()
				.getSharedPreferences(Resource.SharedPreferencesFile,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		// Type is chosen by the value's class: String, Float, Boolean and Long get their own
		// setters. Anything else is written as an int by parsing its text, so an Integer works but
		// a Double such as 1.5 throws NumberFormatException. value must not be null, since
		// getClass is called on it.
		if (value instanceof String) {
			editor.putString(key, value.toString());
		} else if (value.getClass().getSimpleName().equals("Float")) {
			editor.putFloat(key, Float.parseFloat(value.toString()));
		} else if (value.getClass().getSimpleName().equals("Boolean")) {
			editor.putBoolean(key, Boolean.parseBoolean(value.toString()));
		} else if (value.getClass().getSimpleName().equals("Long")) {
			editor.putLong(key, Long.parseLong(value.toString()));
		} else {
			editor.putInt(key, Integer.parseInt(value.toString()));
		}

		// commit writes synchronously on the calling thread; its boolean result is ignored here.
		editor.commit();
	}

	/**
	 * 
	 * 描述：移除SharedPreferences中key-value值
	 */
	public static boolean removeKeyOfPreference(String key) {
		SharedPreferences preferences = TrackingApplication.getApplication()
				.getSharedPreferences(Resource.SharedPreferencesFile,
						Context.MODE_PRIVATE);

		// Returns commit's result, true when the removal was written.
		return preferences.edit().remove(key).commit();
	}

	/**
	 * 
	 * 描述：获取SharedPreferences中存储的数据
	 */
	public static Object getPreference(String key, Class<?> clazz) {
		SharedPreferences preferences = TrackingApplication.getApplication()
				.getSharedPreferences(Resource.SharedPreferencesFile,
						Context.MODE_PRIVATE);

		// Dispatch is by the simple name of clazz, so String.class, Float.class, Boolean.class and
		// Long.class match; any other class reads an int. Missing keys yield "", 0.0f, false, 0L
		// or 0 respectively.
		return clazz.getSimpleName().equals("String") ? preferences.getString(
				key, "") : clazz.getSimpleName().equals("Float") ? preferences
				.getFloat(key, 0.0f) : clazz.getSimpleName().equals("Boolean") ? preferences
				.getBoolean(key, false) : clazz.getSimpleName().equals("Long") ? (Object) preferences
				.getLong(key, 0) : (Object) preferences.getInt(key, 0);
	}

	/**
	 * 获取设备id
	 */
	public static String getDeviceID(Context context) {
		// Tries three sources in order: the telephony device id, then Settings.Secure.ANDROID_ID,
		// then the empty string, so the result is never null.
		String strResult = null;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			strResult = telephonyManager.getDeviceId();
		}

		if (strResult == null) {
			strResult = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if (strResult == null) {
			strResult = "";
		}
		return strResult;
	}

	/**
	 * 
	 * 描述：缓存图片到sdcard上
	 */
	public static void storeImageToFile(Bitmap bitmap, String filePath) {

		try {
			if (bitmap != null) {
				// Images go under the external storage root, in the Resource.PhotoFilePath folder,
				// which is created with any missing parents.
				String strPath = getSDCardPath() + Resource.PhotoFilePath + "/";
				File fileFolder = new File(strPath);
				if (!fileFolder.exists()) {
					fileFolder.mkdirs();
				}

				File file = new File(strPath + filePath);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The bitmap is encoded as PNG, which is lossless, so the quality value of 100 has
				// no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

				byte[] buffer = stream.toByteArray();

				// The encoded bytes are written from offset 0 of the target file.
				RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
				accessFile.write(buffer);

				stream.close();
				accessFile.close();
			}
		} catch (Exception e) {
			// Any failure, including I/O errors, is only printed to stderr; the caller gets no
			// result.
			System.err.println("缓存图片出错：" + e);
		}
	}

	/**
	 * 把assets中的文件复制到指定文件夹，返回是否复制成功
	 * 
	 * @param context
	 */
	public static boolean copyFileFromAssets(Context context,
			String sourceFilePathName, String destFolder, String fileName) {
		boolean copyIsFinish = false;
		try {
			// destFolder is concatenated directly with fileName, so it must end with a path
			// separator.
			String destFilePath = destFolder + fileName;
			File dir = new File(destFolder);
			// mkdir creates only the last folder level; its parent must already exist.
			if (!dir.exists())
				dir.mkdir();
			File destFile = new File(destFilePath);
			// An existing file at the target path is deleted before the copy starts.
			if (destFile.exists()) {// 先删除原文件,否则无法新建
				destFile.delete();
			}
			AssetManager am = context.getAssets();
			InputStream input = am.open(sourceFilePathName);
			FileOutputStream fos = new FileOutputStream(destFilePath);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns 0 or -1.
			while (true) {
				int count = input.read(buffer);
				if (count > 0) {
					fos.write(buffer, 0, count);
				} else {
					break;
				}
			}
			fos.close();
			input.close();
			// Set only after both streams are closed; any IOException on the way returns false.
			copyIsFinish = true;
		} catch (IOException e) {
			copyIsFinish = false;
			e.printStackTrace();
		}
		return copyIsFinish;
	}

	/**
	 * 获取屏幕的宽度
	 */
	public static int getScreenWidth(Activity activity) {
		// Full display metrics of the activity's default display, in pixels.
		WindowManager manager = activity.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	/**
	 * 获取屏幕的高度
	 */
	public static int getScreenHeight(Activity activity) {
		WindowManager manager = activity.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}

	/**
	 * 获取手机上状态栏的高度
	 */
	public static int getStatusBarHeight(Context context) {
		// -1 means the platform resource "status_bar_height" was not found.
		int result = -1;
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * 
	 * 描述：根据角度判断方位
	 */
	public static String getAngleDecribe(String angle) {
		// Eight 45-degree sectors centred on the compass points, each boundary given in whole
		// degrees. For "100", the 68..112 range matches and 东 is returned. Values outside 0..360
		// match no branch and keep the default 北; a non-integer string throws
		// NumberFormatException.
		String direction = "北";
		int iAngle = Integer.parseInt(angle);
		if ((iAngle >= 0 && iAngle <= 22) || (iAngle >= 338 && iAngle <= 360)) {
			direction = "北";
		} else if (iAngle >= 23 && iAngle <= 67) {
			direction = "东北";
		} else if (iAngle >= 68 && iAngle <= 112) {
			direction = "东";
		} else if (iAngle >= 113 && iAngle <= 157) {
			direction = "东南";
		} else if (iAngle >= 158 && iAngle <= 202) {
			direction = "南";
		} else if (iAngle >= 203 && iAngle <= 247) {
			direction = "西南";
		} else if (iAngle >= 248 && iAngle <= 292) {
			direction = "西";
		} else if (iAngle >= 293 && iAngle <= 337) {
			direction = "西北";
		}
		return direction;
	}

	/**
	 * 获得分辨率单位px
	 * 
	 * return int[0]:宽 int[1]:高
	 * 
	 */
	public int[] getDisplayPxWithoutStateBar(Context context) {
		// context must be an Activity, or the cast below throws ClassCastException.
		int[] result = null;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		result = new int[] { dm.widthPixels, dm.heightPixels };

		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		int statusBarHeight = 0;
		if (resourceId > 0) {
			statusBarHeight = context.getResources()
					.getDimensionPixelSize(resourceId);
		}

		// Subtracts the status bar from the height. For a 1080x1920 display with a 72 px status
		// bar the result is {1080, 1848}; with no status bar resource the height is left
		// unchanged.
		result[1] = result[1] - statusBarHeight;
		return result;
	}

	/**
	 * 获得分辨率单位px
	 * 
	 * return int[0]:宽 int[1]:高
	 * 
	 */
	public static int[] getDisplayPx(Context context) {
		// Same cast requirement as above; the height here includes the status bar.
		int[] result = null;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		result = new int[] { dm.widthPixels, dm.heightPixels };
		return result;
	}

	/**
	 * 
	 * 描述：显示加载进度框
	 */
	public static ProgressDialog showProgressDialog(Context context,
			String content) {
		// Shown immediately and not cancelable by the back key, so the caller must keep the
		// returned dialog and dismiss it.
		ProgressDialog progressDialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setTitle(null);
		progressDialog.setMessage(content);
		progressDialog.setCancelable(false);
		progressDialog.show();

		return progressDialog;
	}

	public static PopupWindow showDialogPopupWindow(final Activity activity,
			Object title, String content, View.OnClickListener dialogOnClickListener) {
		// All dialog helpers inflate the same dialog_common layout and look up its title, content,
		// cancel and confirm views by id.
		View layout = LayoutInflater.from(activity).inflate(
				R.layout.dialog_common, null);
		// Width is 90% of Resource.ScreenWidth, so 1080 gives 972 px; the height wraps the
		// content.
		final PopupWindow popupWindow = new PopupWindow(layout,
				(int) (Resource.ScreenWidth * 0.9),
				WindowManager.LayoutParams.WRAP_CONTENT);

		TextView mTvTitle = (TextView) layout
				.findViewById(R.id.dialog_common_title_tv);
		TextView mTvContent = (TextView) layout
				.findViewById(R.id.dialog_common_content_tv);
		TextView mTvCancel = (TextView) layout
				.findViewById(R.id.dialog_common_cancel_tv);
		TextView mTvSure = (TextView) layout
				.findViewById(R.id.dialog_common_certain_tv);
		View mVDivider = layout.findViewById(R.id.dialog_common_devider_v);

		popupWindow.setContentView(layout);
		// Only the cancel button stays visible here; the confirm button and the divider are
		// hidden.
		mTvSure.setVisibility(View.GONE);
		mVDivider.setVisibility(View.GONE);

		// The title goes through String.valueOf, so any object works, and null shows as the text
		// "null".
		mTvTitle.setText(String.valueOf(title));
		mTvContent.setText(content);
		mTvCancel.setOnClickListener(dialogOnClickListener);

		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		// The activity window is dimmed to 0.6 alpha at once, even though the popup is returned
		// unshown; the caller must show it, and the dismiss listener restores alpha 1.
		final WindowManager.LayoutParams lp = activity.getWindow()
				.getAttributes();
		lp.alpha = 0.6f;
		activity.getWindow().setAttributes(lp);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = activity.getWindow()
						.getAttributes();
				params.alpha = 1f;
				activity.getWindow().setAttributes(params);
			}
		});

		return popupWindow;
	}

	public static Dialog showDialog(Context context, int title, String content,
			View.OnClickListener onclick) {
		// 获取自定义布局文件view
		View layout = LayoutInflater.from(context).inflate(
				R.layout.dialog_common, null);
		// Unlike the popup helpers, this builds a Dialog and shows it before returning.
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(layout);
		Window dialogWindow = dialog.getWindow();

		TextView mTvTitle = (TextView) dialogWindow
				.findViewById(R.id.dialog_common_title_tv);
		TextView mTvContent = (TextView) dialogWindow
				.findViewById(R.id.dialog_common_content_tv);
		TextView mTvCancel = (TextView) dialogWindow
				.findViewById(R.id.dialog_common_cancel_tv);
		TextView mTvSure = (TextView) dialogWindow
				.findViewById(R.id.dialog_common_certain_tv);
		View mVDivider = dialogWindow
				.findViewById(R.id.dialog_common_devider_v);

		// 设置属性
		dialog.setCancelable(false);
		mTvSure.setVisibility(View.GONE);
		mVDivider.setVisibility(View.GONE);

		// title is a string resource id, so setText(int) resolves it from resources.
		mTvTitle.setText(title);
		mTvContent.setText(content);
		mTvCancel.setOnClickListener(onclick);

		// Uses the system alert window type, which Android only allows for apps holding the
		// overlay permission.
		dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// 设置长宽
		int widthPX = Resource.ScreenWidth;
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Width set to 90% of Resource.ScreenWidth on the window attributes, after the content
		// view is in place.
		p.width = (int) (widthPX * 0.9); // 宽度为屏幕的0.9
		dialogWindow.setAttributes(p);

		dialog.show();

		return dialog;
	}

	public static PopupWindow showDialogWithCustomSure(final Activity activity,
			String title, String content, String sureBtnName,
			View.OnClickListener dialogOnClickListener, boolean isShowCancel) {
		View layout = LayoutInflater.from(activity).inflate(
				R.layout.dialog_common, null);
		final PopupWindow popupWindow = new PopupWindow(layout,
				(int) (Resource.ScreenWidth * 0.9),
				WindowManager.LayoutParams.WRAP_CONTENT);

		TextView mTvTitle = (TextView) layout
				.findViewById(R.id.dialog_common_title_tv);
		TextView mTvContent = (TextView) layout
				.findViewById(R.id.dialog_common_content_tv);
		TextView mTvCancel = (TextView) layout
				.findViewById(R.id.dialog_common_cancel_tv);
		TextView mTvSure = (TextView) layout
				.findViewById(R.id.dialog_common_certain_tv);

		mTvSure.setText(sureBtnName);
		mTvSure.setVisibility(View.VISIBLE);

		mTvTitle.setText(title);
		mTvContent.setText(content);
		// With no listener, the confirm button just dismisses the popup; a supplied listener
		// replaces that and must dismiss it itself.
		if (dialogOnClickListener == null) {
			mTvSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					popupWindow.dismiss();
				}
			});
		} else {
			mTvSure.setOnClickListener(dialogOnClickListener);
		}
		if (isShowCancel)
			mTvCancel.setVisibility(View.VISIBLE);
		else
			mTvCancel.setVisibility(View.GONE);

		// Cancel always dismisses, whether or not it is visible.
		mTvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});

		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		final WindowManager.LayoutParams lp = activity.getWindow()
				.getAttributes();
		// Dims the activity as soon as the popup is built; alpha returns to 1 only through the
		// dismiss listener, so a popup that is never shown or dismissed leaves the activity dim.
		lp.alpha = 0.6f;
		activity.getWindow().setAttributes(lp);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = activity.getWindow()
						.getAttributes();
				params.alpha = 1f;
				activity.getWindow().setAttributes(params);
			}
		});

		return popupWindow;
	}

	public static PopupWindow showDialogWithSure(final Activity activity,
			String title, String content,
			View.OnClickListener dialogOnClickListener) {
		View layout = LayoutInflater.from(activity).inflate(
				R.layout.dialog_common, null);
		final PopupWindow popupWindow = new PopupWindow(layout,
				(int) (Resource.ScreenWidth * 0.9),
				WindowManager.LayoutParams.WRAP_CONTENT);

		TextView mTvTitle = (TextView) layout
				.findViewById(R.id.dialog_common_title_tv);
		TextView mTvContent = (TextView) layout
				.findViewById(R.id.dialog_common_content_tv);
		TextView mTvCancel = (TextView) layout
				.findViewById(R.id.dialog_common_cancel_tv);
		TextView mTvSure = (TextView) layout
				.findViewById(R.id.dialog_common_certain_tv);

		mTvSure.setVisibility(View.VISIBLE);

		mTvTitle.setText(title);
		mTvContent.setText(content);
		// The confirm listener is the caller's own; nothing here dismisses the popup on confirm,
		// so the listener has to.
		mTvSure.setOnClickListener(dialogOnClickListener);

		// Cancel keeps its default label and only dismisses.
		mTvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});

		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		final WindowManager.LayoutParams lp = activity.getWindow()
				.getAttributes();
		lp.alpha = 0.6f;
		activity.getWindow().setAttributes(lp);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = activity.getWindow()
						.getAttributes();
				params.alpha = 1f;
				activity.getWindow().setAttributes(params);
			}
		});

		return popupWindow;
	}

	public static PopupWindow showDialogWithSure(final Activity activity,
			String title, String content, String sureName, String cancelName,
			View.OnClickListener sureListener, View.OnClickListener cancelListener) {
		View layout = LayoutInflater.from(activity).inflate(
				R.layout.dialog_common, null);
		final PopupWindow popupWindow = new PopupWindow(layout,
				(int) (Resource.ScreenWidth * 0.9),
				WindowManager.LayoutParams.WRAP_CONTENT);

		TextView mTvTitle = (TextView) layout
				.findViewById(R.id.dialog_common_title_tv);
		TextView mTvContent = (TextView) layout
				.findViewById(R.id.dialog_common_content_tv);
		TextView mTvCancel = (TextView) layout
				.findViewById(R.id.dialog_common_cancel_tv);
		TextView mTvSure = (TextView) layout
				.findViewById(R.id.dialog_common_certain_tv);

		mTvSure.setVisibility(View.VISIBLE);

		mTvTitle.setText(title);
		mTvContent.setText(content);

		mTvSure.setText(sureName);
		// Both buttons take caller-supplied labels and listeners; neither dismisses the popup
		// unless its listener does.
		mTvCancel.setText(cancelName);

		mTvSure.setOnClickListener(sureListener);
		mTvCancel.setOnClickListener(cancelListener);

		// Gives the popup a background, which PopupWindow needs on older Android versions before
		// touches outside it or the back key can dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		final WindowManager.LayoutParams lp = activity.getWindow()
				.getAttributes();
		lp.alpha = 0.6f;
		activity.getWindow().setAttributes(lp);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = activity.getWindow()
						.getAttributes();
				params.alpha = 1f;
				activity.getWindow().setAttributes(params);
			}
		});

		return popupWindow;
	}

	/**
	 * 旋转动画
	 */
	public static Animation getRotateAnimation(Context context) {

		// The linear interpolator keeps the rotation at a constant speed, so a repeating spin has
		// no easing at each turn.
		Animation animationRotate = AnimationUtils.loadAnimation(context,
				R.anim.sw_rotate);
		animationRotate.setInterpolator(new LinearInterpolator());
		return animationRotate;
	}

	/**
	 * 显示或隐藏软键盘
	 */
	public static void hiddenKeyboard(Context context, boolean show, View view) {
		// The manager is fetched once and cached in the static field for every later call.
		if (imm == null)
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			// show true forces the keyboard up for view; false hides it using view's window token.
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public String lengthDivision(int lineLength, String content) {
		// 循环次数,并得到根据长度处理后的字符串内容
		String contentArr = null;
		int lineCount;
		// lineCount is the ceiling of length divided by lineLength: 7 characters with lineLength 3
		// gives 3 lines. A lineLength of 0 throws ArithmeticException.
		if (content.length() != lineLength) {
			if (content.length() % lineLength != 0) {
				lineCount = content.length() / lineLength + 1;
			} else {
				lineCount = content.length() / lineLength;
			}
		} else {
			lineCount = content.length() / lineLength;
		}
		// Each pass cuts up to lineLength characters off the front of content. For "abcdefg" with
		// 3 the result is "abc\ndef\ng", with no trailing newline. Empty content gives lineCount 0
		// and returns null.
		for (int i = 0; i < lineCount; i++) {
			String line = null;
			if (content.length() > 0) { // 长度大于0
				// 判断内容的长度，如果大于每行的长度
				int t;
				if (content.length() > lineLength) {
					t = lineLength;
				} else {
					t = content.length();
				}
				line = content.substring(0, t);
				content = content.substring(t);
			}

			if (contentArr == null) {
				if (i != lineCount - 1) {
					contentArr = line + "\n";
				} else {
					contentArr = line;
				}
			} else {
				if (i != lineCount - 1) {
					contentArr += line + "\n";
				} else {
					contentArr += line;
				}
			}
		}
		return contentArr;
	}

	/**
	 * 获取軟件版本号，去除版本名稱中的非數字字符後返回int型版本號
	 */
	public int getSoftVersionInt(Context context) {
		String result = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			result = info.versionName;
			// Strips every non-digit, so "1.2.10" becomes 1210. A name with no digits leaves an
			// empty string, and the parse below throws NumberFormatException.
			result = result.replaceAll("[^0-9]", "");
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("NameNotFoundException", e);
		}
		return Integer.parseInt(result);
	}

	/**
	 * 判断SIM卡是否在位
	 */
	public String getSimState(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = tm.getSimState();
		// Only READY and ABSENT are told apart; every other SIM state maps to "SIM_UNKNOW".
		return simState == TelephonyManager.SIM_STATE_READY ? "SIM_OK"
				: simState == TelephonyManager.SIM_STATE_ABSENT ? "SIM_NO"
						: "SIM_UNKNOW";
	}
	
	/**
	 * 文件下载
	 */
	public static <T> Callback.Cancelable DownLoadFile(
			String url,String filename) {
		RequestParams params = new RequestParams(url);
		// Auto resume lets xUtils continue a partial file at the same path instead of starting
		// over.
		params.setAutoResume(true);// 断点续传
		// The target is TrackingConfig.DOCUMENT_FILE_PATH plus filename, so that path must end
		// with a separator.
		params.setSaveFilePath(TrackingConfig.DOCUMENT_FILE_PATH+filename);//指定下载目录
		// The request runs asynchronously; its callbacks only log, and the returned Cancelable is
		// the only way for the caller to stop it.
		Callback.Cancelable cancelable = x.http().get(params,
				new Callback.CommonCallback<File>() {

					@Override
					public void onCancelled(Callback.CancelledException cancelledException) {
						
					}

					@Override
					public void onError(Throwable e, boolean isOnCallback) {
						LogUtil.i("文件下载错误" + e.toString());
					}

					@Override
					public void onFinished() {
						LogUtil.i("文件下载完成");
					}

					@Override
					public void onSuccess(File result) {
						LogUtil.i("文件下载成功");
					}
				});
		return cancelable;
	}
	
	/**
	 * 文件下载
	 */
	public static <T> Callback.Cancelable DownLoadFile(String url,
			String filename,Callback.ProgressCallback<File> callback) {
		RequestParams params = new RequestParams(url);
		params.setAutoResume(true);// 断点续传
		params.setSaveFilePath(TrackingConfig.DOCUMENT_FILE_PATH+filename);//指定下载目录
		// Same request setup, but progress and results go to the caller's callback.
		return x.http().get(params, callback);
	}

	
	public static boolean isValidTagAndAlias(String s) {
        // Accepts one or more characters drawn from CJK ideographs U+4E00..U+9FA5, ASCII letters
        // and digits, underscore and the listed symbols; the empty string and any other character
        // fail.
        Pattern p = Pattern.compile("^[\\u4E00-\\u9FA50-9a-zA-Z_@!#$&*+=.|￥¥]+$");
        Matcher m = p.matcher(s);
        return m.matches();
    }
	
	public static String getTime(String m) {  
        // m is a count of minutes. 1500 gives day 1, h 25-24 = 1 and mm 1500-60-1440 = 0, so
        // "1天1时0分".
        int min = Integer.parseInt(m);  
        String time;  
        Integer day = min / 60 / 24;  
        Integer h = min / 60 - day * 24;  
        Integer mm = min - h * 60 - day * 24 * 60;  
        // Days show all three units, hours alone show hours and minutes, otherwise only minutes,
        // so "45" gives "45分".
        if (day > 0) {  
            time = day + "天" + h + "时" + mm + "分";  
        } else {  
            if (h > 0) {  
                time = h + "时" + mm + "分";  
            } else {  
                time = mm + "分";  
            }  
        }  
        return time;  
    }
	
    public static String getBreakOffTime(long diff){
		// Milliseconds per day, hour and minute; diff is a duration in milliseconds.
		final long nd = 1000 * 24 * 60 * 60;
		final long nh = 1000 * 60 * 60;
		final long nm = 1000 * 60;

		StringBuffer sb = new StringBuffer();  
		// 计算差多少天
		long day = diff / nd;
		// 计算差多少小时
		long hour = diff % nd / nh;
		// 计算差多少分钟
		long min = diff % nd % nh / nm;

		// With days and minutes all three units appear, even an hour of 0; with days but no
		// minutes, hours appear only when nonzero.
		if (day > 0 && min > 0) {
			sb.append(day + "天");
			sb.append(hour + "小时");
			sb.append(min + "分");
		} else if (day > 0 && min == 0) {
			sb.append(day + "天");
			if (hour > 0) {
			sb.append(hour + "小时");
		}
	}	else {
			// Under a day, hours appear only when nonzero; a duration under a minute yields "0分".
			if (day == 0 && min > 0) {
				if (hour > 0) {
				sb.append(hour + "小时");
				}
				sb.append(min + "分");
			} else {
				if (hour > 0) {
					sb.append(hour + "小时");
				} else {
					sb.append(min + "分");
				}
			}
		}

		return sb.toString();
	}
    
    /**
     * 判断本应用是否位于任务栈顶
     * true:位于前台，false:位于后台
     */
    public static boolean isRunningForeground (Context context)
    {
      ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
      // Reads the top activity of the first running task; get(0) throws if the returned list is
      // empty.
      ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
      String currentPackageName = cn.getPackageName();
      // True only when the top activity's package equals this app's package name.
      if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName()))
      {
        return true ;
      }
   
      return false ;
    }
   
    /**
     * 强制隐藏软键盘
     * @param context
     */
    public static void forceHideKeybord(Activity context){
       // 隐藏键盘
            try {
            	// With no focused view getCurrentFocus returns null; the resulting exception is
            	// caught and printed, and the keyboard stays as it is.
            	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),
    			InputMethodManager.HIDE_NOT_ALWAYS);//强制隐藏键
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    
}
