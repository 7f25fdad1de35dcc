package com.ralrilor.app.filemanager.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

public class DocumentInfo {
    public DocumentInfo() {
    }

    public DocumentInfo(String path) {
    }

    public static DocumentInfo fromUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        return null;
    }

    public static String getCursorString(Cursor cursor, String column) {
        return null;
    }

    public static int getCursorInt(Cursor cursor, String column) {
        return 0;
    }

    public static long getCursorLong(Cursor cursor, String column) {
        return 0;
    }

    public static double getCursorDouble(Cursor cursor, String column) {
        return 0;
    }
}
