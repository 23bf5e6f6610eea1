/*
 * Supplies one fixed username and password to JavaMail, which calls getPasswordAuthentication on
 * this Authenticator when a mail session needs credentials.
 */
package com.galravio.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class VerifyAccount extends Authenticator {
    //verfiy info (username)
    private String userName = null;
    //(password)
    private String userPwd = null;

    /**
     * Leaves both credentials null, and nothing in this class sets them later.
     */
    public VerifyAccount() {
        super();
    }

    public VerifyAccount(String username, String userPwd) {
        super();
        this.userName = username;
        this.userPwd = userPwd;
    }

    //return PasswordAthentication in the way userName\Password
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Builds a new object from the stored pair on each call.
        return new PasswordAuthentication(userName, userPwd);
    }
}
