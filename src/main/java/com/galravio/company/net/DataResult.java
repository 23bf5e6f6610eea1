/*
 * Callback that hands over an integer code together with an org.json JSONObject.
 */
package com.galravio.company.net;

import org.json.JSONObject;

/**
 * 数据回调
 */
public interface DataResult {

    void content(int code, JSONObject obj);
}
