/*
 * Returns a signed-in Google account to the calling screen. Title-bar setup first signs out the
 * Google sign-in client. The base class handles the sign-in result and calls onDriveReady, which
 * puts the account id, display name and photo URL in the result extras with RESULT_OK. onError
 * only closes the screen.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.blankj.utilcode.util.BarUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.view.BottomAction;

@LayoutId(R.layout.activity_add_drive)
public class AddDriveActivity extends BaseDriveActivity {

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // This clears the sign-in client's current account before any Drive sign-in result is
        // handled.
        signOut2();
    }

    @Override
    protected void onDriveReady(GoogleSignInAccount account) {
        Log.i("SRLog", "DriveClientReady  DisplayName:" + account.getDisplayName() + "  ID:" + account.getId() + "  Email:" + account.getEmail() + "  PhotoUrl:" + account.getPhotoUrl());
        Intent intent = new Intent();
        intent.putExtra("OpenId", account.getId());
        intent.putExtra("DisplayName", account.getDisplayName());
        // getPhotoUrl can be null, so an empty string is stored instead and the extra is always a
        // non-null String.
        intent.putExtra("PhotoUrl", account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onError(String msg) {
        // No result is set, so the caller receives RESULT_CANCELED.
        Log.i("SRLog", msg);
        finish();
    }

    @Override
    protected void setStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Below API 23 the status bar keeps alpha 50; from API 23 on it is fully transparent.
            BarUtils.setStatusBarAlpha(this, (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? 50 : 0, true);
            BarUtils.setStatusBarLightMode(this, true);
        }
    }

    @Override
    protected BottomAction createBottomAction() {
        return null;
    }

    @Override
    protected String getTitleText() {
        return null;
    }
}
