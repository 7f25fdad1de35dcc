/*
 * Asks the user to grant access to the removable SD card through the system folder picker and
 * reports the outcome to a static callback. onCreate shows a tip dialog naming the removable
 * storage path, and its confirm view opens the document-tree picker with request code 16.
 * onActivityResult keeps the grant, saves the tree URI in AppPreferences and calls onAuthorized
 * only when a non-primary volume root was picked. Other exits call onCancelled if a callback is
 * set. Callers set callback before starting this activity.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.AppPreferences;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.view.ComnDialog;

public class SDCardAuthActivity extends AppCompatActivity {

    private ComnDialog dialog;
    private TextView descView;
    private TextView cancelView;
    private TextView sureView;

    /**
     * Static, so the starter sets it before launch; each use checks it for null.
     */
    public static AuthCallback callback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 16:
                        Uri treeUri = data.getData();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Persisting lets the read and write grant outlast a process restart.
                            getContentResolver().takePersistableUriPermission(treeUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // Accepts only a whole-volume root, whose path ends in a colon, raw or
                            // percent-encoded; picking a subfolder is rejected with the tip.
                            if (treeUri.getPath().endsWith(":") || treeUri.getPath().endsWith("%3A")) {
                                // "primary" names internal shared storage, so that root is refused
                                // and the user is told to pick the SD card.
                                if (treeUri.getPath().contains("primary")) {
                                    ToastUtils.showShort(getString(R.string.select_sdcard_tip));
                                    if (callback != null) callback.onCancelled();
                                } else {
                                    AppPreferences.setSdcardRootUri(this, treeUri.toString());
                                    if (callback != null) callback.onAuthorized();
                                }
                            } else {
                                ToastUtils.showShort(getString(R.string.select_sdcard_tip));
                                if (callback != null) callback.onCancelled();
                            }
                        }
                        finish();
                        break;
                    default:
                        break;
                }
            } else {
                // Any result other than OK, such as backing out of the picker, counts as
                // cancelled.
                if (callback != null) {
                    callback.onCancelled();
                }
                finish();
            }
        } catch (Exception e) {
            // Covers failures such as a null result intent or a refused permission grant, which
            // are treated as a cancel.
            ToastUtils.showShort(getString(R.string.select_sdcard_tip));
            if (callback != null) callback.onCancelled();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (callback != null) callback.onCancelled();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard_auth);
        dialog = new ComnDialog(this, R.layout.dialog_sdcard_tip, Gravity.CENTER, false);
        dialog.show();

        descView = (TextView) dialog.findView(R.id.tv_desc);
        descView.setText(String.format(getString(R.string.auth_sdcard_tip),
                FileHelper.getRemovableStoragePath(this, true)));

        cancelView = (TextView) dialog.findView(R.id.tv_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) callback.onCancelled();
                finish();
            }
        });

        sureView = (TextView) dialog.findView(R.id.tv_sure);
        sureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Intent trigger = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // This flag lets the returned grant be persisted in onActivityResult.
                        trigger.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        startActivityForResult(trigger, 16);
                    }
                } catch (ActivityNotFoundException e) {
                    if (callback != null) callback.onCancelled();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog fragment may not exist yet, so the key listener is set only when it does; it
        // consumes the back key so the user must tap cancel or confirm.
        if (dialog.fragment != null && dialog.fragment.getDialog() != null) {
            dialog.fragment.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
    }

    public interface AuthCallback {
        abstract void onAuthorized();

        abstract void onCancelled(); //取消或离开页面
    }
}
