/*
 * Backs the bottom action bar of a file-selection screen by keeping the selected documents in a
 * lazily inflated BottomActionView and turning each bar action id into an operation. Every
 * selection change updates the title's count and notifies the SelectionListener. Actions include
 * sharing, deleting, renaming, properties, encryption, decryption and a hand-off to
 * OperateFileActivity. Delete runs in two stages: a worker thread sums file sizes for the confirm
 * dialog, then DeleteTask removes the files and subtracts the freed bytes from per-category totals
 * in SharedPrefs. Rename strips the extension (and the encrypted-name form) before the dialog,
 * re-applies it afterwards, and retries after SD-card authorization. Actions and labels must be
 * set before the view is first requested, because only inflation reads them.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.cleaner.util.FileDeleter;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.common.utils.SdCardFileUtils;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.ui.activity.OperateFileActivity;
import com.ralrilor.app.filemanager.ui.activity.SDCardAuthActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.encrypt.DecryptController;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptController;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.ui.fragment.TimeAxisFragment;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the BottomActionView's listener, so each bar tap comes back through onAction with the
 * current selection.
 */
public class BottomAction implements BottomActionView.ActionListener {
    private SelectActivity activity;
    /**
     * Button texts keyed by action id; handed to the view once, when it is inflated.
     */
    private SparseArray<String> actionLabels;
    @BottomAction.Action
    private int[] actions;
    /**
     * Created on first use by getActionView and reused afterwards; it owns the actual selection
     * list.
     */
    private BottomActionView actionView;

    /**
     * Optional outside handler that sees each action first and can claim it.
     */
    private BottomActionView.ActionListener actionListener;
    SelectionListener listener;

    /**
     * Replaced on every menu call, so only the latest popup is referenced.
     */
    private FileActionPopup popupMenu;


    public BottomAction(SelectActivity activity) {
        this.activity = activity;
        this.actionLabels = new SparseArray<>();
    }

    public static BottomAction create(SelectActivity activity) {
        return new BottomAction(activity);
    }


    /**
     * Set label for certain action item.
     *
     * @param action action id
     * @param label  action label
     * @return {@code this} BottomAction instance
     */
    public BottomAction setLabel(@Action int action, String label) {
        actionLabels.put(action, label);
        return this;
    }

    /**
     * Adds one document through the view, then refreshes the title count and passes the listener
     * the view's current selection.
     */
    public BottomAction select(DocumentInfo documentInfo) {
        getActionView().addSelect(documentInfo);
        updateSelectedCount();
        if (listener != null) {
            listener.onSelectionChanged(getSelects());
        }
        return this;
    }

    public BottomAction setActionListener(BottomActionView.ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    /**
     * Same flow as select but for a whole list, with a single title update and a single listener
     * call at the end.
     */
    public BottomAction selectAll(List<DocumentInfo> documentInfoList) {
        getActionView().addSelects(documentInfoList);
        updateSelectedCount();
        if (listener != null) {
            listener.onSelectionChanged(getSelects());
        }
        return this;
    }

    /**
     * Must run before the first getActionView call; once the view exists, changing this array only
     * affects the popups.
     */
    public BottomAction setActions(@Action int... actions) {
        this.actions = actions;
        return this;
    }

    public BottomActionView.ActionListener getActionListener() {
        return actionListener;
    }

    /**
     * Skips silently when the activity has no title bar; the count is turned into a string before
     * it is formatted into the selected_num resource.
     */
    private void updateSelectedCount() {
        if (activity != null && activity.newTitleBar != null) {
            String title = String.format(activity.getString(R.string.selected_num), "" + getActionView().getSelects().size());
            activity.newTitleBar.setTitle(title);
        }
    }

    /**
     * Logs the "more" event, then builds a fresh popup for the given type carrying the same action
     * ids as the bar.
     */
    public void showMoreMenu(View anchor, int type) {
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LIST_ITEM_ACTION_MORE);
        popupMenu = new FileActionPopup(activity, type);
        popupMenu.withActions(actions);
        popupMenu.showActionPopup(anchor);
    }

