/*
 * Renames a Drive file and sets its MIME type on a background thread, then hands the updated
 * metadata or the caught exception to a callback on the main thread.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.os.AsyncTask;

import com.google.api.services.drive.model.File;

/**
 * An asynchronous task to handle file updates.
 */
class UpdateFileTask extends AsyncTask<String, Void, File> {
    private Exception error;
    private UpdateFileCallback callback;

    /**
     * Update file callback interface.
     */
    public interface UpdateFileCallback {
        void onFileUpdated(File file);
        void onError(Exception e);
    }

    public UpdateFileTask(UpdateFileCallback updateCallback) {
        callback = updateCallback;
    }

    /**
     * params are the new name, the MIME type and the file id, in that order. Only metadata changes
     * and no content is sent. Fewer than three params throw inside the try and end up in error,
     * with null returned.
     */
    protected final File updateFile(String... params) {
            File result = null;
            try {
                File f = new File();
                f.setName(params[0]);
                f.setMimeType(params[1]);
                result = DriveHelper.getService().files().update(params[2], f).execute();
            } catch (Exception e) {
                Exception exception = e;
                this.error = exception;
                e.printStackTrace();
            }
        return result;
    }

    protected void deliverResult(File file) {
        super.onPostExecute(file);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onFileUpdated(file);
        }
    }

    @Override
    protected File doInBackground(String... strings) {
        return updateFile(strings);
    }

    @Override
    protected void onPostExecute(File file) {
        deliverResult(file);
    }
}
