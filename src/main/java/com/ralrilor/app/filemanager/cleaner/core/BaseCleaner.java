package com.ralrilor.app.filemanager.cleaner.core;

/**
 * A file found by the storage scan, with its check state in a clean list.
 */
public class BaseCleaner {
    private String fileName;
    private String filePath;
    private long fileSize;
    private boolean checked;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
