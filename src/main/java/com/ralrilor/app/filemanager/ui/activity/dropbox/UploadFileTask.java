/*
 * Uploads a local file into a Dropbox folder on a background thread and reports the result on the
 * UI thread through UploadCallback. params[0] is the local file path and params[1] the Dropbox
 * folder; the target is folder + "/" + file name. Errors are stored in a field and turned into
 * onError in onPostExecute.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    private final Context context;
    private final DbxClientV2 client;
    private final UploadCallback callback;
    private Exception exception;

    public interface UploadCallback {
        void onSuccess(FileMetadata result);
        void onError(Exception e);
    }

    UploadFileTask(Context context, DbxClientV2 client, UploadCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        final File file = new File(params[0]);
        if(null == file) {
            return null;
        }
        String path = params[1];

        String filename = file.getName();
        // try-with-resources closes the input stream whether the upload succeeds or throws; a
        // missing local file ends up here as an IOException.
        try (InputStream inputStream = new FileInputStream(file)) {
            // ADD mode with autorename keeps any existing file with the same name, and Dropbox
            // stores the upload under a changed name instead.
            return client.files().uploadBuilder(path + "/" +filename)
                    .withMode(WriteMode.ADD).withAutorename(true).uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            exception = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        // The stored exception wins over a null result, so onError(null) means the upload returned
        // nothing without an error.
        if (exception != null) {
            callback.onError(exception);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
    }
}
