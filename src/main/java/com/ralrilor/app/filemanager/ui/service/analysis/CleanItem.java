/*
 * A single cleanable category: the scanners set its title, description and type name, hang
 * FileGroup children under it, and grow its size as each file is recorded.
 */
package com.ralrilor.app.filemanager.ui.service.analysis;

import java.io.Serializable;
import java.util.List;

public class CleanItem implements Serializable {
    private String title; //标题
    private String description;//描述
    private List<FileGroup> children;//文件列表
    /**
     * Byte total kept by the scanners' addFile, which adds each recorded file's size to the
     * current value; createGroups starts it at 0.
     */
    private long size;
    private boolean checked = false;
    /**
     * Copied into each ScannedFile's category by addFile, e.g. "Image" or "Files".
     */
    private String typeName;
    private int kind;

    public String getTitle() {
        return title;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChildren(List<FileGroup> children) {
        this.children = children;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getKind() {
        return kind;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public long getSize() {
        return size;
    }

    public List<FileGroup> getChildren() {
        return children;
    }
}
