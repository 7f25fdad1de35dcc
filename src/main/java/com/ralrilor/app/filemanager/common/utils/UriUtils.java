package com.ralrilor.app.filemanager.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Turns the URI a viewer was opened with back into a file path. */
public class UriUtils {

    /** True for file: and content: URIs, the two kinds getPathFromUri can resolve. */
    public static boolean isFileUri(String uri) {
        return uri != null && (uri.startsWith(ContentResolver.SCHEME_FILE + ":")
                || uri.startsWith(ContentResolver.SCHEME_CONTENT + ":"));
    }

    /** The file path of a file: URI, or the _data column a content: URI offers; else null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return null;
    }
}
