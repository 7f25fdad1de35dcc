package com.ralrilor.app.filemanager.model;

import java.io.Serializable;

/**
 * One cleanable path found by the cache rules. cacheType: 0 cache of an installed app, 1 leftover
 * of an uninstalled app, 2 ad trash.
 */
public class CacheInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String path;
    public long size;
    public int cacheType;
    public boolean isChecked;
}
