/*
 * Deletes the Drive file whose id is the first parameter on a background thread. It then calls
 * onSuccess or onError on the main thread, depending on whether the request threw; any further ids
 * are ignored.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.os.AsyncTask;

class DeleteFileTask extends AsyncTask<String, Void, Void> {

    /**
     * Carries an exception from doInBackground to onPostExecute.
     */
    private Exception error;
    private DeleteCallback callback;

    public interface DeleteCallback {
        void onSuccess();
        void onError(Exception error);
    }

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... fileIds) {
        try {
            DriveHelper.getService().files().delete(fileIds[0]).execute();
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess();
        }
    }
}
