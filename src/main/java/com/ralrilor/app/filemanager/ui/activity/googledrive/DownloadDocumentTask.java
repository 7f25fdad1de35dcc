/*
 * Downloads one Drive document into a local directory on a background thread, while a progress
 * dialog opened as soon as the task is constructed shows how far it has got. doInBackground passes
 * the target directory to downloadFile. That method checks that the name stays inside the
 * directory, then either exports a Google Docs, Sheets or Slides file as an Office file or fetches
 * the raw content. Both run in 2 MiB chunks that DocumentProgressListener turns into dialog
 * updates. Any failure is kept in error and the result becomes null, and deliverResult then closes
 * the dialog and calls onError or onSuccess. Cancelling the dialog instead cancels the task and
 * calls onCancelled.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.services.drive.Drive;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DownloadProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DownloadDocumentTask extends AsyncTask<String, String, String>{
    /**
     * Kept so that, before dismissing the dialog, the code can check that the activity is neither
     * finishing nor destroyed; the lint warning about holding a context in a task is suppressed
     * for it.
     */
    @SuppressLint("StaticFieldLeak")
    private FragmentActivity activity;
    private DownloadProgressDialog progressDialog;
    private DocumentInfo document;
    /**
     * Declared size of the document, given to the dialog as its total when the dialog is shown.
     */
    private long totalSize;
    /**
     * Set on the worker thread by downloadFile when any step throws. deliverResult reads it on the
     * main thread, and a non-null value selects the onError path.
     */
    private Exception error;
    private DownloadDocumentCallback callback;

    /**
     * Receives the outcome: onSuccess with the local path, onError with the caught exception, or
     * onCancelled when the user cancels the dialog.
     */
    public interface DownloadDocumentCallback {
        void onSuccess(String path);

        void onError(Exception e);

        void onCancelled();
    }

    public DownloadDocumentTask(FragmentActivity context, DocumentInfo documentInfo, final
    DownloadDocumentCallback callback) {
        this.callback = callback;
        this.activity = context;
        this.document = documentInfo;
        totalSize = this.document.size;
        // The cancel listener interrupts the worker with cancel(true) and reports onCancelled at
        // once. If the download has not finished yet, AsyncTask then skips onPostExecute, so
        // deliverResult does not run for it.
        this.progressDialog = new DownloadProgressDialog(context, new DownloadProgressDialog
                .CancelListener() {
            @Override
            public void onCancel() {
                DownloadDocumentTask.this.cancel(true);
                callback.onCancelled();
            }
        });
        // Showing the dialog here means the constructor has to run on the main thread, and the
        // dialog is already up before execute is called.
        this.progressDialog.showProgress(this.document.displayName, totalSize);
    }

    /**
     * Turns the downloader's completed fraction into a percent and an estimated byte count.
     * Example: getProgress() 0.375 with totalBytes 1000 gives percent 37 and 370 bytes shown; the
     * cast truncates, so 0.999 gives 99. With totalBytes 0 the bytes shown stay 0 while the
     * percent still moves.
     */
    class DocumentProgressListener implements MediaHttpDownloaderProgressListener {
        private long totalBytes;

        public DocumentProgressListener(long bytes) {
            this.totalBytes = bytes;
        }

        @Override
        public void progressChanged(MediaHttpDownloader downloader) {
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS: {
                    int percent = (int) (downloader.getProgress() * 100.0d);
                    DownloadDocumentTask.this.progressDialog.updateProgress(percent, ((long) this
                            .totalBytes * percent) / 100);
                    break;
                }
                // The complete state repeats the same computation, so the dialog receives its
                // final value.
                case MEDIA_COMPLETE: {
                    int percent2 = (int) (downloader.getProgress() * 100.0d);
                    DownloadDocumentTask.this.progressDialog.updateProgress(percent2, ((long) this
                            .totalBytes * percent2) / 100);
                    break;
                }
                // NOT_STARTED only logs; any other state leaves the dialog unchanged.
                case NOT_STARTED:
                    Log.i("SRLog", "Download Not Started!");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Runs on the main thread through onPostExecute. With an error, the dialog is dismissed only
     * while the activity is alive and the dialog is showing, and onError follows. On success, the
     * dialog stays on screen a further 200 ms before it is dismissed and onSuccess gets the path.
     */
    protected final void deliverResult(final String result) {
        super.onPostExecute(result);
        if (error != null) {
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            cancel(true);
            callback.onError(error);
        } else {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    callback.onSuccess(result);
                }
            }, 200L);
        }
    }

    /**
     * Passes the values to the base class and logs them; the dialog is updated by
     * DocumentProgressListener, not through this path.
     */
    protected void reportProgress(String... params) {
        super.onProgressUpdate(params);
        Log.i("SRLog", "onProgressUpdate: " + params);
    }


    /**
     * params[0] is the target directory prefix, and displayName is appended to it directly.
     * Returns the written path, with an Office suffix for exported files, or null after storing
     * the exception in error.
     */
    protected final String downloadFile(String... params) {
        String suffix = null;
        try {
            // A name such as "../x" that resolves outside the target directory throws IOException
            // here, and the catch below turns it into error.
            String filePath = pathInside(params[0], ((DocumentInfo) this.document).displayName);
            // The declared size is read for progress. A negative size fails isDigitsOnly and
            // becomes 0.
            long size = TextUtils.isDigitsOnly(((DocumentInfo) this.document).size + "") ?
                    Long.parseLong(((DocumentInfo) this.document).size + "") : 0;
            // Google Docs, Sheets and Slides have no binary content and must be exported.
            if ("application/vnd.google-apps.presentation".equals(((DocumentInfo) this.document)
                    .mimeType) || "application/vnd.google-apps.document".equals((
                    (DocumentInfo) this.document).mimeType) || ("application/vnd.google-apps" +
                    ".spreadsheet").equals(((DocumentInfo) this.document).mimeType)) {
                String mimeType = "text/plain";
                // Maps each Google type to its Office export format and to the suffix added to the
                // local name; for example, a Sheets file named Budget is written as Budget.xlsx.
                switch (((DocumentInfo) this.document).mimeType) {
                    case "application/vnd.google-apps.presentation":
                        mimeType = "application/vnd.openxmlformats-officedocument.presentationml" +
                                ".presentation";
                        suffix = ".pptx";
                        break;
                    case "application/vnd.google-apps.document":
                        mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        suffix = ".docx";
                        break;
                    case "application/vnd.google-apps.spreadsheet":
                        mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml" +
                                ".sheet";
                        suffix = ".xlsx";
                        break;
                    case "text/plain":
                        mimeType = "text/plain";
                        suffix = ".txt";
                        break;
                }
                String newFilePath = filePath + suffix;
                File file = new File(newFilePath);
                // An earlier local copy with the same final name is removed before writing.
                if (file.exists()) {
                    file.delete();
                }
                // The stream is opened before the request and closed in finally, whether the
                // export succeeds or throws.
                OutputStream outStream = new FileOutputStream(newFilePath);
                try {
                    Drive.Files.Export request = DriveHelper.getService().files().export((
                            (DocumentInfo) this.document).documentId, mimeType).setAlt("file");
                    MediaHttpDownloader downloader = request.getMediaHttpDownloader();
                    // With direct download disabled, the downloader fetches the content in ranged
                    // requests of the chunk size, 2097152 bytes (2 MiB), and reports progress
                    // after each request.
                    downloader.setDirectDownloadEnabled(false);
                    downloader.setProgressListener(new DocumentProgressListener(size));
                    downloader.setChunkSize(2097152);
                    // Blocks this worker thread until every chunk is written to outStream or an
                    // exception ends the download.
                    request.executeMediaAndDownloadTo(outStream);
                    outStream.flush();
                } finally {
                    outStream.close();
                }
                return newFilePath;
            }
            Log.i("download", "download file");
            // Files that are not Google types keep displayName unchanged as their local name.
            File localFile = new File(filePath);
            if (localFile.exists()) {
                localFile.delete();
            }
            OutputStream outStream2 = new FileOutputStream(filePath);
            try {
                Drive.Files.Get request2 = DriveHelper.getService().files().get(((DocumentInfo) this
                        .document).documentId).setAlt("file");
                MediaHttpDownloader downloader2 = request2.getMediaHttpDownloader();
                downloader2.setDirectDownloadEnabled(false);
                downloader2.setProgressListener(new DocumentProgressListener(size));
                downloader2.setChunkSize(2097152);
                request2.executeMediaAndDownloadTo(outStream2);
                outStream2.flush();
            } finally {
                outStream2.close();
            }
            return filePath;
        } catch (Exception e) {
            Exception exception = e;
            this.error = exception;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns base + name after checking that the result stays within the base directory. When
     * base ends with a separator, that directory is base itself; otherwise the last segment of
     * base acts as a name prefix and its parent is used. Example: "/sdcard/Download" with "a.txt"
     * gives "/sdcard/Downloada.txt", checked against "/sdcard/". "/sdcard/Download/" with
     * "../a.txt" resolves to "/sdcard/a.txt" and throws.
     */
    private static String pathInside(String base, String name) throws IOException {
        String path = base + name;
        // An empty base is checked against the process's working directory.
        File baseDir = new File(base.isEmpty() ? "." : base);
        if (!base.isEmpty() && !base.endsWith(File.separator)) {
            baseDir = baseDir.getAbsoluteFile().getParentFile();
        }
        String dirPath = baseDir.getCanonicalPath();
        // The trailing separator makes the prefix test match whole directory names, so a sibling
        // such as /sdcard/Download2 does not pass for /sdcard/Download.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        if (!new File(path).getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return path;
    }

    /**
     * Runs on the worker thread; strings[0] is the target directory.
     */
    @Override
    protected String doInBackground(String... strings) {
        return downloadFile(strings);
    }

    @Override
    protected void onPostExecute(String path) {
        deliverResult(path);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        reportProgress(values);
    }

}
