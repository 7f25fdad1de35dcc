/*
 * Lets the user pick a destination folder and then move, copy or extract the files handed over by
 * start(), which stores the sources and the operation type in static fields before launching the
 * screen. initTitleBars sets up the title bar, the EventBus registration and the storage views: a
 * two-page ViewPager of StorageFragments, or a single fragment. The visible fragment is always
 * found through the current adapter's RecyclerView tag. Tapping the save button checks SD card
 * access for source and destination, may detour through SDCardAuthActivity, and then runs a
 * TransferTask or ExtractTask on the shared executor. TransferTask pauses its worker thread on a
 * ConditionVariable while a conflict dialog waits for the user, and its source-to-target map is
 * posted as a FileMoveEvent before the screen closes.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.event.FileMoveEvent;
import com.ralrilor.app.filemanager.common.utils.AssetCopier;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.SdCardFileUtils;
import com.ralrilor.app.filemanager.misc.AppExecutors;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.PermissionRequester;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.task.ExtractTask;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.PagerIndicatorFragmentAdapter;
import com.ralrilor.app.filemanager.ui.fragment.BaseFragment;
import com.ralrilor.app.filemanager.ui.fragment.StorageFragment;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.ComnPagerIndicator;
import com.ralrilor.app.filemanager.view.ConflictDialog;
import com.ralrilor.app.filemanager.view.CreateTypeDialog;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Destination picker that also acts as its own listener for the save button, the bottom action bar
 * and the file action popup; the title bar can create folders, and action 14 can create template
 * files in the folder being shown.
 */
@LayoutId(value = R.layout.activity_storage_manage)
public class OperateFileActivity extends SelectActivity implements View.OnClickListener, BottomActionView.ActionListener, FileActionPopup.ActionListener {

