/*
 * Decrypts files the user picked. decryptFiles wraps each DocumentInfo in an EncryptFileBean and
 * shows a confirm dialog; on confirm, a DecryptTask runs on EncryptFileManager.executor. The task
 * claims each path in the static processingPaths set, which all instances share, so a file already
 * being decrypted elsewhere is skipped. It passes the claimed paths and the password captured at
 * construction to NativeScanService.pullFiles. It then removes the successes from
 * EncryptFileManager, releases its claims, posts ItemInfo(2) and shows a toast.
 */
package com.ralrilor.app.filemanager.ui.encrypt;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.EncryptFileBean;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;
import com.ralrilor.app.filemanager.view.LoadingDialog;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DecryptController {
    private final FragmentActivity activity;
    /**
     * Read once in the constructor; a password changed later is not seen by this instance.
     */
    private String key = "";

    private LoadingDialog progressDialog;
    private PermissionDialog checkHelper;

    // 正在解密中的文件路径
    public static Set<String> processingPaths = new HashSet<String>();

    public DecryptController(FragmentActivity activity) {
        this.activity = activity;

        key = EncryptFileManager.getInstance().getPwd();
    }

    /**
     * Creates the loading dialog lazily and reuses it; the key listener is set again on every
     * call.
     */
    private void showProgress() {
        if (!isActivityAlive()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
            progressDialog.setLoadingText(activity.getString(R.string.file_decrypting));
        }
        if (isActivityAlive() && !progressDialog.isShowing()) {
            progressDialog.show();
        }

        // A first back press dismisses only the dialog, while the task keeps running; returning
        // true for other keys consumes them while it shows.
        progressDialog.setOnKeyListener((di, i, event) -> {
            if (i == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (isActivityAlive() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return false;
            }
            return true;
        });
    }

    private void hideProgress() {
        if (progressDialog != null && isActivityAlive() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A null or empty list starts nothing and logs no tracker event.
     */
    private void startDecryptTask(List<EncryptFileBean> filePaths) {
        if (filePaths != null && filePaths.size() > 0) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_ENCRYPT_FILE_CLICK);
            new DecryptTask().executeOnExecutor(EncryptFileManager.executor, filePaths);
        }
    }

    private class DecryptTask extends AsyncTask<List<EncryptFileBean>, Void, List<String>> {

        /**
         * totalCount counts beans with a non-empty path, and skippedCount counts those another
         * task had already claimed.
         */
        int totalCount = 0;
        int skippedCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closes the confirm dialog before the progress dialog appears.
            if (checkHelper != null && isActivityAlive()) {
                checkHelper.dismiss();
            }
            showProgress();
        }

        @Override
        protected List<String> doInBackground(List<EncryptFileBean>... params) {
            List<EncryptFileBean> filePath = params[0];
            List<String> realFilePaths = new ArrayList<String>();
            for (EncryptFileBean bean : filePath) {
                String path = bean.getFilePath();
                if (!TextUtils.isEmpty(path)) {
                    totalCount++;
                    // Example: selecting A and B while A is still being decrypted gives totalCount
                    // 2, skippedCount 1, and only B is sent to pullFiles.
                    if (processingPaths.contains(path)) {
                        skippedCount++;
                    } else {
                        realFilePaths.add(path);
                        processingPaths.add(path);
                    }
                }
            }

            // Returns a map from path to a per-file success flag.
            Map<String, Boolean> decryptResults = NativeScanService.pullFiles(key, realFilePaths);

            List<String> successDecryptedPaths = new ArrayList<String>();

            if (decryptResults != null && decryptResults.size() > 0) {
                Set<String> keys = decryptResults.keySet();
                Iterator<String> itr = keys.iterator();
                while (itr.hasNext()) {
                    String path = itr.next();
                    if (!TextUtils.isEmpty(path)) {
                        boolean decryptResult = decryptResults.get(path);
                        if (decryptResult) {
                            successDecryptedPaths.add(path);
                            if (processingPaths.contains(path)) {
                                processingPaths.remove(path);
                            }
                        }
                    }
                }
            }
            // Releases every path this task claimed, failed ones included, so a failed file can be
            // selected again.
            processingPaths.removeAll(realFilePaths);
            // Only successful paths leave the encrypted-file list; failed ones stay listed.
            EncryptFileManager.getInstance().removeEncryptFiles(successDecryptedPaths);
            return successDecryptedPaths;
        }

        @Override
        protected void onPostExecute(List<String> results) {
            super.onPostExecute(results);

            // Posted before the result checks, so listeners refresh even when every file was
            // skipped.
            EventBus.getDefault().post(new ItemInfo(2));

            hideProgress();
            // Also true when no bean had a non-empty path (0 == 0), which shows the decrypting
            // toast instead of a result.
            if (totalCount == skippedCount) {
                Toast.makeText(activity, activity.getString(R.string.decrypting),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (activity != null) {
                // Any single success gives the success toast; e.g., one of three files decrypted
                // still shows decrypt_suc.
                if (results != null && results.size() > 0) {
                    Toast.makeText(activity, activity.getString(R.string.decrypt_suc),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.decrypt_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private boolean isActivityAlive() {
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    public void decryptFiles(final List<DocumentInfo> selectInfos) {
        // The dialog is created once and reused for later calls.
        if (checkHelper == null) {
            checkHelper = new PermissionDialog(activity);
        }
        final List<EncryptFileBean> finalList = new ArrayList<>();
        // A null or empty selection still shows the dialog; confirming then passes an empty list,
        // which startDecryptTask ignores.
        if (selectInfos != null && selectInfos.size() > 0) {
            for (DocumentInfo info : selectInfos) {
                finalList.add(new EncryptFileBean(info));
            }
        }
        checkHelper.showDecryptDialog(new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                startDecryptTask(finalList);
            }
        });
    }
}
