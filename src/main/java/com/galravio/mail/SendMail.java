package com.galravio.mail;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galravio.application.TrackingApiConfig;
import com.galravio.util.UtilDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.http.util.EncodingUtils;

/**
 * Builds the crash-log and feedback mails with a fixed account and sends them through MailSender.
 * Sending blocks the calling thread until the transport returns.
 */
public class SendMail {

    // 邮件接收作者地址
    private final String destinationAddress = "receiver@mail.example";
    // 发送邮箱账号
    private final String userName = "sender_account";
    // 发送邮箱密码
    private final String userPwd = "YOUR_MAIL_PASSWORD";
    private Context context;

    public SendMail(Context context) {
        super();
        this.context = context;
    }

    /**
     * @Description 发送日志
     */
    @SuppressWarnings("static-access")
    public void send() {
        // A null result means there are no crash files to report, so nothing is sent and nothing
        // is deleted.
        MailBean mailInfo = makeMail();
        if (mailInfo != null) {
            MailSender mailSender = new MailSender();
            boolean isSent = mailSender.sendTextMail(mailInfo);
            // The crash directory is removed only after a successful send. On failure the files
            // stay for the next call.
            if (isSent)
                deleteFiles(new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/" + context.getPackageName() + "/crash/"));// 发送成功，移除文件
        }
    }

    /**
     * @Description 反馈
     */
    public boolean sendFeed(String content, String sender) {
        // Unlike send(), the feedback mail is always built, even when content is empty.
        MailBean mailInfo = makeFeedMail(content, sender);
        MailSender mailSender = new MailSender();
        return mailSender.sendTextMail(mailInfo);
    }

    /**
     * @return 反馈邮件内容信息
     */
    @SuppressWarnings({"rawtypes"})
    private MailBean makeFeedMail(String content, String sender) {
        MailBean mailInfo;
        mailInfo = new MailBean();
        // 这个类主要是设置邮件
        mailInfo.setMailServerHost(TrackingApiConfig.MAIL_HOST);
        mailInfo.setMailServerPort(TrackingApiConfig.MAIL_PORT);
        // Validation on makes MailSender create an authenticator from userName and userPwd.
        mailInfo.setValidate(true);
        /**
         * 这里注意用你邮箱服务器的账号属性去登录，否则登录失败
         */
        mailInfo.setUserName(userName);
        mailInfo.setUserPwd(userPwd);
        // 发送地址
        mailInfo.setFromAddress("sender@mail.example");
        // 接收地址
        mailInfo.setToAddress(destinationAddress);
        // 邮箱信息
        Tools tools = new Tools(context);
        mailInfo.setMailTheme("FeedBack_Android");
        StringBuilder sb = new StringBuilder();

        // 三个主要信息
        sb.append("软件名称:" + tools.getSoftName() + "\n");
        sb.append("软件包名:" + tools.getSoftPackage() + "\n");
        sb.append("软件版本:" + tools.getSoftVersion() + "\n");
        sb.append("发送日期:" + UtilDate.getDateFormatter() + "\n");
        sb.append("联系人:" + sender + "\n");
        // 手机的一些信息
        Field[] fields = Build.class.getDeclaredFields();
        // Reads every declared field of Build with get(null). Non-static fields, and fields whose
        // value is null, throw and are skipped by the catch.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                sb.append(field.getName() + "=" + field.get(null).toString()
                        + "\n");
            } catch (Exception e) {
                continue;
            }
        }
        sb.append("正文:" + content + "\n");
        mailInfo.setMailContent(sb.toString()); // 设置邮件正文内容
        return mailInfo;
    }

    /**
     * @return 日志邮件内容信息
     */
    @SuppressWarnings({"rawtypes"})
    private MailBean makeMail() {
        MailBean mailInfo;
        mailInfo = new MailBean();
        // 这个类主要是设置邮件
        mailInfo.setMailServerHost(TrackingApiConfig.MAIL_HOST);
        mailInfo.setMailServerPort(TrackingApiConfig.MAIL_PORT);
        mailInfo.setValidate(true);
        /**
         * 这里注意用你邮箱服务器的账号属性去登录，否则登录失败
         */
        mailInfo.setUserName(userName);
        mailInfo.setUserPwd(userPwd);
        // 发送地址
        mailInfo.setFromAddress("sender@mail.example");
        // 接收地址
        mailInfo.setToAddress("receiver@mail.example");
        // 邮箱信息
        Tools tools = new Tools(context);
        // Subject example: name "Demo", package "com.demo", version "1.2" gives
        // "Android_Demo_com.demo_1.2_" followed by the date string.
        String mailTheme = "Android_";
        mailTheme += tools.getSoftName() + "_" // 软件名称
                + tools.getSoftPackage() + "_" // 软件包名
                + tools.getSoftVersion() + "_"; // 软件版本
        mailTheme += UtilDate.getDateFormatter();
        mailInfo.setMailTheme(mailTheme);
        // Null here means storage is not mounted, or the crash directory is missing or empty.
        String mailContent = getCrashFile();
        if (mailContent == null)
            return null;
        else
            mailInfo.setMailContent(mailContent); // 设置邮件正文内容
        return mailInfo;
    }

    /**
     * 得到所有SD卡里的错误日志信息
     */
    private String getCrashFile() {
        // Stays null unless at least one crash file is found. Otherwise it starts as "" and
        // accumulates.
        String mailContent = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String crashDir = Environment.getExternalStorageDirectory().getPath()
                    + "/" + context.getPackageName() + "/crash/";
            if (new File(crashDir).exists()) {
                File[] listFiles = new File(crashDir).listFiles();
                if (listFiles.length != 0) {
                    mailContent = "";
                    for (int i = 0; i < listFiles.length; i++) {
                        String name = listFiles[i].toString();
                        // Cutting from the last "/" keeps the slash, so "…/crash/a.log" becomes
                        // "/a.log" as the file header.
                        mailContent += name.substring(
                                name.lastIndexOf("/"),
                                name.length()) + "\n";
                        FileInputStream fio;
                        try {
                            fio = new FileInputStream(name);
                            byte[] buffer = new byte[fio.available()];
                            fio.read(buffer);
                            // Three newlines separate one file's text from the next header. A file
                            // that fails to open or read contributes only its name.
                            mailContent += EncodingUtils.getString(buffer,
                                    "UTF-8") + "\n\n\n";
                            fio.close();
                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return mailContent;
    }

    /**
     * @param file 需要被删除的文件目录
     * @Description 递归删除文件
     */
    private void deleteFiles(File file) {
        // Depth-first delete: children go before their directory, since File.delete fails on a
        // non-empty directory. A path that is neither a file nor a directory is left alone.
        if (file.isFile()) {
            file.delete();
        } else {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    file.delete();
                    return;
                }
                for (int k = 0; k < files.length; k++) {
                    deleteFiles(files[k]);
                }
                file.delete();
            }
        }
    }
}
