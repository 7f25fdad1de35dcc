package com.ralrilor.app.filemanager.misc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.prefs.MediaStoreHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Sends files to another app through the system share chooser. */
public class ShareHelper {

    /**
     * Shares the files (File or DocumentInfo items; folders and missing files are left out):
     * ACTION_SEND for one, ACTION_SEND_MULTIPLE for several, with their common MIME type.
     */
    public static void shareFiles(Activity activity, List<?> items) {
        if (activity == null || items == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        String mimeType = null;
        for (Object item : items) {
            File file = item instanceof File ? (File) item
                    : item instanceof DocumentInfo && ((DocumentInfo) item).path != null
                    ? new File(((DocumentInfo) item).path) : null;
            if (file == null || !file.isFile()) {
                continue;
            }
            // From Android 7 a file: URI may not leave the app; the file's media-store URI is sent.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? MediaStoreHelper.findMediaUri(activity, file) : Uri.fromFile(file);
            if (uri == null) {
                continue;
            }
            uris.add(uri);
            String type = FileUtils.getTypeForFile(file);
            if (mimeType == null) {
                mimeType = type;
            } else if (!mimeType.equals(type)) {
                String major = type.substring(0, type.indexOf('/'));
                mimeType = mimeType.startsWith(major + "/") ? major + "/*" : "*/*";
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
