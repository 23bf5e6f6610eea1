/*
 * Runs one TCP session with the center. The constructor starts a thread that connects, sends a
 * type-1 login packet, waits for the reply and then loops reading packets; sendPkg writes on a
 * single background executor, and closeSocket shuts both down. Results reach SocketResult on the
 * main thread as codes 0, 1, 3 and 4, and none are delivered once closeSocket has run. socket and
 * isClosed are shared across threads, so they are volatile, and their handoff is guarded by
 * synchronizing on this.
 */
package com.galravio.company.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 与中心的TCP连接: 创建后自动连接并登录, 结果在主线程通过 SocketResult 返回
 * (0 登录成功, 1 连接或登录失败, 3 收到一个整包, 4 接收失败或连接断开)
 */
public class SocketTCP {
    /**
     * Ten seconds, used both for the connect and for waiting on the login reply.
     */
    private static final int TIMEOUT = 10000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private final SocketResult socketResult;
    private volatile Socket socket;
    private volatile boolean isClosed = false;

    /**
     * @param center    中心地址 host:port
     * @param loginBody 登录包内容
     */
    public SocketTCP(final String center, SocketResult socketResult, final String loginBody) {
        this.socketResult = socketResult;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(center, loginBody);
            }
        }).start();
    }

    private void connect(String center, String loginBody) {
        MakePackage makePackage = new MakePackage();
        boolean isLogin = false;
        try {
            // Host and port are split at the last colon. Without a colon, index is -1, substring
            // throws, and the catch reports 1.
            int index = center.lastIndexOf(":");
            Socket newSocket = new Socket();
            // The socket is published under the same lock that closeSocket takes. A close that
            // runs first stops the connect here; a close that runs afterwards finds this socket
            // and closes it.
            synchronized (this) {
                if (isClosed) {
                    return;
                }
                socket = newSocket;
            }
            newSocket.connect(new InetSocketAddress(center.substring(0, index),
                    Integer.parseInt(center.substring(index + 1).trim())), TIMEOUT);
            newSocket.setSoTimeout(TIMEOUT);
            OutputStream outputStream = newSocket.getOutputStream();
            InputStream inputStream = newSocket.getInputStream();
            outputStream.write(makePackage.generalPackage(1, loginBody));
            outputStream.flush();
            byte[] answer = makePackage.readPackage(inputStream);
            // Login succeeds only when a reply arrives with type byte 1 and a body of exactly "1";
            // anything else closes the socket and reports 1.
            if (answer == null || (answer[6] & 0xFF) != 1 || !makePackage.parseBytes(answer).equals("1")) {
                newSocket.close();
                sendResult(1, null);
                return;
            }
            // After login, reads block with no timeout, so an idle link is not dropped by the
            // 10-second limit.
            newSocket.setSoTimeout(0);
            isLogin = true;
            sendResult(0, null);
            while (true) {
                byte[] pkg = makePackage.readPackage(inputStream);
                if (pkg == null) {
                    break;
                }
                sendResult(3, pkg);
            }
            sendResult(4, null);
        } catch (IOException | RuntimeException e) {
            Log.i("SocketTCP", "socket closed: " + e);
            // isLogin picks the code: a failure before login reports 1, and a failure after login
            // reports 4.
            sendResult(isLogin ? 4 : 1, null);
        }
    }

    /**
     * 在主线程返回结果, 主动关闭后不再返回
     */
    private void sendResult(final int state, final byte[] pkg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the runnable executes on the main thread, so results queued
                // just before closeSocket are dropped too.
                if (!isClosed && socketResult != null) {
                    socketResult.content(state, pkg);
                }
            }
        });
    }

    /**
     * 发送数据包(后台线程写出)
     */
    public void sendPkg(final byte[] pkg) {
        if (isClosed) {
            return;
        }
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Socket current = socket;
                // Drops the packet if no socket exists yet or it has not connected.
                if (current == null || !current.isConnected()) {
                    return;
                }
                try {
                    OutputStream outputStream = current.getOutputStream();
                    outputStream.write(pkg);
                    outputStream.flush();
                } catch (IOException e) {
                    // 写失败时关闭连接, 由接收线程返回 4
                    try {
                        current.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    /**
     * 主动关闭连接
     */
    public void closeSocket() {
        Socket current;
        synchronized (this) {
            isClosed = true;
            current = socket;
        }
        // Queued sends still run after shutdown; once the socket is closed their writes fail and
        // the errors are swallowed. Closing also makes the blocked read throw, and because
        // isClosed is already set, no result is delivered.
        sendExecutor.shutdown();
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }
}
