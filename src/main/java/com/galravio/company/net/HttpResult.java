/*
 * Callback for HTTP results that passes an integer code and a result string.
 */
package com.galravio.company.net;

/**
 * http返回类
 */
public interface HttpResult {
    void result(int code, String result);
}
