package com.ralrilor.app.filemanager.model;

import java.util.List;

/**
 * One card of the Clean tab: its name, releasable size and the files it lists. A single card
 * (cache trash) shows a tip instead of thumbnails.
 */
public class CleanResultInfo {
    public String name;
    public long size;
    public List<DocumentInfo> content;
    public boolean isSingle;
}
