/*
 * Builds and reads framed packets for the link with the center. makePackage writes the head, a
 * three-byte length, the direction, the type, the UTF-8 body and an XOR checksum; parseBytes
 * slices the body back out; readPackage pulls one whole frame off a stream and checks it.
 * readPackage returns null only when the stream ends before the first byte. A stream that ends
 * later, a wrong head, a too-small length or a bad checksum throws IOException instead.
 */
package com.galravio.company.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 与中心通讯的数据包
 * <p>
 * 包格式: [0][1] 包头 0x24 0x24 | [2][3][4] 整包长度(高位在前) | [5] 方向 0xF0 手机发出, 0xF1 中心发出 |
 * [6] 类型 | [7..n-2] 包体 UTF-8 | [n-1] 校验: 之前所有字节的异或
 */
public class MakePackage {
    /**
     * 手机发出的包
     */
    public static final int FROM_APP = 0xF0;
    /**
     * 中心发出的包
     */
    public static final int FROM_CENTER = 0xF1;
    private static final int HEAD = 0x24;
    private static final int HEAD_LENGTH = 7;

    /**
     * 生成手机发往中心的包
     *
     * @param type 类型
     * @param body 包体
     */
    public byte[] generalPackage(int type, String body) {
        return makePackage(FROM_APP, type, body);
    }

    /**
     * 生成中心发往手机的包
     *
     * @param type 类型
     * @param body 包体
     */
    public byte[] centerPackage(int type, String body) {
        return makePackage(FROM_CENTER, type, body);
    }

    private byte[] makePackage(int direction, int type, String body) {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        // The total counts the 7 header bytes, the body and one checksum byte: an empty body gives
        // 8, and a 3-byte body gives 11.
        int length = HEAD_LENGTH + content.length + 1;
        byte[] pkg = new byte[length];
        pkg[0] = (byte) HEAD;
        pkg[1] = (byte) HEAD;
        // Only the low 24 bits of the length are stored, high byte first; for example, 11 is
        // written as 0x00 0x00 0x0B.
        pkg[2] = (byte) (length >> 16);
        pkg[3] = (byte) (length >> 8);
        pkg[4] = (byte) length;
        pkg[5] = (byte) direction;
        pkg[6] = (byte) type;
        System.arraycopy(content, 0, pkg, HEAD_LENGTH, content.length);
        // The checksum covers every byte before it, including the head, length, direction and
        // type.
        pkg[length - 1] = check(pkg, length - 1);
        return pkg;
    }

    /**
     * 取出包体
     *
     * @param pkg 整包
     * @return 包体文本
     */
    public String parseBytes(byte[] pkg) {
        // Expects pkg to be a whole frame, such as one returned by readPackage; the body is
        // everything from byte 7 up to the last byte.
        return new String(pkg, HEAD_LENGTH, pkg.length - HEAD_LENGTH - 1, StandardCharsets.UTF_8);
    }

    /**
     * 从流中读出一个整包
     *
     * @return 整包, 流已结束时为 null
     * @throws IOException 读取失败或包格式错误
     */
    public byte[] readPackage(InputStream in) throws IOException {
        byte[] head = new byte[HEAD_LENGTH];
        // Reading the first byte on its own lets a stream that closed between packets return null
        // rather than throw.
        if (!readFully(in, head, 0, 1)) {
            return null;
        }
        if (!readFully(in, head, 1, HEAD_LENGTH - 1)) {
            throw new IOException("数据包不完整");
        }
        if ((head[0] & 0xFF) != HEAD || (head[1] & 0xFF) != HEAD) {
            throw new IOException("包头错误");
        }
        int length = new FormaterBytes().byteToInteger(head[2] & 0xFF, head[3] & 0xFF, head[4] & 0xFF);
        // A frame must hold at least the header and the checksum, so a length below 8 is rejected
        // before any buffer is allocated.
        if (length < HEAD_LENGTH + 1) {
            throw new IOException("包长度错误");
        }
        byte[] pkg = new byte[length];
        System.arraycopy(head, 0, pkg, 0, HEAD_LENGTH);
        if (!readFully(in, pkg, HEAD_LENGTH, length - HEAD_LENGTH)) {
            throw new IOException("数据包不完整");
        }
        if (pkg[length - 1] != check(pkg, length - 1)) {
            throw new IOException("校验错误");
        }
        return pkg;
    }

    private boolean readFully(InputStream in, byte[] buffer, int offset, int count) throws IOException {
        while (count > 0) {
            // read may return fewer bytes than asked for, so the loop continues until count is
            // filled or the stream ends.
            int len = in.read(buffer, offset, count);
            if (len == -1) {
                return false;
            }
            offset += len;
            count -= len;
        }
        return true;
    }

    private byte check(byte[] pkg, int end) {
        byte result = 0;
        for (int i = 0; i < end; i++) {
            result ^= pkg[i];
        }
        return result;
    }
}
