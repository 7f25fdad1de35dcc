package com.ralrilor.app.filemanager.common.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.format.Formatter;

import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.prefs.MediaStoreHelper;

import java.io.File;
import java.util.List;

/**
 * Sizes for display, MIME types by file name, and media-store rescans of changed paths.
 */
public class FileUtils {

    /** A byte count as the system shows it, e.g. "1.5 MB". */
    public static String convertToHumanReadableSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /** The MIME type of a file: the folder type for a directory, else by its name. Never null. */
    public static String getTypeForFile(File file) {
        if (file.isDirectory()) {
            return DocumentInfo.MIME_TYPE_DIR;
        }
        return MediaStoreHelper.getMimeType(file.getName());
    }

    /**
     * Asks the media scanner to look at the path again, so a new file is added and a deleted or
     * moved one is dropped from the media store.
     */
    public static void updateMediaStore(Context context, String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** updateMediaStore for the path of every document in the list. */
    public static void updateMediaStore(Context context, List<DocumentInfo> documents) {
        if (documents == null || documents.isEmpty()) {
            return;
        }
        String[] paths = new String[documents.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = documents.get(i).path;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }
}
