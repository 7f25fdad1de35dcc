/*
 * Downloads a list of Drive documents one after another into a local directory, under a single
 * progress dialog whose total is the sum of their declared sizes. Each document is either exported
 * to an Office format or fetched as raw content in 2 MiB chunks. A new FileProgressListener for
 * each document adds that document's bytes to the running downloadedBytes, so the dialog shows
 * progress across the whole list. Files found on disk after their download are gathered in
 * downloadedFiles. At the end, deliverResult reports either onError or onFilesDownloaded with that
 * list.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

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
import java.util.ArrayList;
import java.util.List;

// 多个文件
class DownloadFilesTask extends AsyncTask<String, String, List<File>> {

    /**
     * Sum of the declared sizes of the documents that finished without error; each new
     * FileProgressListener starts from this value.
     */
    private long downloadedBytes = 0L;
    private FragmentActivity activity;
    private DownloadProgressDialog progressDialog;
    /**
     * Sum of all declared sizes, computed once by initProgress; it is the denominator of every
     * percent.
     */
    private long totalSize;
    private List<DocumentInfo> documents;

    /**
     * Local files that exist after their download; they reach the caller only when no document
     * failed.
     */
    private List<File> downloadedFiles;
    /**
     * Holds the last exception. Any non-null value makes deliverResult call onError instead of
     * delivering the files.
     */
    private Exception error;
    private DownloadFilesCallback callback;

    public interface DownloadFilesCallback {
        void onFilesDownloaded(List<File> downloadedFiles);

        void onError(Exception e);

        void onCancelled();
    }

    /**
     * Reports progress for one document, offset by bytesBefore so that the percent covers the
     * whole list. Example: sizes 300 and 700 give totalSize 1000. During the second file
     * bytesBefore is 300, so after 350 of its bytes the dialog shows 650 bytes and 65 percent.
     */
    class FileProgressListener implements MediaHttpDownloaderProgressListener {

        private long bytesBefore;
        /**
         * Used only in the log lines.
         */
        private long documentSize;

        public FileProgressListener(long documentSize, long bytesBefore) {
            this.documentSize = documentSize;
            this.bytesBefore = bytesBefore;
        }

        /**
         * Percent can pass 100 when the actual bytes exceed the declared sizes, and stays 0 when
         * they are all zero, as for Docs, Sheets and Slides.
         */
        private int percentOf(long downloaded) {
            return totalSize == 0 ? 0 : (int) ((100 * downloaded) / totalSize);
        }

        @Override
        public void progressChanged(MediaHttpDownloader downloader) {
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS: {
                    // getNumBytesDownloaded counts the bytes actually received, so progress moves
                    // even when the declared size is 0.
                    long numBytesDownloaded = downloader.getNumBytesDownloaded();
                    long downloadedSoFar = this.bytesBefore + numBytesDownloaded;
                    int percent = percentOf(downloadedSoFar);
                    progressDialog.updateProgress(percent, numBytesDownloaded + this.bytesBefore);
                    Log.i("SRLog", "percent: " + percent + "  percent * size: " + ((long)
                            percent * this.documentSize) + "  downSize: " + this.bytesBefore + "  " +
                            "mSize: " + DownloadFilesTask.this.totalSize);
                    break;
                }
                case MEDIA_COMPLETE: {
                    long numBytesDownloaded2 = downloader.getNumBytesDownloaded();
                    int percent2 = percentOf(numBytesDownloaded2 + this.bytesBefore);
                    progressDialog.updateProgress(percent2, numBytesDownloaded2 + this.bytesBefore);
                    Log.i("SRLog", "percent1: " + percent2 + "  percent1 * size: " + ((long)
                            percent2 * this.documentSize) + "  downSize: " + this.bytesBefore +
                            "  mSize: " + DownloadFilesTask.this.totalSize);
                    break;
                }
                case NOT_STARTED:
                    Log.i("SRLog", "Download Not Started!");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Has to be built on the main thread, because initProgress shows the dialog. The list must not
     * be empty, because initProgress reads the first document's name.
     */
    public DownloadFilesTask(FragmentActivity context, List<DocumentInfo> list, DownloadFilesCallback
            callback) {
        activity = context;
        documents = list;
        this.callback = callback;
        // Cancelling interrupts the worker and calls onCancelled at once. The loop checks
        // isCancelled before each document, and AsyncTask skips onPostExecute for a cancelled
        // task.
        progressDialog = new DownloadProgressDialog(activity, new DownloadProgressDialog
                .CancelListener() {
            @Override
            public void onCancel() {
                DownloadFilesTask.this.cancel(true);
                DownloadFilesTask.this.callback.onCancelled();
            }
        });
        initProgress();
    }

    /**
     * Adds every declared size into totalSize, starts an empty result list and opens the dialog
     * titled with the first document's name.
     */
    private void initProgress() {
        for (int i = 0; i < documents.size(); i++) {
            totalSize += documents.get(i).size;
        }
        downloadedFiles = new ArrayList<>();
        downloadedBytes = 0;
        progressDialog.showProgress(documents.get(0).displayName, totalSize);

    }

    /**
     * strings[0] is the target directory and should end with a separator. A failing document sets
     * error and the loop moves on. Only the last error is kept, and that document's size is not
     * added to downloadedBytes. After a cancel, no further document is started.
     */
    protected final List<File> downloadFiles(String... strings) {
        for (int i = 0; i < documents.size() && !isCancelled(); i++) {
            DocumentInfo document = documents.get(i);
            try {
                // A name that resolves outside strings[0] throws here, which skips only this
                // document.
                String path = pathInside(strings[0], document.displayName);
                String suffix = "";
                long size = TextUtils.isDigitsOnly(document.size + "") ? Long.parseLong(document
                        .size + "") : 0;
                // Google Docs, Sheets and Slides have no binary content and must be exported.
                if ("application/vnd.google-apps.presentation".equals(document.mimeType) ||
                        "application/vnd.google-apps.document".equals(document.mimeType) ||
                        "application/vnd.google-apps.spreadsheet".equals(document.mimeType)) {
                    String mimeType1 = "text/plain";
                    switch (document.mimeType) {
                        case "application/vnd.google-apps.presentation":
                            mimeType1 = "application/vnd.openxmlformats-officedocument" +
                                    ".presentationml.presentation";
                            suffix = ".pptx";
                            break;
                        case "application/vnd.google-apps.document":
                            mimeType1 = "application/vnd.openxmlformats-officedocument" +
                                    ".wordprocessingml.document";
                            suffix = ".docx";
                            break;
                        case "application/vnd.google-apps.spreadsheet":
                            mimeType1 = "application/vnd.openxmlformats-officedocument" +
                                    ".spreadsheetml.sheet";
                            suffix = ".xlsx";
                            break;
                        case "text/plain":
                            mimeType1 = "text/plain";
                            suffix = ".txt";
                            break;
                    }
                    path = path + suffix;
                    // FileOutputStream truncates an existing file, so an earlier copy with the
                    // same name is overwritten.
                    OutputStream outStream = new FileOutputStream(path);
                    try {
                        Drive.Files.Export request = (Drive.Files.Export) DriveHelper.getService
                                ().files().export(document.documentId, mimeType1);
                        MediaHttpDownloader downloader = request.getMediaHttpDownloader();
                        downloader.setDirectDownloadEnabled(false);
                        // bytesBefore is downloadedBytes as it stands when this document starts.
                        downloader.setProgressListener(new FileProgressListener(document.size,
                                downloadedBytes));
                        // 2097152 bytes, that is 2 MiB, are fetched per ranged request.
                        downloader.setChunkSize(2097152);
                        request.executeMediaAndDownloadTo(outStream);
                    } finally {
                        outStream.close();
                    }
                } else {
                    Log.i("SRLog", "path: " + path);
                    OutputStream outStream2 = new FileOutputStream(path);
                    try {
                        Drive.Files.Get request2 = DriveHelper.getService().files().get(document
                                .documentId);
                        MediaHttpDownloader downloader2 = request2.getMediaHttpDownloader();
                        downloader2.setDirectDownloadEnabled(false);
                        downloader2.setProgressListener(new FileProgressListener(document.size,
                                downloadedBytes));
                        downloader2.setChunkSize(2097152);
                        request2.executeMediaAndDownloadTo(outStream2);
                    } finally {
                        outStream2.close();
                    }
                }
                // The declared size is added, not the bytes received. For a document whose
                // declared size is 0, the next listener therefore starts from the same offset.
                downloadedBytes += documents.get(i).size;

                // Two documents with the same displayName write to one path, and that File is
                // added twice.
                File localFile = new File((String) path);
                if (localFile.exists()) {
                    downloadedFiles.add(localFile);
                }

                // The title moves to the next document's name before that document starts; after
                // the last document it stays unchanged.
                if (i + 1 < documents.size()) {
                    progressDialog.setTitleText(documents.get(i + 1).displayName);
                }
            } catch (Exception e) {
                Exception exception = e;
                this.error = exception;
                e.printStackTrace();
            }
        }
        return downloadedFiles;
    }

    /**
     * Any recorded error takes precedence: the dialog is closed, onError is called and the files
     * that did download are not passed on. Otherwise the dialog stays up 300 ms more before it
     * closes, and onFilesDownloaded gets the list, which can be shorter than documents.
     */
    protected final void deliverResult(final List<File> files) {
        super.onPostExecute(files);
        if (this.error != null) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            this.callback.onError(error);
            cancel(true);
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                callback.onFilesDownloaded(files);
            }
        }, 300L);
    }

    /**
     * Same containment check as in DownloadDocumentTask. base + name must resolve under base, or
     * under the parent of base when base lacks a trailing separator; otherwise IOException is
     * thrown.
     */
    private static String pathInside(String base, String name) throws IOException {
        String path = base + name;
        File baseDir = new File(base.isEmpty() ? "." : base);
        if (!base.isEmpty() && !base.endsWith(File.separator)) {
            baseDir = baseDir.getAbsoluteFile().getParentFile();
        }
        String dirPath = baseDir.getCanonicalPath();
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
    protected List<File> doInBackground(String... strings) {
        return downloadFiles(strings);
    }

    @Override
    protected void onPostExecute(List<File> files) {
        deliverResult(files);
    }

}
