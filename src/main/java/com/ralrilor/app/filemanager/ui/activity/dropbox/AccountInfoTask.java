package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.e.k.c;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Makes one call off the UI thread, then exactly one of onSuccess or onError runs.
 */
class AccountInfoTask extends AsyncTask<Void, Void, c> {

    public interface AccountInfoCallback {
        void onSuccess(c result);

        void onError(Exception ex);
    }

    private final DbxClientV2 client;
    private final AccountInfoCallback callback;
    private Exception error;

    AccountInfoTask(DbxClientV2 client, AccountInfoCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected c doInBackground(Void... params) {
        // Stays null when the call fails.
        c result = null;
        try {
            result = client.b().a();
        } catch (DbxException ex) {
            error = ex;
        }
        return result;
    }

    @Override
    protected void onPostExecute(c result) {
        super.onPostExecute(result);
        // Only DbxException sets error. Other exceptions escape doInBackground and no callback
        // runs.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
