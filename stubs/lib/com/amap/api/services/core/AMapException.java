/*
 * Stand-in for AMap's SDK class com.amap.api.services.core.AMapException: the result codes of AMap's searches
 * (1000 = success).
 */
package com.amap.api.services.core;

public class AMapException extends Exception {
	/**
	 * Only the success code here; AMap's class also defines error codes.
	 */
	public static final int CODE_AMAP_SUCCESS = 1000;
}
