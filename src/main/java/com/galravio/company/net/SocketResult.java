package com.galravio.company.net;

/**
 * Socket返回
 */
public interface SocketResult {
    /**
     * @param state 状态
     * @param resultByte 字节
     */
    void content(int state, byte[] resultByte);
}
