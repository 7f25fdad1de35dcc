/*
 * Decides whether a directory can be written and, where needed, asks the user to authorize SD card
 * access. checkSdCardAccess returns a code, and renameFile uses that code to report denied
 * permission, attempt the rename, or stay silent after the KitKat tip dialog. The dialog and its
 * button are kept in static fields.
 */
package com.ralrilor.app.filemanager.common.utils;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.view.ComnDialog;

import java.io.File;

/**
 * 对手机和SD卡中的文件进行操作的工具类
 */
public class SdCardFileUtils {
    private static ComnDialog sdCardAuthDialog;
    private static TextView sureButton;

    /**
     * 检查目录是否可写：1 可写，2 SD卡未授权，0 不可写，-1 已弹窗提示用户授权
     */
    public static int checkSdCardAccess(File sdCardRootDir, Context context) {
        boolean isAboveKitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        int isAuthPassed = 1;
        // From API 21 up, SD card paths get their code from existence and authorization alone,
        // without the write probe below.
        if (isAboveKitkat) {
            if (FileOperationUtils.isOnSdCard(sdCardRootDir, context)) {
                if (sdCardRootDir.exists() && sdCardRootDir.isDirectory()) {
                    if (!FileOperationUtils.isWriteAuthorized(sdCardRootDir, context)) {
                        isAuthPassed = 2;
                    }
                } else {
                    isAuthPassed = 0;
                }
                return isAuthPassed;
            }
        } else {
            // Only on exactly API 19 does an SD card path show the tip dialog; lower levels and
            // non-SD paths fall through to the probe.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                    && FileOperationUtils.isOnSdCard(sdCardRootDir, context)) {
                showSdCardAuthTip(context);
                isAuthPassed = -1;
                return isAuthPassed;
            }
        }
        // Writability is probed through a child named "DummyFile" in the directory.
        File tempFile = new File(sdCardRootDir, "DummyFile");
        return FileOperationUtils.isDirectlyWritable(tempFile) ? 1 : 0;

    }
    /**
     * Code 2 triggers onPermissionDenied with the original file. Codes 1 and 0 both attempt the
     * rename, and an exception counts as failure. Code -1 triggers neither callback.
     */
    public static void renameFile(File originalFile, final File renamedFile, Context context, RenameListener renameListener) {
        int authPassedResult = checkSdCardAccess(originalFile.getParentFile(), context);
        if (authPassedResult == 2) {
            if (renameListener != null) {
                renameListener.onPermissionDenied(originalFile);
            }
        } else if (authPassedResult == 1 || authPassedResult == 0) {
            boolean isRenameSucceeded = false;
            try {
                isRenameSucceeded = FileOperationUtils.renameFile(originalFile, renamedFile, context);
                Log.i("rename",isRenameSucceeded+"");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (renameListener != null) {
                renameListener.onRenameFinished(renamedFile, isRenameSucceeded);
            }
        }
    }
    private static void showSdCardAuthTip(Context context) {
        // The context must be a FragmentActivity or the cast throws. Each call replaces the static
        // dialog, and its button dismisses that latest dialog.
        sdCardAuthDialog = new ComnDialog((FragmentActivity)context, R.layout.dialog_sdcard_auth_tip, Gravity.CENTER,false);
        sdCardAuthDialog.show();
        sureButton = (TextView)sdCardAuthDialog.findView(R.id.tv_sure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sdCardAuthDialog.dismiss();
            }
        });
    }
    public interface RenameListener {
        void onPermissionDenied(File sdCardRootDir);
        void onRenameFinished(File renamedFile, boolean isRenameSucceeded);
    }

}
