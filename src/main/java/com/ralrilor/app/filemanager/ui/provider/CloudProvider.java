/*
 * Provides content-provider access to the app's "cloud" table, where delete and update act on the
 * single row named by the URI's last path segment. Those two methods read that segment as the row
 * _id and ignore the caller's selection, and delete then notifies observers of the URI. Insert and
 * query pass the caller's values or selection through unchanged. Every operation uses the shared
 * database helper that onCreate obtains.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import javax.annotation.concurrent.GuardedBy;

@SuppressLint("DefaultLocale")
public class CloudProvider extends ContentProvider {

    private FileManagerDbHelper dbHelper;
    private static final UriMatcher sUriMatcher;
    private static final Object sLock = new Object();

    static {
        //初始化 UriMatcher 对象
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        //使用"#"表示匹配任意数字
        sUriMatcher.addURI("com.ralrilor.app.filemanager.cloud", "/cloud", 1);
        sUriMatcher.addURI("com.ralrilor.app.filemanager.cloud", "/cloud/#", 2);
    }

    @GuardedBy("mRootsLock")
    private static ArrayMap<String, Object> sRoots = new ArrayMap<>();

    public static Uri getContentUri() {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.ralrilor.app.filemanager.cloud").appendPath("cloud").build();
        Log.i("SRLog","buildCloud: " + uri);
        return uri;
    }

    public static Uri getCloudUri() {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.ralrilor.app.filemanager.cloud").appendPath("cloud").build();
        Log.i("SRLog", "buildCloud: " + uri);
        return uri;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        int rows = dbHelper.getWritableDatabase().delete(
                "cloud", "_id=?", new String[] { uri.getLastPathSegment() });
        Context context = getContext();
        assert context != null;
        // Observers registered on this URI are told of the change, and the false flag requests no
        // sync to the network.
        context.getContentResolver().notifyChange(uri, null, false);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        dbHelper.getWritableDatabase().insert("cloud", null, values);
        // The id of the inserted row is discarded, and the caller's URI is returned unchanged.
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
            result = dbHelper.getReadableDatabase().query("cloud", projection,
                    selection, selectionArgs, null, null, sortOrder);
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] strings) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        Log.i("SRLog", "update a record");
        String segment = uri.getLastPathSegment();
        Log.i("SRLog", "segment:" + segment);
        // The segment is parsed as a long, so .../cloud/7 updates the row where _id=7. A segment
        // that is not a number throws NumberFormatException before the database is touched.
        return writableDatabase.update("cloud", values, "_id=" + Long.parseLong(segment), null);
    }
}
