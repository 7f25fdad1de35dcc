package com.ralrilor.app.filemanager.cleaner.core;

/**
 * A file under /Android/data/&lt;package&gt;/cache found by the storage scan, with its package.
 */
public class CacheInfo2 extends BaseCleaner {
    private String packageName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
