/*
 * Splash screen that checks storage permission before opening the home screen. If storage is
 * already granted, HomeActivity opens after one second. Otherwise PermissionRequester asks for it;
 * a grant refreshes the storage roots and moves on after 100 ms. A refusal shows a reused
 * PermissionDialog, which can retry, send the user to the app's settings, or close the app.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.misc.PermissionRequester;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.Arrays;
import java.util.List;

@LayoutId(value = R.layout.activity_splash)
public class SplashActivity extends ComnActivity {

    private PermissionDialog permissionDialog;

    /**
     * Uses a main-thread Handler and finishes the splash, so Back from home doesn't return to it.
     */
    private void delayThenGoHome(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }
        }, delay);
    }

    private void onPermissionGranted() {
        if (StorageUtils.supportsStorageProvider()) {
            // Only tells the external-storage document roots to refresh when the storage provider
            // is supported.
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
        }
        delayThenGoHome(100);
    }

    /**
     * Left empty so the base status bar styling is not applied to the splash.
     */
    @Override
    protected void setStatusBarStyle() {
    }

    /**
     * Nothing is saved, since super is not called.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // Finish at once when the activity was only brought to front.
        if (0 != (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) {
            finish();
            return;
        }
        // Checks every storage permission; if any is missing, the whole storage group is
        // requested.
        if (PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            delayThenGoHome(1000);
        } else {
            requestPermissions(PermissionConstants.STORAGE);
        }

    }

    public void requestPermissions(String... permissions) {
        PermissionRequester.request(new PermissionUtils.FullCallback() {
                                                @Override
                                                public void onGranted(List<String> permissionsGranted) {
                                                    onPermissionGranted();
                                                }

                                                @Override
                                                public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                                                    // The dialog shows only when every storage
                                                    // permission is in the denied list or in the
                                                    // denied-forever list. A partial denial shows
                                                    // nothing.
                                                    boolean isDenied = permissionsDenied.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                                                    boolean isAlwaysDenied = permissionsDeniedForever.containsAll(Arrays.asList(PermissionConstants.getPermissions(PermissionConstants.STORAGE)));
                                                    Log.i("SRLog", "denied:" + isDenied + " deniedForever:" + isAlwaysDenied);
                                                    if (isDenied | isAlwaysDenied) {
                                                        //用户拒绝了授权
                                                        getPermissionDialog().show(isAlwaysDenied,new PermissionDialog.PermissionDialogListener() {
                                                            @Override
                                                            public void onCancel() {
                                                                ActivityUtils.finishAllActivities();
                                                            }

                                                            @Override
                                                            public void onConfirm() {
                                                                getPermissionDialog().dismiss();
                                                                // When a permission was denied forever, a retry
                                                                // can't prompt again. So confirm opens the app's
                                                                // settings screen and closes all activities;
                                                                // otherwise it asks again.
                                                                if(isAlwaysDenied) {
                                                                    AppUtils.launchAppDetailsSettings();
                                                                    ActivityUtils.finishAllActivities();
                                                                }else{
                                                                    requestPermissions(PermissionConstants.STORAGE);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            },
                permissions);
    }

    /**
     * Creates the dialog on first use and reuses it, so dismiss in onConfirm acts on the dialog
     * that was shown.
     */
    public PermissionDialog getPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new PermissionDialog(this);
        }
        return permissionDialog;
    }
}
