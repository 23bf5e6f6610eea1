/*
 * Callback that reports an integer event type and a list position.
 */
package com.galravio.company.net;

public interface ListListener {
    void result(int eventType, int position);
}
