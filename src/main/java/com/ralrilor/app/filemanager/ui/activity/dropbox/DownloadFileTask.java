/*
 * Downloads one Dropbox file into a "temp" folder under the app's external files directory and
 * hands the local File to a callback. The constructor shows a progress dialog at once with the
 * document's name and size. The background step streams the file through a listener that feeds
 * percentages to that dialog, then asks the media scanner to index the file. Any failure is stored
 * in error, and onPostExecute dismisses the dialog before calling onError or onSuccess.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DownloadFileTask extends AsyncTask<DocumentInfo, Double, File>  {

  public interface DownloadFileCallback {
    void onSuccess(File result);
    void onError(Exception ex);
    void onCancel();
  }

  private DocumentInfo document;
  private DownloadProgressListener progressListener;
  private DownloadProgressDialog progressDialog;

  /**
   * Expected byte count copied from document.size; it is the denominator of every progress
   * percentage.
   */
  private long totalSize;

  private Exception error;
  private final DropBoxFilesActivity activity;
  private final DbxClientV2 client;
  private final DownloadFileCallback callback;

  DownloadFileTask(DropBoxFilesActivity activity, DbxClientV2 client, DocumentInfo document, DownloadFileCallback callback) {
    this.activity = activity;
    this.client = client;
    this.callback = callback;

    this.document = document;
    this.totalSize = document.size;
    this.progressListener = new DownloadProgressListener();
    this.progressDialog = new DownloadProgressDialog(activity, new DownloadProgressDialog.CancelListener() {
      @Override
      public void onCancel() {
        // cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute,
        // so onCancel is the only callback the caller receives.
        cancel(true);
        callback.onCancel();
      }
    });
    this.progressDialog.showProgress(document.displayName, totalSize);
  }

  /**
   * The document comes from the constructor; params is not read.
   */
  @Override
  protected File doInBackground(DocumentInfo... params) {
    try {

      // Create new file object for an external storage directory
      File externalStorageDirectory = new File(activity.getExternalFilesDir(null), "temp");
      File file = new File(externalStorageDirectory, document.displayName);

      // If directory doesn't exist then make it
      if(!externalStorageDirectory.exists()) {
        if(!externalStorageDirectory.mkdirs()) {
          error = new RuntimeException("Unable to create directory: " +
                  externalStorageDirectory);
        }
      } else if(!externalStorageDirectory.isDirectory()) {
        error = new IllegalStateException("Download path is not a directory: " +
                externalStorageDirectory);
        // Returning here skips the download, and onPostExecute reports the stored error.
        return null;
      }

      // Download the file.
      try (OutputStream outputStream = new FileOutputStream(file)) {
        client.files().download(document.documentId, document.summary)
                .download(outputStream, progressListener);
      }

      // Tell android about the file
      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      intent.setData(Uri.fromFile(file));
      activity.sendBroadcast(intent);

      return file;
    } catch (DbxException | IOException ex) {
      error = ex;
    }

    return null;
  }

  @Override
  protected void onPostExecute(File result) {
    super.onPostExecute(result);
    if (error != null) {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      callback.onError(error);
    } else {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      callback.onSuccess(result);
    }
  }

  class DownloadProgressListener implements IOUtil.ProgressListener {

    @Override
    public void onProgress(long bytesWritten) {
      // Runs on the background thread inside download(). 100L keeps the multiply in long:
      // 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25 percent.
      int percent = (int) ((100L * bytesWritten) / totalSize);
      progressDialog.updateProgress(percent, bytesWritten);
    }
  }
}
