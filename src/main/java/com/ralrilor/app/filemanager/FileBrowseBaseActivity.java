/*
 * Activity base that checks the read and write storage permissions and requests them when needed.
 * Results come back in onRequestPermissionsResult, which either calls onPermissionGranted or shows
 * one reused PermissionDialog. That dialog can ask again or open the app's settings page and close
 * the activity. Subclasses call checkStoragePermissions and override onPermissionGranted and
 * onPermissionRetry to react.
 */
package com.ralrilor.app.filemanager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.blankj.utilcode.util.AppUtils;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.view.PermissionDialog;

public abstract class FileBrowseBaseActivity extends SelectActivity {
    /**
     * Sent with every request and matched by case 0 in onRequestPermissionsResult; a different
     * value would leave results unhandled.
     */
    private final int requestCode = 0;
    private PermissionDialog permissionDialog;

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
    }

    public void requestPermissions(String... permission) {
        ActivityCompat.requestPermissions(this, permission, requestCode);
    }

    private final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns true only when both permissions are already granted. Otherwise it starts a request
     * or shows the dialog and returns false, and the outcome arrives later through the callback or
     * the dialog.
     */
    public boolean checkStoragePermissions() {
        boolean ok = true;
        for (String permission : storagePermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ok = false;
                break;
            }
        }
        if (ok) {
            return true;
        }

        // No rationale is due before the first request either, so the system is asked unless a
        // rationale is due for read alone, which opens the dialog in settings mode. A permission
        // denied for good is refused at once, and onRequestPermissionsResult offers settings.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                storagePermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(
                this, storagePermissions[1])) {
            requestPermissions(storagePermissions);
        } else {
            // true puts the dialog in settings mode. Confirming opens the app details page and
            // closes this activity; cancelling only calls the retry hook.
            getPermissionDialog().show(true, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                    onPermissionRetry();
                }

                @Override
                public void onConfirm() {
                    getPermissionDialog().dismiss();
                    AppUtils
                            .launchAppDetailsSettings();
                    finish();
                }
            });
        }
        return false;
    }

    /**
     * Hook for subclasses, called when the user cancels the permission dialog; it does nothing by
     * default.
     */
    protected void onPermissionRetry() {

    }

    public PermissionDialog getPermissionDialog() {
        // Created on first use and then reused, so every later call shows or dismisses the same
        // dialog.
        if (permissionDialog == null) {
            permissionDialog = new PermissionDialog(FileBrowseBaseActivity.this);
        }
        return permissionDialog;
    }

    /**
     * Hook for subclasses, called once the read permission is granted after a request.
     */
    protected void onPermissionGranted() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // The decision rests on the first entry, the read permission; an interrupted
                // request has none and counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted();
                } else {
                    boolean goToSettings;
                    // A rationale is due for both permissions only after a plain denial, so in
                    // that case confirming asks again. In any other case the user is sent to
                    // settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            storagePermissions[0]) && ActivityCompat.shouldShowRequestPermissionRationale(
                            this, storagePermissions[1])) {
                        goToSettings = false;
                    } else {
                        goToSettings = true;
                    }
                    getPermissionDialog().show(goToSettings, new PermissionDialog.PermissionDialogListener() {
                        @Override
                        public void onCancel() {
                            // Unlike the dialog in checkStoragePermissions, cancelling here also
                            // closes the activity.
                            onPermissionRetry();

                            finish();
                        }

                        @Override
                        public void onConfirm() {
                            getPermissionDialog().dismiss();
                            if (goToSettings) {
                                AppUtils
                                        .launchAppDetailsSettings();
                                finish();
                            } else {
                                requestPermissions(storagePermissions);
                            }

                        }
                    });
                }
                break;
            }
        }
    }
}
