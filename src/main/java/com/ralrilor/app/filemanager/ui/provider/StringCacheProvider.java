package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * The app's key-value cache (KeyValueCache): the "stringcache" table of FileManagerDbHelper, one
 * row per cacheKey with its cacheValue. Rows are addressed by selection ("cacheKey=?").
 */
public class StringCacheProvider extends TableProvider {

    public StringCacheProvider() {
        super("stringcache");
    }

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.ralrilor.app.filemanager.stringcache").appendPath("stringcache").build();
    }
}
