/*
 * Moves a list of Dropbox files with a single batch-move request into one folder, given as the
 * first execute argument, and keeps each file's display name. Each document's id is a source path,
 * and params[0] + "/" + displayName is its target. An async job is polled until it is no longer in
 * progress. A failed status or any DbxException is stored in error, which onPostExecute turns into
 * onError; otherwise it calls onSuccess.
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

class MoveFilesTask extends AsyncTask<String, Void, Void> {

  public interface MoveFilesCallback {
    void onSuccess();
    void onError(Exception ex);
  }
  private List<DocumentInfo> files;

  private Exception error;
  private final DbxClientV2 client;
  private final MoveFilesCallback callback;

  public MoveFilesTask(List<DocumentInfo> document, DbxClientV2 client, MoveFilesCallback callback) {
    this.files = document;
    this.client = client;
    this.callback = callback;
  }

  @Override
  protected Void doInBackground(String... params) {
    try {
      List<RelocationPath> args = new ArrayList<>();
      for (int i = 0; i < files.size(); i++) {
            // Example: folder "/Archive" and a file named "notes.txt" give the target
            // "/Archive/notes.txt".
            args.add(new RelocationPath(files.get(i).documentId, params[0] + "/" + files.get(i).displayName));
            Log.i("SRLog", "移动原文件：" + files.get(i).documentId);
            Log.i("SRLog", "目标文件：" + params[0] + "/" + files.get(i).displayName);
      }
      RelocationBatchLaunch launch = client.files().moveBatch(args);
      RelocationBatchJobStatus status = null;
      // Poll the batch job until it is no longer in progress
      while(launch.isAsyncJobId() && (status == null || status.isInProgress())) {
        // status starts null, so an async job is queried at least once.
        status = client.files().moveBatchCheck(launch.getAsyncJobIdValue());
        System.out.println(status);
      }
      // A null status means the batch finished without an async job, so there is no failure to
      // read.
      if (status != null && status.isFailed()) {
        error = new Exception(String.valueOf(status.getFailedValue()));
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
