/*
 * Checks on a background thread whether a zip file has a record in the unzip provider, and reports
 * one of three states together with the stored unzip path to a callback. A record matches only
 * when both its path and the archive's current byte length agree, so an archive whose size has
 * changed counts as not found. A record with a non-empty isOpened value gives STATE_OPENED;
 * otherwise the result is STATE_UNZIPPED.
 */
package com.ralrilor.app.filemanager.ui.task;

import android.database.Cursor;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.AppExecutors;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;
import com.ralrilor.app.filemanager.ui.provider.UnZipProvider;

import java.io.File;
import java.lang.ref.WeakReference;

public class UnzipTask extends AppExecutors<Void, Integer, Integer> {
    public static int STATE_NOT_FOUND = 1;
    public static int STATE_UNZIPPED = 2;
    public static int STATE_OPENED = 3;

    public interface UnzipCheckCallback {
        void onUnzipChecked(int state, String unzipPath);
    }

    private WeakReference<ComnActivity> activityRef;
    private UnzipCheckCallback callback;
    private DocumentInfo documentInfo;
    private String unzipPath;

    public UnzipTask(ComnActivity activity, DocumentInfo documentInfo, UnzipCheckCallback callback) {
        activityRef = new WeakReference<ComnActivity>(activity);
        this.documentInfo = documentInfo;
        this.callback = callback;
        // unzipPath stays empty unless a matching row supplies one.
        unzipPath = "";
    }

    @Override
    protected Integer doInBackground(Void... params) {
        File zipFile = new File(documentInfo.path);
        String[] selection = {zipFile.getPath(), zipFile.length() + ""};
        ComnActivity activity = activityRef.get();
        if (activity == null) {
            // A null result tells onPostExecute to skip the callback once the activity is gone.
            return null;
        }
        Cursor cursor = activity.getContentResolver().query(UnZipProvider.getContentUri(), null, "filePath=? and fileSize=?", selection, null);
        if (cursor != null && cursor.moveToNext()) {
            unzipPath = DocumentInfo.getCursorString(cursor, "unZipPath");
            String isOpened = DocumentInfo.getCursorString(cursor, "isOpened");
            if (TextUtils.isEmpty(isOpened)) {
                FileHelper.closeCursor(cursor);
                return STATE_UNZIPPED;
            } else {
                FileHelper.closeCursor(cursor);
                return STATE_OPENED;
            }
        } else {
            FileHelper.closeCursor(cursor);
            return STATE_NOT_FOUND;
        }
    }

    @Override
    protected void onPostExecute(Integer state) {
        // A null state, from a lost activity, skips the callback. Otherwise the callback gets the
        // state and the unzip path.
        if (state == null) {
            return;
        }
        callback.onUnzipChecked(state, unzipPath);
    }
}
