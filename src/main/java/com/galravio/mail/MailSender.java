package com.galravio.mail;

import android.os.Build;
import android.os.StrictMode;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 发送邮件帮助类
 */
public class MailSender {

    /**
     * Replaces StrictMode policies on the calling thread and for the whole process. The VM policy
     * kills the process if a SQLite object leaks, so this applies to every component once a
     * MailSender has been built.
     */
    public MailSender() {
        // StrictMode exists only from API 9, one level above FROYO, so older devices skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .build();
            StrictMode.setThreadPolicy(policy);
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .penaltyDeath()
                    .build());
        }
    }

    /**
     * 以文本格式发送邮件
     *
     * @param mailBean 邮件信息
     * @return 是否发送成功
     */
    public boolean sendTextMail(MailBean mailBean) {
        //config the server info (include send and receive)
        Properties pro = mailBean.getProperties();
        // When validation is off, the authenticator stays null and the session carries no
        // credentials.
        VerifyAccount authenticator = null;
        if (mailBean.isValidate()) {
            //if want to verify,create new handle
            //Create a VerifyAccount inherit Authenticator
            authenticator = new VerifyAccount(mailBean.getUserName(), mailBean.getUserPwd());
        }
        //session: save the server info
        //constructor a new session according to the
        //system config attrivute (pro) and the account verifier (authenticator)
        Session sendMailSession = Session.getDefaultInstance(pro, authenticator);
        // Any MessagingException from parsing an address or from sending ends here, and the caller
        // only sees false.
        try {
            //construct a MimeMessage Object according to the sessession
            Message mailMessage = new MimeMessage(sendMailSession);
            //config send address
            Address from = new InternetAddress(mailBean.getFromAddress());
            //add send address to the message
            mailMessage.setFrom(from);
            //config recevie address
            Address to = new InternetAddress(mailBean.getToAddress());
            //add receive address to the message
            mailMessage.setRecipient(Message.RecipientType.TO, to);
            //config send theme
            mailMessage.setSubject(mailBean.getMailTheme());
            //config the send time
            mailMessage.setSentDate(new Date());
            //config the send message
            mailMessage.setText(mailBean.getMailContent());
            //send
            Transport.send(mailMessage);
            // True only means Transport.send returned without throwing. It does not confirm
            // delivery.
            return true;
        } catch (MessagingException ex) {
        }
        return false;
    }

    /**
     * 以HTML格式发送邮件
     *
     * @param mailBean 邮件信息
     * @return 是否发送成功
     */
    public boolean sendHtmlMail(MailBean mailBean) {
        //config the server info (include send and receive)
        Properties pro = mailBean.getProperties();
        //if want to verify,create new handle
        VerifyAccount authenticator = null;
        if (mailBean.isValidate()) {
            //Create a VerifyAccount inherit Authenticator
            authenticator = new VerifyAccount(mailBean.getUserName(), mailBean.getUserPwd());
        }
        //session: save the server info
        //constructor a new session according to the
        //system config attrivute and the account verifier
        Session sendMailSession = Session.getDefaultInstance(pro, authenticator);
        try {
            //construct a MimeMessage Object according to the sessession
            Message mailMessage = new MimeMessage(sendMailSession);
            //config send address
            Address from = new InternetAddress(mailBean.getFromAddress());
            //add send address to the message
            mailMessage.setFrom(from);
            //config recevie address
            Address to = new InternetAddress(mailBean.getToAddress());
            // One TO recipient. setRecipient replaces any recipients already set for that type.
            mailMessage.setRecipient(Message.RecipientType.TO, to);
            //config send theme
            mailMessage.setSubject(mailBean.getMailTheme());
            //config the send time
            mailMessage.setSentDate(new Date());
            // MimeMultipart is a Multi-composition of a container ,
            // it can be used for config send message.
            Multipart mainPart = new MimeMultipart();
            //create a Html message--bodypart
            BodyPart html = new MimeBodyPart();
            //config the send message
            html.setContent(mailBean.getMailContent(), "text/html; charset=utf-8");
            // The multipart holds just this one HTML part. The explicit utf-8 charset keeps
            // non-ASCII content readable.
            mainPart.addBodyPart(html);
            //insert the multipart to the mailmessage
            mailMessage.setContent(mainPart);
            //send
            Transport.send(mailMessage);
            // Same contract as sendTextMail: true only after Transport.send returns.
            return true;
        } catch (MessagingException ex) {
        }
        return false;
    }
}
