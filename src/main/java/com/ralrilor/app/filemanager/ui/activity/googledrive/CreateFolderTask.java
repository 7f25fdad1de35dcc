/*
 * Creates one Drive item from the metadata passed as the first parameter on a background thread,
 * and then reports the outcome through the callback on the main thread. The request asks for only
 * the id and parents fields back, and the created file is not passed on to onSuccess.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.os.AsyncTask;

import com.google.api.services.drive.model.File;

class CreateFolderTask extends AsyncTask<File, Void, File> {

    public interface CreateFolderCallback {
        void onSuccess();
        void onError(Exception error);
    }

    private CreateFolderCallback callback;
    /**
     * Set in the background step and read in onPostExecute. Any exception at all leads to onError.
     */
    private Exception error;

    public CreateFolderTask(CreateFolderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected File doInBackground(File... params) {
        File file = null;
        try {
            file = DriveHelper.getService().files().create(params[0])
                    .setFields("id, parents")
                    .execute();
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        return file;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess();
        }
    }
}