    /**
     * Same as showMoreMenu, but passes the extra flag through to the popup constructor.
     */
    public void showMoreMenuWithFlag(View anchor, int type, boolean flag) {
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LIST_ITEM_ACTION_MORE);
        popupMenu = new FileActionPopup(activity, type, flag);
        popupMenu.withActions(actions);
        popupMenu.showActionPopup(anchor);
    }

    /**
     * Opens the popup's more menu, with canBatch passed through; unlike the other two menu methods
     * it logs no tracking event.
     */
    public void showMenu(View anchor, boolean canBatch) {
        popupMenu = new FileActionPopup(activity);
        popupMenu.withActions(actions);
        popupMenu.showMorePopup(anchor, canBatch);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns false. Built-in handling runs only when no actionListener is set or the
     * listener returns false.
     */
    @Override
    public boolean onAction(View itemView, @BottomAction.Action int action, List<DocumentInfo> selects) {
        // Copies the list, so the background threads and dialogs below keep working on a stable
        // list even if the view's selection changes.
        selects = new ArrayList<>(selects);
        // The screen leaves selection mode before the action runs, including actions later claimed
        // by actionListener.
        activity.setMode(SelectActivity.NORMAL);
        if (actionListener != null && actionListener.onAction(itemView, action, selects)) {
            return false;
        }
        List<DocumentInfo> selected = selects;
        switch (action) {
            case 0: {
                ShareHelper.shareFiles(activity, selected);
                break;
            }
            case 1: {
                // Summing sizes can walk many files, so it runs off the UI thread; only the dialog
                // is posted back via runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long totalSize = FileHelper.getTotalSize(selected);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.getDialog().showDeleteDialog(selected.size(), totalSize, new PermissionDialog.PermissionDialogListener() {
                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onConfirm() {
                                        activity.getDialog().dismiss();
                                        // Deletion starts only after the user confirms, and it
                                        // runs on the same copied list that was measured.
                                        new BottomAction.DeleteTask(activity, selected).execute();
                                    }
                                });

                            }
                        });
                    }
                }).start();
                break;
            }

            // Both ids lead to the rename flow, which only ever uses the first selected document.
            case 4:
            case 8: {
                if (FileHelper.isNotEmpty(selected)) {
                    DocumentInfo info = selected.get(1 - 1);
                    if (info != null && info.path != null) {
                        File file = new File(info.path);
                        String nameWithoutSuffix = file.getName();
                        // One-element arrays let the anonymous dialog listener read values that
                        // are assigned after they are declared.
                        final boolean[] isEncrypt = {false};
                        final String[] suffix = {""};
                        // Only files whose name has a dot are split; a folder or a dotless file
                        // keeps its full name and an empty suffix.
                        if (file.isFile() && nameWithoutSuffix.contains(".")) {
                            isEncrypt[0] = EncryptFileManager.getInstance().isEncryptedName(nameWithoutSuffix);
                            // An encrypted name is first turned back into its plain form, so the
                            // user edits a readable name.
                            nameWithoutSuffix = isEncrypt[0] ? EncryptFileManager.getInstance().getDecryptedName(nameWithoutSuffix) : nameWithoutSuffix;
                            // Splits at the last dot, e.g. "report.tar.gz" shows "report.tar" in
                            // the dialog and keeps ".gz" as the suffix.
                            int dotIndex = nameWithoutSuffix.lastIndexOf(".");
                            if (dotIndex >= 0) {
                                suffix[0] = nameWithoutSuffix.substring(dotIndex, nameWithoutSuffix.length());
                                nameWithoutSuffix = nameWithoutSuffix.substring(0, dotIndex);
                            }
                        }
                        activity.getDialog().showRenameDialog(nameWithoutSuffix, new PermissionDialog.PermissionDialogListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                renameFile(info, suffix[0], isEncrypt[0]);
                            }
                        });
                    }
                }
                break;
            }

            // Hands every selected document to FileHelper's target-name dialog.
            case 5:
                FileHelper.showTargetNameDialog(activity, selected);
                break;
            case 7:
                ShareHelper.shareFiles(activity, selected);
                break;
            case 3: {
                if (FileHelper.isNotEmpty(selected)) {
                    DocumentInfo info = selected.get(1 - 1);
                    if (info != null && info.path != null) {
                        // Binds the first selected document to the property menu; its action opens
                        // the file.
                        activity.getMoreMenu().bindFile(info, new PropertyDialog.OnPropertyActionListener() {
                            @Override
                            public void onAction() {
                                File file = new File(info.path);
                                // Encrypted files are not opened directly. An event is posted with
                                // the original path, or with the temp decrypt path once one has
                                // been recorded.
                                if (file != null && file.exists() && EncryptFileManager.getInstance().isEncryptedName(file.getName())) {
                                    if (TextUtils.isEmpty(info.tempDecryptPath)) {
                                        EventBus.getDefault().post(new ItemInfo(5, info.path));
                                    } else {
                                        EventBus.getDefault().post(new ItemInfo(6, info.tempDecryptPath));
                                    }
                                } else {
                                    FileHelper.openFile(activity, file);
                                }
                            }
                        });
                    }
                }
                break;
            }

            case 10: {
                if (FileHelper.isNotEmpty(selected)) {
                    File targetFile = new File(selected.get(0).path);
                    // Only the first selected file is checked. If it is on the SD card, a tip
                    // dialog is shown and nothing in the selection is encrypted.
                    if (FileOperationUtils.isOnSdCard(targetFile, activity)) {
                        final ComnDialog dialog = new ComnDialog(activity, R.layout.dialog_sdcard_auth_tip, Gravity.CENTER, false);
                        dialog.show();
                        TextView textView = (TextView) dialog.findView(R.id.tv_desc);
                        textView.setText(activity.getString(R.string.encrypt_sdcard_tip));
                        dialog.findView(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // The controllers are only built while the activity is still alive, so
                        // they never start on a finishing or destroyed screen.
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            EncryptController encryptController = new EncryptController(activity);
                            encryptController.encryptFiles(selected);
                        }
                    }
                }
                break;
            }
            case 9: {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    DecryptController decryptController = new DecryptController(activity);
                    decryptController.decryptFiles(selected);
                }
                break;
            }

            // Both cases open OperateFileActivity with the copied selection and differ only in the
            // mode number passed.
            case 21:
                OperateFileActivity.start(selected, 3);
                break;
            case 2:
                OperateFileActivity.start(selected, 2);
                break;
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Forces inflation of the bar, so actions and labels must already be set.
     */
    public BottomAction show() {
        getActionView();
        return this;
    }

    public BottomAction deselect(DocumentInfo documentInfo) {
        getActionView().removeSelect(documentInfo);
        updateSelectedCount();
        if (listener != null) {
            listener.onSelectionChanged(getSelects());
        }
        return this;
    }

    /**
     * Lazily inflates the view into the activity and wires it to the current actions, labels and
     * this listener; all later changes to those fields are ignored by the view.
     */
    public BottomActionView getActionView() {
        if (actionView == null) {
            actionView = BottomActionView.inflateInto(activity)
                    .setActions(actions)
                    .setButtonTexts(actionLabels)
                    .setActionListener(this);
        }
        return actionView;
    }

    /**
     * Reads a static flag shared by every DeleteTask, so it reports a delete started from any
     * BottomAction instance.
     */
    public boolean isTaskRunning() {
        return DeleteTask.running;
    }

    public List<DocumentInfo> getSelects() {
        return getActionView().getSelects();
    }

    /**
     * Empties the view's selection and then, like select, updates the title and notifies the
     * listener with the now-empty list.
     */
    public BottomAction clearSelection() {
        getActionView().clearSelects();
        updateSelectedCount();
        if (listener != null) {
            listener.onSelectionChanged(getSelects());
        }
        return this;
    }


    /**
     * Also used as the retry path after SD-card authorization, so it reads the name from the
     * dialog input on each call.
     */
    private void renameFile(DocumentInfo info, String suffix, boolean isEncrypt) {
        // The suffix is re-appended to the trimmed input; e.g. input " notes " with suffix ".txt"
        // becomes "notes.txt".
        String newName = activity.getDialog().getEditText().getText().toString().trim() + suffix;
        final File source = new File(info.path);

        // The name is validated against the parent folder before any file is touched; on failure
        // the method returns early and the dialog stays open.
        if (!FileHelper.isValidNewNameWithHidden(source.getParent(), newName, isEncrypt)) {
            return;
        }
        // The target is re-encrypted when the source name was encrypted, so an encrypted file
        // stays encrypted under its new name.
        final File target = new File(source.getParent(), isEncrypt ? EncryptFileManager.getInstance().toEncryptedName(newName) : newName);
        // Read before renaming, since the source path no longer exists afterwards.
        final boolean isFolder = source.isDirectory();

        SdCardFileUtils.renameFile(source, target, activity,
                new SdCardFileUtils.RenameListener() {
                    @Override
                    public void onPermissionDenied(File file) {
                        Intent intent = new Intent(activity, SDCardAuthActivity.class);
                        // callback is static, so only the most recent assignment is called.
                        // After authorization the rename runs again and reads the name from the
                        // dialog input once more.
                        SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                            @Override
                            public void onAuthorized() {
                                Log.i("auth", "onSuccess");
                                renameFile(info, suffix, isEncrypt);
                            }

                            @Override
                            public void onCancelled() {
                            }
                        };
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onRenameFinished(File file, boolean success) {
                        // On success the document's path is updated first, and then the activity
                        // list entries are replaced from the old and new paths.
                        if (success) {
                            if (isFolder || isEncrypt) {
                                // Keep stored encrypted paths in step with the new location
                                EncryptFileManager.getInstance().replaceFilePathPrefix(source.getAbsolutePath(), target.getAbsolutePath());

                                // The event carries the old absolute path through setMimeType and
                                // the new one through setPath.
                                ItemInfo itemInfo = new ItemInfo(4);
                                itemInfo.setMimeType(source.getAbsolutePath());
                                itemInfo.setPath(target.getAbsolutePath());
                                EventBus.getDefault().post(itemInfo);

                            }
                            FileHelper.updatePath(info, target.getPath());
                            activity.removeItem(info);
                            activity.removeItemWithPaths(info, source.getPath(), target.getPath());
                        } else {
                            ToastUtils.showShort(R.string.file_rename_failed);
                        }

                    }
                });
        // Runs right after the renameFile call returns, whatever the outcome reported through the
        // listener.
        activity.getDialog().dismiss();
    }

    /**
     * Deletes the documents in the background, keeps per-category byte counts, and on completion
     * updates SharedPrefs totals and the activity's result display.
     */
    public static class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        WeakReference<SelectActivity> activityRef;
        /**
         * Static so that isTaskRunning sees it from any instance; set in onPreExecute and cleared
         * in onResult.
         */
        public static boolean running;
        private ArrayList<DocumentInfo> selectedFiles = new ArrayList<>();
        private ArrayList<DocumentInfo> deletedFiles = new ArrayList<>();

        /**
         * Bytes removed from each in-memory category list of DApp; a file found in more than one
         * list counts toward each of them.
         */
        long largeFileBytes = 0, apkBytes = 0, repeatBytes = 0, cacheBytes = 0,
                deletedBytes = 0, wechatBytes = 0, whatsappBytes = 0, lineBytes = 0;
        private SelectActivity activity;

        /**
         * Copies the selection up front. The strong activity reference is used for SD-card checks
         * in the background, and the weak one for the UI updates afterwards.
         */
        public DeleteTask(SelectActivity activity, List<DocumentInfo> selects) {
            selectedFiles.addAll(selects);
            this.activity = activity;
            activityRef = new WeakReference<>(activity);
        }


        /**
         * Documents without a path are skipped. Each of the others is dropped from DApp's category
         * lists, checked for SD-card access and then deleted.
         */
        protected Boolean deleteFiles(Void... params) {
            for (DocumentInfo one : selectedFiles) {
                if (TextUtils.isEmpty(one.path)) {
                    continue;
                }
                File file = new File(one.path);
                // The size is read before deletion, because length() of a removed file can no
                // longer report it.
                long length = file.length();

                if (FileHelper.removeDocument(DApp.getInstance().largeFiles, one)) {
                    largeFileBytes += file.length();
                }
                if (FileHelper.removeDocument(DApp.getInstance().apkFiles, one)) {
                    apkBytes += file.length();
                }
                if (FileHelper.removeDocument(DApp.getInstance().duplicateFiles, one)) {
                    repeatBytes += file.length();
                }
                if (FileHelper.removeDocument(DApp.getInstance().cacheFiles, one)) {
                    cacheBytes += file.length();
                }
                if (FileHelper.removeDocument(DApp.getInstance().wechatFiles, one)) {
                    wechatBytes += file.length();
                }
                if (FileHelper.removeDocument(DApp.getInstance().whatsAppFiles, one)) {
                    whatsappBytes += file.length();
                }
                if (FileHelper.removeDocument(DApp.getInstance().lineFiles, one)) {
                    lineBytes += file.length();
                }

                // When the access check returns -1 the loop stops, so later files stay untouched
                // and the media store update is skipped.
                int access = SdCardFileUtils.checkSdCardAccess(file, activity);
                if (access == -1) {
                    return false;
                }
                // A document counts as deleted when deleteWithAuth succeeds, or otherwise when
                // isLocked reports the file; in both cases its pre-delete size is added.
                if (FileDeleter.deleteWithAuth(file, activity)) {
                    Log.i("SRLog", "删除成功");
                    deletedFiles.add(one);
                    deletedBytes += length;
                } else if (FileDeleter.isLocked(file)) {
                    Log.i("SRLog", "加密文件删除成功");
                    deletedFiles.add(one);
                    deletedBytes += length;
                }
            }
            // Reports only the documents that were actually deleted, so the media store learns
            // just about those.
            FileUtils.updateMediaStore(DApp.getInstance(), deletedFiles);
            return true;
        }

        /**
         * Runs on the UI thread via onPostExecute, whatever value deleteFiles returned.
         */
        protected void onResult(Boolean bool) {
            if (largeFileBytes > 0) {
                // Subtracts the freed bytes from the stored total and floors at zero, e.g. a
                // stored 500 minus 200 saves 300, while a stored 100 minus 200 saves 0.
                largeFileBytes = SharedPrefs.getLong(DApp.getInstance(), "pre_key_large_file_space", 0l) - largeFileBytes;
                SharedPrefs.setLong(DApp.getInstance(), "pre_key_large_file_space", largeFileBytes > 0 ? largeFileBytes : 0);
            }
            if (apkBytes > 0) {
                apkBytes = SharedPrefs.getLong(DApp.getInstance(), "pre_key_apk_space", 0l) - apkBytes;
                SharedPrefs.setLong(DApp.getInstance(), "pre_key_apk_space", apkBytes > 0 ? apkBytes : 0);
            }
            if (cacheBytes > 0) {
                cacheBytes = SharedPrefs.getLong(DApp.getInstance(), "pre_key_cache_space", 0l) - cacheBytes;
                SharedPrefs.setLong(DApp.getInstance(), "pre_key_cache_space", cacheBytes > 0 ? cacheBytes : 0);
            }
            if (repeatBytes > 0) {
                repeatBytes = SharedPrefs.getLong(DApp.getInstance(), "pre_key_repeat_space", 0l) - repeatBytes;
                SharedPrefs.setLong(DApp.getInstance(), "pre_key_repeat_space", repeatBytes > 0 ? repeatBytes : 0);
            }

            if (wechatBytes > 0) {
                wechatBytes = SharedPrefs.getLong(DApp.getInstance(), "pre_key_wechatapp_space", 0l) - wechatBytes;
                SharedPrefs.setLong(DApp.getInstance(), "pre_key_wechatapp_space", wechatBytes > 0 ? wechatBytes : 0);
            }
            if (whatsappBytes > 0) {
                whatsappBytes = SharedPrefs.getLong(DApp.getInstance(), "pre_key_whatsapp_space", 0l) - whatsappBytes;
                SharedPrefs.setLong(DApp.getInstance(), "pre_key_whatsapp_space", whatsappBytes > 0 ? whatsappBytes : 0);
            }
            if (lineBytes > 0) {
                lineBytes = SharedPrefs.getLong(DApp.getInstance(), "pre_key_line_space", 0l) - lineBytes;
                SharedPrefs.setLong(DApp.getInstance(), "pre_key_line_space", lineBytes > 0 ? lineBytes : 0);
            }

            // Cleared before the activity check, so the flag resets even if the activity has been
            // collected.
            running = false;
            // Hiding the loader, showing the result and posting the refresh event are all skipped
            // when the activity is gone.
            if (activityRef.get() != null) {
                activityRef.get().hideLoading();
                activityRef.get().showDeleteResult(deletedFiles, deletedBytes);

                EventBus.getDefault().post(new CacheKey(TimeAxisFragment.REFRESH_EVENT_KEY, deletedFiles));
            }
        }

        /**
         * Delegates to deleteFiles, which relies on onPreExecute having already set running.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteFiles(params);
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            onResult(bool);
        }

        /**
         * Sets the running flag and shows the loader on the UI thread before any file is deleted.
         */
        @Override
        protected void onPreExecute() {
            running = true;
            if (activityRef.get() != null) {
                activityRef.get().showLoading();
            }
        }
    }

    /**
     * Marker annotation for int parameters and fields that hold action ids.
     */
    public @interface Action {

    }

    /**
     * Called by select, selectAll, deselect and clearSelection with the view's current list, after
     * the title count is updated.
     */
    public interface SelectionListener {
        /**
         * Triggered whenever the selected files are changed via selection.
         */
        void onSelectionChanged(List<DocumentInfo> selects);
    }
}
