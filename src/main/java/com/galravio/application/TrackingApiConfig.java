package com.galravio.application;

/** 服务器地址：默认指向本机的平台替身，运行时由邀请码应答改写 TRACKING_COMMON_URL 与 TRACKING_COMMON_CENTER */
public class TrackingApiConfig {
	/**
	 * These are mutable statics read when a request is built. Callers join them by plain
	 * concatenation, so the base URLs keep their trailing "/", e.g. TRACKING_HTTP_URL +
	 * "http/Push/".
	 */
	public static String TRACKING_HTTP_URL = "http://127.0.0.1:18080/";
	public static String TRACKING_COMMON_URL = "http://127.0.0.1:18080/common/";
	/**
	 * Host and port only, with no scheme, unlike the URL fields.
	 */
	public static String TRACKING_COMMON_CENTER = "127.0.0.1:18090";
	public static String TRACKING_COMMON_VIDEO = "http://127.0.0.1:18080/video";
	public static String BOYUN_UPDATE_URL = "http://127.0.0.1:18080/update";
	public static String TRACKING_INVITE_URL = "http://127.0.0.1:18080/invite";
	public static String LBS_URL = "http://127.0.0.1:18080/";
	/**
	 * Ends in "?" so query parameters can be appended directly.
	 */
	public static String VEH_INFO_URL = "http://127.0.0.1:18080/app/App/getVehInfo.json?";
	public static String NEWS_URL = "http://127.0.0.1:18080/news/api";
	public static String CLOUD_NEWS_URL = "http://127.0.0.1:18080/news-feed/api";
	public static String ILLEGAL_URL = "http://127.0.0.1:18080/illegal/";
	public static String COMPANY_APP_URL = "http://127.0.0.1:18080/company/";
	public static String TRACKING_APP_URL = "http://127.0.0.1:18080/tracking/";
	public static String MAIL_HOST = "127.0.0.1";
	public static String MAIL_PORT = "3025";
	public static final String PUSH_AppKey = "a14567fbf26d1c83e05d7d33";
	public static final String PUSH_MasterSecret = "0f6df5d42b7a70f44f1d417a";
}
