/*
 * Shows a centered dialog with two cloud entries as soon as it is constructed. A tap closes the
 * dialog and reports the entry to OnCloudSelectListener as an int code.
 */
package com.ralrilor.app.filemanager.view;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.ralrilor.app.filemanager.R;

public class CloudSelectDialog implements View.OnClickListener{
    private OnCloudSelectListener listener;
    private ComnDialog dialog;

    /**
     * Construction is enough to show the dialog. Both image views send their clicks to this
     * object's onClick.
     */
    public CloudSelectDialog(FragmentActivity context, OnCloudSelectListener listener) {
        this.listener = listener;
        dialog = new ComnDialog(context, R.layout.dialog_select_cloud, Gravity.CENTER, false);
        ImageView driveView = (ImageView) dialog.findView(R.id.add_cloud);
        ImageView dropboxView = (ImageView) dialog.findView(R.id.add_cloud_dropbox);
        driveView.setOnClickListener(this);
        dropboxView.setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // add_cloud gives 1 and add_cloud_dropbox gives 2. A click from any other view leaves the
        // code at 0.
        int type = 0;
        switch (v.getId()) {
            case R.id.add_cloud:
                type = 1;
                break;
            case R.id.add_cloud_dropbox:
                type = 2;
                break;
        }
        // The dialog closes before the listener runs. With a null listener the click only closes
        // it.
        dialog.dismiss();
        if (listener != null) {
            listener.onCloudSelected(type);
        }
    }


    public interface OnCloudSelectListener {

        void onCloudSelected(int cloudType);
    }
}
