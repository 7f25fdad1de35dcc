/*
 * Stores string and long values by key as rows in StringCacheProvider, reached through the
 * application's ContentResolver with the columns cacheKey and cacheValue. The static app reference
 * is filled in by getInstance(), and since the private holder and constructor make that the only
 * way to reach the instance, app is set before any method runs. Getters read the first matching
 * row and fall back to a default. Setters query first, update only when the stored value differs,
 * and insert when no row matches.
 */
package com.ralrilor.app.filemanager.common.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.ui.provider.StringCacheProvider;

public class KeyValueCache {

    private static DApp app;

    private KeyValueCache() {
    }

    public static KeyValueCache getInstance() {
        if (app == null) {
            app = DApp.getInstance();
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns an empty string both when the key has no row and when the query gives no cursor.
     */
    public String getStringValue(String key) {
        Uri uri = StringCacheProvider.getContentUri();
        Cursor cursor = app.getContentResolver().query(uri, null, "cacheKey=?", new String[]{key}, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getString(cursor.getColumnIndex("cacheValue"));
            }
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return "";
    }

    /**
     * Returns 0 when no row matches, so a stored 0 looks the same as a missing key.
     */
    public long getLongValue(String key) {
        Uri uri = StringCacheProvider.getContentUri();
        Cursor cursor = app.getContentResolver().query(uri, null, "cacheKey=?", new String[]{key}, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex("cacheValue"));
            }
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return 0;
    }

    public void setLongValue(String key, long value) {
        Uri uri = StringCacheProvider.getContentUri();
        Cursor cursor = app.getContentResolver().query(uri, null, "cacheKey=?", new String[]{key}, null);
        // Example: setLongValue(k, 5) inserts a row, a second setLongValue(k, 5) finds 5 and
        // writes nothing, and setLongValue(k, 6) updates the existing row.
        if (cursor!= null && cursor.moveToNext()) {
            if (value != cursor.getLong(cursor.getColumnIndex("cacheValue"))) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("cacheKey", key);
                contentValues.put("cacheValue", value);
                app.getContentResolver().update(uri, contentValues, "cacheKey=?", new String[]{key});
            }
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("cacheKey", key);
            contentValues.put("cacheValue", value);
            app.getContentResolver().insert(uri, contentValues);
        }
        FileHelper.closeCursor(cursor);
    }

    public void setStringValue(String key, String value) {
        Uri uri = StringCacheProvider.getContentUri();
        Cursor cursor = app.getContentResolver().query(uri, null, "cacheKey=?", new String[]{key}, null);
        if (cursor!= null && cursor.moveToNext()) {
            // TextUtils.equals treats two nulls as equal, so storing null over null skips the
            // update.
            if (!TextUtils.equals(value, cursor.getString(cursor.getColumnIndex("cacheValue")))) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("cacheKey", key);
                contentValues.put("cacheValue", value);
                app.getContentResolver().update(uri, contentValues, "cacheKey=?", new String[]{key});
            }
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("cacheKey", key);
            contentValues.put("cacheValue", value);
            app.getContentResolver().insert(uri, contentValues);
        }
        FileHelper.closeCursor(cursor);
    }

    private static class InstanceHolder {
        private static final KeyValueCache INSTANCE = new KeyValueCache();
    }
}
