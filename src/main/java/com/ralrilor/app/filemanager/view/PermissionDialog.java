package com.ralrilor.app.filemanager.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralrilor.app.filemanager.R;

/**
 * The app's one reusable prompt for an activity: the storage-permission tip, delete and other
 * confirmations, the name input (create, rename) and the download progress. One dialog is shown
 * at a time; every show call replaces the previous one. Cancel closes the dialog before calling
 * onCancel; onConfirm leaves closing to the caller, which may keep it open (e.g. a name refused).
 */
public class PermissionDialog {

    public interface PermissionDialogListener {
        void onCancel();

        void onConfirm();
    }

    private final Activity activity;
    private final EditText editText;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private AlertDialog progressDialog;

    public PermissionDialog(Activity activity) {
        this.activity = activity;
        this.editText = new EditText(activity);
        this.editText.setSingleLine(true);
    }

    /** The input field of the name dialogs; it keeps its text between shows. */
    public EditText getEditText() {
        return editText;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    /** Storage permission denied: confirm asks again, or opens the settings when denied forever. */
    public void show(boolean deniedForever, PermissionDialogListener listener) {
        open(activity.getString(R.string.permission_title),
                activity.getString(deniedForever ? R.string.permission_denied_forever_tip : R.string.permission_denied_tip),
                null, null, activity.getString(deniedForever ? R.string.permission_go_settings : R.string.permission_retry),
                listener);
    }

    /** Delete confirm for count items taking totalSize bytes. */
    public void showDeleteDialog(int count, long totalSize, PermissionDialogListener listener) {
        open(activity.getString(R.string.delete),
                activity.getString(R.string.delete_confirm_tip, count, Formatter.formatFileSize(activity, totalSize)),
                null, null, activity.getString(R.string.delete), listener);
    }

    /** Rename: the input holds the current name. */
    public void showRenameDialog(String name, PermissionDialogListener listener) {
        editText.setText(name);
        open(activity.getString(R.string.rename), null, editText, null, null, listener);
        if (name != null) {
            editText.setSelection(name.length());
        }
    }

    /** Name input (new folder or file) with the given title, message and hint texts. */
    public void showInputDialog(int titleId, int messageId, int hintId, PermissionDialogListener listener) {
        open(activity.getString(titleId), activity.getString(messageId), editText, activity.getString(hintId), null, listener);
    }

    /** Name input of a new folder. */
    public void showInputDialog(PermissionDialogListener listener) {
        open(activity.getString(R.string.create_folder), null, editText, activity.getString(R.string.input_folder_name), null, listener);
    }

    public void showHintDialog(int titleId, int messageId, PermissionDialogListener listener) {
        open(activity.getString(titleId), activity.getString(messageId), null, null, null, listener);
    }

    public void showConfirmDialog(int messageId, PermissionDialogListener listener) {
        open(null, activity.getString(messageId), null, null, null, listener);
    }

    /** No password yet: confirm leads to the password setting. */
    public void showSetPasswordDialog(PermissionDialogListener listener) {
        open(activity.getString(R.string.set_pwd), activity.getString(R.string.set_pwd_first_tip), null, null,
                activity.getString(R.string.set_pwd), listener);
    }

    public void showDecryptDialog(PermissionDialogListener listener) {
        open(activity.getString(R.string.decrypt_title), activity.getString(R.string.decrypt_confirm_tip), null, null, null, listener);
    }

    /** Leaving the editor with changes: confirm saves, cancel discards. */
    public void showUnsavedChanges(PermissionDialogListener listener) {
        open(null, activity.getString(R.string.unsaved_changes_tip), null, null, activity.getString(R.string.save), listener);
    }

    /** Download progress of name; cancel stops it, confirm only hides the dialog. */
    public void showProgress(String name, PermissionDialogListener listener) {
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        open(name, activity.getString(R.string.progress_percent, 0), progressBar, null, activity.getString(R.string.hide), listener);
    }

    public void updateProgress(String name, int percent) {
        if (dialog == null || dialog != progressDialog) {
            return;
        }
        dialog.setTitle(name);
        dialog.setMessage(activity.getString(R.string.progress_percent, percent));
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }

    private void open(String title, String message, View content, String hint, String confirmText,
                      final PermissionDialogListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        if (content != null) {
            if (content == editText) {
                editText.setHint(hint);
            }
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            LinearLayout box = new LinearLayout(activity);
            int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
            box.setPadding(pad, 0, pad, 0);
            box.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            builder.setView(box);
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(confirmText != null ? confirmText : activity.getString(R.string.ensure), null);
        dialog = builder.create();
        progressDialog = content != null && content == progressBar ? dialog : null;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Own click handlers keep the dialog open on confirm until the caller closes it.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    dialog.dismiss();
                    if (listener != null) listener.onCancel();
                });
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    if (listener != null) listener.onConfirm();
                });
            }
        });
        dialog.show();
    }
}
