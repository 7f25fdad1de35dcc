/*
 * Encrypts files the user picked. encryptFiles checks for a stored password: with none, it offers
 * to open EncryptFileSettingActivity; otherwise it shows a confirm dialog whose encrypt button
 * runs EncryptTask on EncryptFileManager.executor. The task records the paths as interrupted files
 * and encrypts them with NativeScanService.pushFiles. It adds the successes to EncryptFileManager
 * and clears the interrupt records. Finally it posts ItemInfo(3) and shows a toast.
 */
package com.ralrilor.app.filemanager.ui.encrypt;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ScreenUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.EncryptFileBean;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.ui.activity.EncryptFileSettingActivity;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;
import com.ralrilor.app.filemanager.view.LoadingDialog;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EncryptController {
    private final FragmentActivity activity;
    /**
     * Captured once in the constructor and not read again, so setting a password later does not
     * change this instance.
     */
    private String key = "";
    private AlertDialog confirmDialog;
    private LoadingDialog progressDialog;
    private PermissionDialog pwdCheckHelper;

    /**
     * Found in the confirm dialog layout when the dialog is first built, then reused by every
     * later call.
     */
    private TextView cancelView;
    private TextView descView;
    private TextView encryptView;

    public EncryptController(FragmentActivity activity) {
        this.activity = activity;

        key = EncryptFileManager.getInstance().getPwd();
    }

    /**
     * Creates the loading dialog lazily; a first back press closes only the dialog, not the task,
     * and other keys are consumed.
     */
    private void showProgress() {
        if (!isActivityAlive()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
            progressDialog.setLoadingText(activity.getString(R.string.file_encrypting));
        }
        if (isActivityAlive() && !progressDialog.isShowing()) {
            progressDialog.show();
        }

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

    /**
     * Builds the dialog once; the click listeners and text are bound again on every call so they
     * refer to the current selection.
     */
    private void showConfirmDialog(  final List<DocumentInfo> selectInfos) {
        if (confirmDialog == null) {
            confirmDialog = new AlertDialog.Builder(activity, R.style.Theme_Custome_Dialog)
                    .create();

            View view = View.inflate(activity, R.layout.dialog_confirm_encrypt, null);
            cancelView = (TextView) view.findViewById(R.id.tv_cancel);
            descView = (TextView) view.findViewById(R.id.tv_desc);
            encryptView = (TextView) view.findViewById(R.id.tv_encrypt);

            confirmDialog.setView(view);

            confirmDialog.setCancelable(true);
            confirmDialog.setCanceledOnTouchOutside(true);
        }
        cancelView.setOnClickListener(view -> dismissConfirmDialog());
        encryptView.setOnClickListener(view -> {
            if (isActivityAlive()) {
                startDecryptTask(selectInfos);
            }
        });
        // One file names it, e.g. its displayName fills confirm_encrypt_desc; two or more use the
        // generic confirm_encrypt_desc2.
        if (selectInfos.size() == 1) {
            descView.setText(activity.getString(R.string.confirm_encrypt_desc, selectInfos.get(0).displayName));
        } else {
            descView.setText(activity.getString(R.string.confirm_encrypt_desc2));
        }
        if (confirmDialog != null && !confirmDialog.isShowing() && isActivityAlive()) {
            confirmDialog.show();

            // Window attributes are changed after show(); the width is 81% of the screen, e.g.
            // 1080 px gives (int) 874.8 = 874.
            Window window = confirmDialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            WindowManager.LayoutParams p = window.getAttributes();
            p.width = (int) (ScreenUtils.getScreenWidth() * 0.81f);
            window.setAttributes(p);
        }
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null && isActivityAlive() && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && isActivityAlive() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the confirm dialog first; a null or empty list then starts nothing.
     */
    private void startDecryptTask(List<DocumentInfo> filePaths) {
        dismissConfirmDialog();
        if (filePaths != null && filePaths.size() > 0) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DECRYPT_FILE_CLICK);
            new EncryptTask().executeOnExecutor(EncryptFileManager.executor, filePaths);
        }
    }

    private class EncryptTask extends
            AsyncTask<List<DocumentInfo>, Void, List<EncryptFileBean>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismissing again also covers the case where the confirm dialog is still showing when
            // the task starts.
            dismissConfirmDialog();
            showProgress();
        }

        @Override
        protected List<EncryptFileBean> doInBackground(List<DocumentInfo>... params) {
            List<DocumentInfo> filePath = params[0];
            // Documents with an empty path are dropped and never encrypted.
            List<String> realFilePaths = new ArrayList<String>();
            for (DocumentInfo info : filePath) {
                String path = info.path;
                if (!TextUtils.isEmpty(path)) {
                    realFilePaths.add(path);
                }
            }
            // Recorded first, so ScanEncryptService can repair what an interruption leaves behind.
            EncryptFileManager.getInstance().addInterruptFiles(realFilePaths);
            // Returns a map from path to a per-file success flag, encrypted with the key captured
            // at construction.
            Map<String, Boolean> encryptResults = NativeScanService.pushFiles(key, realFilePaths);

            // Stays null when pushFiles returns null or an empty map, and that null is what goes
            // to addEncryptFiles and onPostExecute.
            List<EncryptFileBean> successEncryptedPaths = null;

            if (encryptResults != null && encryptResults.size() > 0) {
                successEncryptedPaths = new ArrayList<EncryptFileBean>();

                Set<String> keys = encryptResults.keySet();
                Iterator<String> itr = keys.iterator();
                while (itr.hasNext()) {
                    String path = itr.next();
                    if (!TextUtils.isEmpty(path)) {
                        boolean encryptResult = encryptResults.get(path);
                        if (encryptResult) {
                            successEncryptedPaths.add(new EncryptFileBean(path));
                        }
                    }
                }
            }
            EncryptFileManager.getInstance().addEncryptFiles(successEncryptedPaths);

            // Clears the interrupt records for all submitted paths, success or not, only after the
            // successes have been stored.
            EncryptFileManager.getInstance().removeInterruptFiles(realFilePaths);
            return successEncryptedPaths;
        }

        @Override
        protected void onPostExecute(List<EncryptFileBean> results) {
            super.onPostExecute(results);

            // Posted before the toast so listeners refresh whatever the result.
            EventBus.getDefault().post(new ItemInfo(3));

            dismissProgress();
            if (activity != null) {
                // A null list shows the success toast too; only a non-null empty list, e.g. a map
                // of {a: false, b: false}, shows encrypt_fail.
                if (results == null) {
                    //认为加密完成
                    Toast.makeText(activity, activity.getString(R.string.encrypt_suc),
                            Toast.LENGTH_SHORT).show();
                } else if (results != null && results.size() > 0) {
                    Toast.makeText(activity, activity.getString(R.string.encrypt_suc),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.encrypt_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private boolean isActivityAlive() {
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    public void encryptFiles(final List<DocumentInfo> selectInfos) {
        // A dead activity or a null or empty selection ends here without any dialog.
        if (!isActivityAlive()) {
            return;
        }
        if (selectInfos == null || selectInfos.isEmpty()) {
            return;
        }
        // Without a password the files are not encrypted on this call; the user is sent to the
        // settings screen instead.
        if (TextUtils.isEmpty(key)) {
            if (pwdCheckHelper == null) {
                pwdCheckHelper = new PermissionDialog(activity);
            }
            pwdCheckHelper.showSetPasswordDialog(new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    if (pwdCheckHelper != null && isActivityAlive()) {
                        pwdCheckHelper.dismiss();
                    }
                    // Opens EncryptFileSettingActivity with the flag set to true.
                    EncryptFileSettingActivity.start(activity, true);
                }
            });

        } else {
            showConfirmDialog( selectInfos);
        }
    }

    /**
     * Public entry point so callers outside can close the encryption progress dialog.
     */
    public void hideProgress() {
        dismissProgress();
    }
}
