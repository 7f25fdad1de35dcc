/*
 * Serves the video table of the shared FileManagerDbHelper database through a content provider.
 * Query, insert, update and delete all act on that one table using only the caller's selection and
 * ignore the request URI. getContentUri builds the URI callers use, and toContentValues turns a
 * DocumentInfo into a row keyed by its path.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.model.DocumentInfo;
import javax.annotation.concurrent.GuardedBy;

import java.io.File;

@SuppressLint("DefaultLocale")
public class VideoProvider extends ContentProvider{

    private FileManagerDbHelper dbHelper;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Object lock = new Object();
    @GuardedBy("mRootsLock")
    private static ArrayMap<String, Object> roots;

    static {
        uriMatcher.addURI("com.ralrilor.app.filemanager.video", "/video", 1);
        uriMatcher.addURI("com.ralrilor.app.filemanager.video", "/video/#", 2);
        roots = new ArrayMap<>();
    }

    /**
     * Only path is read. For "/sdcard/Movies/a.mp4", root_id and path both become that string,
     * title and authority both become "a.mp4", and lastModified is the file's timestamp, 0 if the
     * file is absent. An empty or null path yields empty values. Since root_id replaces on
     * conflict, inserting the same path again replaces the earlier row.
     */
    public static ContentValues toContentValues(DocumentInfo file){
        ContentValues values = new ContentValues();
        if(!TextUtils.isEmpty(file.path)) {
            File dir = new File(file.path);
            values.put("root_id", dir.getPath());
            values.put("title", dir.getName());
            values.put("authority", dir.getName());
            values.put("path", dir.getPath());
            values.put("lastModified", dir.lastModified());
        }
        return values;
    }

    public static Uri getContentUri(){
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.ralrilor.app.filemanager.video").appendPath("video").build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.delete("video", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Callers get back the URI they passed in, with no row id appended.
        database.insert("video", null, values);
        return uri;
    }

    @Override
    public boolean onCreate() {
        // The database itself is opened only when a later call first asks the helper for it.
        dbHelper = FileManagerDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            String table = "video";
            cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }catch (Exception e){
            // a failed query yields a null cursor
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.update("video", values, selection, selectionArgs);
    }
}
