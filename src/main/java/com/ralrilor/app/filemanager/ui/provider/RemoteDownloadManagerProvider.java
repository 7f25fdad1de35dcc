package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Local copies of downloaded FTP files: the "remote_download" table of FileManagerDbHelper
 * (fileName, fileSize, localPath, remotePath = documentId + remote folder, lastModified).
 */
public class RemoteDownloadManagerProvider extends ContentProvider {

    private FileManagerDbHelper dbHelper;

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.ralrilor.app.filemanager.remotedownload").appendPath("remote_download").build();
    }

    @Override
    public boolean onCreate() {
        dbHelper = FileManagerDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query("remote_download", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert("remote_download", null, values);
        return id < 0 ? null : uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete("remote_download", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update("remote_download", values, selection, selectionArgs);
    }
}
