/*
 * Shows a centered dialog of four media categories and hands the tapped one to OnFileTypeListener
 * as a top-level wildcard MIME type string, closing the dialog first.
 */
package com.ralrilor.app.filemanager.view;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

public class FileTypeDialog implements View.OnClickListener {

    private OnFileTypeListener listener;
    private TextView textView;
    private TextView audioView;
    private TextView videoView;
    private TextView imageView;
    private ComnDialog dialog;

    /**
     * Creating the object shows the dialog at once. The four text views all share this onClick, so
     * the view id alone decides the result.
     */
    public FileTypeDialog(FragmentActivity context, OnFileTypeListener listener) {
        this.listener = listener;
        dialog = new ComnDialog(context, R.layout.dialog_select_file_type , Gravity.CENTER, false);
        textView = (TextView) dialog.findView(R.id.tv_text);
        audioView = (TextView) dialog.findView(R.id.tv_audio);
        videoView = (TextView) dialog.findView(R.id.tv_video);
        imageView = (TextView) dialog.findView(R.id.tv_image);
        textView.setOnClickListener(this);
        audioView.setOnClickListener(this);
        videoView.setOnClickListener(this);
        imageView.setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        String type = null;
        switch (v.getId()) {
            case R.id.tv_text:
                type = "text/*";
                break;
            case R.id.tv_audio:
                type = "audio/*";
                break;
            case R.id.tv_video:
                type = "video/*";
                break;
            case R.id.tv_image:
                type = "image/*";
                break;
        }
        // The dialog closes before the listener is told. A missing listener means the choice is
        // simply dropped.
        dialog.dismiss();
        if (listener != null) {
            listener.onFileTypeSelected(type);
        }
    }


    public interface OnFileTypeListener{
        void onFileTypeSelected(String type);
    }
}
