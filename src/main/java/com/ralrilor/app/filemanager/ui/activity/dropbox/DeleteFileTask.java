/*
 * Deletes one Dropbox path in the background, taking the path as the first execute argument, and
 * reports the outcome on the UI thread. A DbxException is kept in error and turned into onError;
 * otherwise onSuccess is called.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

class DeleteFileTask extends AsyncTask<String, Void, Void> {

    private Exception error;

    public interface DeleteFileCallback {
        void onSuccess();
        void onError(Exception ex);
    }

    private final DbxClientV2 client;
    private final DeleteFileCallback callback;

    public DeleteFileTask(DbxClientV2 client, DeleteFileCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Only params[0] is read; any further arguments are ignored.
            client.files().deleteV2(params[0]);
        } catch (DbxException e) {
            error = e;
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
