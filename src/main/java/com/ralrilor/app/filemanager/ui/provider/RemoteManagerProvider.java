package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Saved FTP servers: the "remote" table of FileManagerDbHelper, one row per server with the
 * columns of FTPInfo. Rows are addressed by selection ("serverName=? and port=?").
 */
public class RemoteManagerProvider extends ContentProvider {

    private FileManagerDbHelper dbHelper;

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.ralrilor.app.filemanager.remote").appendPath("remote").build();
    }

    @Override
    public boolean onCreate() {
        dbHelper = FileManagerDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query("remote", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert("remote", null, values);
        return id < 0 ? null : uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete("remote", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update("remote", values, selection, selectionArgs);
    }
}
