package com.ralrilor.app.filemanager.cleaner.core;

/**
 * An APK archive found by the storage scan, with its package data and install status.
 */
public class ApkInfo extends BaseCleaner {
    private String packageName;
    private String versionName;
    private int versionCode;
    private int installStatus;
    private String appName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
