/*
 * A record for one file found by a scanner, carrying its id, name, path, size, modification time
 * and the category copied from its CleanItem's type name.
 */
package com.ralrilor.app.filemanager.ui.service.analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 已扫描到的文件类
 */
public class ScannedFile implements Serializable {
    /**
     * Set from the static counter of whichever scanner created the entry; FileScanner and
     * WeChatScanner each keep their own counter.
     */
    private long id;
    private String name = "";
    private String path;
    private long size;
    private long lastModified;
    private boolean selected = false;
    private String category;
    private int index = -1;
    private List<ScannedFile> children = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
