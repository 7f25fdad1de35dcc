package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Local copies of downloaded FTP files: the "remote_download" table of FileManagerDbHelper
 * (fileName, fileSize, localPath, remotePath = documentId + remote folder, lastModified).
 */
public class RemoteDownloadManagerProvider extends TableProvider {

    public RemoteDownloadManagerProvider() {
        super("remote_download");
    }

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.ralrilor.app.filemanager.remotedownload").appendPath("remote_download").build();
    }
}
