/*
 * Holds the parsed update-check response: target version code and name, release note, package
 * size, md5 digest, download url, and the force and silent flags. It has only plain getters and
 * setters.
 */
package com.ralrilor.app.filemanager.net.response.entity;

/**
 * The boolean accessors use the get prefix (getForce, getSilent) rather than is, so any mapping
 * that relies on bean naming must follow that pattern.
 */
public class CheckUpdateInfo {
    private String note;
    private int vcode;
    private String vname;
    private boolean force;
    private boolean silent;//是否下载静默
    private int size;
    private String md5;
    private String url;

    public boolean getForce() {
        return this.force;
    }

    public String getMd5() {
        return this.md5;
    }

    public String getNote() {
        return this.note;
    }

    public boolean getSilent() {
        return this.silent;
    }

    public int getSize() {
        return this.size;
    }

    public String getUrl() {
        return this.url;
    }

    public int getVcode() {
        return this.vcode;
    }

    public String getVname() {
        return this.vname;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVcode(int vcode) {
        this.vcode = vcode;
    }

    public void setVname(String vname) {
        this.vname = vname;
    }
}
