/*
 * The download runs in doInBackground while a Timer polls the client's transfer size on its own
 * thread. Each reading passes through publishProgress to updateProgress on the main thread, which
 * stops polling and closes the dialog once the value reaches 100 or drops. onPostExecute then
 * stops the timer, closes the dialog and opens the saved file, if the download succeeded and the
 * activity still exists. progressTimer and lastProgress are the state shared across these steps.
 */
package com.ralrilor.app.filemanager.ui.task;

import android.os.AsyncTask;
import android.util.Log;

import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.net.FtpClientService;
import com.ralrilor.app.filemanager.ui.activity.ComnActivity;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads one FTP file on its own into the local folder given as remotePath, shows its transfer
 * size in a progress dialog, and opens the file once it has arrived.
 */
public class FtpFileDownloadTask extends AsyncTask<Void, Integer, DocumentInfo> {
    private WeakReference<ComnActivity> activityRef;
    private DocumentInfo documentInfo;
    private FtpClientService ftpClient;
    private PermissionDialog progressDialog;
    private String remotePath;
    private String fileName;
    private Timer progressTimer;
    private TimerTask progressTask;
    private int lastProgress;

    public FtpFileDownloadTask(ComnActivity activity, DocumentInfo documentInfo, String remotePath, FtpClientService ftpClient) {
        this.activityRef = new WeakReference(activity);
        this.remotePath = remotePath;
        this.documentInfo = documentInfo;
        this.progressDialog = new PermissionDialog(this.activityRef.get());
        this.ftpClient = ftpClient;
    }

    /**
     * Returns a DocumentInfo for the local copy, holding the display name and the local file path.
     * It returns null when the transfer reports failure or anything throws.
     */
    protected DocumentInfo downloadFile(Void... params) {
        // The remote path is the entry's folder path plus its display name.
        final String filePath = documentInfo.path + File.separator + documentInfo.displayName;
        progressTimer = new Timer();

        try {
            fileName = this.documentInfo.displayName;
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    publishProgress(ftpClient.getTransferSize(filePath, 1));
                }
            };
            // Polling starts at once and repeats every 500 ms on the timer thread. It stops in
            // updateProgress, in the dialog's cancel handler, or when the download ends.
            progressTimer.schedule(progressTask, 0, 500);
            // remotePath is the local folder the caller stages downloads in.
            File localFile = new File(remotePath, fileName);
            OutputStream out = new FileOutputStream(localFile);
            boolean result;
            try {
                result = ftpClient.downFile(filePath, out);
            } finally {
                // The stream is closed in an inner finally, so a transfer that throws does not
                // leave the file open.
                out.close();
            }
            if (result) {
                DocumentInfo local = new DocumentInfo();
                local.displayName = fileName;
                local.path = localFile.getPath();
                return local;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(DocumentInfo result) {
        // Cancelling a Timer that updateProgress already stopped has no further effect, so this
        // call covers both cases.
        progressTimer.cancel();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (result != null && activityRef.get() != null) {
            FileHelper.openFile(activityRef.get(), new File(result.path));
        }
    }

    /**
     * lastProgress starts at 0. A reading below the previous one, or equal to 100, ends polling
     * and closes the dialog; any other reading becomes the new lastProgress. For example, the
     * readings 30, 70, 100 store 30 and then 70, and stop on 100. The readings 30 then 10 stop on
     * 10.
     */
    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        int p = progress[0];
        progressDialog.updateProgress(fileName, p);
        if (p < lastProgress || p == 100) {
            progressTimer.cancel();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            lastProgress = p;
        }

        Log.e("fdsafd", "progress***" + p + "%%%mLastProgress$$$" + lastProgress);
    }


    @Override
    protected DocumentInfo doInBackground(Void[] params) {
        return downloadFile(params);
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        updateProgress(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.activityRef.get() != null) {
            this.progressDialog.showProgress(this.documentInfo.displayName, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                    // Cancel closes the dialog, disconnects the client and stops the poller. The
                    // task itself is not cancelled, so onPostExecute still runs with whatever
                    // doInBackground returns.
                    if (progressDialog != null) {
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
