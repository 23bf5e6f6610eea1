/*
 * Holds process-wide static values: the preference file name, a photo path, the screen size and
 * the fields of two login sessions. All are public and mutable, and the strings start empty rather
 * than null.
 */
package com.galravio.application;

/** 登录会话与屏幕信息 */
public class Resource {
	public static final String SharedPreferencesFile = "tracking_preferences";
	public static final String PhotoFilePath = "/cloud_tsxcl/photo";

	public static int ScreenWidth;
	public static int ScreenHeight;

	// 旧版个人/企业登录
	public static int VehID;
	public static String Token = "";
	public static String Cph = "";
	public static String EVehID = "";
	public static String EVUid = "";
	public static String EVToken = "";

	// 云平台登录
	public static int cloudVehID;
	public static String cloudCph = "";
	public static String cloudCarType = "";
	public static int cloudEVUid;
	public static int accountType;
	public static long LOGIN_SYSTEM_TIME;
}
