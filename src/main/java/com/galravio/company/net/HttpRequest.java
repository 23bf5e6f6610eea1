/*
 * Runs HTTP text requests and sequential file downloads on a cached thread pool, and reports back
 * through a Handler bound to the Looper of the thread that built the object. doSend fetches a body
 * with executeHttp, strips outer quotes and backslash escapes, then posts HTTP_DONE or
 * HTTP_CONNECTFAIL. downLoadFile saves the URL at the given index into an apk folder on external
 * storage, posting progress while it reads, then calls itself for the next index from the worker
 * thread. Every call replaces the shared httpResult field, so overlapping requests report to the
 * latest callback.
 */
package com.galravio.company.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.common.util.LogUtil;

/**
 * 网络请求类
 */
public class HttpRequest {
    /**
     * 网络请求完成
     */
    public static final int HTTP_DONE = 0x10;
    /**
     * 连接超时
     */
    public static final int HTTP_TIMEOUT = 0x11;
    /**
     * 连接失败 | 找不到网络连接
     */
    public static final int HTTP_CONNECTFAIL = 0x12;
    /**
     * SD卡不能用
     */
    public static final int HTTP_NOTSAVE = 0x13;
    /**
     * 文件保存失败
     */
    public static final int HTTP_SAVEFAIL = 0x14;
    /**
     * 实时百分比
     */
    public static final int HTTP_LOADPERCENT = 0x15;
    /**
     * 下载完成
     */
    public static final int HTTP_LOADDONE = 0x16;
    /**
     * Shared by every request and read on the handler thread; null after destroy, in which case
     * messages are only logged.
     */
    private HttpResult httpResult;
    private final Context context;
    /**
     * These three are overwritten by each download task rather than kept per task.
     */
    private HttpURLConnection urlConnection;
    private InputStream inputStream;
    private FileOutputStream outputStream;
    /**
     * Built once, on the first download that finds external storage mounted, then reused for later
     * downloads.
     */
    private String sdPath;

