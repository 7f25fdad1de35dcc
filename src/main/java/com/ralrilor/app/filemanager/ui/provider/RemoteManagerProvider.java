package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Saved FTP servers: the "remote" table of FileManagerDbHelper, one row per server with the
 * columns of FTPInfo. Rows are addressed by selection ("serverName=? and port=?").
 */
public class RemoteManagerProvider extends TableProvider {

    public RemoteManagerProvider() {
        super("remote");
    }

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.ralrilor.app.filemanager.remote").appendPath("remote").build();
    }
}
