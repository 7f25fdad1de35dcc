/*
 * Pairs a fixed string key with an optional mutable payload, and builds keys by MD5-hashing the
 * given values joined as text.
 */
package com.ralrilor.app.filemanager.misc;

import android.support.annotation.NonNull;

public class CacheKey {

    public final String key;
    public Object payload;

    public CacheKey(String key) {
        this.key = key;
    }

    public CacheKey(String key, Object payload) {
        this.key = key;
        this.payload = payload;
    }

    /**
     * generate("a", 1) hashes "a1", and a null value adds the text "null".
     */
    public static String generate(@NonNull Object... objects) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object o : objects) {
            stringBuilder.append(String.valueOf(o));
        }
        return Md5Utils.md5(stringBuilder.toString().getBytes());
    }
}
