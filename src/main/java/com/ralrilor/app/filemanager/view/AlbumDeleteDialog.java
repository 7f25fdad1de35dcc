/*
 * Wraps a ComnDialog, shown at the top of the screen, that has three text options and sends their
 * taps to a listener given when the dialog is shown. Remove and permanent delete report codes 1
 * and 2 and leave the dialog open, so the listener must dismiss it. Cancel dismisses first and
 * then notifies.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

public class AlbumDeleteDialog implements View.OnClickListener {

    private ComnDialog dialog;
    private Context context;
    private TextView removeAlbumView, permanentlyDeleteView, cancelView;
    private AlbumDeleteListener listener;

    public AlbumDeleteDialog(FragmentActivity activity) {
        this.context = activity;
        // The top gravity, the false flag and 0.7f are passed straight to ComnDialog, which
        // decides what they do.
        dialog = new ComnDialog(activity, R.layout.dialog_album_delete, Gravity.TOP, false, 0.7f);
        removeAlbumView = (TextView) dialog.findView(R.id.tv_remove_album);
        permanentlyDeleteView = (TextView) dialog.findView(R.id.tv_permanently_delete);
        cancelView = (TextView) dialog.findView(R.id.tv_cancel);
        removeAlbumView.setOnClickListener(this);
        permanentlyDeleteView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Each show replaces the listener, so taps report to the most recent caller.
     */
    public void showDialog(AlbumDeleteListener listener) {
        this.listener = listener;
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        // Before any listener is set, only cancel has an effect, and that effect is dismissing.
        switch (v.getId()) {
            case R.id.tv_remove_album:
                if (listener != null) {
                    // Code 1 means remove from album; the dialog stays open.
                    listener.onOptionSelected(1);
                }
                break;
            case R.id.tv_permanently_delete:
                if (listener != null) {
                    // Code 2 means permanent delete; this branch does not dismiss either.
                    listener.onOptionSelected(2);
                }
                break;
            case R.id.tv_cancel:
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
        }

    }


    /**
     * onOptionSelected receives only 1 or 2, and onCancel arrives after the dialog is already
     * dismissed.
     */
    public interface AlbumDeleteListener {
        void onOptionSelected(int which);

        void onCancel();
    }
}
