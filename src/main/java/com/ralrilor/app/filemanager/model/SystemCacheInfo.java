/*
 * A serializable group of cache entries of one type, holding a total size, a checked flag and the
 * list of per-app items.
 */
package com.ralrilor.app.filemanager.model;

import java.io.Serializable;
import java.util.List;

public class SystemCacheInfo implements Serializable{
    private static final long serialVersionUID = 1L;
    public String cacheType;
    public long cacheSize;
    public boolean isChecked;
    public List<SystemCacheItemInfo> cacheInfos;
}
