package com.galravio.api;

import android.content.Context;

import com.galravio.application.TrackingApiConfig;
import com.aldetia.api.CloudRequest;

import java.util.Map;

import org.xutils.common.util.LogUtil;

/**
 * 旧平台接口请求：GET，参数放在查询串中，应答文本交给成功监听
 */
public class TrackingRequest {

	public interface SuccessResponseListener {
		void onResponse(String result);
	}

	public interface ErrorResponseListener {
		void onErrorResponse(String errMsg);
	}

	// 调用方未给错误监听时只记录日志
	private static final ErrorResponseListener logErrorListener = new ErrorResponseListener() {
		@Override
		public void onErrorResponse(String errMsg) {
			LogUtil.e(errMsg);
		}
	};

	/**
	 * 旧平台接口：TRACKING_COMMON_URL + method
	 */
	public static void sendRequest(Context context, String method,
			Map<String, String> params,
			SuccessResponseListener successListener,
			ErrorResponseListener errorListener) {
		// TRACKING_COMMON_URL is read at each call, so a new value in that field applies from the
		// next request on.
		sendRecordRequest(context, TrackingApiConfig.TRACKING_COMMON_URL,
				method, params, successListener, errorListener);
	}

	/**
	 * 推送注册接口：TRACKING_HTTP_URL + "http/Push/" + method
	 */
	public static void sendPushRequest(Context context, String method,
			Map<String, String> params,
			SuccessResponseListener successListener,
			ErrorResponseListener errorListener) {
		// The push path is appended to TRACKING_HTTP_URL at each call, so that base must end with
		// "/".
		sendRecordRequest(context, TrackingApiConfig.TRACKING_HTTP_URL
				+ "http/Push/", method, params, successListener, errorListener);
	}

	/**
	 * 任意服务器：baseUrl + method
	 */
	public static void sendRecordRequest(Context context, String baseUrl,
			String method, Map<String, String> params,
			SuccessResponseListener successListener,
			ErrorResponseListener errorListener) {
		// A null errorListener is replaced by logErrorListener, so CloudRequest always gets an
		// error listener. successListener is passed on as given.
		CloudRequest.sendUrlRequest(context, baseUrl + method, params,
				successListener, errorListener != null ? errorListener
						: logErrorListener);
	}

	/**
	 * 邀请码请求：TRACKING_INVITE_URL
	 */
	public static void sendInviteRequest(Context context,
			Map<String, String> params,
			SuccessResponseListener successListener,
			ErrorResponseListener errorListener) {
		// The invite URL is used whole; the empty method adds nothing to it.
		sendRecordRequest(context, TrackingApiConfig.TRACKING_INVITE_URL, "",
				params, successListener, errorListener);
	}
}
