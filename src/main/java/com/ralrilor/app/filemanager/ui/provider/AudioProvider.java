/*
 * Provides content-provider access to the app's "audio" table and turns a DocumentInfo's file path
 * into column values for it. onCreate fetches the shared database helper. Query, insert, update
 * and delete then pass the caller's selection straight to that database; the URI is not used to
 * choose rows. getContentUri supplies the base URI for this authority.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.model.DocumentInfo;
import javax.annotation.concurrent.GuardedBy;

import java.io.File;

@SuppressLint("DefaultLocale")
public class AudioProvider extends ContentProvider {
    private FileManagerDbHelper dbHelper;
    private static final UriMatcher sUriMatcher;
    private static final Object sLock = new Object();

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.ralrilor.app.filemanager.audio",
                "/audio", 1);
        sUriMatcher.addURI("com.ralrilor.app.filemanager.audio",
                "/audio/#", 2);
    }

    @GuardedBy("mRootsLock")
    private static ArrayMap<String, Object> sRoots = new ArrayMap<>();


    /**
     * Builds column values for the audio table, which are empty if doc.path is null or empty. For
     * the path /music/a.mp3, root_id and path both get /music/a.mp3, and title and authority both
     * get a.mp3. lastModified comes from the file system and is 0 if the file does not exist.
     */
    public static ContentValues toContentValues(DocumentInfo doc) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(doc.path)) {
            File file = new File(doc.path);
            values.put("root_id", file.getPath());
            values.put("title", file.getName());
            values.put("authority", file.getName());
            values.put("path", file.getPath());
            values.put("lastModified", file.lastModified());
        }
        return values;
    }

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.ralrilor.app.filemanager.audio").appendPath("audio").build();
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete("audio", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id that insert returns is dropped, so the caller gets back the URI it passed
        // in, not one that names the new row.
        dbHelper.getWritableDatabase().insert("audio", null, values);
        return uri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = FileManagerDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        try {
            result = dbHelper.getReadableDatabase().query("audio", projection,
                    selection, selectionArgs, null, null, sortOrder);
        } catch (Exception ignored) {}
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update("audio", values, selection, selectionArgs);
    }

}
