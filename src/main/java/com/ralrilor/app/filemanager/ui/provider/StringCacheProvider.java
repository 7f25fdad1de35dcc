package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's key-value cache (KeyValueCache): the "stringcache" table of FileManagerDbHelper, one
 * row per cacheKey with its cacheValue. Rows are addressed by selection ("cacheKey=?").
 */
public class StringCacheProvider extends ContentProvider {

    private FileManagerDbHelper dbHelper;

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.ralrilor.app.filemanager.stringcache").appendPath("stringcache").build();
    }

    @Override
    public boolean onCreate() {
        dbHelper = FileManagerDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query("stringcache", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert("stringcache", null, values);
        return id < 0 ? null : uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete("stringcache", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update("stringcache", values, selection, selectionArgs);
    }
}
