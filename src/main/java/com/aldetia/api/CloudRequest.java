/*
 * Sends GET requests through the xUtils http module and hands either the body string or an error
 * message to the given listeners. sendRecordRequest prefixes the tracking base URL. sendUrlRequest
 * checks connectivity and turns the map into query parameters. coreRequest adds the stored cookie,
 * runs the asynchronous GET and, on success, saves a cookie value for later calls. get is a
 * separate blocking fetch of the vehicle-info URL that gunzips the body.
 */
package com.aldetia.api;

import android.content.Context;
import android.util.Log;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.util.CommonUtil;

import java.net.HttpCookie;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public class CloudRequest {
	/**
	 * Shared by every request; while it is empty no Cookie header is added, and each successful
	 * response may replace it.
	 */
	static String result_cookies = "";

	public static void sendRecordRequest(Context context, String url,
			Map<String, String> headers,
			final TrackingRequest.SuccessResponseListener successListener,
			final TrackingRequest.ErrorResponseListener errorListener) {
		sendUrlRequest(context, TrackingApiConfig.TRACKING_HTTP_URL + url,
				headers, successListener, errorListener);
	}

	public static void sendUrlRequest(Context context, String remoteUrl,
			Map<String, String> headers,
			final TrackingRequest.SuccessResponseListener successListener,
			final TrackingRequest.ErrorResponseListener errorListener) {
		if (CommonUtil.isNetworkConnected(context)) {
			RequestParams params = new RequestParams(remoteUrl);
			// Entries become query string parameters, not HTTP headers; a null map adds none.
			if (headers != null) {
				Iterator<Entry<String, String>> headerIterator = headers
						.entrySet().iterator();
				while (headerIterator.hasNext()) {
					Entry<String, String> headerEntry = headerIterator.next();
					String name = headerEntry.getKey();
					String value = headerEntry.getValue();
					params.addQueryStringParameter(name, value);
				}
			}
			coreRequest(params, successListener, errorListener);
		} else {
			// When offline no request is made and the error listener is called at once on the
			// caller's thread.
			errorListener.onErrorResponse("网络异常，请确认您的网络是否正常");
		}
	}

	private static void coreRequest(RequestParams params,
			final TrackingRequest.SuccessResponseListener successListener,
			final TrackingRequest.ErrorResponseListener errorListener) {
		if (!result_cookies.isEmpty()) {
			params.addHeader("Cookie", result_cookies);
			// The 30000 ms connect timeout is set only when a cookie is present, so a request sent
			// before any cookie is stored uses the library default.
			params.setConnectTimeout(30 * 1000);
		}

		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
				for (int i = 0; i < cookies.size(); i++) {
					HttpCookie cookie = cookies.get(i);
					// Each named cookie overwrites the one before, so the last one in store order
					// wins; only its value is kept, and that value is later sent as the whole
					// Cookie header.
					if (cookie.getName() != null) {
						result_cookies = cookie.getValue();
					}

				}

				successListener.onResponse(result);

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Every failure reaches the listener as the same timeout message; the exception
				// itself only goes to the log.
				errorListener.onErrorResponse("网络连接超时，请重试！");
				LogUtil.e(ex.toString());
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				errorListener.onErrorResponse(cex.toString());
			}

			@Override
			public void onFinished() {
				System.out.println();
			}
		});

	}

	/**
	 * Blocks until the whole body is read, and Android does not allow network calls on the main
	 * thread, so this must be called from a worker thread.
	 */
	public static String get() {
		String url = TrackingApiConfig.VEH_INFO_URL;
		System.out.println("--开始--->");
		HttpGet request = new HttpGet(url);
		String resultString = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		request.addHeader("accept-encoding", "gzip");

		ByteArrayBuffer bt = new ByteArrayBuffer(8192);
		byte[] tmp;
		try {
			response = httpClient.execute(request);
			HttpEntity he = response.getEntity();
			// The body is read as gzip; a body that is not gzip makes this throw, and the method
			// then returns the empty string.
			GZIPInputStream gis = new GZIPInputStream(he.getContent());
			tmp = new byte[4096];
			int l;
			while ((l = gis.read(tmp)) != -1) {
				bt.append(tmp, 0, l);
			}
			// Bytes collect in a buffer that grows past 8192 as needed and are decoded as UTF-8
			// only after the stream ends.
			resultString = new String(bt.toByteArray(), "utf-8");
			System.out.println("--结束--->");

		} catch (Exception e) {
			Log.i("ERR", e.toString());
		}

		return resultString;
	}
}
