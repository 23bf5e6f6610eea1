/*
 * Carries SMTP server settings and one message's addresses, subject and body as plain mutable
 * fields. Only getProperties turns the host, port and validate flag into JavaMail session
 * properties; the credentials and message fields are read back through getters.
 */
package com.galravio.mail;

import java.util.Properties;

/**
 * 邮件信息：SMTP 服务器设置与邮件内容
 */
public class MailBean {
    // 发送邮件的服务器地址和端口
    private String mailServerHost;
    private String mailServerPort;
    // 是否需要身份验证
    private boolean validate = false;
    // 登录邮件发送服务器的用户名和密码
    private String userName;
    private String userPwd;
    // 发件人地址
    private String fromAddress;
    // 收件人地址
    private String toAddress;
    // 邮件主题
    private String mailTheme;
    // 邮件正文
    private String mailContent;

    /**
     * @return 邮件会话属性：服务器地址、端口、是否验证
     */
    public Properties getProperties() {
        // Host and port have no getters; they leave the bean only through these properties.
        // Properties is a Hashtable, so put throws NullPointerException if either was never set.
        Properties p = new Properties();
        p.put("mail.smtp.host", this.mailServerHost);
        p.put("mail.smtp.port", this.mailServerPort);
        // The flag is stored as the string "true" or "false", the text form in which
        // mail.smtp.auth is read.
        p.put("mail.smtp.auth", validate ? "true" : "false");
        return p;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getMailTheme() {
        return mailTheme;
    }

    public void setMailTheme(String mailTheme) {
        this.mailTheme = mailTheme;
    }

    public String getMailContent() {
        return mailContent;
    }

    public void setMailContent(String mailContent) {
        this.mailContent = mailContent;
    }
}
