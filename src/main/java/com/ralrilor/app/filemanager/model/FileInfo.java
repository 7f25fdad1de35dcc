/*
 * A mutable bean that a scan fills through the setters. Readers take the name, path and size
 * through the getters. Each field stays null or 0 until its setter is called.
 */
package com.ralrilor.app.filemanager.model;

/** A file found by a media-store scan: its name, absolute path, size and date added. */
public class FileInfo {
    private String fileName;
    private String fileAbsolutePath;
    private long fileSize;
    private long createTime;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileAbsolutePath() {
        return fileAbsolutePath;
    }

    public void setFileAbsolutePath(String fileAbsolutePath) {
        this.fileAbsolutePath = fileAbsolutePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The value is stored as given, with no unit conversion here.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
