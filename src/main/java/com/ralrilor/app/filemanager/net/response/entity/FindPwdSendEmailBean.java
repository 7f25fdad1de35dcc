package com.ralrilor.app.filemanager.net.response.entity;

/**
 * Reply of the e-mail code request: the token that the code check must send back.
 */
public class FindPwdSendEmailBean {
    private String token;

    public String getToken() {
        return token;
    }
}
