package com.ralrilor.app.filemanager.model;

import android.text.TextUtils;

import java.io.File;

/**
 * One file of the vault, kept as JSON in .bignox/.encryptcache: the path of the locked file
 * (".name.noxlck"), its name, size and time. Two beans are equal when their paths are.
 */
public class EncryptFileBean {
    private String filePath;
    private String fileName;
    private long fileSize;
    private long lastModified;

    /** Name, size and time are read from the file at the path. */
    public EncryptFileBean(String path) {
        filePath = path;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            fileName = file.getName();
            fileSize = file.length();
            lastModified = file.lastModified();
        }
    }

    public EncryptFileBean(DocumentInfo info) {
        filePath = info.path;
        fileName = info.displayName;
        fileSize = info.size;
        lastModified = info.lastModified;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EncryptFileBean && TextUtils.equals(filePath, ((EncryptFileBean) o).filePath);
    }

    @Override
    public int hashCode() {
        return filePath == null ? 0 : filePath.hashCode();
    }
}
