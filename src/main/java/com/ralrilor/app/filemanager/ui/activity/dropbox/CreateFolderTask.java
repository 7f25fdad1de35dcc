package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.e.a_2;
import com.dropbox.core.e.g.e;
import com.dropbox.core.h;

/**
 * Creates folder params[0] under params[1], name first and parent second. ("new", "/docs") gives
 * "/docs/new", and ("new", "") gives "/new".
 */
class CreateFolderTask extends AsyncTask<String, Void, e> {

    private final Context context;
    private final a_2 client;
    private final CreateFolderCallback callback;
    private Exception exception;

    public interface CreateFolderCallback {
        void onSuccess(e result);
        void onError(Exception e);
    }

    CreateFolderTask(Context context, a_2 client, CreateFolderCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected e doInBackground(String... params) {
        e result = null;
        try {
            Log.i("DropBoxFilesActivity", "path: " + params[1] + "/" + params[0]);
            result = client.a().a(params[1] + "/" + params[0]);
        } catch (h ex) {
            ex.printStackTrace();
            exception = ex;
        }

        return result;
    }

    @Override
    protected void onPostExecute(e result) {
        super.onPostExecute(result);
        if (exception != null) {
            callback.onError(exception);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
    }
}
