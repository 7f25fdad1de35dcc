/*
 * A serializable per-app cache entry with display and package names, a size, a checked flag and a
 * list of CacheInfo details.
 */
package com.ralrilor.app.filemanager.model;

import java.io.Serializable;
import java.util.List;

public class SystemCacheItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String displayName;
    public String packageName;
    public long cacheItemSize;
    public boolean isChecked;

    public List<CacheInfo> cacheItemInfos;
}
