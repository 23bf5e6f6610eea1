package com.galravio.company.net;

import java.io.UnsupportedEncodingException;

/**
 * 格式化数据
 */
public class FormaterBytes {
    /**
     * 将字节数组转换为换为十六进制字符串
     *
     * @param bytes 需要转换的字节
     * @return 转换后的值
     */
    public String toHexString(byte[] bytes) {
        // Each byte becomes two lowercase hex digits plus a space, so {0x0A, 0xFF} gives "0a ff "
        // and an empty array gives "".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF; // 与运算(都为1时才会为1)
            if (v > 0xF) { // 0xF对应2进制的15
                stringBuilder.append(Integer.toHexString(v) + " ");
            } else {
                stringBuilder.append("0" + Integer.toHexString(v) + " ");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 将两个字节转换为0-65535的一个值
     *
     * @param a 需要转换的字节
     * @param b 需要转换的字节
     * @return 返回转换后的值
     */
    public int byteToInt(byte a, byte b) {
        String stringA = "";
        // Bytes are masked to 0-255 and padded to two hex digits before parsing; without the pad
        // 0x01,0x02 would parse "012" (18) instead of "0102" (258). 0x01,0xFF gives 511.
        int v = a & 0xFF; // 与运算(都为1时才会为1)
        if (v > 0xF) { // 0xF对应2进制的15
            stringA = Integer.toHexString(v);
        } else {
            stringA = "0" + Integer.toHexString(v);
        }
        v = b & 0xFF; // 与运算(都为1时才会为1)
        if (v > 0xF) { // 0xF对应2进制的15
            return Integer.parseInt(stringA + Integer.toHexString(v), 16);
        } else {
            return Integer.parseInt(stringA + "0" + Integer.toHexString(v), 16);
        }
    }

    /**
     * 两个0-255的字节转换为65536以内的int值
     *
     * @param a 需要转换的字节
     * @param b 需要转换的字节
     * @return 返回转换后的值
     */
    public int byteToInteger(int a, int b) {
        // Only the low 8 bits of each argument are kept, so (-1, 2) gives 0xFF02 = 65282.
        a = a & 0xFF;// 去掉负号，转换成正值
        b = b & 0xFF;
        // 高地（8位）则左移8位；
        return (a << 8) | b;
    }

    /**
     * 三个字节转换为int类型
     */
    public int byteToInteger(int a, int b, int c) {
        //逆向: a = v>>16; b = v>>8 & 0xFF; c = v & 0xFF;
        return (a << 16) | (b << 8) | c;
    }

    /**
     * 四个字节转换为一个int类型
     */
    public int byteToInteger(int a, int b, int c, int d) {
        // Arguments are not masked, so each must already be 0-255 or the bits overlap; a >= 128
        // gives a negative int.
        return (a << 24) | (b << 16) | (c << 8) | d;
    }


    /**
     * 不足位补0
     *
     * @param byteLength 补齐的长度
     * @param str        字符串
     * @return 字符串等于指定的长度
     */
    public String appendZero(int byteLength, String str) {
        int lengthS = 0;
        try {
            // Counts GBK bytes rather than chars, e.g. "ab中" is 4 bytes. If GBK is unavailable the
            // count stays 0.
            lengthS = str.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
        }
        String result = lengthS + "";
        // Returns the byte count as zero-padded decimal: 4 with byteLength 4 gives "0004". A count
        // with more digits than byteLength comes back unpadded.
        for (int i = 0; i < byteLength - (lengthS + "").length(); i++) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * 补齐长度并返回字节长度
     *
     * @param byteLength 补齐的长度
     * @param str        字符串
     * @param pkgLength  附加到字节长度上的长度
     * @return 补齐宽度并返回字节长度
     */
    public String appendZero(int byteLength, String str, int pkgLength) {
        String result = "";
        try {
            // pkgLength is added before padding; if GBK is unavailable the result is "".
            int lengthS = str.getBytes("GBK").length + pkgLength;
            result = lengthS + "";
            for (int i = 0; i < byteLength - (lengthS + "").length(); i++) {
                result = "0" + result;
            }
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }
}
