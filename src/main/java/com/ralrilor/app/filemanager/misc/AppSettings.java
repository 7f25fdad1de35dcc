package com.ralrilor.app.filemanager.misc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.RootInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots the app browses (phone storage, SD card, USB), as served by its own
 * externalstorage documents provider, kept for the app's lifetime (DApp.getAppSettings()).
 */
public class AppSettings {
    public static final String STORAGE_AUTHORITY = "com.ralrilor.app.filemanager.externalstorage.documents";

    private final Context context;
    private List<RootInfo> roots;

    public AppSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The roots of a documents provider changed (permission granted, volume mounted or removed,
     * SD access granted): the cached roots are dropped, to load again on next use, and watchers of
     * the roots are told.
     */
    public static void notifyRootsChanged(Context context, String authority) {
        AppSettings settings = DApp.getAppSettings();
        if (settings != null && STORAGE_AUTHORITY.equals(authority)) {
            settings.dropRoots();
        }
        try {
            context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri(authority), null, false);
        } catch (RuntimeException ignored) {
            // no provider for this authority
        }
    }

    /** The storage roots, loaded on first use. */
    public synchronized List<RootInfo> getRoots() {
        if (roots == null) {
            loadRoots();
        }
        return new ArrayList<>(roots);
    }

    /** The roots on removable storage (SD card, USB). */
    public List<RootInfo> getRemovableRoots() {
        List<RootInfo> removable = new ArrayList<>();
        for (RootInfo root : getRoots()) {
            if (root.isSecondaryStorage()) {
                removable.add(root);
            }
        }
        return removable;
    }

    /** The root of the archives list (the compress documents provider), opened by "uncompress". */
    public RootInfo getRootData() {
        return RootInfo.buildRootInfo(context.getString(R.string.compress_file), R.drawable.ic_menu_zip,
                "compress", "com.ralrilor.app.filemanager.compress.documents");
    }

    private synchronized void dropRoots() {
        roots = null;
    }

    private synchronized void loadRoots() {
        List<RootInfo> result = new ArrayList<>();
        Uri uri = DocumentsContract.buildRootsUri(STORAGE_AUTHORITY);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                result.add(RootInfo.fromRootsCursor(STORAGE_AUTHORITY, cursor));
            }
        } catch (RuntimeException e) {
            // The provider is not there or failed: no roots.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        roots = result;
    }
}
