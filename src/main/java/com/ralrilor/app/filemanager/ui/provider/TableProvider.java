/*
 * Maps ContentProvider queries and writes one-to-one onto a single table of the shared
 * FileManagerDbHelper; the uri only picks the provider and the uri to notify, while selection and
 * selectionArgs pick the rows.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A provider over one table of FileManagerDbHelper. Rows are addressed by selection; each change
 * is notified on the uri it was made through.
 */
public abstract class TableProvider extends ContentProvider {
    private final String table;
    /**
     * Set in onCreate, which Android runs before any query or write reaches the provider.
     */
    private FileManagerDbHelper dbHelper;

    protected TableProvider(String table) {
        this.table = table;
    }

    @Override
    public boolean onCreate() {
        dbHelper = FileManagerDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // SQLite insert returns -1 on failure, giving null; otherwise row id 5 on the unzip uri
        // gives that uri with "/5" appended. Observers are notified even when nothing was
        // inserted.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
