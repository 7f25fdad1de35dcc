/*
 * Lists a Dropbox folder in the background, taking the folder path as the first execute argument,
 * and delivers the ListFolderResult to a callback on the UI thread. A DbxException is kept in
 * error and routed to onError; otherwise onSuccess gets the result.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

class FetchMetadataTask extends AsyncTask<String, Void, ListFolderResult> {

    public interface FetchMetadataCallback {
        void onSuccess(ListFolderResult result);
        void onError(Exception ex);
    }

    private final DbxClientV2 client;
    private final FetchMetadataCallback callback;
    private Exception error;

    public FetchMetadataTask(DbxClientV2 client, FetchMetadataCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        ListFolderResult metadata = null;
        try {
            // A single listFolder call; no continuation requests are made.
            metadata = client.files().listFolder(params[0]);
        } catch (DbxException ex) {
            error = ex;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
