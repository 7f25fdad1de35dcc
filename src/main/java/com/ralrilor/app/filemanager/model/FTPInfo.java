/*
 * A serializable record of FTP connection settings, kept in public fields; port, connect mode,
 * anonymous, FTPS port, SSL and trust-manager options are stored as strings, and lastModified as a
 * long.
 */
package com.ralrilor.app.filemanager.model;

import java.io.Serializable;

public class FTPInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String displayName;
    public String serverName;
    public String remotePath;
    public String username;
    public String password;
    public long lastModified;
    public String charset;
    public String port;
    public String connectMode;
    public String anonymous;
    public String ftpmode;
    public String ftpsport;
    public String ssl;
    public String trustmgr;
}
