/*
 * Collects FTP server settings from a form, checks them with a login, and stores them through the
 * remote-manager content provider. Tapping the confirm view runs submit, which validates the
 * fields, refills the single FTPInfo object created in initTitleBars, and passes it to
 * testConnection. Only when the login task returns a listing does saveFtpInfo write the row and
 * close the screen. A failed login shows a toast and leaves the form open for editing. The
 * anonymous-login radios decide which fields validation requires and whether the user and password
 * fields are visible.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.FTPInfo;
import com.ralrilor.app.filemanager.ui.task.FtpLoginTask;
import com.ralrilor.app.filemanager.ui.provider.RemoteManagerProvider;
import com.ralrilor.app.filemanager.view.CharsetSelectDialog;

import java.util.List;

@LayoutId(R.layout.activity_remote_manage_build)
public class RemoteManageBuildActivity extends ComnActivity implements View.OnClickListener {

    private EditText serverEdit;
    private EditText portEdit;
    private RadioButton activeRadio;
    private RadioButton anonymousNoRadio;
    private RadioButton anonymousYesRadio;
    private LinearLayout anonymousLayout;
    private EditText userEdit;
    private EditText passwordEdit;
    private TextView codeView;
    private EditText displayNameEdit;
    /**
     * Confirm button; it is disabled while a connection test runs, so a second tap cannot start
     * another login and save.
     */
    private TextView sureView;

    /**
     * Reused for every submit; clearInfo wipes it first so no value from an earlier attempt
     * survives into the next save.
     */
    private FTPInfo ftpInfo;

    private String getTrimmedText(TextView tv) {
        return tv.getText().toString().trim();
    }

    /**
     * A non-null result, even an empty list, counts as a successful login, and null counts as
     * failure. The button is enabled again in both cases so the user can retry after editing.
     */
    private void testConnection(final FTPInfo ftpInfo) {
        sureView.setEnabled(false);
        new FtpLoginTask(this, null, ftpInfo, new FtpLoginTask.LoginCallback() {
            @Override
            public void onResult(List<DocumentInfo> result) {
                sureView.setEnabled(true);
                if (result != null) {
                    saveFtpInfo(ftpInfo);
                } else {
                    ToastUtils.showShort(R.string.remote_connection_exception);
                }
            }
        }).execute();
    }

    /**
     * Tests the raw, untrimmed text, so a field holding only spaces passes here although submit
     * later stores it trimmed to an empty string.
     */
    private boolean checkNotEmpty(EditText et, String notice) {
        if (TextUtils.isEmpty(et.getText())) {
            ToastUtils.showShort(notice);
            return false;
        } else {
            return true;
        }
    }

    private void submit() {
        if (!validateInput()) {
            return;
        }
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_SERVER_BUILD);
        // Resets every field to an empty string; anonymous, ssl and trustmgr are not set again
        // below, so they are saved as empty strings.
        clearInfo();
        ftpInfo.connectMode = "FTP";
        String serverName = null;
        String remotePath = null;
        // The server field may carry a path after the host. Worked cases: "host" gives server
        // "host" and path "/"; "host/" gives "/"; "host/pub" gives "/pub"; "host/pub/" gives
        // "/pub", because a trailing slash is stripped unless the path is just "/".
        String path = getTrimmedText(serverEdit);
        if (path.contains("/")) {
            serverName = path.substring(0, path.indexOf("/"));
            remotePath = path.substring(path.indexOf("/"));
            // Nothing to change when the path is the bare root or already has no trailing slash.
            if (remotePath.equals("/") || !remotePath.endsWith("/")) {

            } else {
                if (remotePath.endsWith("/")) {
                    // Drops only the final slash, so "/a/b/" becomes "/a/b".
                    remotePath = remotePath.substring(0, remotePath.lastIndexOf("/"));
                }
            }
        } else {
            serverName = path;
            remotePath = "/";
        }
        ftpInfo.serverName = serverName;
        ftpInfo.remotePath = remotePath;
        ftpInfo.port = getTrimmedText(portEdit);
        // Both port fields take the same value from the one port box.
        ftpInfo.ftpsport = getTrimmedText(portEdit);
        ftpInfo.ftpmode = activeRadio.isChecked() ? "ACTIVE" : "PASSIVE";
        ftpInfo.username = getTrimmedText(userEdit);
        ftpInfo.password = getTrimmedText(passwordEdit);
        ftpInfo.charset = getTrimmedText(codeView);
        // The choice "Auto" is stored as "UTF-8", so a saved row always names a concrete charset.
        if ("Auto".equals(ftpInfo.charset)) {
            ftpInfo.charset = "UTF-8";
        }
        ftpInfo.displayName = getTrimmedText(displayNameEdit);
        // Seconds since the epoch, not milliseconds.
        ftpInfo.lastModified = System.currentTimeMillis() / 1000;
        testConnection(ftpInfo);
    }

    /**
     * Rows are keyed by serverName plus port. A matching row is updated in place, otherwise a new
     * one is inserted, so re-adding the same host and port replaces the entry. The activity
     * finishes only when the write succeeded; if it threw, a toast shows and the form stays open.
     */
    private void saveFtpInfo(FTPInfo ftpInfo) {
        if (ftpInfo != null) {
            Cursor cursor = null;
            try {
                ContentValues values = new ContentValues();
                values.put("serverName", ftpInfo.serverName);
                values.put("port", ftpInfo.port);
                values.put("username", ftpInfo.username);
                values.put("password", ftpInfo.password);
                values.put("charset", ftpInfo.charset);
                values.put("ftpmode", ftpInfo.ftpmode);
                values.put("anonymous", ftpInfo.anonymous);
                values.put("remotePath", ftpInfo.remotePath);
                values.put("connectMode", ftpInfo.connectMode);
                values.put("ssl", ftpInfo.ssl);
                values.put("ftpsport", ftpInfo.ftpsport);
                values.put("trustmgr", ftpInfo.trustmgr);
                values.put("displayName", ftpInfo.displayName);
                values.put("lastModified", ftpInfo.lastModified);

                // Looks for an existing row with the same serverName and port to decide between
                // update and insert.
                cursor = getContentResolver().query(RemoteManagerProvider.getContentUri(),
                        null,
                        "serverName=? and port=?",
                        new String[]{ftpInfo.serverName, ftpInfo.port}, null);

                if (cursor != null && cursor.moveToNext()) {
                    getContentResolver().update(RemoteManagerProvider.getContentUri(), values,
                            "serverName=? and port=?",
                            new String[]{ftpInfo.serverName, ftpInfo.port});
                } else {
                    getContentResolver().insert(RemoteManagerProvider.getContentUri(), values);
                }
            } catch (Exception e) {
                ToastUtils.showShort(R.string.remote_connection_exception);
                return;
            } finally {
                // Runs before the return in the catch block as well, so the cursor is closed on
                // both the success and failure paths.
                FileHelper.closeCursor(cursor);
            }
            finish();
        } else {
            // A null record writes nothing and only closes the screen.
            finish();
        }
    }

    private void clearInfo() {
        ftpInfo.serverName = "";
        ftpInfo.port = "";
        ftpInfo.username = "";
        ftpInfo.password = "";
        ftpInfo.charset = "";
        ftpInfo.ftpmode = "";
        ftpInfo.anonymous = "";
        ftpInfo.remotePath = "";
        ftpInfo.connectMode = "";
        ftpInfo.ssl = "";
        ftpInfo.ftpsport = "";
        ftpInfo.trustmgr = "";
        ftpInfo.displayName = "";
    }

    /**
     * Anonymous login needs only server and port; otherwise user and password are required too.
     * Checks stop at the first empty field, so at most one toast shows per tap.
     */
    private boolean validateInput() {
        boolean result = false;
        if (anonymousYesRadio.isChecked()) {
            if (!checkNotEmpty(serverEdit, getString(R.string.remote_server_empty))) {
                return result;
            }
            if (!checkNotEmpty(portEdit, getString(R.string.remote_port_empty))) {
                return result;
            }
        } else {
            if (!checkNotEmpty(serverEdit, getString(R.string.remote_server_empty))) {
                return result;
            }
            if (!checkNotEmpty(portEdit, getString(R.string.remote_port_empty))) {
                return result;
            }
            if (!checkNotEmpty(userEdit, getString(R.string.remote_user_empty))) {
                return result;
            }
            if (!checkNotEmpty(passwordEdit, getString(R.string.remote_password_empty))) {
                return result;
            }
        }
        return true;
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        serverEdit = findViewById(R.id.et_remote_server);
        portEdit = findViewById(R.id.et_remote_port);
        activeRadio = findViewById(R.id.rb_remote_active);
        anonymousNoRadio = findViewById(R.id.rb_anonymous_login_no);
        anonymousYesRadio = findViewById(R.id.rb_anonymous_login_yes);
        anonymousLayout = findViewById(R.id.ll_anonymous);
        userEdit = findViewById(R.id.et_remote_user);
        passwordEdit = findViewById(R.id.et_remote_password);
        codeView = findViewById(R.id.tv_remote_code);
        displayNameEdit = findViewById(R.id.et_remote_display_name);
        sureView = findViewById(R.id.tv_sure);

        // The server field gets focus with the keyboard open, since it is the first thing to fill
        // in.
        FileHelper.focusAndShowKeyboard(serverEdit);

        // 21 is the FTP control port in both modes; toggling the mode resets the port to it.
        portEdit.setText("21");

        activeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    portEdit.setText("21");
                } else {
                    portEdit.setText("21");
                }
                // Keeps the caret after the newly set text.
                portEdit.setSelection(portEdit.getText().length());
            }
        });

        anonymousNoRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The credentials are shown while "no" is checked; when it is unchecked the layout
                // is hidden and both fields are emptied, so submit reads empty credentials for an
                // anonymous entry.
                if (isChecked) {
                    anonymousLayout.setVisibility(View.VISIBLE);
                } else {
                    anonymousLayout.setVisibility(View.GONE);
                    userEdit.setText("");
                    passwordEdit.setText("");
                }
            }
        });

        codeView.setOnClickListener(this);
        sureView.setOnClickListener(this);
        // The only FTPInfo instance; submit, testConnection and saveFtpInfo all work on this same
        // object.
        ftpInfo = new FTPInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_remote_code:
                // The dialog receives the current charset text; the chosen value is written back
                // to codeView, where submit reads it.
                CharsetSelectDialog dialog = new CharsetSelectDialog(this, getTrimmedText(codeView));
                dialog.showDialog(new CharsetSelectDialog.CharsetListener() {
                    @Override
                    public void onCharsetSelected(String charset) {
                        codeView.setText(charset);
                    }
                });
                break;
            case R.id.tv_sure:
                submit();
                break;
            default:
                break;
        }
    }
}