    /**
     * Shared by every TransferTask and ExtractTask started here. Because the LinkedBlockingDeque
     * is unbounded, the pool never grows past its 10 core threads; extra tasks wait in the queue.
     * Idle threads above the core count would time out after 2 seconds.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS, new LinkedBlockingDeque());

    /**
     * Setup entry point. context must be assigned before any TransferTask runs, because the task
     * reads the outer context field. initViews reads the launch extras and builds the fragments
     * before the title is set. The storage permission request comes last, so refreshStorage has a
     * fragment to reload once permission is granted.
     */
    @Override
    protected void initTitleBars() {
        super.initTitleBars();

        context = this;
        // Registers moveFileEnd; onDestroy unregisters only if this registration is still active.
        EventBus.getDefault().register(this);
        initViews();
        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // handleBackPressed returns false only when the current fragment's navigator
                // cannot go back any further. In every other case the back tap is consumed and the
                // screen stays open.
                boolean result = handleBackPressed();
                if (!result) {
                    OperateFileActivity.this.finish();
                }
            }
        });
        newTitleBar.setTvMoreVisiable(false);
        newTitleBar.setTvLayoutVisiable(false);
        newTitleBar.setRightVisiable(true);
        newTitleBar.setRightIcon(getResources().getDrawable(R.drawable.icon_add_folder));
        // The add-folder icon always opens the input dialog with type 1, which createFileOfType
        // turns into a plain directory.
        newTitleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateDialog(1);
            }
        });
        setTitle(getTitleText());

        // The request is only started when storage is not yet granted. On success,
        // checkPermissions reloads the current folder through refreshStorage.
        if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            checkPermissions(PermissionConstants.STORAGE);
        }
    }

    private ViewPager viewPager;
    /**
     * Read from the launch extras. 0 keeps the first pager page and 1 switches to the second; it
     * only matters when the two-page pager is built.
     */
    private int storageType;
    /**
     * Static so that start() can hand the list over before the activity exists. TransferTask
     * removes entries from this same list as it processes them, so the list is empty after a
     * transfer completes.
     */
    private static List<DocumentInfo> sourceFiles;
    /**
     * Static and shared with start() and onOperationFinished. 2 and 3 select TransferTask (2 also
     * sets the overwrite flag), 4 selects ExtractTask, and other values show no title or button
     * text.
     */
    public static int operateType = 0;
    public TextView saveButton;
    /**
     * Set in initTitleBars. TransferTask also uses it for SD card checks and for launching
     * SDCardAuthActivity from its worker thread.
     */
    private Context context;

    private PermissionDialog permissionDialog;
    /**
     * Created lazily by getProgressDialog. One ConflictDialog instance is reused for every name
     * conflict during a transfer.
     */
    private ConflictDialog progressDialog;
    private PagerIndicatorFragmentAdapter pagerAdapter;
    /**
     * Shared by the folder and template creation paths. createEntry and createFromTemplate clear
     * its text and dismiss it themselves once the entry is created.
     */
    private PermissionDialog inputDialog;

    private ConflictDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ConflictDialog(this);
        }
        return progressDialog;
    }

    /**
     * Called from TransferTask.onPreExecute on the UI thread. The loading state it shows also
     * makes showCreateDialog refuse new entries while the transfer runs.
     */
    private void onTransferStart() {
        showLoading();
    }

    /**
     * Builds the list entry for a newly created item. For example, a new folder /x/Docs becomes
     * fileType 1, displayName "Docs", plus the folder's own modified time and length; a plain file
     * gets fileType 0.
     */
    private DocumentInfo toDocumentInfo(File file) {
        DocumentInfo info = new DocumentInfo();
        if (file.isDirectory()) {
            info.fileType = 1;
        } else {
            info.fileType = 0;
        }
        info.path = file.getPath();
        info.displayName = file.getName();
        info.lastModified = file.lastModified();
        info.size = file.length();
        return info;
    }


    /**
     * Creates a directory named name inside folder. Names rejected by FileHelper.isValidNewName
     * are ignored, and the dialog stays open. An access result of 2 routes through
     * SDCardAuthActivity and re-enters this method from its callback; 0 or 1 create the folder
     * now; any other result does nothing.
     */
    private void createEntry(final String folder, String name) {
        if (FileHelper.isValidNewName(folder, name)) {
            final File newFile = new File(folder, name);
            final String finalNewDir = folder;
            final String finalNewFileName = name;

            int checkResult = SdCardFileUtils.checkSdCardAccess(newFile.getParentFile(), this);
            if (checkResult == 2) {
                Intent intent = new Intent(OperateFileActivity.this, SDCardAuthActivity.class);
                // The callback is a static field on SDCardAuthActivity, so the most recently
                // started request replaces any earlier one. It captures the final copies so the
                // retry uses the same folder and name.
                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                    @Override
                    public void onAuthorized() {
                        Log.i("auth", "onSuccess");
                        createEntry(finalNewDir, finalNewFileName);
                    }

                    @Override
                    public void onCancelled() {
                    }
                };
                startActivity(intent);
            } else if (checkResult == 1 ||
                    checkResult == 0) {
                // On success, a name starting with "." is still created but not added to the list.
                // Either way the dialog is cleared and closed afterwards.
                if (FileOperationUtils.createDirectory(newFile, OperateFileActivity.this)) {
                    if (!name.startsWith(".")) {
                        getAdapter().addItem(toDocumentInfo(newFile));
                        FileHelper.sortAdapterByCurrentOrder(getAdapter());
                        // With false, the list becomes visible and the empty view is hidden,
                        // because the folder now has at least one entry.
                        setRightVisible(false);
                    }
                    ToastUtils.showShort(R.string.file_add_success);
                    inputDialog.getEditText().setText("");
                } else {
                    ToastUtils.showShort(R.string.create_dir_failed);
                }
                inputDialog.getEditText().setText("");
                inputDialog.dismiss();
            }
        }
    }

    /**
     * Creates newFileName in folder by copying an asset template. The same SD card authorization
     * detour and retry as createEntry applies. The copy runs asynchronously, and the listener
     * updates the list on success.
     */
    private void createFromTemplate(final String folder, final String templatePath, final String newFileName) {
        // Rejects a name that is only an extension. For example, an empty input with type 6 gives
        // ".txt", which splits into "" and "txt", so the toast is shown. "a.b.txt" splits into
        // three parts and skips this check.
        String[] nameArray = newFileName.split("\\.");
        if (nameArray.length == 2) {
            if (TextUtils.isEmpty(nameArray[0])) {
                ToastUtils.showShort(R.string.file_unable_empty);
                return;
            }
        }
        if (FileHelper.isValidNewName(folder, newFileName)) {
            if (FileHelper.isValidNewName(folder, newFileName)) {
                final String finalNewDir = folder;
                final String finalNewFileName = newFileName;
                final String finaliNewTemplatePath = templatePath;

                final File newFile = new File(folder, newFileName);
                int checkResult = SdCardFileUtils.checkSdCardAccess(newFile.getParentFile(), this);
                if (checkResult == 2) {
                    Intent intent = new Intent(OperateFileActivity.this, SDCardAuthActivity.class);
                    SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                        @Override
                        public void onAuthorized() {
                            Log.i("auth", "onSuccess");
                            createFromTemplate(finalNewDir, finaliNewTemplatePath, finalNewFileName);
                        }

                        @Override
                        public void onCancelled() {
                        }
                    };
                    startActivity(intent);
                } else if (checkResult == 1 ||
                        checkResult == 0) {
                    // Success adds the new file to the list, unless its name starts with ".", and
                    // re-sorts the list in its current order. Failure only shows a toast.
                    AssetCopier.getInstance().copyAssetsAsync(OperateFileActivity.this, templatePath, folder, newFileName).setListener(new AssetCopier.CopyListener() {
                        @Override
                        public void onCopySuccess() {
                            if (!newFileName.startsWith(".")) {
                                getAdapter().addItem(toDocumentInfo(new File(folder, newFileName)));
                                FileHelper.sortAdapterByCurrentOrder(getAdapter());
                                setRightVisible(false);
                            }
                            ToastUtils.showShort(R.string.file_add_success);
                        }

                        @Override
                        public void onCopyFailure() {
                            ToastUtils.showShort(R.string.create_file_failed);
                        }
                    });
                    // The dialog is cleared and closed as soon as the copy is started, not after
                    // the listener reports its result.
                    inputDialog.getEditText().setText("");
                    inputDialog.dismiss();
                }
            }
        }
    }

    /**
     * Moves or copies each source into one target folder on a worker thread and returns a map from
     * source path to final target path. skippedCount counts items that were missing or that the
     * user chose to skip.
     */
    class TransferTask extends AppExecutors<Void, Integer, HashMap<String, String>> {
        /**
         * A weak reference keeps the finished or destroyed activity collectable. Each use re-reads
         * it and skips the UI work when the reference is cleared.
         */
        private WeakReference<OperateFileActivity> activityRef;
        /**
         * The caller's list itself, not a copy. Items are removed from its head as they are
         * processed.
         */
        private List<DocumentInfo> sourceList;
        private File destDir;
        /**
         * Hands the user's conflict choice from the UI thread to the worker thread. The dialog
         * listeners open it, and the worker closes it again after waking up.
         */
        private ConditionVariable condition;
        /**
         * Written by the worker thread for missing sources and by onSkip on the UI thread. The
         * block/open pairing on the ConditionVariable orders those writes.
         */
        private int skippedCount;
        private HashMap<String, String> resultMap;
        /**
         * True when the task runs for operateType 2. It is forwarded to
         * FileOperationUtils.transferFile and chooses the move or copy label in the conflict
         * dialog.
         */
        private boolean overwrite;
        /**
         * The target for the item being processed. onSkip sets it to null and onRename to a unique
         * path, and null means the item is not transferred.
         */
        private File currentTarget;

        TransferTask(OperateFileActivity activity, List<DocumentInfo> sourceList, String target, boolean overwrite) {
            activityRef = new WeakReference<OperateFileActivity>(activity);
            this.sourceList = sourceList;
            destDir = new File(target);
            condition = new ConditionVariable();
            resultMap = new HashMap<>();

            this.overwrite = overwrite;
        }

        /**
         * Returns the empty map when the target folder does not exist. Otherwise it drains
         * sourceList one item at a time, resolving name conflicts and SD card access before
         * calling transferFile for each item.
         */
        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            if (!destDir.exists()) {
                return resultMap;
            }
            if (sourceList != null && sourceList.size() > 0) {
                // Each pass takes the head of the list, so the loop ends once every source has
                // been taken, whatever happened to the individual items.
                while (sourceList.size() > 0) {
                    DocumentInfo info = sourceList.remove(0);
                    final File srcFile = new File(info.path);
                    // A source that vanished since it was selected counts as skipped and is not
                    // recorded in the map.
                    if (!srcFile.exists()) {
                        skippedCount++;
                        continue;
                    }
                    // Only in overwrite mode, an item already sitting at its own target is
                    // recorded as mapped to itself and left alone. For example, moving /s/a.txt
                    // into /s gives the same absolute path on both sides.
                    if (overwrite) {
                        String absSrcfile = srcFile.getAbsolutePath();
                        String absTargetfile = new File(destDir, srcFile.getName()).getAbsolutePath();
                        if (absSrcfile.equals(absTargetfile)) {
                            resultMap.put(srcFile.getAbsolutePath(), srcFile.getAbsolutePath());
                            continue;
                        }
                    }
                    // For a name that EncryptFileManager reports as encrypted, the conflict check
                    // uses the decrypted name. The encrypted form is restored afterwards, once the
                    // final target is known.
                    final boolean encryptTransfer = EncryptFileManager.getInstance().isEncryptedName(srcFile.getName());
                    final File destFile = new File(destDir, encryptTransfer ? EncryptFileManager.getInstance().getDecryptedName(srcFile.getName()) : srcFile.getName());
                    currentTarget = destFile;
                    // No dialog is needed when nothing exists at the target, so currentTarget
                    // stays as destFile.
                    if (destFile.exists()) {
                        if (activityRef.get() != null) {
                            // The dialog must be shown on the UI thread, while this worker waits
                            // for the choice.
                            activityRef.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activityRef.get().getProgressDialog().show(srcFile, overwrite ? R.string.move : R.string.bottom_copy,
                                            destFile, new ConflictDialog.ConflictListener() {
                                                @Override
                                                public void onSkip() {
                                                    // Skip counts the item and clears the target, so
                                                    // nothing is transferred or recorded for it.
                                                    skippedCount++;
                                                    currentTarget = null;
                                                    condition.open();
                                                }

                                                @Override
                                                public void onRename() {
                                                    // Rename keeps the item but picks a free name in the
                                                    // target folder from FileHelper.getUniqueFilePath.
                                                    currentTarget = new File(FileHelper.getUniqueFilePath(destDir, destFile.getName()));
                                                    condition.open();
                                                }

                                                @Override
                                                public void onOverwrite() {
                                                    // Overwrite leaves currentTarget as the existing
                                                    // destFile.
                                                    condition.open();
                                                }
                                            });

                                }
                            });
                        }
                        // wait for the user's choice in the conflict dialog
                        condition.block();
                        // Closing resets the condition, so the next conflict blocks again instead
                        // of passing straight through.
                        condition.close();
                    }
                    // Converts the resolved name back to its encrypted form. The folder chosen by
                    // the rename or overwrite step is kept.
                    if (encryptTransfer && currentTarget != null) {
                        currentTarget = new File(currentTarget.getParent(),
                                EncryptFileManager.getInstance().toEncryptedName(currentTarget.getName()));
                    }
                    if (currentTarget != null) {
                        // moved becomes true only when transferFile is called on this thread. The
                        // SD card authorization path instead transfers later from
                        // SDCardAuthActivity's callback, so that item is neither recorded nor
                        // counted as skipped.
                        boolean moved = false;
                        if (srcFile.isDirectory()) {
                            // Directories always have their path prefix rewritten in
                            // EncryptFileManager, while single files only do so when their name is
                            // encrypted.
                            EncryptFileManager.getInstance().replaceFilePathPrefix(srcFile.getAbsolutePath(), currentTarget.getAbsolutePath());
                            // An access result of 2 defers the transfer to SDCardAuthActivity, and
                            // 0 or 1 transfer now. Other results leave the item untransferred.
                            int checkResult = SdCardFileUtils.checkSdCardAccess(currentTarget.getParentFile(), context);
                            if (checkResult == 2) {
                                final File authTarget = currentTarget;
                                Intent intent = new Intent(context, SDCardAuthActivity.class);
                                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                                    @Override
                                    public void onAuthorized() {
                                        Log.i("auth", "onSuccess");
                                        // authTarget freezes the current target, because
                                        // currentTarget changes as the loop moves on to the next
                                        // item.
                                        FileOperationUtils.transferFile(srcFile, authTarget, context, overwrite);
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }
                                };
                                context.startActivity(intent);
                            } else if (checkResult == 1
                                    || checkResult == 0) {
                                FileOperationUtils.transferFile(srcFile, currentTarget, context, overwrite);
                                moved = true;
                            }
                        } else {
                            if (EncryptFileManager.getInstance().isEncryptedName(srcFile.getName())) {
                                EncryptFileManager.getInstance().replaceFilePathPrefix(srcFile.getAbsolutePath(), currentTarget.getAbsolutePath());
                            }
                            int checkResult = SdCardFileUtils.checkSdCardAccess(currentTarget.getParentFile(), context);
                            if (checkResult == 2) {
                                final File authTarget = currentTarget;
                                Intent intent = new Intent(context, SDCardAuthActivity.class);
                                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                                    @Override
                                    public void onAuthorized() {
                                        Log.i("auth", "onSuccess");
                                        FileOperationUtils.transferFile(srcFile, authTarget, context, overwrite);
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }
                                };
                                context.startActivity(intent);
                            } else if (checkResult == 1
                                    || checkResult == 0) {
                                FileOperationUtils.transferFile(srcFile, currentTarget, context, overwrite);
                                moved = true;
                            }
                        }
                        // Every item transferred here is recorded, and info's path is set to the
                        // target.
                        if (moved) {
                            // Records the final path, which may be renamed or re-encrypted, and
                            // updates the DocumentInfo to match.
                            resultMap.put(srcFile.getAbsolutePath(), currentTarget.getAbsolutePath());
                            FileHelper.updatePath(info, currentTarget.getAbsolutePath());
                        }
                    }
                }
            }
            return resultMap;
        }

        /**
         * Runs on the UI thread before the worker starts, showing the loading state through the
         * activity when it still exists.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().onTransferStart();
            }
        }

        /**
         * Passes the map and the skip count back to the activity; nothing happens if the activity
         * has already been collected.
         */
        @Override
        protected void onPostExecute(HashMap<String, String> copy) {
            Log.i("SRLog", "移动完成");
            if (activityRef.get() != null)
                activityRef.get().onOperationFinished(copy, skippedCount);
        }
    }

    /**
     * Posts the map only when something was transferred, then closes the screen and shows a
     * summary. For example, operateType 2 with 3 moved and 1 skipped shows the move success text
     * formatted with 3, followed by the cancel text formatted with 1; with 0 skipped, the second
     * part is left out.
     */
    private void onOperationFinished(HashMap<String, String> copy, int skipped) {
        if (copy.size() > 0) {
            EventBus.getDefault().post(new FileMoveEvent(copy));
        }
        hideLoading();
        finish();
        if (2 == OperateFileActivity.operateType) {
            // The static operateType picks the message, and types other than 2 and 3 show no
            // toast.
            ToastUtils.showShort(String.format(getString(R.string.move_file_result_success), copy.size()) + ((skipped > 0) ? String.format(getString(R.string.move_file_result_cancel), skipped) : ""));
        } else if (3 == OperateFileActivity.operateType) {
            ToastUtils.showShort(String.format(getString(R.string.copy_file_result_success), copy.size()) + ((skipped > 0) ? String.format(getString(R.string.copy_file_result_cancel), skipped) : ""));
        }
    }

    /**
     * Sets the static sources and type before launching the screen, so they are in place when
     * initViews and the save button read them.
     */
    public static void start(List<DocumentInfo> sources, int type) {
        sourceFiles = sources;
        operateType = type;
        ActivityUtils.startActivity(OperateFileActivity.class);
    }

    /**
     * Refuses to open while the loading indicator is up, that is, during a transfer. Type 1 uses
     * the folder title and texts; any other type uses the file title and texts. On confirm, the
     * entered name goes to createFileOfType with the same type.
     */
    private void showCreateDialog(final int type) {
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
        } else {
            if (inputDialog == null) {
                inputDialog = new PermissionDialog(this);
            }
            int titleId = R.string.add_dir;
            int msgId;
            int hintId;
            if (type != 1) {
                hintId = R.string.input_file_name;
                msgId = R.string.input_file_name;
                titleId = R.string.add_file;
            } else {
                hintId = R.string.please_input_file_name;
                msgId = R.string.please_input_file_name;
            }
            inputDialog.showInputDialog(titleId, msgId, hintId, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    createFileOfType(type);
                }
            });
        }
    }

    /**
     * Resolves the folder being shown and dispatches on type. 1 and unknown types create a folder,
     * while 2 to 6 copy the matching asset template with its extension appended; for example,
     * "notes" with type 6 becomes "notes.txt".
     */
    private void createFileOfType(int type) {
        String newDir = null;
        StorageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            newDir = fragment.navigator.getPath();
        }
        // Without a visible fragment or path, nothing can be created, so the dialog is closed with
        // a failure toast.
        if (newDir == null) {
            ToastUtils.showShort(R.string.create_dir_failed);
            inputDialog.dismiss();
            return;
        }

        // Trimming means "  a  " creates "a", and an all-blank entry becomes empty before
        // validation.
        String newFileName = inputDialog.getEditText().getText().toString().trim();
        switch (type) {
            case 1:
                createEntry(newDir, newFileName);
                break;
            case 2:
                createFromTemplate(newDir, "templet/doc_templet.doc", newFileName + ".doc");
                break;
            case 3:
                createFromTemplate(newDir, "templet/xls_templet.xls", newFileName + ".xls");
                break;
            case 4:
                createFromTemplate(newDir, "templet/ppt_templet.ppt", newFileName + ".ppt");
                break;
            case 5:
                createFromTemplate(newDir, "templet/pdf_templet.pdf", newFileName + ".pdf");
                break;
            case 6:
                createFromTemplate(newDir, "templet/txt_templet.txt", newFileName + ".txt");
                break;
            default:
                createEntry(newDir, newFileName);
                break;
        }
    }

    /**
     * Reads the launch extras, labels the title and save button for the operation, and then builds
     * either the pager or a single fragment.
     */
    private void initViews() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so extras without operate_type reset the
            // static value set by start() to 0.
            storageType = bundle.getInt("storage_type");
            operateType = bundle.getInt("operate_type");
        }

        saveButton = (TextView) findViewById(R.id.tv_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setEnabled(true);
        saveButton.setOnClickListener(this);
        if (operateType == 2) {
            newTitleBar.setTitle(getString(R.string.move_file_to));
            saveButton.setText(R.string.move_to_here);
        } else if (operateType == 3) {
            newTitleBar.setTitle(getString(R.string.copy_file_to));
            saveButton.setText(R.string.copy_to_here);
        } else if (operateType == 4) {
            newTitleBar.setTitle(String.format(getString(R.string.uncompress_to), ""));
            saveButton.setText(R.string.uncompress_to_here);
        }

        // Two pages are only offered when FileHelper finds writable removable storage.
        if (FileHelper.hasWritableRemovableStorage(this)) {
            View root = ((ViewStub) findViewById(R.id.vs_app)).inflate();
            ComnPagerIndicator pagerIndicator = (ComnPagerIndicator) root.findViewById(R.id.pager_indicator);
            viewPager = (ViewPager) root.findViewById(R.id.vp_pager);
            // The adapter is kept in pagerAdapter so that onPageSelected can look up the fragment
            // at a given position.
            viewPager.setAdapter(pagerAdapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(), buildPagerItems()));
            pagerIndicator.setViewPager(viewPager);
            final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Switching pages makes that page's list the activity's adapter.
                    // getCurrentFragment, sorting and creation all follow the adapter, so they act
                    // on the visible page.
                    ComnAdapter<DocumentInfo> currentAdapter = ((StorageFragment) pagerAdapter.getFragment(position)).getAdapter();
                    if (currentAdapter != null) {
                        OperateFileActivity.this.assignAdapter(currentAdapter);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(pageListener);
            // ViewPager does not call onPageSelected for its initial page, so page 0 is selected
            // by hand after layout. The check keeps this from firing if the page has already
            // changed by then.
            if (storageType == 0) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (viewPager.getCurrentItem() == 0) {
                            pageListener.onPageSelected(0);
                        }
                    }
                });
            } else if (storageType == 1) {
                // Posting defers the switch until the pager is laid out. setCurrentItem then fires
                // onPageSelected for page 1 itself.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(1, true);
                    }
                }, 0);
            }
        } else {
            // Single-storage layout: one StorageFragment is placed in the container, but not while
            // the activity is already finishing.
            ViewStub vs = (ViewStub) findViewById(R.id.vs_other);
            vs.inflate();

            if (!isFinishing())
                replaceFragment(StorageFragment.newInstance(1));
        }
    }

    /**
     * Order matters here. A running bottom-bar task blocks back with a toast, selection mode is
     * left next, and only then does the folder navigator go up. It returns false only when the
     * navigator is at its top level.
     */
    private boolean handleBackPressed() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
        } else if (getMode() != SelectActivity.NORMAL) {
            setMode(SelectActivity.NORMAL);
        } else {
            StorageFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                return currentFragment.navigator.goBack();
            }
        }

        return true;
    }

    /**
     * Each replacement goes on the back stack. The first fragment appears without animation
     * because the back stack is still empty then.
     */
    public void replaceFragment(StorageFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0) {
            tx.setCustomAnimations(R.anim.anim_enter_right_to_left, R.anim.anim_exit_right_to_left, R.anim.anim_enter_left_to_right, R.anim.anim_exit_left_to_right);
        }
        tx.replace(R.id.fl_container, fragment).addToBackStack(null);
        try {
            // commitAllowingStateLoss still commits after the state has been saved, and any other
            // exception from the commit is swallowed.
            tx.commitAllowingStateLoss();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Relies on each StorageFragment storing itself as its RecyclerView's tag. It returns null
     * before an adapter has been assigned.
     */
    private StorageFragment getCurrentFragment() {
        if (getAdapter() != null && getAdapter().getRecyclerView() != null) {
            return (StorageFragment) getAdapter().getRecyclerView().getTag();
        }
        return null;
    }

    /**
     * Page 0 lists phone storage (StorageFragment 1) and page 1 the SD card (StorageFragment 2),
     * which is why storageType 1 selects page 1.
     */
    public List<Pair<String, ? extends BaseFragment>> buildPagerItems() {
        List<Pair<String, ? extends BaseFragment>> fragmentPairList = new ArrayList<>(2);
        fragmentPairList.add(new Pair<String, BaseFragment>(getString(R.string.storage_phone), StorageFragment.newInstance(1)));
        fragmentPairList.add(new Pair<String, BaseFragment>(getString(R.string.storage_sdcard), StorageFragment.newInstance(2)));
        return fragmentPairList;
    }

    /**
     * Sorts the visible list by the chosen option id.
     */
    @Override
    public void onActionSelected(int id) {
        FileHelper.sortAdapterItems(id, getAdapter());
    }

    /**
     * true shows the fragment's empty view and false shows its list. Nothing changes when no
     * fragment is current.
     */
    @Override
    protected void setRightVisible(boolean visible) {
        StorageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // The empty view and the list are always shown opposite each other. INVISIBLE keeps their
            // space in the layout.
            fragment.emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            fragment.listView.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Requests the given permissions. Granting reloads the current folder, while a denial of
     * storage shows a dialog that either asks again, opens the app settings, or closes every
     * activity.
     */
    public void checkPermissions(String... permission) {
        final String[] data = permission;
        PermissionRequester.request(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                refreshStorage();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever,
                                 List<String> permissionsDenied) {
                // Each flag is true only when every storage permission appears in that list; a
                // denial split across both lists shows no dialog.
                final boolean deniedForever = permissionsDeniedForever.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                final boolean denied = permissionsDenied.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                if (denied | deniedForever) {
                    getPermissionDialog().show(deniedForever, new PermissionDialog.PermissionDialogListener() {
                        @Override
                        public void onCancel() {
                            // Cancelling the permission dialog closes every activity, because the
                            // screen cannot work without storage access.
                            ActivityUtils.finishAllActivities();
                        }

                        @Override
                        public void onConfirm() {
                            getPermissionDialog().dismiss();
                            // After a permanent denial, the app settings page is opened and all
                            // activities are closed. Otherwise the request is repeated, and a
                            // further denial shows this dialog again.
                            if (deniedForever) {
                                AppUtils.launchAppDetailsSettings();
                                ActivityUtils.finishAllActivities();
                            } else {
                                checkPermissions(PermissionConstants.STORAGE);
                            }
                        }
                    });
                }
            }
        }, data);
    }

    /**
     * Reports an analytics event for most actions and returns false so that other handling
     * continues. The only exception is action 3 with a usable target, which shows the property
     * menu itself and returns true.
     */
    @Override
    public boolean onAction(View view, int action, List<DocumentInfo> targets) {
        switch (action) {
            case 4:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_RENAME);
                break;
            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_MOVE);
                break;
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_DELETE);
                break;
            case 3:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_PROPERTY);
                // Only the first selected item is shown in the property view. Its action navigates
                // the visible fragment to that item's path.
                final DocumentInfo info = targets.get(0);
                if (null != info && null != info.path) {
                    getMoreMenu().bindFile(info, new PropertyDialog.OnPropertyActionListener() {
                        @Override
                        public void onAction() {
                            StorageFragment fragment = getCurrentFragment();
                            if (fragment != null) {
                                fragment.navigateTo(info.path);
                            }
                        }
                    });
                    return true;
                } else {
                    return false;
                }
            case 0:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_STORAGE_SHARE);
                break;
            // Action 14 offers a file type, and the chosen type goes through showCreateDialog just
            // like the add-folder icon.
            case 14:
                new CreateTypeDialog(OperateFileActivity.this, new CreateTypeDialog.OnCreateTypeListener() {
                    @Override
                    public void onCreateTypeSelected(int type) {
                        showCreateDialog(type);
                    }
                });
                break;
        }
        return false;
    }

    /**
     * Tells the storage provider that its roots changed, if the platform supports it, and then
     * reloads the current folder.
     */
    private void refreshStorage() {
        if (StorageUtils.supportsStorageProvider())
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
        StorageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.navigateTo(fragment.navigator.getPath());
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.storage_manage);
    }

    /**
     * Does not remove the entry from the list directly. It reloads the item's parent folder, so
     * the listing reflects what is on disk.
     */
    @Override
    public void removeItem(DocumentInfo info) {
        StorageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.navigateTo(new File(info.path).getParent());
        }
    }

    /**
     * Runs on the main thread for each FileMoveEvent, including those posted by this activity, and
     * reloads the current folder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveFileEnd(FileMoveEvent event) {
        StorageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.navigateTo(fragment.navigator.getPath());
        }
    }

    protected void setItemsUnused() {
    }

    /**
     * The save button first reloads the current folder, then validates the sources and destination
     * before starting the task for operateType.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_save: {
                final StorageFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.navigateTo(fragment.navigator.getPath());

                    // With no sources or no current path there is nothing to do, so the screen
                    // simply closes.
                    if (sourceFiles != null && sourceFiles.size() > 0 && fragment.navigator.getPath() != null) {
                        int srcSdcardType, destSdcardType;
                        destSdcardType = SdCardFileUtils.checkSdCardAccess(new File(fragment.navigator.getPath()), this);

                        // An access result of -1 for either side stops here without any feedback.
                        // Only the first source is checked, on behalf of all the sources.
                        if (destSdcardType == -1) {
                            break;
                        }
                        srcSdcardType = SdCardFileUtils.checkSdCardAccess(new File(sourceFiles.get(0).path), this);
                        if (srcSdcardType == -1) {
                            break;
                        }
                        // If either side needs authorization, the task starts only from
                        // SDCardAuthActivity's callback; cancelling there leaves the screen open
                        // and the button enabled.
                        if (srcSdcardType == 2 || destSdcardType == 2) {
                            Intent intent = new Intent(OperateFileActivity.this, SDCardAuthActivity.class);
                            SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                                @Override
                                public void onAuthorized() {
                                    Log.i("auth", "onSuccess");
                                    // Disabling the button before the task starts keeps a second
                                    // tap from launching another transfer over the same list.
                                    saveButton.setEnabled(false);
                                    // On this path, transfers between the SD card and internal
                                    // storage also report an event for their direction. Transfers
                                    // that stay on one side report nothing.
                                    if (2 == operateType || 3 == operateType) {
                                        if (2 == operateType
                                                && FileOperationUtils.isOnSdCard(new File(sourceFiles.get(0).path), OperateFileActivity.this)
                                                && !FileOperationUtils.isOnSdCard(new File(fragment.navigator.getPath()), OperateFileActivity.this)) {
                                            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SDCARD_TO_INTERNAL_MOVE);
                                        } else if (2 == operateType
                                                && !FileOperationUtils.isOnSdCard(new File(sourceFiles.get(0).path), OperateFileActivity.this)
                                                && FileOperationUtils.isOnSdCard(new File(fragment.navigator.getPath()), OperateFileActivity.this)) {
                                            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_TO_SDCARD_MOVE);
                                        } else if (3 == operateType
                                                && FileOperationUtils.isOnSdCard(new File(sourceFiles.get(0).path), OperateFileActivity.this)
                                                && !FileOperationUtils.isOnSdCard(new File(fragment.navigator.getPath()), OperateFileActivity.this)) {
                                            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SDCARD_TO_INTERNAL_COPY);
                                        } else if (3 == operateType
                                                && !FileOperationUtils.isOnSdCard(new File(sourceFiles.get(0).path), OperateFileActivity.this)
                                                && FileOperationUtils.isOnSdCard(new File(fragment.navigator.getPath()), OperateFileActivity.this)) {
                                            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_INTERNAL_TO_SDCARD_COPY);
                                        }
                                        // The final argument is true only for operateType 2, which
                                        // selects overwrite mode and the move label in
                                        // TransferTask.
                                        new TransferTask(OperateFileActivity.this, sourceFiles, fragment.navigator.getPath(), 2 == operateType).executeOnExecutor(executor, new Void[0]);
                                    } else if (4 == operateType) {
                                        // Extraction uses only the first source and extracts it
                                        // into the current folder.
                                        new ExtractTask(OperateFileActivity.this, sourceFiles.get(0).path, fragment.navigator.getPath(), true).executeOnExecutor(executor, new Void[0]);
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                }
                            };
                            startActivity(intent);

                        } else if ((srcSdcardType == 1 || srcSdcardType == 0)
                                && (destSdcardType == 1 || destSdcardType == 0)) {
                            // Both sides are already accessible, so the task starts immediately
                            // without the direction events.
                            saveButton.setEnabled(false);
                            if (2 == operateType || 3 == operateType) {
                                new TransferTask(OperateFileActivity.this, sourceFiles, fragment.navigator.getPath(), 2 == operateType).executeOnExecutor(executor, new Void[0]);
                            } else if (4 == operateType) {
                                new ExtractTask(this, sourceFiles.get(0).path, fragment.navigator.getPath(), true).executeOnExecutor(executor, new Void[0]);
                            }
                        }

                    } else {
                        finish();
                    }
                }
                break;
            }

        }
    }

    /**
     * Back goes through handleBackPressed and closes the screen only when there is nothing left to
     * navigate back from.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!handleBackPressed()) {
                finish();
            }
            return true;
        }

        // Only the back key is reported as handled; other keys reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registers the action ids this screen handles and sets itself as their listener; the view
     * starts hidden.
     */
    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create(OperateFileActivity.this);
        bottomAction.setActions(0, 1, 2, 3, 4,
                10, 12, 13, 14, 21);
        bottomAction.setActionListener(this);
        // Hidden from the start, so the bar's actions do not appear on the screen until something
        // shows it.
        bottomAction.getActionView().setHidden(true);
        return bottomAction.show();
    }

    /**
     * shutdown lets tasks already queued finish but accepts no new ones. The EventBus check avoids
     * unregistering a subscriber that is not registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Every resume with storage granted refreshes the provider roots and reloads the current
     * folder on a new thread, picking up changes made while the screen was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppSettings.notifyRootsChanged(OperateFileActivity.this, "com.ralrilor.app.filemanager.externalstorage.documents");
                    if (getAdapter() != null) {
                        StorageFragment fragment = getCurrentFragment();
                        if (fragment != null) {
                            fragment.navigateTo(fragment.navigator.getPath());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Lazily creates a single dialog, so repeated denials reuse it instead of stacking new ones.
     */
    public PermissionDialog getPermissionDialog() {
        if (null == permissionDialog) {
            permissionDialog = new PermissionDialog(this);
        }
        return permissionDialog;
    }
}
