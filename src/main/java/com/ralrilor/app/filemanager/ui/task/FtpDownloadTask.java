/*
 * Downloads a list of FTP files into one local folder on a background thread, records each
 * finished download in a content provider, and then shares or opens the results. For each file it
 * first looks for a provider row that matches the remote path, name, local path and current local
 * size. A matching row whose local file still exists counts as done without a transfer. Otherwise
 * a Timer polls the transfer size and feeds it to a PermissionDialog while the client writes the
 * file. The cancelled flag, set by cancel() or by the dialog's cancel button, is read in
 * onDownloadFinished, where it suppresses the final share or open.
 */
package com.ralrilor.app.filemanager.ui.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.net.FtpClientService;
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;
import com.ralrilor.app.filemanager.ui.activity.RemoteManageContentActivity;
import com.ralrilor.app.filemanager.ui.provider.RemoteDownloadManagerProvider;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FtpDownloadTask extends AsyncTask<Void, Integer, List<DocumentInfo>> {
    private WeakReference<ComnActivity> activityRef;
    private List<DocumentInfo> downloadList;
    private FtpClientService ftpClient;
    private PermissionDialog progressDialog;
    private String localDir;
    private List<DocumentInfo> downloadedFiles;
    private DocumentInfo tempInfo;
    private String currentFileName;
    private boolean openAfterDownload;
    private boolean cancelled;
    private Timer progressTimer;
    private TimerTask progressTask;

    /**
     * Copies the given files into its own list, and builds the progress dialog at once from the
     * activity that was passed in.
     */
    public FtpDownloadTask(ComnActivity activity, List<DocumentInfo> files, String localDir, FtpClientService ftpClient, boolean openAfterDownload) {
        this.downloadList = new ArrayList();
        this.activityRef = new WeakReference(activity);
        this.downloadList.clear();
        this.downloadList.addAll(files);
        this.localDir = localDir;
        this.openAfterDownload = openAfterDownload;
        this.downloadedFiles = new ArrayList();
        tempInfo = new DocumentInfo();
        progressDialog = new PermissionDialog(this.activityRef.get());
        this.ftpClient = ftpClient;
    }

    /**
     * Runs on the worker thread. A file that is skipped by name, fails or throws is left out of
     * downloadedFiles, and the size check in onDownloadFinished then does not pass.
     */
    protected List<DocumentInfo> downloadFiles(Void... arg0) {

        for (DocumentInfo file : downloadList) {
            // A fresh Timer is made for each file because a cancelled java.util.Timer cannot
            // schedule again. Each file's timer is cancelled in finally.
            progressTimer = new Timer();
            // each downloaded file gets its own entry in the result list
            tempInfo = new DocumentInfo();
            Cursor c = null;
            OutputStream fileOutputStream = null;
            try {
                if (!isPlainFileName(file.displayName)) {
                    continue;
                }
                Uri db = RemoteDownloadManagerProvider.getContentUri();
                ContentResolver resolver = activityRef.get().getContentResolver();
                String localPath = localDir + File.separator + file.displayName;
                String remotePath = file.path;
                // The key joins documentId with the remote path and uses the current length of the
                // local file. A local copy whose size has changed no longer matches, and a missing
                // file has length 0.
                String[] selection = {file.documentId + remotePath, file.displayName, localPath, new File(localPath).length() + ""};
                c = resolver.query(db, null, "remotePath=? and fileName=? and localPath=? and fileSize=?", selection, null);
                // skip files that were already downloaded and still exist locally
                if (c != null && c.moveToNext()) {
                    String downloadedPath = DocumentInfo.getCursorString(c, "localPath");
                    if (!TextUtils.isEmpty(downloadedPath) && new File(downloadedPath).exists()) {
                        tempInfo.path = localPath;
                        tempInfo.displayName = file.displayName;
                        downloadedFiles.add(tempInfo);
                        continue;
                    }
                }
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    localFile.delete();
                }
                fileOutputStream = new FileOutputStream(localPath);
                currentFileName = file.displayName;
                // The remote file path is the entry's path plus its display name. The progress
                // poller and the activity's pending path both use it.
                final String filePath = file.path + File.separator + file.displayName;
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        publishProgress(ftpClient.getTransferSize(filePath, 1));
                    }
                };
                // The first poll runs after 200 ms and then every 500 ms. publishProgress hands
                // each reading to onProgressUpdate on the main thread.
                progressTimer.schedule(progressTask, 200, 500);

                ((RemoteManageContentActivity) activityRef.get()).setPendingFilePath(filePath);
                // Blocks until the transfer ends. The timer is cancelled right after, so no more
                // progress is posted for this file.
                boolean result = ftpClient.downFile(filePath, fileOutputStream);
                progressTimer.cancel();
                if (result) {
                    ContentValues values = new ContentValues();
                    values.put("remotePath", file.documentId + file.path);
                    values.put("localPath", localPath);
                    values.put("fileName", file.displayName);
                    values.put("fileSize", file.size);
                    // lastModified is stored in seconds, not milliseconds.
                    values.put("lastModified", System.currentTimeMillis() / 1000);
                    tempInfo.path = localPath;
                    tempInfo.displayName = file.displayName;
                    downloadedFiles.add(tempInfo);
                    // A row that matched the earlier query but whose local file was gone is
                    // updated in place. When nothing matched, a new row is inserted.
                    if (c == null || !c.moveToFirst()) {
                        resolver.insert(db, values);
                    } else {
                        resolver.update(db, values, "remotePath=? and fileName=? and localPath=? and fileSize=?", selection);
                    }
                }
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Also runs on the continue branches, so this file's timer, cursor and stream are
                // released on every path.
                progressTimer.cancel();
                FileHelper.closeCursor(c);
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return downloadedFiles;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Accepts only a bare name: non-empty, not . or .., and unchanged when reduced to its last
     * path segment. For example, new File("a/b").getName() is "b", so "a/b" is rejected, and
     * "../x" is rejected the same way.
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && new File(name).getName().equals(name);
    }

    /**
     * Runs on the main thread. It disconnects the client and then acts only when every requested
     * file ended up in downloadedFiles. With openAfterDownload set, all files are shared;
     * otherwise the first one is opened. The dialog is then dismissed and the activity's pending
     * downloads are cleared. With three files of which one failed, the sizes 2 and 3 differ and
     * none of this happens.
     */
    protected void onDownloadFinished(List<DocumentInfo> result) {
        if (ftpClient != null && ftpClient.isDownloadClientConnected()) {
            ftpClient.disconnect();
        }
        if (downloadedFiles.size() == downloadList.size()) {
            if (!cancelled && activityRef.get() != null) {
                if (openAfterDownload) {
                    ShareHelper.shareFiles(activityRef.get(), downloadedFiles);
                } else {
                    File file = new File(downloadedFiles.get(0).path);
                    FileHelper.openFile(activityRef.get(), file);
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ComnActivity activity = activityRef.get();
            if (activity != null) {
                ((RemoteManageContentActivity) activity).clearPendingDownloads();
            }
        }
    }

    /**
     * progress[0] is the raw value from getTransferSize, shown against the name of the file being
     * downloaded now.
     */
    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        progressDialog.updateProgress(currentFileName, progress[0]);
    }

    public void cancelTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    @Override
    protected List<DocumentInfo> doInBackground(Void[] params) {
        return downloadFiles(params);
    }

    @Override
    protected void onPostExecute(List<DocumentInfo> result) {
        onDownloadFinished(result);
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        updateProgress(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown only when the activity is still reachable and there is at least one
        // file. It is titled with the first file's name.
        if (activityRef.get() != null && FileHelper.isNotEmpty(downloadList)) {
            progressDialog.showProgress(downloadList.get(0).displayName, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                    if (progressDialog != null) {
                        // Cancel sets the flag, dismisses the dialog, disconnects the client and
                        // stops the current poller.
                        cancelled = true;
                        progressDialog.dismiss();
                        ftpClient.disconnect();
                        if (progressTimer != null) {
                            progressTimer.cancel();
                        }
                    }
                }

                @Override
                public void onConfirm() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }
}
