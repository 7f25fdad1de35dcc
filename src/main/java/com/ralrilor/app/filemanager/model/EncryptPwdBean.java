/*
 * Holds an email and password pair with plain getters and setters, plus a first-entry flag.
 */
package com.ralrilor.app.filemanager.model;

public class EncryptPwdBean {
    private String email;
    private String pwd;
    /**
     * Starts true for every new instance and changes only through setFirstIn.
     */
    private boolean isFirstIn = true;

    public String getEmail() {
        return email;
    }

    public String getPwd() {
        return pwd;
    }

    public boolean isFirstIn() {
        return isFirstIn;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstIn(boolean firstIn) {
        isFirstIn = firstIn;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
