/*
 * Deletes files and directory trees, with extra routes for paths the plain File API cannot remove.
 * deleteRecursively and the local branch of deleteWithAuth delete depth-first, children before
 * parent, and both keep files with encrypted names unless the encrypt screen is on top. For SD
 * card files, deleteWithAuth reads an access code and may launch SDCardAuthActivity, blocking
 * until its callback fires, then hands off to deleteForced. deleteForced chains several delete
 * attempts with a DocumentFile fallback.
 */
package com.ralrilor.app.filemanager.cleaner.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.v4.app.FragmentActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.SdCardFileUtils;
import com.ralrilor.app.filemanager.ui.activity.EncryptFileActivity;
import com.ralrilor.app.filemanager.ui.activity.SDCardAuthActivity;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;

import java.io.File;

public class FileDeleter {


    /**
     * Returns only whether f itself was deleted or kept as encrypted; the children's results are
     * ignored, so a surviving child leaves the directory non-empty and gives false. Null, missing
     * or read-only files give false.
     */
    public static boolean deleteRecursively(File f) {
        boolean result = false;

        if (f != null && f.exists() && f.canWrite()) {
            if (f.isDirectory()) {
                final File[] files = f.listFiles();
                if (files == null) {
                    // Either dir does not exist or is not a directory
                    return false;
                } else {
                    for (File child : files) {
                        // Children go first because File.delete removes only empty directories.
                        deleteRecursively(child);
                    }
                }
            }
            // outside the encrypt screen, encrypted files are kept and count as done
            if (ActivityUtils.getTopActivity() != null && ActivityUtils.getTopActivity().getClass() != EncryptFileActivity.class) {
                if (EncryptFileManager.getInstance().isEncryptedName(f.getName())) {
                    result = true;
                } else {
                    result = f.delete();
                }
            } else {
                // Reached when no activity is on top or the encrypt screen is on top, so encrypted
                // names are deleted too.
                result = f.delete();
            }
        }
        return result;
    }

    /**
     * Non-SD files are handled like deleteRecursively; for SD card files, code 2 asks the user and
     * waits, 1 and 0 go to deleteForced, and -1 or any other code returns false.
     */
    public static boolean deleteWithAuth(final File f, final Context context) {
        boolean result = false;
        final ConditionVariable lock = new ConditionVariable();
        if (!FileOperationUtils.isOnSdCard(f, context)) {
            if (!(f.exists() && f.canWrite())) {

            } else {
                if (f.isDirectory()) {
                    final File[] files = f.listFiles();
                    if (files == null) {
                        // Either dir does not exist or is not a directory
                        return false;
                    } else {
                        for (File child : files) {
                            deleteRecursively(child);
                        }
                    }
                }
                if (ActivityUtils.getTopActivity() != null && ActivityUtils.getTopActivity().getClass() != EncryptFileActivity.class) {
                    if (EncryptFileManager.getInstance().isEncryptedName(f.getName())) {
                        result = true;
                    } else {
                        result = f.delete();
                    }
                } else {
                    result = f.delete();
                }
            }
        } else {//ext sd .It needs access permission with uri.
            // An array so the anonymous callback can hand its result back to this method.
            final boolean[] results = {false};
            int access = SdCardFileUtils.checkSdCardAccess(f.getParentFile(), context);
            if (access == 2) {
                // the user has to grant access first
                final Intent intent = new Intent(context, SDCardAuthActivity.class);
                // The callback is a single static field, so it must be set before the activity
                // starts.
                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
                    @Override
                    public void onAuthorized() {
                        results[0] = deleteForced(f, context);
                        lock.open();
                    }

                    @Override
                    public void onCancelled() {
                        // Cancelling releases the waiting thread with results[0] still false.
                        lock.open();
                    }
                };

                ((FragmentActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(intent);
                    }
                });

                // wait for auth acquire
                lock.block();
                // Reached after the callback opens the lock; the calling thread waits in block()
                // meanwhile, and the activity start is posted to the UI thread, so a call made on
                // the UI thread would never return.
                lock.close();
            } else if (access == 1) {
                results[0] = deleteForced(f, context);
            } else if (access == 0) {
                results[0] = deleteForced(f, context);
                return results[0];
            } else if (access == -1) {
                return result;
            }
            result = results[0];
        }
        return result;
    }

    // true when the file, or every child of the directory, is a hidden .noxlck lock file
    public static boolean isLocked(File f) {
        // An empty directory counts as locked because the loop never clears the initial true.
        boolean result = false;
        if (!FileOperationUtils.needsDocumentFile(f, DApp.getInstance())) {
            if (!(f.exists() && f.canWrite())) {

            } else {
                if (f.isDirectory()) {
                    final File[] files = f.listFiles();
                    if (files != null) {
                        result = true;
                        // Any child lacking the leading dot or the .noxlck suffix ends the scan
                        // with false.
                        for (File child : files) {
                            if (child.getName().startsWith(".")
                                    && child.getName().endsWith(".noxlck")) {
                                result = true;
                            } else {
                                result = false;
                                break;
                            }
                        }
                    }
                } else if (f.getName().startsWith(".")
                        && f.getName().endsWith(".noxlck")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true unless the file is still present after plain delete,
     * FileOperationUtils.deleteFile and a second plain delete; on Lollipop and later, paths
     * needing a DocumentFile return that delete's outcome instead.
     */
    public static boolean deleteForced(File f, Context context) {
        boolean isDeleted = false;
        boolean result = true;
        f.delete();
        isDeleted = FileOperationUtils.deleteFile(f, context);
        // The fallback runs only when both deleteFile and the second plain delete returned false.
        if (!f.delete() && isDeleted == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && FileOperationUtils.needsDocumentFile(f, context)) {
                result = FileOperationUtils.getDocumentFile(f, false, context).delete();
            } else if (ActivityUtils.getTopActivity() != null && ActivityUtils.getTopActivity().getClass() != EncryptFileActivity.class) {
                if (EncryptFileManager.getInstance().isEncryptedName(f.getName())) {
                    result = true;
                } else if(f.exists()){
                    result = false;
                }
            } else if(f.exists()){
                result = false;
            }
        }
        return result;
    }


}
