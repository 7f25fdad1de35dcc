/*
 * Fetches the signed-in Dropbox account off the main thread and hands it to a callback on the UI
 * thread. doInBackground stores any DbxException in error, and onPostExecute calls onError when
 * that field is set, otherwise onSuccess with the fetched account.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

class AccountInfoTask extends AsyncTask<Void, Void, FullAccount> {

    public interface AccountInfoCallback {
        void onSuccess(FullAccount result);

        void onError(Exception ex);
    }

    private final DbxClientV2 client;
    private final AccountInfoCallback callback;
    /**
     * Written on the background thread and read in onPostExecute; when it is non-null the result
     * is not passed on.
     */
    private Exception error;

    AccountInfoTask(DbxClientV2 client, AccountInfoCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        FullAccount result = null;
        try {
            result = client.users().getCurrentAccount();
        } catch (DbxException ex) {
            error = ex;
        }
        return result;
    }

    @Override
    protected void onPostExecute(FullAccount result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
