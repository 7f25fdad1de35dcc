/*
 * Creates a folder in Dropbox on a background thread and reports the outcome on the UI thread
 * through CreateFolderCallback. doInBackground joins the parent path and the folder name and calls
 * the client; any DbxException is stored in a field rather than thrown. onPostExecute then reads
 * that field to pick which callback to call.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderResult;

class CreateFolderTask extends AsyncTask<String, Void, CreateFolderResult> {

    private final Context context;
    private final DbxClientV2 client;
    private final CreateFolderCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute; a non-null value means the Dropbox call
     * failed.
     */
    private Exception exception;

    public interface CreateFolderCallback {
        void onSuccess(CreateFolderResult result);
        void onError(Exception e);
    }

    CreateFolderTask(Context context, DbxClientV2 client, CreateFolderCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected CreateFolderResult doInBackground(String... params) {
        CreateFolderResult result = null;
        // params[0] is the folder name and params[1] the parent path, so name "docs" with parent
        // "" becomes "/docs" (root) and with parent "/a" becomes "/a/docs".
        try {
            Log.i("DropBoxFilesActivity", "path: " + params[1] + "/" + params[0]);
            result = client.files().createFolderV2(params[1] + "/" + params[0]);
        } catch (DbxException ex) {
            ex.printStackTrace();
            exception = ex;
        }

        return result;
    }

    @Override
    protected void onPostExecute(CreateFolderResult result) {
        super.onPostExecute(result);
        // The stored exception is checked before the result, so a failed call always reaches
        // onError with its cause; a null result without an exception reaches onError(null).
        if (exception != null) {
            callback.onError(exception);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
    }
}
