/*
 * Moves one Dropbox file in the background through the batch-move API and reports the outcome on
 * the UI thread. The destination is params[0] + "/" + params[1], with the first argument as the
 * target folder and the second as the new name. If the server returns an async job id, the job is
 * polled until it is no longer in progress. A failed job becomes an Exception carrying the
 * failure's text.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.RelocationBatchJobStatus;
import com.dropbox.core.v2.files.RelocationBatchLaunch;
import com.dropbox.core.v2.files.RelocationPath;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.util.ArrayList;
import java.util.List;

class MoveFileTask extends AsyncTask<String, Void, Void> {

  public interface MoveFileCallback {
    void onSuccess();
    void onError(Exception ex);
  }
  private DocumentInfo file;

  private Exception error;
  private final DbxClientV2 client;
  private final MoveFileCallback callback;

  public MoveFileTask(DocumentInfo document, DbxClientV2 client, MoveFileCallback callback) {
    this.file = document;
    this.client = client;
    this.callback = callback;
  }

  @Override
  protected Void doInBackground(String... params) {
    try {
      List<RelocationPath> args = new ArrayList<>();
      // The document's documentId is the source path. Example: params "/Photos" and "a.jpg" give
      // the destination "/Photos/a.jpg".
      args.add(new RelocationPath(file.documentId, params[0] + "/" + params[1]));
      Log.i("SRLog", "移动原文件：" + file.documentId);
      Log.i("SRLog", "目标文件：" + params[0] + "/" + file.displayName);

      RelocationBatchLaunch launch = client.files().moveBatch(args);
      RelocationBatchJobStatus status = null;

      // Poll the batch job until it is no longer in progress
      while(launch.isAsyncJobId() && (status == null || status.isInProgress())) {
        // status starts null, so an async job is queried at least once. Any poll failure ends the
        // task with that error.
        status = client.files().moveBatchCheck(launch.getAsyncJobIdValue());
      }
      // status stays null when the launch finished without an async job, so no failure check
      // applies then.
      if (status != null && status.isFailed()) {
        error = new Exception(status.getFailedValue().toString());
      }

    } catch (DbxException ex) {
      error = ex;
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    if (error != null) {
      callback.onError(error);
    } else {
      callback.onSuccess();
    }
  }
}
