/*
 * Builds the download directory once, from the external storage root, when the class loads.
 */
package com.galravio.application;

import android.os.Environment;

public class TrackingConfig {
	/** 下载文件（安装包、启动图、广告图）保存目录 */
	public static final String DOCUMENT_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/cloud_tsxcl/";
}
