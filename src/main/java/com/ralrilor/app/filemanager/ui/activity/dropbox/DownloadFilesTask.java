/*
 * Downloads a list of Dropbox files one after another into the same "temp" folder under the app's
 * external files directory, with one progress dialog for the whole batch, and returns the local
 * Files. The constructor sums every size into totalSize and shows the dialog with the first name.
 * Each file gets a fresh progress listener seeded with the bytes already finished, so the
 * percentage spans the batch. After each file the media scanner is told about it and the dialog
 * title moves to the next name. A stored error makes onPostExecute call onError instead of
 * onSuccess.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class DownloadFilesTask extends AsyncTask<String, Double, List<File>>  {

  public interface DownloadFilesCallback {
    void onSuccess(List<File> result);
    void onError(Exception ex);
  }

  private List<DocumentInfo> files;

  private long totalSize;
  /**
   * Running sum of the sizes of completed files; each new listener copies it as its base, so it
   * only grows after a download ends.
   */
  private long bytesDownloaded = 0;

  private DownloadProgressDialog progressDialog;

  private Exception error;
  private List<File> downloadedFiles;
  private final DropBoxFilesActivity activity;
  private final DbxClientV2 client;
  private final DownloadFilesCallback callback;

  DownloadFilesTask(DropBoxFilesActivity activity, DbxClientV2 client, List<DocumentInfo> files, DownloadFilesCallback callback) {
    this.activity = activity;
    this.client = client;
    this.callback = callback;

    this.files = files;

    this.progressDialog = new DownloadProgressDialog(activity, new DownloadProgressDialog.CancelListener() {
      @Override
      public void onCancel() {
        // Cancelling does nothing for a batch download
      }
    });

    this.downloadedFiles = new ArrayList<>();

    computeTotalSize();
  }

  /**
   * Must run before doInBackground because listeners divide by totalSize; it reads files.get(0)
   * for the title, so the list needs at least one entry. Example: sizes 3000 and 1000 give
   * totalSize 4000.
   */
  private void computeTotalSize() {
    for (int i = 0; i < files.size(); i++) {
      this.totalSize += files.get(i).size;
    }
    this.bytesDownloaded = 0;
    this.progressDialog.showProgress(files.get(0).displayName, totalSize);
  }

  /**
   * The document list comes from the constructor; params is not read.
   */
  @Override
  protected List<File> doInBackground(String... params) {
    for (int i = 0; i < files.size(); i++) {
      final DocumentInfo document = files.get(i);
      try {
        // Create new file object for an external storage directory
        File externalStorageDirectory = new File(activity.getExternalFilesDir(null), "temp");
        File file = new File(externalStorageDirectory, document.displayName);

        // If directory doesn't exist then make it
        if (!externalStorageDirectory.exists()) {
          if (!externalStorageDirectory.mkdirs()) {
            error = new RuntimeException("Unable to create directory: " +
                    externalStorageDirectory);
          }
        } else if (!externalStorageDirectory.isDirectory()) {
          error = new IllegalStateException("Download path is not a directory: " +
                  externalStorageDirectory);
          return null;
        }

        // Download the file.
        try (OutputStream outputStream = new FileOutputStream(file)) {
          client.files().download(document.documentId, document.summary)
                  .download(outputStream, new DownloadFilesProgressListener(bytesDownloaded));
        }

        // Adds the size from the document list, not the byte count reported by the listener.
        bytesDownloaded += files.get(i).size;

        // Tell android about the file
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        activity.sendBroadcast(intent);

        downloadedFiles.add(file);

        if (i + 1 < files.size()) {
          progressDialog.setTitleText(files.get(i + 1).displayName);
        }
      } catch (DbxException | IOException ex) {
        // The loop continues with the next file; error keeps only the most recent failure, and
        // downloadedFiles holds the files that completed.
        error = ex;
      }
    }

    Log.i("SRLog", "downloadSize: " + bytesDownloaded);
    return downloadedFiles;
  }

  @Override
  protected void onPostExecute(List<File> result) {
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

  class DownloadFilesProgressListener implements IOUtil.ProgressListener {

    private long baseBytes;

    public DownloadFilesProgressListener(long baseBytes) {
      this.baseBytes = baseBytes;
    }

    @Override
    public void onProgress(long bytesWritten) {
      // Example: with sizes 3000 and 1000, the second file at 500 bytes written has base 3000, so
      // (100 × 3500) / 4000 = 87 percent.
      int percent = (int) ((100L * (baseBytes + bytesWritten)) / totalSize);
      progressDialog.updateProgress(percent, baseBytes + bytesWritten);
    }
  }
}
