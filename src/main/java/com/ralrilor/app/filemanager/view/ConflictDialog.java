package com.ralrilor.app.filemanager.view;

import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

import java.io.File;

/**
 * Asked when a moved or copied item meets an existing one of the same name in the target folder:
 * skip it, keep both (rename the new one) or overwrite. The dialog cannot be cancelled, so the
 * waiting transfer always gets an answer.
 */
public class ConflictDialog extends ComnDialog implements View.OnClickListener {
    private ConflictListener listener;

    public ConflictDialog(FragmentActivity activity) {
        super(activity, R.layout.dialog_file_conflict, Gravity.CENTER, false);
        findView(R.id.tv_skip).setOnClickListener(this);
        findView(R.id.tv_rename).setOnClickListener(this);
        findView(R.id.tv_overwrite).setOnClickListener(this);
    }

    /** action names the operation (move / copy) in the message. */
    public void show(File source, @StringRes int action, File dest, ConflictListener listener) {
        this.listener = listener;
        ((TextView) findView(R.id.tv_title)).setText(getActivity().getString(R.string.file_conflict_title, dest.getName()));
        ((TextView) findView(R.id.tv_desc)).setText(getActivity().getString(R.string.file_conflict_desc,
                getActivity().getString(action), source.getName(), dest.getParent()));
        showDialog(false);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        ConflictListener l = listener;
        listener = null;
        if (l == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_skip:
                l.onSkip();
                break;
            case R.id.tv_rename:
                l.onRename();
                break;
            case R.id.tv_overwrite:
                l.onOverwrite();
                break;
        }
    }

    public interface ConflictListener {
        void onSkip();

        void onRename();

        void onOverwrite();
    }
}