    /**
     * Holds the file of the latest download; read after the copy loop to fill the HTTP_DONE
     * message.
     */
    private File fileSave;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // 接受消息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only these four codes reach the callback; HTTP_TIMEOUT and the other codes fall to
            // default and are dropped. HTTP_CONNECTFAIL carries no obj, so the callback gets null.
            switch (msg.what) {
                case HTTP_DONE:
                case HTTP_LOADPERCENT:
                case HTTP_LOADDONE:
                case HTTP_CONNECTFAIL:
                    if (httpResult != null) {
                        httpResult.result(msg.what, (String) msg.obj);
                    } else {
                        Log.i("handleMessage", String.valueOf(msg.obj));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private ExecutorService executorService;

    /**
     * 初始化对象
     */
    public HttpRequest(Context context) {
        this.context = context;
        // A cached pool starts threads as needed, so separate doSend calls run in parallel.
        executorService = Executors.newCachedThreadPool();

    }

    /**
     * 发送http请求
     *
     * @param httpResult Http回调接口
     */
    public void doSend(final String address, HttpResult httpResult) {
        this.httpResult = httpResult;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                String strResult = executeHttp(address);
                Message msg = new Message();
                if (strResult != null) {
                    // Removes one surrounding quote at each end, so a body of "abc" with quotes
                    // becomes abc.
                    if (strResult.startsWith("\"")) {
                        strResult = strResult.substring(1, strResult.length());
                    }
                    if (strResult.endsWith("\"")) {
                        strResult = strResult.substring(0, strResult.length() - 1);
                    }
                    // Pairs of backslashes are first swapped for tokens, every remaining single
                    // backslash is removed, then each token is turned back into backslashes. So
                    // {\"k\":1} becomes {"k":1}, and a\\b becomes a\b.
                    strResult = strResult.replaceAll("\\\\\\\\", "711-2").replaceAll(
                            "\\\\\\\\\\\\", "711-3").replaceAll("\\\\\\\\\\\\\\\\", "711-4")
                            .replaceAll("\\\\", "").replaceAll("711-2", "\\\\").replaceAll("711-3",
                                    "\\\\\\\\").replaceAll("711-4", "\\\\\\\\\\\\");
                    msg.what = HTTP_DONE;
                    msg.obj = strResult;
                    handler.sendMessage(msg);
                } else {
                    msg.what = HTTP_CONNECTFAIL;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 获取返回的字符串
     */
    private String executeHttp(String address) {
        // Any failure returns null, which doSend turns into HTTP_CONNECTFAIL; a timeout also posts
        // HTTP_TIMEOUT, which the handler ignores.
        Message msg = new Message();
        String result = null;
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both limits are 20 seconds; past them a SocketTimeoutException is thrown.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            InputStreamReader reader = new InputStreamReader(connection.getInputStream());
            // 声明读入对象。
            BufferedReader readers = new BufferedReader(reader);
            StringBuffer strBuffer = new StringBuffer();
            // Lines are joined with no separator, so line breaks in the body are lost; each line
            // also waits 10 ms.
            while (true) {
                String line = readers.readLine();
                if (line == null) {
                    break;
                }
                strBuffer.append(line);
                Thread.sleep(10);
            }
            // 得到结果。
            result = strBuffer.toString();
            connection.disconnect();
            reader.close();
            readers.close();
        } catch (SocketTimeoutException e) {
            Log.e("executeHttp", "ConnectTimeoutException", e);
            msg.what = HTTP_TIMEOUT;
            handler.sendMessage(msg);
        } catch (IOException e) {
            Log.e("executeHttp", "IOException", e);
            msg.what = HTTP_CONNECTFAIL;
        } catch (InterruptedException e) {
            Log.e("InterruptedException", "IOException", e);
        }
        return result;
    }

    /**
     * 递归下载文件
     */
    public void downLoadFile(final List<String> address, final int index, HttpResult httpResult) {
        // The chain stops once index reaches the list size, so an empty list does nothing.
        if (index < address.size()) {
            this.httpResult = httpResult;
            // Target folder is the external storage root followed by the package name and /apk/.
            if (sdPath == null && Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                sdPath = Environment.getExternalStorageDirectory().toString();
                sdPath += "/" + context.getPackageName() + "/apk/";
                File imageFolder = new File(sdPath);
                if (!imageFolder.exists()) {
                    imageFolder.mkdirs();
                }
            }
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    boolean isException = false;
                    Message msg = new Message();
                    try {
                        // The file name is the text after the last slash, so a URL ending in
                        // /files/app.apk saves to app.apk; anything after the name, such as a
                        // query, stays in it.
                        int start = address.get(index).lastIndexOf("/") + 1;
                        int end = address.get(index).length();
                        String appName = address.get(index).substring(start, end);
                        fileSave = new File(sdPath + appName);
                        if (!fileSave.exists()) {
                            fileSave.createNewFile();
                        }

                        URL urlA = new URL(address.get(index));
                        urlConnection = (HttpURLConnection) urlA.openConnection();
                        // Asking for identity encoding keeps the body uncompressed, so the bytes
                        // read can be compared with getContentLength for the percentage.
                        urlConnection.setRequestProperty("Accept-Encoding", "identity");
                        inputStream = urlConnection.getInputStream();
                        outputStream = new FileOutputStream(fileSave);
                        int fileLength = urlConnection.getContentLength();
                        int loadDone = 0;
                        byte[] buffer = new byte[8 * 1024];
                        while (true) {
                            int len = inputStream.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            outputStream.write(buffer, 0, len);
                            // Each chunk of up to 8 KB waits 50 ms, which slows the download.
                            Thread.sleep(50);
                            loadDone += len;
                            // This checks the callback passed to this call, not the shared field.
                            if (httpResult != null) {
                                Message msgP = new Message();
                                msgP.what = HTTP_LOADPERCENT;
                                // Long arithmetic keeps loadDone * 100 from overflowing int;
                                // 1048576 bytes of 4194304 gives 104857600 / 4194304 = 25.
                                msgP.obj = (loadDone * 100L / fileLength) + "";
                                handler.sendMessage(msgP);
                            }
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        urlConnection.disconnect();
                    } catch (FileNotFoundException e) {
                        isException = true;
                        LogUtil.e("FileNotFoundException", e);
                    } catch (IOException e) {
                        isException = true;
                        LogUtil.e("IOException", e);
                    } catch (InterruptedException e) {
                        isException = true;
                    }
                    // On success the next URL is queued on the pool before this file's HTTP_DONE
                    // is posted, so files download one after another; any exception ends the chain
                    // with HTTP_CONNECTFAIL.
                    if (!isException) {
                        msg.what = HTTP_DONE;
                        msg.obj = fileSave.toString();
                        downLoadFile(address, index + 1, httpResult);

                    } else {
                        msg.what = HTTP_CONNECTFAIL;
                    }
                    handler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Tasks already running keep going; their messages are then only logged by the handler.
     */
    public void destroy() {
        httpResult = null;
    }
}
