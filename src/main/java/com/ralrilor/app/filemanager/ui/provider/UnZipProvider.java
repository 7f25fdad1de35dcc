package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Records of extracted archives, table "unzip" of FileManagerDbHelper (fileName, fileSize,
 * filePath, unZipPath, isOpened, lastModified). ExtractTask writes them, UnzipTask reads them.
 */
public class UnZipProvider extends TableProvider {

    public UnZipProvider() {
        super("unzip");
    }

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.ralrilor.app.filemanager.unzip").appendPath("unzip").build();
    }
}
